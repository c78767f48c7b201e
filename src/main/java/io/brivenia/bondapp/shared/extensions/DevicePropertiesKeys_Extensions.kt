/*
 * Lists the device property keys offered for user management and maps keys to title strings. Keys
 * without a mapping get a null title.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.DeviceProperties

/**
 * Builds a new list on every access; the order here is the order callers receive.
 */
val DeviceProperties.Keys.Companion.manageableProperties: List<DeviceProperties.Keys> get() {
    return listOf(
        DeviceProperties.Keys.FEATURE_LIGHT,
        DeviceProperties.Keys.FEATURE_UP_DOWN_LIGHT,
        DeviceProperties.Keys.FEATURE_BRIGHTNESS,
        DeviceProperties.Keys.FEATURE_HEAT,
        DeviceProperties.Keys.LOW_END_TRIM
    )
}

/**
 * Each key in manageableProperties has a title here; any other key returns null.
 */
val DeviceProperties.Keys.titleRes: Int? get() {
    return when (this) {
        DeviceProperties.Keys.FEATURE_LIGHT -> R.string.enable_light
        DeviceProperties.Keys.FEATURE_UP_DOWN_LIGHT -> R.string.enable_separate_up_light
        DeviceProperties.Keys.FEATURE_BRIGHTNESS -> R.string.enable_dimming
        DeviceProperties.Keys.FEATURE_HEAT -> R.string.enable_heat_dimming
        DeviceProperties.Keys.LOW_END_TRIM -> R.string.low_end_trim
        else -> null
    }
}
