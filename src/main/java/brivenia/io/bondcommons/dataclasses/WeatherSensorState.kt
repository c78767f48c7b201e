/*
 * Parses one weather sensor reading from a Gson JsonObject and compares two readings while
 * ignoring their timestamp. fromJson reads each field by a fixed key, maps the status string
 * through WeatherSensorStatus.fromString and hands the same object to StatusFlag.fromJson; any
 * absent key or failed conversion returns null rather than a partial state.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * Units follow the keys fromJson reads: windSpeed comes from data_wind_speed_dms and
 * batteryVoltage from battery_voltage_dV.
 */
data class WeatherSensorState(
    val status: WeatherSensorStatus,
    val windSpeed: Int,
    val rain: Int,
    val sunLevel: Int,
    val dateUnixTime: Long,
    val isRaining: Boolean,

    val batteryVoltage: Int,
    val battery2Voltage: Int,
    val battery: Int,
    val battery2: Int,

    val statusFlag: StatusFlag
) {
    companion object {
        fun fromJson(json: JsonObject): WeatherSensorState? {
            // An unrecognized status string does not fail the parse, since fromString maps it to
            // UNKNOWN; only a missing key or a null string returns null.
            val status = json["status"]?.asStringOrNull()?.let { WeatherSensorStatus.fromString(it) } ?: return null
            val windSpeed = json["data_wind_speed_dms"]?.asIntOrNull() ?: return null
            val rain = json["data_rain_mmh"]?.asIntOrNull() ?: return null
            val sunLevel = json["data_sun_level"]?.asIntOrNull() ?: return null
            val dateUnixTime = json["data_unixtime"]?.asLongOrNull() ?: return null
            val isRaining = json["is_raining"]?.asBooleanOrNull() ?: return null

            val batteryVoltage = json["battery_voltage_dV"]?.asIntOrNull() ?: return null
            val battery2Voltage = json["battery_2_voltage_dV"]?.asIntOrNull() ?: return null
            val battery = json["battery"]?.asIntOrNull() ?: return null
            val battery2 = json["battery_2"]?.asIntOrNull() ?: return null

            // StatusFlag reads its own keys from the whole object, so its failure also discards an
            // otherwise complete reading.
            val statusFlag = StatusFlag.fromJson(json) ?: return null

            return WeatherSensorState(
                status = status,
                windSpeed = windSpeed,
                rain = rain,
                sunLevel = sunLevel,
                dateUnixTime = dateUnixTime,
                isRaining = isRaining,

                batteryVoltage = batteryVoltage,
                battery2Voltage = battery2Voltage,
                battery = battery,
                battery2 = battery2,

                statusFlag = statusFlag
            )
        }
    }

    /**
     * Compares every field except dateUnixTime, so readings differing only in time count as equal,
     * unlike the generated equals; a null other gives false.
     */
    fun equalsIgnoreDate(other: WeatherSensorState?): Boolean {
        other ?: return false
        return status == other.status &&
                windSpeed == other.windSpeed &&
                rain == other.rain &&
                sunLevel == other.sunLevel &&
                isRaining == other.isRaining &&

                batteryVoltage == other.batteryVoltage &&
                battery2Voltage == other.battery2Voltage &&
                battery == other.battery &&
                battery2 == other.battery2 &&

                statusFlag == other.statusFlag
    }
}
