/*
 * Holds one progress report of an RF scan, built from a JSON object whose freq, modulation,
 * running and success keys fill the nullable fields.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.enums.RFModulation
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

data class RFScanProgress (
    val frequency: Int?,
    val modulation: RFModulation?,
    val isRunning: Boolean?,
    val success: Boolean?,
) {

    companion object {
        fun fromJsonObject(json:JsonObject):RFScanProgress {
            return RFScanProgress(
                json.get("freq").asIntOrNull(),
                json.get("modulation").asStringOrNull()?.let { RFModulation.from(it) },
                json.get("running").asBooleanOrNull(),
                json.get("success").asBooleanOrNull()
            )

        }
    }
}
