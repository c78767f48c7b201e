/*
 * Binds a slider row whose value can be changed by dragging a Material Slider or by typing into an
 * edit text, keeping both in sync and writing the result into the item's mutable value. Dragging
 * updates the item and text on every change but calls the item's callback only when the touch
 * ends. Typed values are clamped, snapped to a step, and reported when the field loses focus,
 * which the Done key triggers. Slider listeners are cleared before new ones are added, so a reused
 * row reports only to its current item.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.google.android.material.slider.Slider
import io.brivenia.bondapp.databinding.ItemSliderBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class SliderViewHolder(val binding: ItemSliderBinding) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) :
            this(ItemSliderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun setup(listItem: CommonListItem) {

        // Unlike the other rows, a non-Slider item returns early and leaves the views untouched.
        val slider = listItem as? CommonListItem.Slider ?: return
        val initialValue = slider.value ?: 0

        with(binding) {

            sliderTitleTextView.text = slider.title
            slider.subtitle?.let { sliderSubtitleTextView.text = it }
            sliderView.valueFrom = slider.minValue.toFloat()
            sliderView.valueTo = slider.maxValue.toFloat()
            sliderView.stepSize = slider.step.toFloat()
            sliderView.value = initialValue.toFloat()
            // This removes listeners from an earlier bind so that drags report only to this item.
            sliderView.clearOnSliderTouchListeners()
            sliderView.clearOnChangeListeners()
            sliderView.isEnabled = slider.isEnabled
            sliderValueEditText.isEnabled = slider.isEnabled

            // The fromUser flag is ignored, so the assignment to sliderView.value after a typed
            // edit also passes through here and rewrites the text.
            sliderView.addOnChangeListener { _, value, _ ->

                val intValue = value.toInt()
                slider.value = intValue
                sliderValueEditText.setText("$intValue")
            }

            sliderView.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {

                override fun onStartTrackingTouch(touchedSlider: Slider) = Unit

                // The callback fires once per release with the final value, not on every step.
                override fun onStopTrackingTouch(touchedSlider: Slider) {

                    slider.callback.invoke(touchedSlider.value.toInt())
                }
            })

            sliderValueEditText.setOnFocusChangeListener { _, hasFocus ->

                if (!hasFocus) {
                    // Empty or unparsable text becomes 0 and is then clamped. For example, with
                    // minValue 5, clearing the field yields 5.
                    var value = sliderValueEditText.text.toString().toIntOrNull() ?: 0

                    if (value < slider.minValue) {
                        value = slider.minValue
                    } else if (value > slider.maxValue) {
                        value = slider.maxValue
                    }

                    // Snap to the nearest step so the slider accepts the value.
                    if (slider.step > 0) {
                        // Example with min 0, max 10, step 4 and typed 10: round(2.5) gives 3, so
                        // the value becomes 12. That exceeds max, so it drops back to 8.
                        value = slider.minValue +
                                Math.round((value - slider.minValue).toFloat() / slider.step) * slider.step
                        if (value > slider.maxValue) {
                            value -= slider.step
                        }
                    }

                    // The item and text are updated first, then the callback runs, and then the
                    // slider moves. Moving the slider fires the change listener, which writes the
                    // same value again.
                    updateValue(value, slider)

                    slider.callback.invoke(value)

                    sliderView.value = value.toFloat()
                }
            }

            // Clearing focus runs the focus listener above, which commits the typed value.
            // Returning false leaves the default handling of the action in place.
            sliderValueEditText.setOnEditorActionListener { _, actionId, _ ->

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    sliderValueEditText.clearFocus()
                }
                false
            }

            sliderValueEditText.setText("$initialValue")
        }
    }

    override fun unbind() {

        binding.sliderView.clearOnSliderTouchListeners()
        binding.sliderView.clearOnChangeListeners()
        binding.sliderTitleTextView.text = null
        binding.sliderValueEditText.setText(null)
    }

    /**
     * This writes the item and the text only. Slider position is left to the caller.
     */
    private fun updateValue(value: Int, item: CommonListItem.Slider) {

        item.value = value
        binding.sliderValueEditText.setText("$value")
    }
}
