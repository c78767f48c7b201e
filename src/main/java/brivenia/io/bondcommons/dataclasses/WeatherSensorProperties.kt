/*
 * Holds a weather sensor's feature flags, thresholds and wind-ignore settings, parsed from a JSON
 * object.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject

import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull

data class WeatherSensorProperties(
    val featureWind: Boolean,
    val featureRain: Boolean,
    val featureSun: Boolean,
    val featureWindPush: Boolean,
    val windThreshold: Int,
    val sunThreshold: Int,
    val windIgnore: Boolean,
    val windIgnoreExpiration: Int
) {
    companion object {
        /**
         * All eight fields are required. A missing key, or a value that asBooleanOrNull or
         * asIntOrNull rejects, makes the whole result null, which WeatherSensor then treats as
         * every feature disabled and no thresholds set.
         */
        fun fromJson(json: JsonObject): WeatherSensorProperties? {

            val windFeaturesEnabled = json["feature_wind"]
                ?.asBooleanOrNull() ?: return null

            val rainFeaturesEnabled = json["feature_rain"]
                ?.asBooleanOrNull() ?: return null

            val sunFeaturesEnabled = json["feature_sun"]
                ?.asBooleanOrNull() ?: return null

            val windPushEnabled = json["feature_wind_push"]
                ?.asBooleanOrNull() ?: return null

            // Kept in the raw units of the wind_threshold_dms key; WeatherSensor converts it to
            // MPH with UnitHelper.dmsToMPH.
            val windThreshold = json["wind_threshold_dms"]
                ?.asIntOrNull() ?: return null

            val sunThreshold = json["sun_threshold_level"]
                ?.asIntOrNull() ?: return null

            val windIgnore = json["wind_ignore"]
                ?.asBooleanOrNull() ?: return null

            val windIgnoreExpiration = json["wind_ignore_expiration"]
                ?.asIntOrNull() ?: return null

            return WeatherSensorProperties(
                featureWind = windFeaturesEnabled,
                featureRain = rainFeaturesEnabled,
                featureSun = sunFeaturesEnabled,
                featureWindPush = windPushEnabled,
                windThreshold = windThreshold,
                sunThreshold = sunThreshold,
                windIgnore = windIgnore,
                windIgnoreExpiration = windIgnoreExpiration
            )
        }
    }

}
