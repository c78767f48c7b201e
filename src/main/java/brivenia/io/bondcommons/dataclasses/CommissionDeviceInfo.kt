/*
 * Reads a device's name, location, type and subtype from a JSON object as optional strings.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asStringOrNull

data class CommissionDeviceInfo(
    val name:     String?,
    val location: String?,
    val type:     String?,
    val subtype:  String?
) {
    companion object {
        fun fromJson(jsonObject: JsonObject?): CommissionDeviceInfo? {
            if (jsonObject == null) return null
            // Any exception while reading a field makes the whole result null rather than a partly
            // filled object.
            return try {
                CommissionDeviceInfo(
                    name     = jsonObject.get("name").asStringOrNull(),
                    location = jsonObject.get("location").asStringOrNull(),
                    type     = jsonObject.get("type").asStringOrNull(),
                    subtype  = jsonObject.get("subtype").asStringOrNull(),
                )
            } catch (e: Exception) { null }
        }
    }
}
