package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R

/**
 * Defines the state of the time configuration.
 * This ensures that we can handle different situations to be able to show the appropriate messages.
 */
enum class ScheduleTimeState {
    NOT_SET,
    MISSING_TIMEZONE,
    MIXED_TIMEZONES,
    SET;

    /**
     * NOT_SET and SET give 0, which is not a string resource; check hasWarning before resolving
     * it.
     */
    val warningMessageResource: Int
        get() = when (this) {
            MISSING_TIMEZONE -> R.string.missing_timezone_description
            MIXED_TIMEZONES -> R.string.mixed_timezones_description
            else -> 0
        }

    /**
     * True for exactly the states whose warningMessageResource is non-zero.
     */
    val hasWarning: Boolean
        get() = this in listOf(MISSING_TIMEZONE, MIXED_TIMEZONES)
}
