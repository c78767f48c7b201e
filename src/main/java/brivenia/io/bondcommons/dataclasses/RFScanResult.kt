/*
 * Holds one RF scan result parsed from a JSON object and renders it back as labelled text lines.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.enums.RFEncoding
import brivenia.io.bondcommons.enums.RFModulation
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

data class RFScanResult (
    val frequency: Int?,
    val modulation: RFModulation?,
    val encoding: RFEncoding?,
    val bitrate: Int?,
    val repetitions: Int?,
    val data: String?,
) {
    companion object {
        /**
         * Short keys map to fuller names: freq becomes frequency, bps becomes bitrate and reps
         * becomes repetitions, while encoding and modulation pass through their enums' from
         * functions only when strings are present.
         */
        fun fromJsonObject(json:JsonObject):RFScanResult {
            return RFScanResult(
                json.get("freq").asIntOrNull(),
                json.get("modulation").asStringOrNull()?.let { RFModulation.from(it) },
                json.get("encoding").asStringOrNull()?.let { RFEncoding.from(it) },
                json.get("bps").asIntOrNull(),
                json.get("reps").asIntOrNull(),
                json.get("data").asStringOrNull()
            )
        }
    }

    /**
     * Labels reuse the JSON key names except bitrate, enums print their value, and a null field
     * prints as null.
     */
    override fun toString(): String {
        return  "data: $data\n" +
                "bitrate: $bitrate\n" +
                "encoding: ${encoding?.value}\n" +
                "freq: $frequency\n" +
                "modulation: ${modulation?.value}\n" +
                "reps: $repetitions"
    }
}
