/*
 * Builds an AcceptResult from a JSON object's "home_id" and "detail" keys; an empty home_id string
 * is stored as null rather than "".
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject

import brivenia.io.bondcommons.extensions.asStringOrNull

data class AcceptResult(
    val homeID: String?,
    val detail: String?
) {
    companion object {
        fun fromJson(json: JsonObject): AcceptResult {
            return AcceptResult(
                json["home_id"]?.asStringOrNull()?.takeIf { it.isNotEmpty() },
                json["detail"]?.asStringOrNull()
            )
        }
    }
}
