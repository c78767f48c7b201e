/*
 * Picks one warning string for a StatusFlag: the first of noData, unstable and battery2Low that is
 * set, or null when none is.
 */
package io.brivenia.bondapp.shared.extensions

import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.StatusFlag

@get:StringRes
val StatusFlag.warningRes: Int?
    get() = when {
        noData -> R.string.weather_sensor_no_data
        unstable -> R.string.weather_sensor_unstable
        battery2Low -> R.string.weather_sensor_low_battery
        else -> null
    }
