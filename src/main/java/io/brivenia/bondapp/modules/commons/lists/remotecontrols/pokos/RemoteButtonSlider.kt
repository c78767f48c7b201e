/*
 * Models a list cell that pairs a slider with an optional on/off button, both tied to one action.
 * Loading state, button state and their subjects are read from and written to the wrapped
 * RemoteButton, while color and feedback are kept here and copied onto it. Slider settings such as
 * range, step and title live in this class. refreshState passes one state map to the button first
 * and then to the slider value. The companion factory builds the cell and, when given a state map,
 * applies it right away.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.reactivex.subjects.BehaviorSubject
import brivenia.io.bondcommons.extensions.getAsInt

open class RemoteButtonSlider(
        remoteButton: RemoteButton?,
        action: String
) : RemoteSlider(action) {
    override val indentifier get() = action

    override val cellType = RemoteControlCellType.BUTTON_SLIDER
    override var category: String? = null

    /**
     * Setting the color also pushes it to the wrapped button, so both halves of the cell show the
     * same activated color.
     */
    override var activatedColorResource: Int = R.color.azure
        set(value) {
            field = value
            remoteButton?.activatedColorResource = value
        }

   override var isLoading: Boolean
        get() = remoteButton?.isLoading ?: false
        set(value) {
            remoteButton?.isLoading = value
        }
    /**
     * With no button, each read returns a new subject seeded with false, so subscribers from
     * different reads share no stream.
     */
    override val isLoadingBehaviorSubject: BehaviorSubject<Boolean> get() = remoteButton?.isLoadingBehaviorSubject ?: BehaviorSubject.createDefault(false)

    override var title: String? = null
    override var maxValue: Int = 100
    override var minValue = 1
    override var sliderStep = 1
    override var valueLabelFormatter: ((value: Int) -> String)? = null
    override var feedback: String? = null
        set(value) {
            field = value
            remoteButton?.feedback = feedback
        }

    override var sliderStateKey: String? = null
    override var shouldShowTitle = true

    var sliderEnabled = true

    /**
     * The getter always defers to the button and falls back to ACTIVE without one, so the stored
     * field is written but never read back.
     */
    override var buttonState: RemoteControlState = RemoteControlState.ACTIVE
        get() = remoteButton?.buttonState ?: RemoteControlState.ACTIVE
        set(value) {
            remoteButton?.buttonState = value
            field = value
        }

    var remoteButton: RemoteButton? = remoteButton
        set(value) {
            field = value
            field?.activatedColorResource = activatedColorResource
            feedback?.let {
                field?.feedback = it
            }
        }

    var icon: String? = null

    val buttonStateBehaviorSubject: BehaviorSubject<RemoteControlState> get() = remoteButton?.buttonStateBehaviorSubject
         ?: BehaviorSubject.createDefault(RemoteControlState.ACTIVE)
    var buttonActiveLabelResource: Int? = R.string.on
    var buttonInactiveLabelResource: Int? = R.string.off

    /**
     * The whole map goes to the button first. Then, if sliderStateKey names an entry that getAsInt
     * turns into a number, that number becomes the slider value; for example, key "speed" with
     * {"speed": 3} sets value to 3.
     */
    override fun refreshState(newState: HashMap<String, Any>) {
            remoteButton?.refreshState(newState)
            sliderStateKey?.let {
                newState[it]?.getAsInt()?.let { value ->
                    this.value = value
                }
            }
    }
    /**
     * Equality covers configuration and the wrapped button, not live state such as value, loading
     * or buttonState.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteButtonSlider) return false

        if (cellType != other.cellType) return false
        if (category != other.category) return false
        if (title != other.title) return false
        if (action != other.action) return false
        if (icon != other.icon) return false
        if (feedback != other.feedback) return false
        if (remoteButton != other.remoteButton) return false
        if (maxValue != other.maxValue) return false
        if (minValue != other.minValue) return false
        if (activatedColorResource != other.activatedColorResource) return false
        return sliderEnabled == other.sliderEnabled
    }

    /**
     * Combines fields with the usual 31 multiplier, with null fields counting as 0; sliderEnabled
     * is left out, which still gives equal objects equal hashes.
     */
    override fun hashCode(): Int {
        var result = cellType.hashCode()
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + action.hashCode()
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + (feedback?.hashCode() ?: 0)
        result = 31 * result + (remoteButton?.hashCode() ?: 0)
        result = 31 * result + maxValue
        result = 31 * result + minValue
        result = 31 * result + activatedColorResource
        return result
    }

    companion object {
        /**
         * Without a state map the cell keeps its defaults: range 1 to 100 with step 1.
         */
        fun fromAction(action: String, remoteButton: RemoteButton?, state: HashMap<String, Any>? = null): RemoteButtonSlider {
            val control = RemoteButtonSlider(remoteButton, action)
            state?.let {
                control.refreshState(it)
            }
            return control
        }
    }
}
