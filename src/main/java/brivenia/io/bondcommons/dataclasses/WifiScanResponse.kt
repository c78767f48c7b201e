/*
 * Builds a Wi-Fi scan response from JSON whose results are rows of values, turning each row into
 * an object with the shared format array before WifiScanResult.fromJsonObject reads it; a missing
 * hidden flag means false.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.mapToList
import brivenia.io.bondcommons.extensions.toJsonObject

data class WifiScanResponse(
    val results: List<WifiScanResult>,
    var hiddenRequiresBSSID: Boolean
) {
    companion object {
        fun fromJsonObject(json: JsonObject): WifiScanResponse {
            val hiddenRequiresBSSID = json["hidden_requires_bssid"]?.asBooleanOrNull() ?: false
            val sections = json["format"] as? JsonArray
            // A missing or non-array results key yields an empty list; each element must itself be
            // an array or the cast throws.
            val bondObjs = (json["results"] as? JsonArray)?.mapToList { it as JsonArray } ?: listOf()

            return WifiScanResponse(
                results = bondObjs.map {
                    WifiScanResult.fromJsonObject(it.toJsonObject(sections))
                },
                hiddenRequiresBSSID = hiddenRequiresBSSID
            )
        }
    }
}
