/*
 * Maps the sensor's status strings to enum constants and tells whether a status is a triggered
 * one.
 */
package brivenia.io.bondcommons.dataclasses

enum class WeatherSensorStatus(val value: String) {
    UNKNOWN(""),
    IDLE("idle"),
    TRIGGERED_WIND("triggered_wind"),
    TRIGGERED_RAIN("triggered_rain"),
    TRIGGERED_SUN("triggered_sun_high"),
    TRIGGERED_WIND_MANUAL("triggered_wind_manual");

    companion object {
        /**
         * Strings matching no constant's value map to UNKNOWN.
         */
        fun fromString(value: String): WeatherSensorStatus =
            WeatherSensorStatus.values().find { it.value == value } ?: UNKNOWN
    }

    /**
     * True only for the four TRIGGERED_ constants; IDLE and UNKNOWN give false.
     */
    fun isTriggered(): Boolean {
        return listOf(
            TRIGGERED_WIND,
            TRIGGERED_RAIN,
            TRIGGERED_SUN,
            TRIGGERED_WIND_MANUAL
        ).contains(this)
    }
}
