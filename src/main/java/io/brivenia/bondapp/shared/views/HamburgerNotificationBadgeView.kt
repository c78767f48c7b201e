/*
 * Paints a menu icon with a notification badge over it into a new 36dp bitmap and returns that
 * bitmap as a drawable. The badge's count and style come from the number and badgeStyle fields,
 * which are read at call time, so later changes take effect only through another getDrawable call.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.extensions.dpToPx

/**
 * A view that builds a hamburger menu icon drawable with a notification badge drawn on it.
 */
class HamburgerNotificationBadgeView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // This is only read by getDrawable. Changing it does not alter any drawable that was already
    // returned.
    var number: Int = 1
    var badgeStyle: BadgeStyle = BadgeStyle.HIDDEN

    fun getDrawable() : Drawable {
        // The canvas is 36dp square, and the 24dp icon is inset by a 6dp margin on each side.
        val size = 36.dpToPx().toInt()
        val layerDrawable = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(layerDrawable)

        val menuIcon = resources.getDrawable(R.drawable.ic_menu, null)
        val iconSize = 24.dpToPx().toInt()
        menuIcon.bounds = Rect(0, 0, iconSize, iconSize)

        canvas.save()
        canvas.translate(6.dpToPx().toFloat(), 6.dpToPx().toFloat())
        menuIcon.draw(canvas)
        val badge = NotificationBadge(context)
        badge.badgeStyle = badgeStyle
        badge.text = number.toString()
        // The badge is never attached to a window, so it must be measured with UNSPECIFIED specs
        // to get its natural size, and laid out, before it can draw.
        badge.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        // This call fixes only the badge's size. View.draw paints at the canvas origin, so the
        // badge's on-bitmap position comes from the translations.
        badge.layout(
            10.dpToPx().toInt(),
            10.dpToPx().toInt(),
            10.dpToPx().toInt() + badge.measuredWidth,
            10.dpToPx().toInt() + badge.measuredHeight
        )
        // Translations accumulate, so the badge's top-left corner lands at 6+21 = 27dp across and
        // 6+3 = 9dp down within the bitmap.
        canvas.translate(21.dpToPx().toFloat(), 3.dpToPx().toFloat())
        badge.draw(canvas)
        canvas.restore()

        return BitmapDrawable(resources, layerDrawable)
    }

}
