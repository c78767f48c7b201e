/*
 * Identifies a command target as a device, group, scene or channel with an ActorID. It is built
 * from JSON and passed between Android components as a Parcelable. bondIDs gives one bond for a
 * device or channel, and the ActorID's list for a group or scene.
 */
package brivenia.io.bondcommons.dataclasses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * Common actor representation
 */
open class BondActor(
    val type: Type,
    val actorID: ActorID
) : Parcelable {
    enum class Type(val value: String) {
        DEVICE("device"), GROUP("group"), SCENE("scene"), CHANNEL("channel");

        companion object {
            /**
             * Matches the lowercase JSON value, not the enum name, and an unknown value gives
             * null.
             */
            fun from(value: String): Type? = entries.associateBy(Type::value)[value]
        }
    }

    fun isDevice() = type == Type.DEVICE
    fun isGroup() = type == Type.GROUP

    val bondIDs: List<String>
        get() = when(actorID) {
            is ActorID.Device -> listOf(actorID.bondID)
            is ActorID.Group -> actorID.bondIDs
            is ActorID.Scene -> actorID.bondIDs
            is ActorID.Channel -> listOf(actorID.bondID)
        }

    override fun toString(): String {
        return "${type.value}:$actorID"
    }

    /**
     * Any BondActor subclass with the same type and ID counts as equal. hashCode combines the same
     * two fields so it stays consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        return other is BondActor && type == other.type && actorID == other.actorID
    }

    override fun hashCode(): Int {
        return 31 * type.hashCode() + actorID.hashCode()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the enum name, not its JSON value, because the Creator reads it back with
        // Type.valueOf. The order, type then actorID, must match createFromParcel.
        dest.writeString(type.name)
        dest.writeParcelable(actorID, flags)
    }

    class Creator: Parcelable.Creator<BondActor> {
        override fun createFromParcel(parcel: Parcel): BondActor {
            return BondActor(
                type = Type.valueOf(parcel.readString()!!),
                actorID = parcel.readParcelable(BondActor::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<BondActor?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BondActor> = Creator()

        fun from(jsonObject: JsonObject, bondID: String): BondActor? {
            // Keys are tried in declaration order, and the first key that gives a non-null string
            // wins. For example, {"group":"g1","device":"d1"} yields a DEVICE actor d1. If no key
            // matches, the result is null.
            for (actorType in Type.entries) {
                val actorID = jsonObject[actorType.value]?.asStringOrNull() ?: continue
                return BondActor(
                    type = actorType,
                    actorID = when (actorType) {
                        Type.DEVICE -> ActorID.Device(actorID, bondID)
                        Type.GROUP -> ActorID.Group(actorID, listOf(bondID))
                        Type.SCENE -> ActorID.Scene(actorID, listOf(bondID))
                        Type.CHANNEL -> ActorID.Channel(actorID, bondID)
                    }
                )
            }
            return null
        }
    }
}
