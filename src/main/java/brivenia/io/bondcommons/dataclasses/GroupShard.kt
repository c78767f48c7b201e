/*
 * Wraps a device group's topic subtree and reads typed fields from it, once at construction and
 * again whenever node is reassigned. The properties setter links the given properties node in as
 * the "properties" child and sets its parent to node. Keys absent from node leave the earlier
 * field values as they were. identifier joins bondID and id.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject

import brivenia.io.bondcommons.DeviceGroup
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toMap

/**
 * Shadow of a group of devices. The [node] is the topic subtree rooted
 * at the group's value node; typed fields are hydrated from it.
 */
class GroupShard(
    override var id: String,
    var bondID: String,
    initialNode: TopicTreeNode,
) : DeviceGroup {

    override var actions: List<String> = emptyList()
    override var name: String? = null
    override var types: List<DeviceType>? = null
    override var locations: List<String>? = null
    override var deviceIDs: List<UniqueDeviceID>? = null
    override var state: JsonObject? = null
    override var properties: DeviceProperties? = null
        set(value) {
            value?.node?.parent = node
            value?.node?.let { node.children["properties"] = it }
            field = value
        }
    override var schedules: List<BondSchedule>? = null
    var localHash: String? = null
    var modifiedTimestamp: Long? = null

    /**
     * For example, bondID "b1" and id "g7" give "b1:g7".
     */
    override val identifier: String get() = "$bondID:$id"

    /** Root of the topic subtree. Assigning it rehydrates typed fields. */
    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            // Hydrates after the assignment, so the new node's values are read.
            hydrateFromNode()
        }

    /**
     * Needed because a property initializer does not run the custom setter.
     */
    init { hydrateFromNode() }

    private fun hydrateFromNode() {
        (node.values["name"]?.asStringOrNull())?.let { name = it }
        // Device ids are paired with this shard's bondID; non-string entries are dropped.
        node.values["devices"]?.asJsonArrayOrNull()?.let { arr ->
            deviceIDs = arr.mapNotNull { it.asStringOrNull() }.map { UniqueDeviceID(bondID, it) }
        }
        node.values["types"]?.asJsonArrayOrNull()?.let { arr ->
            types = arr.mapNotNull { it.asStringOrNull()?.let { wire -> DeviceType.from(wire) } }
        }
        node.values["location"]?.asJsonArrayOrNull()?.let { arr ->
            locations = arr.mapNotNull { it.asStringOrNull() }
        }
        node.values["actions"]?.asJsonArrayOrNull()?.let { arr ->
            actions = arr.mapNotNull { it.asStringOrNull() }
        }
        node.get("skeds")?.toJsonObject()?.toMap()?.let { map ->
            schedules = map.entries.mapNotNull { (id, v) ->
                val obj = v.asJsonObjectOrNull() ?: return@mapNotNull null
                // this.id is the group id; the id from the lambda is the schedule's key. Entries
                // that are not objects are skipped.
                BondSchedule.fromJson(obj, id, BondSchedule.Owner.Group(this.id, listOf(bondID)))
            }
        }
        node.get("state")?.toJsonObject()?.let { state = it }
        node.get("properties")?.let { properties = DeviceProperties(it) }
        node.values["__"]?.asStringOrNull()?.let { localHash = it }
        // Stored as a string; a value that is not numeric leaves modifiedTimestamp unchanged.
        node.values["__modified"]?.asStringOrNull()?.toLongOrNull()?.let { modifiedTimestamp = it }
    }

    override fun toString(): String = node.toJsonObject().toString()
}
