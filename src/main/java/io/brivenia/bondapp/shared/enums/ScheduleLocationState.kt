/*
 * Location setup status for a schedule; only the two warning states have a message, and the rest
 * return 0 as the resource, so check hasWarning before using warningMessageResource.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R

/**
 * Defines the state of location configuration.
 */
enum class ScheduleLocationState {
    NOT_SET,
    MISSING_LOCATION,
    MIXED_LOCATIONS,
    SET;

    val warningMessageResource: Int
        get() = when (this) {
            MISSING_LOCATION -> R.string.missing_location_description
            MIXED_LOCATIONS -> R.string.mixed_locations_description
            else -> 0
        }

    val hasWarning: Boolean
        get() = this in listOf(MISSING_LOCATION, MIXED_LOCATIONS)
}
