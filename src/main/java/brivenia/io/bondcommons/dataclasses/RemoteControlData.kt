/*
 * Holds one remote-control button's settings as mutable nullable fields and converts them to and
 * from a JSON string with snake_case keys. toJsonString copies every field into a map, nulls
 * included, and serializes it. fromJsonString parses the string and reads each key back; when
 * toJsonObject yields null, every field stays null.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.enums.CommandButtonType
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.extensions.toJsonString

class RemoteControlData {
	var buttonType: CommandButtonType? = null
	var commandID : String? = null
	var name      : String? = null
	var iconName  : String? = null
	var action    : String? = null
	/**
	 * Typed Any? and written as given, but fromJsonString stores the raw JsonElement, so the type
	 * can change over a round trip.
	 */
	var argument  : Any?    = null
	var sectionName: String? = null
	var feedback  : String? = null

	fun toJsonString() : String {
		val map = HashMap<String, Any?>()
		// Written as the enum's value, which fromJsonString maps back through
		// CommandButtonType.from.
		map["button_type"] = buttonType?.value
		map["command_id"] = commandID
		map["name"] = name
		map["icon_name"] = iconName
		map["action"] = action
		map["argument"] = argument
		map["section_name"] = sectionName
		map["feedback"] = feedback

		return map.toJsonString()
	}
	companion object {
		fun fromJsonString(jsonString: String): RemoteControlData {
			val obj = jsonString.toJsonObject()
			val remoteControlData = RemoteControlData()

			remoteControlData.buttonType  = obj?.get("button_type")?.asStringOrNull()?.let {
				CommandButtonType.from(it)
			}
			remoteControlData.commandID   = obj?.get("command_id")?.asStringOrNull()
			remoteControlData.name        = obj?.get("name")?.asStringOrNull()
			remoteControlData.iconName    = obj?.get("icon_name")?.asStringOrNull()
			remoteControlData.action      = obj?.get("action")?.asStringOrNull()
			// A JSON null is dropped so argument stays a Kotlin null instead of a JsonNull
			// element.
			remoteControlData.argument    = obj?.get("argument")?.takeIf { it.isJsonNull == false }
			remoteControlData.sectionName = obj?.get("section_name")?.asStringOrNull()
			remoteControlData.feedback    = obj?.get("feedback")?.asStringOrNull()

			return remoteControlData
		}
	}
}
