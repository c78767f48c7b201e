/*
 * Maps each threshold type to a name string resource, a detection string resource and a plain icon
 * name string. Each when covers all three types without an else branch, so a new type must be
 * added to all three before the code compiles.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.ThresholdType

fun ThresholdType.getNameRes(): Int {
    return when (this) {
        ThresholdType.WIND -> R.string.wind
        ThresholdType.RAIN -> R.string.rain
        ThresholdType.SUNLIGHT -> R.string.sunlight
    }
}

fun ThresholdType.getNameDetectionRes(): Int {
    return when (this) {
        ThresholdType.WIND -> R.string.wind_detection
        ThresholdType.RAIN -> R.string.rain_detection
        ThresholdType.SUNLIGHT -> R.string.sunlight_detection
    }
}

fun ThresholdType.getIconName(): String {
    return when (this) {
        ThresholdType.WIND -> "breeze"
        ThresholdType.RAIN -> "rain"
        ThresholdType.SUNLIGHT -> "summer"
    }
}
