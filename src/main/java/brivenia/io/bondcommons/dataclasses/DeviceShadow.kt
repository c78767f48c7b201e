/*
 * Mirrors a device's topic-tree node as typed fields. The constructor and every reassignment of
 * node run fromNode, which reads the node's values and child nodes and fills the matching fields.
 * Keys missing from a new node leave the earlier field values in place rather than clearing them.
 * toString serialises the node, not the fields, so field edits that are not written back to the
 * node do not appear there.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toMap

class DeviceShadow(
    val id: String,
    var bondId: String,
    initialNode: TopicTreeNode,
) {
    var actions: List<String> = listOf()

    var commands: List<DeviceCommand>? = null

    var location: String? = null

    var name: String? = null

    var powerCycleState: PowerCycleState? = null

    var properties: DeviceProperties? = null
        set(newValue) {
            // A null value leaves any existing "properties" child attached to node; only a
            // non-null value re-parents and registers its node.
            newValue?.node?.parent = node
            newValue?.node?.let { node.children["properties"] = it }
            field = newValue
        }

    var remotesInfo: RemotesInfo? = null

    var schedules: List<BondSchedule>? = null

    var state: JsonObject? = null

    var subtype: DeviceSubtype? = null

    var template: String? = null

    var type: DeviceType? = null

    var virtualRemoteControl: VirtualRemoteControl? = null

    /**
     * Rebuilt on each read, so it reflects later changes to bondId.
     */
    val uniqueDeviceID: UniqueDeviceID
        get() = UniqueDeviceID(bondId, id)

    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            fromNode()
        }

    /**
     * This sits after every property initializer, so the defaults above run first and fromNode's
     * values are not overwritten by them.
     */
    init {
        fromNode()
    }

    private fun fromNode() {
        node.values["name"]?.asStringOrNull()?.let { name = it }
        node.values["location"]?.asStringOrNull()?.let { location = it }
        node.values["type"]?.asStringOrNull()?.let {
            type = DeviceType.from(it)
        }
        node.values["subtype"]?.asStringOrNull()?.let {
            subtype = DeviceSubtype.from(it)
        }
        node.values["template"]?.asStringOrNull()?.let { template = it }
        // Non-string elements are dropped, so ["open", 3] becomes ["open"].
        node.values["actions"]?.asJsonArrayOrNull()?.let { jsonArray ->
            actions = jsonArray.mapNotNull { it.asStringOrNull() }
        }
        node["state"]?.toJsonObject()?.also {
            state = it
        }
        // Assigning here runs the properties setter, which links the new properties' node back
        // under this node.
        node["properties"]?.let {
            properties = DeviceProperties(it)
        }
        node["power_cycle_state"]?.let {
            powerCycleState = PowerCycleState(it)
        }
        // Each key of the "commands" object becomes a command id; entries whose value is not a
        // JSON object are skipped.
        node["commands"]?.toJsonObject()?.toMap()?.let { hashMap ->
            commands = hashMap.mapNotNull { (commandID, value) -> value.asJsonObjectOrNull()?.let { it -> DeviceCommand.fromJson(json = it, id = commandID) } }
        }

        // "sidekick" is read only when "addr" is absent or yields no JSON object.
        val remotesInfoNode = node["addr"]?.toJsonObject()
            ?: node["sidekick"]?.toJsonObject()
        remotesInfoNode?.let { addrNode ->
            RemotesInfo.fromJson(json = addrNode)?.let { remotesInfo = it }
        }

        // Each schedule's owner captures id and the bondId current at parse time.
        node["skeds"]?.toJsonObject()?.toMap()?.let { hashMap ->
            schedules = hashMap.mapNotNull { (sked, value) -> value.asJsonObjectOrNull()?.let { it -> BondSchedule.fromJson(json = it, id = sked, owner = BondSchedule.Owner.Device(deviceID = id, bondID = bondId)) } }
        }

        node["vrc"]?.let {
            virtualRemoteControl = VirtualRemoteControl(initialNode = it)
        }
    }

    override fun toString(): String {
        return node.toJsonObject().toString()
    }
}
