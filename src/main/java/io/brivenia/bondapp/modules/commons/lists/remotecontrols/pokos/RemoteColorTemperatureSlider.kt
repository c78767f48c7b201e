/*
 * Specializes the button slider for color temperature in kelvin. It is built with no button, so
 * loading and button state fall back to the parent's defaults. It sets its own range, step, color
 * and label format. refreshState only reads the slider key and never passes state on to a button.
 * The factory builds the slider and applies an optional initial state.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import brivenia.io.bondcommons.extensions.getAsInt

open class RemoteColorTemperatureSlider(action: String) : RemoteButtonSlider(null, action) {

    override val cellType = RemoteControlCellType.COLOR_TEMPERATURE_SLIDER
    override var category: String? = null

    /**
     * Overriding the property drops the parent's setter, so this color is not mirrored to any
     * button.
     */
    override var activatedColorResource: Int = R.color.orange

    override val indentifier get() = action

    override var title: String? = null
    override var feedback: String? = null

    override var sliderStateKey: String? = null
    override var shouldShowTitle = true

    /**
     * The range 2700 to 6500 in steps of 100 spans 38 steps; the formatter turns 4000 into "4000
     * K".
     */
    override var maxValue: Int = 6500
    override var minValue = 2700
    override var sliderStep = 100
    override var valueLabelFormatter: ((value: Int) -> String)? = { i: Int -> "$i K" }

    /**
     * Unlike the parent, this does not forward the map to a button, since none is wired in. Only
     * the entry under sliderStateKey, when getAsInt yields a number, sets value.
     */
    override fun refreshState(newState: HashMap<String, Any>) {
            sliderStateKey?.let {
                newState[it]?.getAsInt()?.let { value ->
                    this.value = value
                }
            }
    }
    /**
     * Leaves out icon, remoteButton and sliderEnabled, which the parent compares, and does not
     * call the parent's equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteColorTemperatureSlider) return false

        if (cellType != other.cellType) return false
        if (category != other.category) return false
        if (title != other.title) return false
        if (action != other.action) return false
        if (feedback != other.feedback) return false
        if (maxValue != other.maxValue) return false
        if (minValue != other.minValue) return false
        return activatedColorResource == other.activatedColorResource
    }

    override fun hashCode(): Int {
        var result = cellType.hashCode()
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + action.hashCode()
        result = 31 * result + (feedback?.hashCode() ?: 0)
        result = 31 * result + maxValue
        result = 31 * result + minValue
        result = 31 * result + activatedColorResource
        return result
    }

    companion object {
        fun fromAction(action: String, state: HashMap<String, Any>? = null): RemoteColorTemperatureSlider {
            val control = RemoteColorTemperatureSlider(action)
            state?.let {
                control.refreshState(it)
            }
            return control
        }
    }
}
