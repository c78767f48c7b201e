/*
 * Holds one widget's settings in mutable fields and round-trips them through a JSON string.
 * toJsonString serializes a map keyed by snake_case names, writing each control through its own
 * toJsonString; fromJsonString reads the same keys back and parses each controls_data element as a
 * string with RemoteControlData.fromJsonString.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.extensions.toJsonString

class WidgetConfiguration {
    var widgetID = 0
    var isCloudDevice = false
    var bondID = ""
    var deviceID = ""
    var controlsData: List<RemoteControlData> = listOf()
    var deviceName: String? = null
    var deviceType: String? = null
    var accountCode: String? = null
    var homeName: String? = null

    fun toJsonString() =
        hashMapOf(
            "widget_id" to widgetID,
            "is_cloud_device" to isCloudDevice,
            "bond_id" to bondID,
            "device_id" to deviceID,
            "controls_data" to controlsData.map { it.toJsonString() },
            "device_name" to deviceName,
            "device_type" to deviceType,
            "account_code" to accountCode,
            "home_name" to homeName
        ).toJsonString()

    companion object {
        // Keys whose conversion yields null leave widgetID, isCloudDevice, bondID, deviceID and
        // controlsData at their defaults, while the four nullable fields become null; if the
        // string does not parse to an object, every field keeps its default.
        fun fromJsonString(jsonString: String): WidgetConfiguration {
            val jsonObject = jsonString.toJsonObject()
            return WidgetConfiguration().apply {
                jsonObject?.get("widget_id")?.asIntOrNull()?.let { widgetID = it }
                jsonObject?.get("is_cloud_device")?.asBooleanOrNull()?.let { isCloudDevice = it }
                jsonObject?.get("bond_id")?.asStringOrNull()?.let { bondID = it }
                jsonObject?.get("device_id")?.asStringOrNull()?.let { deviceID = it }

                // Elements that are not strings, or that fromJsonString returns null for, are
                // dropped, so the list can be shorter than the stored array.
                jsonObject?.get("controls_data")?.asJsonArrayOrNull()
                    ?.mapNotNull { it.asStringOrNull()?.let { s -> RemoteControlData.fromJsonString(s) } }
                    ?.let { controlsData = it }

                deviceName = jsonObject?.get("device_name")?.asStringOrNull()
                deviceType = jsonObject?.get("device_type")?.asStringOrNull()
                accountCode = jsonObject?.get("account_code")?.asStringOrNull()
                homeName = jsonObject?.get("home_name")?.asStringOrNull()
            }
        }
    }
}
