/*
 * Maps weather sensor statuses to header string resources.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.R

import brivenia.io.bondcommons.dataclasses.WeatherSensorStatus

/**
 * Idle and the four triggered statuses have headers; any other status gives null.
 * WeatherSensorState.statusMessageRes falls back to this value when no warning is set.
 */
val WeatherSensorStatus.headerRes: Int?
    get() {
        return when (this) {
            WeatherSensorStatus.IDLE -> R.string.weather_sensor_idle
            WeatherSensorStatus.TRIGGERED_WIND -> R.string.weather_sensor_triggered_wind
            WeatherSensorStatus.TRIGGERED_RAIN -> R.string.weather_sensor_triggered_rain
            WeatherSensorStatus.TRIGGERED_SUN -> R.string.weather_sensor_triggered_sunlight
            WeatherSensorStatus.TRIGGERED_WIND_MANUAL -> R.string.weather_sensor_triggered_wind_manual
            else -> null
        }
    }
