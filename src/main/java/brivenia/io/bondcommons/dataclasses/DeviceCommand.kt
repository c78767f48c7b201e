/*
 * Models one device command and converts it between a Gson JsonObject and a map keyed by JSON
 * field names. fromJson builds an instance from parsed JSON, toJsonMap flattens it back, and
 * toJsonString serializes that map, which equals also compares.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.enums.CommandButtonType
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonString

data class DeviceCommand(
    var id: String?,
    var name: String,
    var action: String,
    var argument: Any?,
    var iconSlug: String,
    var categoryName: String?,
    var buttonType: CommandButtonType = CommandButtonType.TAP,
    var hidden: Boolean,
    var feedback: String?,
) {
    /**
     * Maps fields to JSON keys, so iconSlug goes under "icon", id under "_id" and buttonType as
     * its value; null fields still appear as keys.
     */
    fun toJsonMap(): HashMap<String, Any?> = hashMapOf(
        "name" to name,
        "action" to action,
        "argument" to argument,
        "icon" to iconSlug,
        "category_name" to categoryName,
        "button_type" to buttonType.value,
        "_id" to id,
        "hidden" to hidden,
        "feedback" to feedback,
    )

    fun toJsonString(): String? = toJsonMap().toJsonString()

    // Two commands are equal when their JSON representations match.
    override fun equals(other: Any?): Boolean =
        toJsonString() == (other as? DeviceCommand)?.toJsonString()

    companion object {
        /**
         * @param id When non-null it takes precedence over the "_id" field.
         */
        fun fromJson(json: JsonObject, id: String?): DeviceCommand? {
            // Each "?: return null" exits fromJson itself, so a missing name, action or icon
            // yields null; for {"name":"Fan","action":"Stop","icon":"fan"} with null id, the
            // result has null id, TAP button type and hidden false.
            return DeviceCommand(
                id = id ?: json["_id"]?.asStringOrNull(),
                name = json["name"]?.asStringOrNull() ?: return null,
                action = json["action"]?.asStringOrNull() ?: return null,
                argument = json["argument"]?.takeIf { !it.isJsonNull },
                iconSlug = json["icon"]?.asStringOrNull() ?: return null,
                categoryName = json["category_name"]?.asStringOrNull(),
                buttonType = json["button_type"]?.asStringOrNull()
                    ?.let { CommandButtonType.from(it) }
                    ?: CommandButtonType.TAP,
                hidden = json["hidden"]?.asBooleanOrNull() ?: false,
                feedback = json["feedback"]?.asStringOrNull(),
            )
        }
    }
}
