/*
 * Holds an app event: an id, a timestamp, a type and free-form properties. toJsonString writes the
 * date as epoch milliseconds and the type as its value, and fromJsonString reads those same keys
 * back. Only review-response events are rebuilt, as ReviewResponseEntry. Null input, unparseable
 * text, any other or missing type, or properties that fail to convert all yield null.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject

import java.util.Date

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.AppEventType
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.extensions.toJsonString

open class AppEventEntry() {
    var id: Int? = null
    var date: Date = Date()
    var type: AppEventType? = null
    var properties: HashMap<String, Any> = HashMap()

    constructor(type: AppEventType) : this() {
        this.type = type
    }

    fun toJsonString(): String {
        return hashMapOf<String, Any?>(
            "id" to id,
            "date" to date.time,
            "type" to type?.value,
            "properties" to properties
        ).toJsonString()
    }

    companion object {
        fun fromJsonString(jsonStr: String?): AppEventEntry? {
            if (null == jsonStr) return null
            val jObj: JsonObject? = jsonStr.toJsonObject()
            jObj?.run {
                // A missing or non-numeric date falls back to 0, the epoch.
                val date: Long = get("date")?.asLongOrNull() ?: 0
                val type: AppEventType? = get("type")?.asStringOrNull()?.let {
                    AppEventType.fromValue(it)
                }
                if (type != AppEventType.REVIEW_RESPONSE) {
                    return null
                }
                val event = ReviewResponseEntry().apply {
                    id = get("id")?.asIntOrNull()
                    this.date = Date(date)
                    try {
                        // A missing "properties" key keeps the empty default map, while a value
                        // that cannot be read as an object throws.
                        properties = get("properties")?.asJsonObject?.toAnyHashMap() ?: properties
                    } catch (e: Exception) {
                        BondLogger.reportError(e)
                        // Because apply is inline, this return exits fromJsonString itself and
                        // discards the partly built entry.
                        return null
                    }
                }
                return event
            }
            return null
        }
    }
}
