/*
 * Each constant maps to a display string resource and to a fixed analytics name.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R

/**
 * The kind of signal a remote sends. AUTO leaves the choice to the bond while recording.
 */
enum class SignalType {
    AUTO,
    INFRARED,
    RADIO_FREQUENCY;

    val nameResource: Int
        get() = when (this) {
            AUTO -> R.string.auto
            INFRARED -> R.string.signal_type_infrared
            RADIO_FREQUENCY -> R.string.signal_type_radio_frequency
        }

    /**
     * Fixed lowercase strings, so the values that are logged don't change if a constant is
     * renamed.
     */
    val analyticsName: String
        get() = when (this) {
            AUTO -> "auto"
            INFRARED -> "infrared"
            RADIO_FREQUENCY -> "radio_frequency"
        }
}
