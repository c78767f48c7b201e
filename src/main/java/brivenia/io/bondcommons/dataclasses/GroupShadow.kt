/*
 * Combines one group's shards, held by several bond shadows, into a single view of that group.
 * Most getters recompute their value from the current bondShadows list on every read: they merge
 * lists and intersect state, properties and actions. updateBondShadow, updateGroupShadow and the
 * isLoading setter change that list or its members, and observers learn of it through
 * onChangeSubject. fromBondShadows builds one GroupShadow per group ID found. Setters for the
 * group fields ignore their argument.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.subjects.ReplaySubject
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.DeviceGroup
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.extensions.intersectToJsonObject
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondcommons.extensions.toArrayList

/**
 * Virtual representation of what a group spread over several [BondShadow]s
 * looks like at any given moment.
 *
 * The [state], [properties] and [actions] of the group are intersected, while [deviceIDs],
 * [locations], [types] and [schedules] are merged across all shards of this group.
 *
 * Important: This class does not check the [OnlineStatus] of its members before communication.
 *
 * @property bondShadows Instances of [BondShadow], which have to be united via their group IDs.
 */
class GroupShadow(override var id: String, shadows: List<BondShadow>) : DeviceGroup {
    /**
     * Replays only the latest emission to new subscribers; the value is always true and acts
     * purely as a change signal.
     */
    val onChangeSubject = ReplaySubject.createWithSize<Boolean>(1)

    /**
     * Kept ordered by bondID; updateBondShadow re-sorts after each change so every getter walks
     * the shards in the same order.
     */
    var bondShadows = shadows.toArrayList().sortedBy { b ->
        b.bondID
    }

    override val identifier: String
        get() = id

    val onlineStatus: OnlineStatus
        get() {
            // For example, ONLINE with UNDEFINED gives PARTIALLY_ONLINE, and OFFLINE with
            // UNDEFINED gives OFFLINE. An empty list makes all() true, so a group with no shadows
            // reports ONLINE.
            val states = bondShadows.map { s -> s.onlineStatus }.distinct()
            return when {
                states.all { s -> s == OnlineStatus.ONLINE } -> OnlineStatus.ONLINE
                states.contains(OnlineStatus.ONLINE) && states.any {
                    s -> (s == OnlineStatus.OFFLINE || s == OnlineStatus.UNDEFINED)
                } -> OnlineStatus.PARTIALLY_ONLINE

                states.any { s -> s != OnlineStatus.UNDEFINED } -> OnlineStatus.OFFLINE
                else -> OnlineStatus.UNDEFINED
            }
        }

    /**
     * Reads true if any shadow is loading; writing pushes the flag to every shadow, then emits a
     * change.
     */
    var isLoading: Boolean
        get() = bondShadows.any { b -> b.isLoading }
        set(bool) {
            bondShadows.forEach { b -> b.isLoading = bool }
            onChangeSubject.onNext(true)
        }

    /**
     * Taken from the shard with the newest modifiedTimestamp; null when no shadow holds this
     * group.
     */
    override var name: String?
        get() = mostUpdatedGroup?.name
        set(_) {}

    /**
     * Duplicates are removed per shard only, so the same description held by two bonds appears
     * twice in the result.
     */
    override var deviceIDs: List<UniqueDeviceID>
        get() = bondShadows.flatMap { b ->
            b.groups[id]?.deviceIDs
                ?.distinctBy { id -> id.description }
                ?.sortedBy { id -> id.description }
                ?: emptyList()
        }
        set(_) {}

    override var locations: List<String>
        get() = bondShadows
            .flatMap { b -> b.groups[id]?.locations ?: emptyList() }
            .distinct()
            .sorted()
        set(_) {}

    override var types: List<DeviceType>
        get() = bondShadows
            .flatMap { b -> b.groups[id]?.types ?: emptyList() }
            .distinct()
        set(_) {}

    /**
     * Shadows without this group or without state are skipped rather than joining the
     * intersection.
     */
    override var state: JsonObject?
        get() = bondShadows
            .mapNotNull { b -> b.groups[id]?.state?.toAnyHashMap() }
            .intersectToJsonObject()
        set(_) {}

