/*
 * Holds a widget action with its configuration and optional argument, and converts it to and from
 * JSON. The configuration travels as its own nested JSON string, so reading it back decodes twice.
 */
package io.brivenia.bondapp.shared.pokos

import brivenia.io.bondcommons.dataclasses.WidgetConfiguration
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.extensions.toJsonString

data class WidgetCommand(

    val config: WidgetConfiguration,

    /**
     * Action to execute
     */
    val action: String,

    /**
     * Optional argument
     */
    val argument: Any?

) {
    /*****************************************************************************
     *                                Serialization Helper
     ****************************************************************************/

    fun toJsonString(): String {
        // config is serialized first, so it appears as a quoted string inside the outer JSON
        // object.
        val pojo = hashMapOf(
            "config" to this.config.toJsonString(),
            "action" to this.action,
            "argument" to this.argument
        )
        return pojo.toJsonString()
    }

    companion object {

        /*****************************************************************************
         *                                Deserialization (Companion Helper)
         ****************************************************************************/
        fun fromJsonString(jsonString: String): WidgetCommand? {
            val jsonObject = jsonString.toJsonObject() ?: return null

            // The nested string is parsed again. A missing, non-string or unparsable config makes
            // the whole result null.
            val config = jsonObject.get("config")?.asStringOrNull()
                ?.let { WidgetConfiguration.fromJsonString(it) } ?: return null
            val action = jsonObject.get("action")
                ?.asStringOrNull() ?: return null
            // An absent or JSON-null argument becomes null. Otherwise the raw JSON element is
            // kept, not its original type.
            val argument = jsonObject.get("argument")
                ?.takeUnless { it.isJsonNull }

            return WidgetCommand(config, action, argument)
        }
    }

}
