/*
 * Identifies the things an action can target. Channels and devices belong to one bond ID, while
 * groups and scenes carry a list of bond IDs. Each variant supplies its own uniqueID and string
 * form, and all are Parcelable.
 */
package brivenia.io.bondcommons.dataclasses

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

sealed class ActorID(open val id: String) : Parcelable {
    @Parcelize
    data class Channel(
        override val id: String,
        val bondID: String
    ) : ActorID(id) {
        /**
         * Combines the bond ID with the id, so the same id under two bonds yields different keys.
         */
        override val uniqueID: String
            get() = UniqueDeviceID(bondID, id).description

        /**
         * For bondID "B1" and id "5" this gives "B1:5".
         */
        override fun toString() = "$bondID:$id"
    }

    @Parcelize
    data class Device(
        override val id: String,
        val bondID: String
    ) : ActorID(id) {
        override val uniqueID: String
            get() = UniqueDeviceID(bondID, id).description

        override fun toString() = "$bondID:$id"
    }

    @Parcelize
    data class Group(
        override val id: String,
        val bondIDs: List<String>
    ) : ActorID(id) {
        /**
         * Groups and scenes use the bare id, because they are not tied to a single bond ID.
         */
        override val uniqueID: String
            get() = id

        override fun toString() = id
    }

    @Parcelize
    data class Scene(
        override val id: String,
        val bondIDs: List<String>
    ) : ActorID(id) {
        override val uniqueID: String
            get() = id

        override fun toString() = id
    }

    override fun equals(other: Any?): Boolean {
        val newOther = other as? ActorID ?: return false
        return id == newOther.id
    }
    abstract val uniqueID: String
}
