/*
 * Models a device schedule and converts it to and from JSON. toJsonMap builds a single map that
 * holds both the payload keys and the underscore-prefixed identity keys. toBody strips the
 * underscore keys and the null values from that map, while toJsonString and toString serialize the
 * full map. fromJson rebuilds an instance and prefers the IDs passed to it over the underscore
 * keys in the JSON. fromJsonString parses text first and supplies no IDs, so the identity comes
 * only from the JSON.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.filterNotNullValues
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.extensions.toJsonString

data class DeviceSchedule constructor(
    val id: String?,
    val deviceID: String?,
    val bondID: String?,
    var isEnabled: Boolean?,
    var action: String?,
    var argument: Any?,
    var time: ScheduleTime?,
    var repeat: ScheduleRepeat
) {
    fun toJsonMap(): HashMap<String, Any?> {
        return hashMapOf(
            "enabled" to isEnabled,
            "action" to action,
            "argument" to argument,
            "mark" to time?.mark?.value,
            "seconds" to time?.secondsFromMark,
            "days_of_week" to repeat.toBooleanList(),
            "_id" to id,
            "_device_id" to deviceID,
            "_bond_id" to bondID
        )
    }

    fun toBody(): HashMap<String, Any?> {
        // The body keeps no underscore identity keys and no null values, so unset fields such as a
        // missing time (null mark and seconds) are left out.
        return toJsonMap().filter { !it.key.startsWith("_") }.filterNotNullValues().toHashMap()
    }

    fun toJsonString(): String {
        return toJsonMap().toJsonString()
    }

    override fun toString(): String {
        return toJsonString()
    }

    companion object {
        fun fromJson(
            json: JsonObject,
            id: String?,
            deviceID: String?,
            bondID: String?
        ): DeviceSchedule? {
            // An object whose only key is "_" yields null rather than a schedule with every field
            // unset.
            if (json.has("_") && json.keySet().size == 1) {
                return null
            }

            // An explicit JSON null for argument becomes a Kotlin null, and any other value is
            // kept as a JsonElement. In days_of_week, entries for which asBooleanOrNull gives null
            // are dropped, and a missing array falls back to an empty repeat list.
            return DeviceSchedule(
                id ?: json.get("_id")?.asStringOrNull(),
                deviceID ?: json.get("_device_id")?.asStringOrNull(),
                bondID ?: json.get("_bond_id")?.asStringOrNull(),
                json.get("enabled")?.asBooleanOrNull(),
                json.get("action")?.asStringOrNull(),
                json.get("argument")?.let { if (it.isJsonNull) null else it },
                json.get("mark")?.asStringOrNull()?.let { ScheduleTime.Mark.from(it) }?.let {
                    // This is reached only when mark is a string that ScheduleTime.Mark.from maps
                    // to a non-null Mark. When asLongOrNull gives null for seconds, the offset
                    // becomes 0.
                    ScheduleTime(
                        it,
                        json.get("seconds")?.asLongOrNull() ?: 0L
                    )
                },
                json.get("days_of_week")?.asJsonArrayOrNull()?.mapNotNull { it.asBooleanOrNull() }
                    ?.let { ScheduleRepeat.fromBooleanList(it) }
                    ?: ScheduleRepeat(listOf())
            )
        }

        fun fromJsonString(jsonString: String?): DeviceSchedule? {
            return jsonString?.toJsonObject()?.let { fromJson(it, null, null, null) }
        }
    }
}
