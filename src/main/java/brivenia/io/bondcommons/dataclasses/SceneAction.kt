package brivenia.io.bondcommons.dataclasses

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import brivenia.io.bondcommons.extensions.asStringOrNull

/** A scene action.
 *
 *  @constructor Creates a scene action using the given parameters.
 *  @param actor The scene actor to which this action applies.
 *  @param action Name of the action to apply.
 *  @param argument Optional argument for the action, if necessary.
 */
class SceneAction(
    val actor: BondActor,
    val action: String,
    val argument: Any? = null
) : Parcelable {

    /**
     * Parts are joined with no separator, and a null argument renders as "null". For example,
     * actor unique ID "a1" with action "Stop" and no argument gives "a1Stopnull".
     */
    val uniqueID: String
        get() = "${actor.actorID.uniqueID}$action$argument"

    override fun toString(): String = "{$actor, action:$action, argument:$argument}"

    override fun equals(other: Any?): Boolean = (other is SceneAction &&
                                                 actor == other.actor &&
                                                 action == other.action &&
                                                 argument == other.argument)

    /** Encodes this scene action to a JSON object. */
    fun toJsonObject(): JsonObject {
        val jsonObject = JsonObject()
        // The actor is written as one property whose key is its type value, not under a fixed key.
        jsonObject.addProperty(actor.type.value, actor.actorID.id)
        jsonObject.addProperty("action", action)
        // A null argument leaves out the "argument" key entirely. JSON elements are embedded as
        // they are, booleans and numbers keep their JSON types, and anything else is written as
        // its string form.
        argument?.let {
            when (it) {
                is JsonElement  -> jsonObject.add("argument", it)
                is Boolean      -> jsonObject.addProperty("argument", it)
                is Number       -> jsonObject.addProperty("argument", it)
                else            -> jsonObject.addProperty("argument", it.toString())
            }
        }
        return jsonObject
    }

    //----------------------------------------------------------------
    // Parcelable deserialization constructor.
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable<BondActor>(SceneAction::class.java.classLoader)!!,
        parcel.readString()!!,
        readArgument(parcel)
    )

    // Parcelable serialization.
    override fun describeContents() = 0
    /**
     * Write order must match the parcel constructor's read order: actor, then action, then
     * argument.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(actor, flags)
        parcel.writeString(action)
        if (argument is JsonElement) {
            parcel.writeInt(1)
            parcel.writeString(argument.toString())
        } else {
            parcel.writeInt(0)
            parcel.writeValue(argument)
        }
    }

    //----------------------------------------------------------------
    companion object {
        private fun readArgument(parcel: Parcel): Any? =
            if (parcel.readInt() == 1) JsonParser.parseString(parcel.readString()!!)
            else parcel.readValue(SceneAction::class.java.classLoader)

        /** Decodes a scene action from the given JSON object.
         *
         *  @param json The JSON object to decode.
         *  @param bondID The bond ID passed on when decoding the actor.
         */
        fun from(json: JsonObject, bondID: String): SceneAction? {
            // Returns null when the actor can't be decoded or "action" is missing or not a string.
            // A JSON null argument becomes a null argument; any other argument stays a
            // JsonElement.
            BondActor.from(json, bondID)?.let { actor ->
                json.get("action")?.asStringOrNull()?.let { action ->
                    val argument = json.get("argument")?.takeUnless { nn -> nn.isJsonNull }
                    return SceneAction(actor, action, argument)
                }
            }
            return null
        }

        /**
         * Android finds CREATOR by reflection, so it looks unused to the compiler.
         */
        @Suppress("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<SceneAction> {
            override fun createFromParcel(parcel: Parcel)     = SceneAction(parcel)
            override fun newArray(size: Int): Array<SceneAction?> = arrayOfNulls(size)
        }
    }
}
