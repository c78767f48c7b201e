/*
 * Color-temperature slider row built on the base slider holder. The base holder's behaviour is
 * kept, and the track and thumb are coloured by kelvin value. The track is a gradient sampled from
 * the cell's minimum to maximum temperature. The thumb's first layer and a separate thumb view
 * take the color of the current value. Both progress and value callbacks recolour first and then
 * hand over to the base class. setup calls the base setup before configuring the thumb view.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteColorTemperatureSliderBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButtonSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorTemperatureSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.shared.ColorTemperature
import io.brivenia.bondapp.shared.extensions.dpToPx

class RemoteControlColorTemperatureSliderViewHolder(
    val binding: ItemRemoteColorTemperatureSliderBinding,
    listener: RemoteControlsClickListener?
) : RemoteControlBaseSliderViewHolder(binding.root, listener) {

    constructor(
        parent: ViewGroup,
        listener: RemoteControlsClickListener?
    ) : this(inflateBinding(parent), listener)

    companion object {
        // Inflates through the binding's generated static inflate method
        private fun inflateBinding(parent: ViewGroup): ItemRemoteColorTemperatureSliderBinding =
            ItemRemoteColorTemperatureSliderBinding::class.java
                .getMethod(
                    "inflate",
                    LayoutInflater::class.java,
                    ViewGroup::class.java,
                    Boolean::class.java
                )
                .invoke(null, LayoutInflater.from(parent.context), parent, false)
                as? ItemRemoteColorTemperatureSliderBinding
                ?: throw NullPointerException("null cannot be cast to non-null type io.brivenia.bondapp.databinding.ItemRemoteColorTemperatureSliderBinding")
    }

    /**
     * Sends SeekBar events to the base holder: progress goes to its two-argument
     * onProgressChangedCallback, and touch start and stop go to its tracking methods.
     */
    override val seekView: SeekView = SeekView(
        context = itemView.context,
        view = binding.seekBar,
        seekViewListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                onProgressChangedCallback(progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                this@RemoteControlColorTemperatureSliderViewHolder.onStartTrackingTouch()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // A stop-tracking event with no SeekBar is ignored.
                seekBar ?: return
                this@RemoteControlColorTemperatureSliderViewHolder.onStopTrackingTouch()
            }
        }
    )
    override val valueTextView: TextView = binding.valueTextView
    override val titleTextView: TextView = binding.titleTextView

    /**
     * Recolours before the base handling, so the thumb matches the value while the user drags.
     */
    override fun onProgressChangedCallback(safeValue: Int) {
        setThumbnailTemperature(safeValue)
        super.onProgressChangedCallback(safeValue)
    }

    /**
     * Values applied from outside the drag also recolour the thumb.
     */
    override fun onValueChanged(value: Int) {
        setThumbnailTemperature(value)
        super.onValueChanged(value)
    }

    override fun setupColors(remoteButtonSlider: RemoteButtonSlider) {
        val remoteSlider = remoteButtonSlider as? RemoteColorTemperatureSlider ?: return
        // The activated color tints layer 1 of the thumb, while layer 0 gets the temperature
        // color. If the thumb is not a LayerDrawable, the tint is skipped.
        val activatedColor = itemView.context.getColor(remoteSlider.activatedColorResource)

        (binding.seekBar.thumb as? LayerDrawable)?.getDrawable(1)?.setTint(activatedColor)
        // The track is rebuilt from the bar's current measured width each time colors are set up.
        binding.seekBar.progressDrawable = createTemperatureProgressDrawable(
            lowerTemp = remoteSlider.minValue,
            higherTemp = remoteSlider.maxValue,
            view = binding.seekBar
        )
    }

    override fun setup(remoteControlCell: RemoteControlCell) {
        // The base setup runs first. Only temperature sliders get the extra thumb view setup.
        super.setup(remoteControlCell)
        val remoteColorTemperatureSlider = remoteControlCell as? RemoteColorTemperatureSlider ?: return
        binding.remoteColorTemperatureThumb.setup(remoteColorTemperatureSlider)
    }

    private fun createTemperatureProgressDrawable(lowerTemp: Int, higherTemp: Int, view: View): Drawable {
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            createTemperatureGradient(lowerTemp, higherTemp)
        ).apply {
            shape = GradientDrawable.RECTANGLE
            // The width is in pixels from measurement, and the height is 8 raw pixels, not dp.
            setSize(view.measuredWidth, 8)
            cornerRadius = 4.dpToPx()
            setStroke(1.dpToPx().toInt(), view.context.getColor(R.color.orange))
        }
        // A 12 dp inset above and below keeps the thin track away from the bar's top and bottom
        // edges.
        val insetGradient = InsetDrawable(gradient, 0, 12.dpToPx().toInt(), 0, 12.dpToPx().toInt())
        return LayerDrawable(arrayOf(insetGradient) as Array<Drawable?>).apply {
            setDrawableByLayerId(android.R.id.background, insetGradient)
        }
    }

    // Samples a color every 100 K across the slider's range
    private fun createTemperatureGradient(lowerTemp: Int, higherTemp: Int): IntArray {
        // For example, 2700..6500 gives 39 colors. A span that is not a multiple of 100 stops
        // below higherTemp, and lowerTemp above higherTemp gives an empty array.
        return (lowerTemp..higherTemp step 100).map {
            ColorTemperature.colorForKelvin(it)
        }.toIntArray()
    }

    private fun setThumbnailTemperature(temperature: Int) {
        // The color is computed once and used for both the thumb drawable layer and the thumb
        // view.
        val color = ColorTemperature.colorForKelvin(temperature)
        (binding.seekBar.thumb as? LayerDrawable)?.getDrawable(0)?.setTint(color)
        binding.remoteColorTemperatureThumb.setColor(color)
    }
}
