/*
 * Builds the RemoteViews for one remote button in a home-screen widget. It sets the label, a click
 * broadcast to BondWidgetProvider with action "execute_command", and an icon rendered from a
 * Lottie composition into a bitmap. `getRemoteView` emits the same RemoteViews instance once the
 * icon is drawn, or after logging a failure. `state` should be set before that call, because
 * `prepareComposition` reads it to pick the active or inactive icon.
 */
package io.brivenia.bondapp.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.RemoteViews

import com.airbnb.lottie.LottieDrawable

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger

class BondWidgetButtonControl(
    private val remoteButton: RemoteButton,
    private val appWidgetId: Int,
    val context: Context
) {
    /**
     * One RemoteViews per control, mutated in place by `getRemoteView`, `prepareComposition` and
     * the `isLoading` setter.
     */
    private val remoteViews =
        RemoteViews(context.packageName, R.layout.bond_widget_button_control)

    var state: RemoteControlState? = null

    var isLoading: Boolean = false
        set(value) {
            // Writes only when the value changes; max and progress stay at 100 and the flag is
            // passed as the indeterminate setting.
            if (field != value) {
                field = value
                remoteViews.setProgressBar(
                    R.id.widget_button_progress_bar,
                    100,
                    100,
                    value
                )
            }
        }

    fun getRemoteView(): Single<RemoteViews> {

        remoteViews.setTextViewText(R.id.widget_button_text_view, remoteButton.name)

        val executeIntent = Intent(context, BondWidgetProvider::class.java).apply {
            action = "execute_command"
            putExtra("widget_id", appWidgetId)
            putExtra("widget_control", remoteButton.toRemoteControlData().toJsonString())
        }

        // The request code mixes the button hash and the widget id, so each button in each widget
        // gets its own PendingIntent. For example, hash 5 and id 7 give 162. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing match.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            remoteButton.hashCode() * 31 + appWidgetId,
            executeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        remoteViews.setOnClickPendingIntent(R.id.widget_icon_image_view, pendingIntent)

        // A failed icon fetch or render is reported, and the views are still emitted, without the
        // icon bitmap.
        return prepareComposition()
            .andThen(Single.just(remoteViews))
            .onErrorReturn {
                BondLogger.reportError(it)
                remoteViews
            }
    }

    private fun prepareComposition(): Completable {
        // A null state counts as inactive.
        val isActive = state == RemoteControlState.ACTIVE

        // Fetching runs on the io scheduler; drawing and the RemoteViews update run on the main
        // thread.
        return IconHelper.fetchLottieIconComposition(remoteButton.iconName, isActive)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                it.let {
                    val drawable = LottieDrawable().apply {
                        setComposition(it)
                        // Progress 0 renders the animation's first frame.
                        progress = 0f
                    }
                    val bitmap = drawable.toBitmap()
                    remoteViews.setImageViewBitmap(R.id.widget_icon_image_view, bitmap)
                }
            }
            .ignoreElement()
    }

    /**
     * A BitmapDrawable holding a bitmap is returned directly; any other drawable is drawn into a
     * new ARGB bitmap.
     */
    private fun Drawable.toBitmap(): Bitmap {
        if (this is BitmapDrawable) {
            if (this.bitmap != null) {
                return this.bitmap
            }
        }

        // A drawable with no intrinsic size falls back to a 32dp square.
        val bitmap: Bitmap = if (this.intrinsicWidth <= 0 || this.intrinsicHeight <= 0) {
            Bitmap.createBitmap(32.dpToPx().toInt(), 32.dpToPx().toInt(), Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(
                this.intrinsicWidth,
                this.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        }
        val canvas = Canvas(bitmap)
        // The bounds fill the whole canvas, so the drawable is scaled to the bitmap size.
        this.setBounds(0, 0, canvas.width, canvas.height)
        this.draw(canvas)
        return bitmap
    }

}
