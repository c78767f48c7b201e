/*
 * Describes an action sent to an actor, with an optional argument, and converts it to and from a
 * JSON object keyed by the actor's type value plus "action" and "argument". Equality and hashing
 * both use actor, action and argument, so equal links collapse in hash sets. toString prints the
 * JSON form.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject

class SidekickEventLink(
    var actor: BondActor,
    val action: String,
    val argument: Any?
) {
    fun toJsonObject(): JsonObject? {
        val map = hashMapOf<String, Any>(
            actor.type.value to actor.actorID.id,
            "action" to action
        )
        // The map holds only non-null values, so the "argument" key is written only when an
        // argument exists.
        argument?.let {
            map["argument"] = it
        }
        return map.toJsonObject()
    }

    override fun equals(other: Any?): Boolean {
        return other is SidekickEventLink
                && actor == other.actor
                && action == other.action
                && argument == other.argument
    }

    override fun toString(): String {
        return toJsonObject().toString()
    }

    override fun hashCode(): Int {
        var result = actor.hashCode()
        result = 31 * result + action.hashCode()
        // A null argument hashes as 0, which keeps hashCode consistent with equals when both
        // arguments are null.
        result = 31 * result + (argument?.hashCode() ?: 0)
        return result
    }

    companion object {
        fun fromJson(jsonElement: JsonElement, bondID: String): SidekickEventLink? {
            val obj = jsonElement.asJsonObjectOrNull() ?: return null
            val actor = BondActor.from(obj, bondID) ?: return null
            val action = obj["action"]?.asStringOrNull() ?: return null
            // A JSON null argument becomes Kotlin null, so it equals a link built with no
            // argument. A present argument stays a JsonElement.
            val argument = obj["argument"]?.takeIf { !it.isJsonNull }
            return SidekickEventLink(actor, action, argument)
        }
    }
}
