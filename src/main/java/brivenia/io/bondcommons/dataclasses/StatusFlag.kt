package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asBooleanOrNull

/**
 * Represents the status flags reported by BOND sensors
 *
 */
data class StatusFlag(
    /**
     * No data yet received
     */
    val noData: Boolean,

    /**
     * Missed data
     */
    val unstable: Boolean,

    /**
     * Battery low
     */
    val batteryLow: Boolean,

    /**
     * Second battery low
     */
    val battery2Low: Boolean,

    /**
     * Low temperature
     */
    val lowTemperature: Boolean
) {
    /**
     * Parsing is all-or-nothing: the five keys may appear in any order, but if any one is absent,
     * or asBooleanOrNull gives null for it, the whole result is null and never a partly filled
     * StatusFlag.
     */
    companion object {
        /**
         * Create an instance from a JSON object, or null if any flag is missing
         */
        fun fromJson(json: JsonObject): StatusFlag? {
            // Check if the JSON has the expected fields
            val noDataResult = json.get("status_flag_no_data")?.asBooleanOrNull()
                ?: return null

            // Each early return skips the remaining lookups, so a missing flag stops parsing
            // before the later keys are read.
            val unstableResult = json.get("status_flag_unstable")?.asBooleanOrNull()
                ?: return null

            val batteryLowResult = json.get("status_flag_battery_low")?.asBooleanOrNull()
                ?: return null

            val battery2LowResult = json.get("status_flag_battery_2_low")?.asBooleanOrNull()
                ?: return null

            val lowTemperatureResult = json.get("status_flag_low_temperature")?.asBooleanOrNull()
                ?: return null

            // If all conditions are met, return the StatusFlag instance
            return StatusFlag(
                noDataResult,
                unstableResult,
                batteryLowResult,
                battery2LowResult,
                lowTemperatureResult
            )
        }
    }
}