    /**
     * A shadow whose shard or properties are missing contributes an empty map to the intersection
     * instead of being skipped.
     */
    override var properties: DeviceProperties
        get() = bondShadows.mapNotNull { b -> b.groups[id]?.properties?.values ?: HashMap<String, JsonElement>() }
            .intersectToJsonObject()
            .let { obj -> DeviceProperties(obj ?: JsonObject(), "groups/$id") }
        set(_) {}

    // Only actions supported by every shard of the group
    override var actions: List<String>
        get() = bondShadows
            .mapNotNull { s -> s.groups[id]?.actions }
            .let { lists ->
                lists.fold(lists.firstOrNull()?.toSet() ?: emptySet()) { acc, a -> acc intersect a.toSet() }
            }
            .toList()
            .sorted()
        set(_) {}

    /**
     * All shards' schedules go to mergedByIdKeepingLatest with a factory that builds a Group owner
     * from this id and a list of bond IDs; the result is then sorted by schedule id.
     */
    override var schedules: List<BondSchedule>
        get() = bondShadows
            .flatMap { b -> b.groups[id]?.schedules ?: emptyList() }
            .mergedByIdKeepingLatest { bondIDs -> BondSchedule.Owner.Group(id, bondIDs) }
            .sortedBy { s -> s.id }
        set(_) {}

    val bondIDs: List<String>
        get() = bondShadows.map { b -> b.bondID }

    /**
     * If the incoming shadow still holds this group, it replaces the entry with the same bondID or
     * is appended. Otherwise any entry with that bondID is dropped. Returns whether every
     * remaining shadow lists the group.
     */
    fun updateBondShadow(bondShadow: BondShadow): Boolean {
        BondLogger.logDebug("Updating bondShadow with id: ${bondShadow.bondID}")
        // Edits a copy so that bondShadows is replaced in a single assignment.
        val arr = bondShadows.toArrayList()

        if (bondShadow.groups.containsKey(id)) {
            arr.indexOfFirst { b -> b.bondID == bondShadow.bondID }
                .let { i -> if (i >= 0) arr[i] = bondShadow else arr.add(bondShadow) }
        } else {
            arr.find { b -> b.bondID == bondShadow.bondID }
                ?.run { arr.remove(this) }
        }

        bondShadows = arr.sortedBy { b -> b.bondID }
        onChangeSubject.onNext(true)
        return bondShadows.all { b -> b.groups.containsKey(id) }
    }

    /**
     * Applies each incoming shadow, then keeps only bondIDs that the other group holds. The filter
     * preserves the sorted order.
     */
    fun updateGroupShadow(groupShadow: GroupShadow): Boolean {
        groupShadow.bondShadows.forEach { b -> updateBondShadow(b) }
        val ids = groupShadow.bondShadows.map { b -> b.bondID }
        bondShadows = bondShadows.filter { b -> ids.contains(b.bondID) }
        return bondShadows.all { b -> b.groups.containsKey(id) }
    }

    // Shard with the latest modification timestamp
    private val mostUpdatedGroup: GroupShard?
        get() = bondShadows
            .mapNotNull { b -> b.groups[id] }
            .maxByOrNull { g -> g.modifiedTimestamp ?: 0L }

    /**
     * associateBy keeps the last shadow per bondID, then prints each one's shard for this group.
     */
    override fun toString(): String =
        "GroupShadow(id='$id', name=$name, deviceIDs=$deviceIDs, locations=$locations" +
        ", types=$types, state=$state, properties=$properties, actions=$actions" +
        ", shards=${bondShadows.associateBy { b -> b.bondID }.values.mapNotNull { b -> b.groups[id]?.toString() }})"

    companion object {
        /**
         * A shadow listing two group IDs ends up in both resulting GroupShadows; results follow
         * the order in which each ID first appears.
         */
        fun fromBondShadows(bondShadows: List<BondShadow>): List<GroupShadow> {
            val groupIds = bondShadows.flatMap { b -> b.groups.keys }.distinct()
            return groupIds.map { id -> GroupShadow(id, bondShadows.filter { b -> b.groups.containsKey(id) }) }
        }
    }
}
