/*
 * Reads a commissioning phase's status, duration in milliseconds and capability from JSON, each of
 * them optional.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.enums.CommissionPhaseStatus
import brivenia.io.bondcommons.enums.FixtureCapability
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

data class CommissionPhase(
    val status:     CommissionPhaseStatus?,
    val durationMs: Int?,
    val capability: FixtureCapability?
) {
    companion object {
        fun fromJson(jsonObject: JsonObject?): CommissionPhase? {
            if (jsonObject == null) return null
            // Any exception while reading the fields turns the whole result into null.
            return try {
                // status calls CommissionPhaseStatus.from only for a non-null string, whereas
                // capability hands a possibly null string straight to FixtureCapability.from.
                CommissionPhase(
                    status =
                        jsonObject.get("status").asStringOrNull()?.let { CommissionPhaseStatus.from(it) },
                    durationMs = jsonObject.get("duration_ms").asIntOrNull(),
                    capability =
                        FixtureCapability.from(jsonObject.get("capability")?.asStringOrNull()),
                )
            } catch (e: Exception) { null }
        }
    }
}
