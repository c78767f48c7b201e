/*
 * Shows a RemoteColorPicker cell as a color wheel with a shade overlay, a progress bar and a row
 * of preset swatches. setup throws away the previous bind's subscriptions and seeds the wheel from
 * the cell's value. It then wires one outgoing path: wheel changes go into colorSubject and reach
 * the listener after a throttle. It also wires several incoming paths from the cell's subjects for
 * shade alpha, external color updates, light state and loading. All subscriptions share one
 * CompositeDisposable, which is replaced on each bind so a recycled holder stops reacting to the
 * cell it showed before.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteColorPickerBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.shared.pokos.HSV
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class RemoteControlColorPickerViewHolder(
    val binding: ItemRemoteColorPickerBinding,
    val listener: RemoteControlsClickListener?
) : RemoteControlViewHolder(binding.root) {

    constructor(
        parent: ViewGroup,
        listener: RemoteControlsClickListener?
    ) : this(inflateBinding(parent), listener)

    companion object {
        // Milliseconds. It is the quiet period before a color is reported, and also how long a
        // finished load stays visible before the spinner stops.
        private const val animationDuration = 600L

        // Inflates through the binding's generated static inflate method
        private fun inflateBinding(parent: ViewGroup): ItemRemoteColorPickerBinding =
            ItemRemoteColorPickerBinding::class.java
                .getMethod(
                    "inflate",
                    LayoutInflater::class.java,
                    ViewGroup::class.java,
                    Boolean::class.java
                )
                .invoke(null, LayoutInflater.from(parent.context), parent, false)
                as? ItemRemoteColorPickerBinding
                ?: throw NullPointerException("null cannot be cast to non-null type io.brivenia.bondapp.databinding.ItemRemoteColorPickerBinding")
    }

    /**
     * Null until the first setup. A fresh instance is made on every bind.
     */
    private var compositeDisposable: CompositeDisposable? = null
    /**
     * Created once per holder, so it outlives binds and keeps the last color from any earlier
     * cell.
     */
    private val colorSubject = BehaviorSubject.create<HSV>()

    /**
     * Color resource IDs rather than color ints, so they must be resolved against a context before
     * use.
     */
    internal val presetColors = listOf(
        R.color.white,
        R.color.red,
        R.color.magenta,
        R.color.blue,
        R.color.cyan,
        R.color.green,
        R.color.yellow
    )

    override fun setup(remoteControlCell: RemoteControlCell) {
        val remoteColorPicker = remoteControlCell as? RemoteColorPicker ?: return

        if (compositeDisposable?.isDisposed == false) {
            compositeDisposable?.dispose()
        }
        compositeDisposable = CompositeDisposable()

        // With a null value the wheel keeps whatever color and change listener it already had.
        remoteColorPicker.value?.let { setupColors(it.toRGB()) }

        // A BehaviorSubject replays its latest value to a new subscriber. The identity check drops
        // that leftover value, so binding does not send the previous cell's color to the listener.
        // An equal but separate HSV instance still passes.
        val staleColor = colorSubject.value
        // LATEST keeps only the newest pending color. distinctUntilChanged drops repeats.
        // throttleWithTimeout emits only after 600 ms with no newer color, so a drag across the
        // wheel causes one listener call once the user pauses, and that call is made on the main
        // thread.
        val currentColorDisposable = colorSubject
            .filter { it !== staleColor }
            .toFlowable(BackpressureStrategy.LATEST)
            .distinctUntilChanged()
            .throttleWithTimeout(animationDuration, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { listener?.onColorPickerChanged(remoteColorPicker, it) }

        compositeDisposable?.add(currentColorDisposable)

        setupColorPickerObservables(remoteColorPicker)
        setupPresetColors(remoteColorPicker)
    }

    private fun setupColors(@ColorInt color: Int) {
        binding.colorPickerView.apply {
            // The listener is removed while the color is written, so setting the color in code
            // does not feed back into colorSubject as if the user had picked it.
            setColorChangeListener(null)
            setRgb(color)
        }
        binding.progressBar.apply {
            progressTintList = ColorStateList.valueOf(color)
            // The spinner always uses blue_grey. The determinate progress takes the selected
            // color.
            indeterminateTintList =
                ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.blue_grey))
        }
        binding.colorPickerView.setColorChangeListener {
            val hsv = HSV.fromRGB(it)

            // Only colors that differ from the latest value are pushed. The progress tint below
            // still updates every time.
            if (hsv != colorSubject.value) {
                colorSubject.onNext(hsv)
            }

            binding.progressBar.progressTintList = ColorStateList.valueOf(it)
        }
    }

    private fun setupColorPickerObservables(remoteColorPicker: RemoteColorPicker) {
        val shadeDisposable = remoteColorPicker.shadeAlphaSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                binding.colorPickerShade.alpha = it
            }

        compositeDisposable?.add(shadeDisposable)

        val colorValueSubject = remoteColorPicker.hsvValueSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // External color updates go through setupColors, which detaches and then
                // reattaches the wheel listener.
                setupColors(it.toRGB())
            }

        compositeDisposable?.add(colorValueSubject)

        val lightOnDisposable = remoteColorPicker.lightOnSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // When the light is on, the alpha comes from the latest shade value, or 0 if there
                // is none. When it is off, the alpha is a fixed 0.5. This subscription and the
                // shade subscription write the same alpha, and the last emission wins.
                binding.colorPickerShade.alpha =
                    if (it) remoteColorPicker.shadeAlphaSubject.value ?: 0.0f else 0.5f
            }

        compositeDisposable?.add(lightOnDisposable)

        val loadingDisposable = remoteColorPicker.isLoadingBehaviorSubject
            .concatMap {
                if (!it) {
                    Observable.just(false).delay(animationDuration, TimeUnit.MILLISECONDS)
                } else {
                    Observable.just(true)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                binding.progressBar.isIndeterminate = it
            }

        compositeDisposable?.add(loadingDisposable)
    }

    private fun setupPresetColors(remoteColorPicker: RemoteColorPicker) {
        binding.presetsRecyclerView.apply {
            // A centred flex row wraps the swatches onto as many lines as they need.
            layoutManager = FlexboxLayoutManager(this.context).apply {
                flexDirection = FlexDirection.ROW
                justifyContent = JustifyContent.CENTER
            }
            // A new adapter is built on every bind and given this holder, the cell and the list.
            adapter = PresetColorAdapter(this@RemoteControlColorPickerViewHolder, remoteColorPicker, this)
        }
    }
}
