/*
 * Models an arc-shaped slider cell that wraps a RemoteButton and an action string, taking its
 * slider fields from RemoteButtonSlider. Instances come only from fromAction, which builds the
 * slider and, when given a state map, refreshes it at once. refreshState passes the map to the
 * wrapped button first and then reads the slider's own key as an Int. equals and hashCode compare
 * the display fields and the wrapped button, but not the current value.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType

import java.util.HashMap

import brivenia.io.bondcommons.extensions.getAsInt

/**
 * This class serves as remote control button slider POKO with arccurvature slider
 */
class RemoteButtonArcSlider private constructor(remoteButton: RemoteButton, action: String) :
    RemoteButtonSlider(remoteButton, action) {
    // --------------------------
    // Fields
    // --------------------------
    override var cellType = RemoteControlCellType.BUTTON_ARC_SLIDER
    /**
     * Takes part in equals and hashCode, so two sliders that differ only here are not equal.
     */
    var matchParentHeight = true

    // ---------------------------------
    // RemoteControlCellInterface
    // ---------------------------------
    override val indentifier: String
        get() {
            // The identifier is the action alone, so two arc sliders with the same action share it
            // even if their wrapped buttons differ.
            return this.action
        }

    // --------------------------
    // Companion objects
    // --------------------------
    companion object {
        /**
         * This method creates arc slider for given action, any of remote button,
         * and any of state dictionary from DWSdeviceState object
         *
         * @param action: String
         * @param remoteButton: RemoteButton
         * @param state: HashMap<String, Any>
         */
        fun fromAction(
            action: String,
            remoteButton: RemoteButton,
            state: HashMap<String, Any>? = null): RemoteButtonArcSlider {

            val remoteButtonArcSlider = RemoteButtonArcSlider(remoteButton, action)
            // Without a state map the value stays at the inherited default until refreshState is
            // called.
            if (state != null) {
                remoteButtonArcSlider.refreshState(state)
            }
            return remoteButtonArcSlider
        }
    }

    // ---------------------------------------
    // Update state method override
    // ---------------------------------------
    /**
     * This method refreshes state based on getting value from given state dictionary
     *
     * @param newState: HashMap<String, Any>
     */
    override fun refreshState(newState: HashMap<String, Any>) {
        // The button is refreshed before the key check, so it still updates when the slider has no
        // state key.
        remoteButton?.refreshState(newState)

        val stateKey = sliderStateKey ?: return

        // A missing key, or an entry that getAsInt turns into null, leaves value unchanged; for
        // example, key "speed" with {"speed": 3} sets value to 3.
        val newValue = newState.get(stateKey)?.getAsInt()
        if (newValue != null) {
            this.value = newValue
        }
    }

    // --------------------------------------------
    // Equals method override
    // --------------------------------------------
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Uses an is check, unlike RemoteButton's javaClass comparison.
        if (other !is RemoteButtonArcSlider) return false
        if (this.cellType != other.cellType) return false
        if (this.category != other.category) return false
        if (this.title != other.title) return false
        if (this.action != other.action) return false
        if (this.icon != other.icon) return false
        if (this.feedback != other.feedback) return false
        if (this.remoteButton != other.remoteButton) return false

        if (this.maxValue != other.maxValue) return false
        if (this.minValue != other.minValue) return false
        if (this.activatedColorResource != other.activatedColorResource) return false
        if (this.matchParentHeight != other.matchParentHeight) return false
        if (this.sliderEnabled != other.sliderEnabled) return false
        return true
    }

    /**
     * The slider's value is left out here and in equals, so refreshing state never changes
     * equality or the hash.
     */
    override fun hashCode(): Int {
        var result = cellType.hashCode()
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + action.hashCode()
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + (feedback?.hashCode() ?: 0)
        result = 31 * result + (remoteButton?.hashCode() ?: 0)

        // These are Int fields, so they are mixed in directly with no null handling.
        result = 31 * result + (maxValue)
        result = 31 * result + (minValue)
        result = 31 * result + (activatedColorResource)
        result = 31 * result + (matchParentHeight.hashCode())
        return result
    }
}
