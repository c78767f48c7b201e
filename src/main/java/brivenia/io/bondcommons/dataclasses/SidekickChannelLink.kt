/*
 * Links an actor to a sidekick channel and converts the link to and from a JSON object. In that
 * object the actor's type value is the key for the actor's id, and "direct" holds the flag as a
 * number.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.toInt
import brivenia.io.bondcommons.extensions.toJsonObject

data class SidekickChannelLink(
    val actor: BondActor,
    val isDirect: Boolean
) {
    fun toJsonObject(): JsonObject {
        return hashMapOf<String, Any>(
            actor.type.value to actor.actorID.id,
            "direct" to isDirect.toInt()
        ).toJsonObject()!!
    }

    companion object {
        fun fromJson(jsonElement: JsonElement, bondID: String): SidekickChannelLink? {
            val obj = jsonElement.asJsonObjectOrNull() ?: return null
            // BondActor.from reads the actor from the same object, so a failure there rejects the
            // whole link.
            val channel = BondActor.from(obj, bondID) ?: return null
            // Only a value read as 1 counts as direct, so a missing "direct" key gives false
            // instead of failing the parse.
            val direct = (obj["direct"]?.asIntOrNull() == 1)
            return SidekickChannelLink(channel, direct)
        }
    }
}
