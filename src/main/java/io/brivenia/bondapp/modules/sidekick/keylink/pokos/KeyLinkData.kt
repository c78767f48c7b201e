/*
 * Carries the key-link choices between screens as a Parcelable: sidekickID and key are fixed, and
 * the other fields are filled in step by step. Each nullable field is written as an int flag, 0
 * for absent and 1 for present, followed by its value. Enums travel as their names, and the parcel
 * constructor must read the fields in exactly the order writeToParcel writes them.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.pokos

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.SidekickKeyEvent

@SuppressLint("ParcelCreator")
data class KeyLinkData(val sidekickID: String, 
                       val key: Int,
                       var actorType: BondActor.Type? = null,
                       var deviceType: DeviceType? = null,
                       var actors: List<BondActor>? = null,
                       var keyEvent: SidekickKeyEvent? = null,
                       var action: String? = null) : Parcelable {

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * Example: key 2, actorType GROUP, everything else null writes the ID, 2, 1, "GROUP", 0, 0, 0,
     * then action through writeString, which accepts null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(sidekickID)
        writeInt(key)

        // Actor type
        if (actorType == null) {
            writeInt(0)
        } else {
            writeInt(1)
            // The name is read back with valueOf, which throws if the constant no longer exists.
            writeString(actorType!!.name)
        }

        // Device type
        if (deviceType == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeString(deviceType!!.name)
        }

        // Actors
        if (actors == null) {
            writeInt(0)
        } else {
            writeInt(1)
            // The size goes before the elements so the reader knows how many to read; an empty
            // list comes back empty, not null.
            writeInt(actors!!.size)
            actors!!.forEach { writeParcelable(it, flags) }
        }

        // Key event
        if (keyEvent == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeString(keyEvent!!.name)
        }

        // Action
        writeString(action)
    }

    /**
     * Every read here mirrors one write in writeToParcel; changing one without the other shifts
     * all later fields.
     */
    constructor(parcel: Parcel) : this(
        // Sidekick ID
        parcel.readString()!!,

        // Key
        parcel.readInt(),

        // Actor type
        if (parcel.readInt() == 0) null else BondActor.Type.valueOf(parcel.readString()!!),

        // Device type
        if (parcel.readInt() == 0) null else DeviceType.valueOf(parcel.readString()!!),

        // Actors
        if (parcel.readInt() == 0) {
            null
        } else {
            val size = parcel.readInt()
            // Presized to the written count.
            ArrayList<BondActor>(size)
                .also { 
                    // Each actor is read with this class's class loader; a null element fails at
                    // the !!.
                    repeat(size) { _ -> 
                        it.add(parcel.readParcelable(KeyLinkData::class.java.classLoader)!!)
                    }
                }
        },

        // Key event
        if (parcel.readInt() != 0) {
            // The flag test is inverted compared to the earlier fields but means the same: nonzero
            // means present.
            SidekickKeyEvent.valueOf(parcel.readString()!!)
        } else {
            null
        },
        
        // Action
        parcel.readString()
    )

    /**
     * Android finds the creator through a static field named CREATOR, which this companion object
     * provides.
     */
    companion object CREATOR : Parcelable.Creator<KeyLinkData> {
        @SuppressLint("ParcelClassLoader")
        override fun createFromParcel(parcel: Parcel) = KeyLinkData(parcel)
        override fun newArray(size: Int) = arrayOfNulls<KeyLinkData>(size)
    }
}
