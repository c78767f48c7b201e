/*
 * Binds a key event to an actor with an optional action and argument, and converts the binding to
 * and from a JSON object in which the actor's type value is the key for the actor id. Equality
 * compares event, actor, action and argument, and toString prints the JSON form.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import brivenia.io.bondcommons.enums.SidekickKeyEvent
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject

class SidekickKeyLink(
    val event: SidekickKeyEvent,
    val actor: BondActor,
    val action: String?,
    val argument: Any?
) {
    fun toJsonObject(): JsonObject {
        // Unlike SidekickEventLink, this map accepts null values, so "argument" is always put in,
        // even when it is null.
        val map = hashMapOf<String, Any?>(
            "event" to event.value,
            actor.type.value to actor.actorID.id,
            "argument" to argument
        )
        // The "action" key is added only when an action is present, which matches scene links
        // because they parse with no action.
        action?.let {
            map["action"] = action
        }
        return map.toJsonObject()!!
    }

    override fun equals(other: Any?): Boolean {
        return other is SidekickKeyLink
                && event == other.event
                && actor == other.actor
                && action == other.action
                && argument == other.argument
    }

    override fun toString(): String {
        return toJsonObject().toString()
    }

    companion object {
        fun fromJson(jsonElement: JsonElement, bondID: String): SidekickKeyLink? {
            val obj = jsonElement.asJsonObjectOrNull() ?: return null
            val actor = BondActor.from(obj, bondID) ?: return null
            val event = obj["event"]?.asStringOrNull()?.let {
                SidekickKeyEvent.from(it)
            }
            // A missing event key, or a value SidekickKeyEvent.from does not recognise, rejects
            // the whole link.
            if (event == null) return null
            // Scene links carry no action
            val action = if (actor.type != BondActor.Type.SCENE) obj["action"]?.asStringOrNull() else null
            // A JSON null argument becomes Kotlin null, so it compares equal to a link built
            // without an argument.
            val argument = obj["argument"]?.takeIf { !it.isJsonNull }
            return SidekickKeyLink(event, actor, action, argument)
        }
    }
}
