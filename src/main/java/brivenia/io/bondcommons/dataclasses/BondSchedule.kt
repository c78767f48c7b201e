/*
 * Models a schedule (action, argument, time, repeat days, enabled flag) for an owner and converts
 * it to and from JSON maps. The sealed Owner marks the schedule as belonging to a device, scene,
 * group or channel, and adds its underscore-prefixed identifying keys to the map the schedule
 * builds. toBody strips those keys and nulls to form a body, fromJson rebuilds a schedule from a
 * JSON object, and mergedByIdKeepingLatest collapses copies of one schedule gathered from several
 * bonds.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.filterNotNullValues
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.extensions.toJsonString

data class BondSchedule(val id: String? = null, var owner: Owner? = null,
                        var isEnabled: Boolean? = null, var action: String? = null, var argument: Any? = null,
                        var time: ScheduleTime? = null, var repeat: ScheduleRepeat,
                        val modifiedTimestamp: Long? = null) {

    sealed class Owner(val type: String) {
        data class Device(val deviceID: String, val bondID: String): Owner("device") {
            override val ownerID: String
                get() {
                    return deviceID
                }

            override val bondIDs: List<String>
                get() {
                    return listOf(bondID)
                }

            override val topic: String
                get() {
                    return "devices/$ownerID"
                }
        }

        data class Scene(val sceneID: String, override val bondIDs: List<String>): Owner("scene") {
            override val ownerID: String
                get() {
                    return sceneID
                }

            override val topic: String
                get() {
                    return "scenes/$ownerID"
                }

            companion object {
                fun fromShadow(sceneShadow: SceneShadow): Scene {
                    return Scene(sceneShadow.id, sceneShadow.bondShadows.map { it.bondID })
                }
            }
        }

        data class Group(val groupID: String, override val bondIDs: List<String>): Owner("group") {
            override val ownerID: String
                get() {
                    return groupID
                }

            override val topic: String
                get() {
                    return "groups/$ownerID"
                }

            companion object {
                fun fromShadow(groupShadow: GroupShadow): Group {
                    return Group(groupShadow.id, groupShadow.bondShadows.map { it.bondID })
                }
            }
        }

        /**
         * ownerID and bondIDs come from sidekickID while topic uses channelNumber, so Channel("4",
         * "k9") has ownerID k9 and topic channels/4.
         */
        data class Channel(val channelNumber: String, val sidekickID: String): Owner("channel") {
            override val ownerID: String
                get() {
                    return sidekickID
                }

            override val bondIDs: List<String>
                get() {
                    return listOf(sidekickID)
                }

            override val topic: String
                get() {
                    return "channels/$channelNumber"
                }
        }

        abstract val ownerID: String
        abstract val bondIDs: List<String>
        abstract val topic: String

        /**
         * Writes this owner's keys into the given map and returns that same map, which is how
         * BondSchedule.toJsonMap merges them into the schedule; every key starts with an
         * underscore so toBody can drop them.
         */
        fun toJsonMap(hashMap: HashMap<String, Any?> = hashMapOf()): HashMap<String, Any?> {
            when (this) {
                is Device -> {
                    hashMap["_device_id"] = this.deviceID
                    hashMap["_bond_id"] = this.bondID
                }

                is Scene -> {
                    hashMap["_scene_id"] = this.sceneID
                    hashMap["_bond_ids"] = this.bondIDs
                }

                is Group -> {
                    hashMap["_group_id"] = this.groupID
                    hashMap["_bond_ids"] = this.bondIDs
                }

                is Channel -> {
                    hashMap["_channel_number"] = this.channelNumber
                    hashMap["_sidekick_id"] = this.sidekickID
                }
            }

            return hashMap
        }

        companion object {
            /**
             * Tries key families in the order device, group, scene, channel. A _device_id without
             * a _bond_id returns null at once, skipping the other families; a group or scene id
             * alone suffices, with absent or unreadable _bond_ids giving an empty list; a channel
             * needs both _channel_number and _sidekick_id.
             */
            fun fromJson(json: JsonObject): Owner? {
                json.get("_device_id")?.asStringOrNull()?.let { deviceID -> return json.get("_bond_id")?.asStringOrNull()?.let { bondID ->
                    Device(deviceID = deviceID, bondID = bondID) } }
                json.get("_group_id")?.asStringOrNull()?.let { groupID -> json.get("_bond_ids")?.
                        asJsonArrayOrNull()?.mapNotNull { it.asStringOrNull() }.
                        run { this ?: listOf() }.let { bondIds ->
                    return Group(groupID = groupID, bondIDs = bondIds) } }
                json.get("_scene_id")?.asStringOrNull()?.let { sceneID -> json.get("_bond_ids")?.
                        asJsonArrayOrNull()?.mapNotNull { it.asStringOrNull() }.
                        run { this ?: listOf() }.let { bondIds ->
                    return Scene(sceneID = sceneID, bondIDs = bondIds) } }
                json.get("_channel_number")?.asStringOrNull()?.let { channelNumber -> json.get("_sidekick_id")?.asStringOrNull()?.let {sidekickID ->
                    return Channel(channelNumber = channelNumber, sidekickID = sidekickID) } }
                return null
            }
        }

        override fun equals(other: Any?): Boolean {
            return if(other is Owner) {
                val otherMap = other.toJsonMap().toSortedMap()

                this.toJsonMap().toSortedMap().toJsonString() == otherMap.toString()
            } else {
                false
            }
        }
    }

    /**
     * Keeps null values and the _id key; the owner, if any, then adds its keys to this same map. A
     * schedule with no time, for example, maps mark and seconds to null.
     */
    fun toJsonMap(): HashMap<String, Any?> {
        val map = hashMapOf<String, Any?>(
            "enabled" to this.isEnabled,
            "argument" to this.argument,
            "mark" to this.time?.mark?.value,
            "seconds" to this.time?.secondsFromMark,
            "days_of_week" to this.repeat.toBooleanList(),
            "_id" to this.id
        ).let { map ->
            if(!this.action.isNullOrBlank()) {
                // A null or blank action leaves the key absent rather than mapping it to null.
                map["action"] = this.action
            }

            return@let map
        }

        return this.owner?.let { owner -> owner.toJsonMap(map) } ?: map
    }

    fun toBody(): HashMap<String, Any?> {
        // Drops keys starting with an underscore (owner keys and _id) and null values, so a
        // schedule without time sends neither mark nor seconds.
        return this.toJsonMap().filterKeys { !it.startsWith("_") }.filterNotNullValues().toHashMap()
    }

    override fun toString(): String {
        return this.toJsonString()
    }

    fun toJsonString(): String {
        return this.toJsonMap().toJsonString()
    }

    companion object {
        /**
         * Explicit id and owner arguments win over those read from the JSON. time is built only
         * when a mark is read, with seconds defaulting to 0; a missing days_of_week gives an empty
         * repeat; a JSON null argument becomes null; __modified must parse as a Long or the
         * timestamp stays null.
         */
        fun fromJson(json: JsonObject, id: String?, owner: Owner?): BondSchedule? {
            //an object holding nothing but the "_" key carries no schedule
            if(json.has("_") && json.keySet().size == 1) {
                return null
            }

            val schedID = id ?: json.get("_id")?.asStringOrNull()
            val schedOwner = owner ?: Owner.fromJson(json)
            val schedIsEnabled = json.get("enabled")?.asBooleanOrNull()
            val schedAction = json.get("action")?.asStringOrNull()
            val schedMark = json.get("mark")?.asStringOrNull()?.let {ScheduleTime.Mark.from(it)}
            val schedTime = schedMark?.let { mark -> ScheduleTime(mark = mark, secondsFromMark = json.get("seconds")?.asLongOrNull() ?: 0L) }
            val schedRepeat = json.get("days_of_week")?.asJsonArrayOrNull()?.mapNotNull { it.asBooleanOrNull() }?.let { ScheduleRepeat.fromBooleanList(it) } ?: ScheduleRepeat(listOf())
            val schedArgument = json.get("argument")?.run {if(this.isJsonNull) null else this}
            val schedModifiedTimestamp = json.get("__modified")?.asStringOrNull()?.toLongOrNull()

            return BondSchedule(id = schedID, owner = schedOwner, isEnabled = schedIsEnabled,
                action = schedAction, time = schedTime, repeat = schedRepeat, modifiedTimestamp = schedModifiedTimestamp,
                argument = schedArgument)
        }

        fun fromJsonString(jsonString: String?): BondSchedule? {
            // A null string returns null; otherwise id and owner come only from the parsed JSON.
            return jsonString?.toJsonObject()?.let { in_json ->
                BondSchedule.fromJson(json = in_json, id = null, owner = null)
            }
        }

        fun findInBondShadow(skedID: String, owner: Owner.Device, bondShadow: BondShadow): BondSchedule? {
            // A device missing from the shadow, or one without schedules, yields null.
            return bondShadow.devices[owner.deviceID]?.schedules?.find { it.id == skedID }
        }

        fun findInGroupShadow(skedID: String, owner: Owner.Group, groupShadow: GroupShadow): BondSchedule? {
            return groupShadow.schedules?.find { it.id == skedID }
        }
    }
}

/**
 * Groups by id (null ids form one group) and keeps from each group the schedule with the largest
 * modifiedTimestamp, a missing one counting as 0, with owner replaced by ownerFor applied to the
 * distinct bondIDs of the whole group. Example: s1 from bond A at 5 and from bond B at 9 yields
 * B's copy with ownerFor([A, B]); on a tie the earlier entry wins.
 */
fun List<BondSchedule>.mergedByIdKeepingLatest(
    ownerFor: (List<String>) -> BondSchedule.Owner
): List<BondSchedule> =
    this.groupBy {
        it.id
    }.mapNotNull {
        val owner =
            ownerFor(
                it.value.flatMap { x ->
                    x.owner?.bondIDs.orEmpty()
                }.distinct()
            )

        it.value.maxByOrNull { x ->
            x.modifiedTimestamp ?: 0L
        }?.copy(
            owner = owner
        )
    }
