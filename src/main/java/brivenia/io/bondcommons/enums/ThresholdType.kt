/*
 * Describes each weather threshold by event name, feature key, triggered status value and an
 * optional threshold key; fromEvent finds a constant by its event name.
 */
package brivenia.io.bondcommons.enums

import brivenia.io.bondcommons.dataclasses.WeatherSensorStatus

enum class ThresholdType(
        val event: String,
        val featureKey: String,
        val triggeredValue: String,
        val thresholdKey: String? = null
    ) {
    WIND("wind", "feature_wind", WeatherSensorStatus.TRIGGERED_WIND.value, "wind_threshold_dms"),
    /**
     * RAIN passes no threshold key, so its thresholdKey is null.
     */
    RAIN("rain", "feature_rain", WeatherSensorStatus.TRIGGERED_RAIN.value),
    SUNLIGHT("sun_high", "feature_sun", WeatherSensorStatus.TRIGGERED_SUN.value, "sun_threshold_level");

    companion object {
        fun fromEvent(event: String): ThresholdType? {
            // Returns null when no event matches, e.g. "sun" instead of "sun_high".
            return ThresholdType.values().find { it.event == event }
        }
    }
}
