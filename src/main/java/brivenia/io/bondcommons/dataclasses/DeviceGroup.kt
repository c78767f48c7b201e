/*
 * Wraps a topic-tree node that describes a device group and copies its JSON values into typed,
 * nullable fields. Building the object and replacing its node both run fromNode. The properties
 * setter links the properties subtree under the group's node, and toString prints the node rather
 * than the fields.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

class DeviceGroup(
    val id: String,
    var bondID: String,
    initialNode: TopicTreeNode
) {
    var name: String? = null
    var deviceIDs: List<String>? = null
    var types: List<DeviceType>? = null
    var locations: List<String>? = null
    var actions: List<String>? = null
    var state: JsonObject? = null
    var properties: DeviceProperties? = null
        set(value) {
            value?.node?.parent = node
            value?.node?.let {
                node.children["properties"] = it
            }
            field = value
        }

    // Replacing the node re-reads all fields from it
    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            fromNode()
        }

    /**
     * This block must stay below the node declaration, because init blocks and property
     * initializers run in textual order and fromNode reads node.
     */
    init {
        fromNode()
    }

    /**
     * A key that is missing or holds another JSON type leaves that field's previous value in
     * place, so a new node does not clear older data; array items that aren't strings are skipped.
     */
    private fun fromNode() {
        (node.values["name"] as? JsonElement)?.asStringOrNull()?.let {
            name = it
        }
        (node.values["devices"] as? JsonElement)?.asJsonArrayOrNull()?.let {
            deviceIDs = it.mapNotNull { item -> item.asStringOrNull() }
        }
        (node.values["types"] as? JsonElement)?.asJsonArrayOrNull()?.let {
            types = it.mapNotNull { item -> item.asStringOrNull()?.let { type -> DeviceType.from(type) } }
        }
        (node.values["location"] as? JsonElement)?.asJsonArrayOrNull()?.let {
            locations = it.mapNotNull { item -> item.asStringOrNull() }
        }
        (node.values["actions"] as? JsonElement)?.asJsonArrayOrNull()?.let {
            actions = it.mapNotNull { item -> item.asStringOrNull() }
        }
        node["state"]?.toJsonObject()?.let {
            state = it
        }
        node["properties"]?.let {
            properties = DeviceProperties(it)
        }
    }

    /**
     * Direct assignments to name or the other fields are not written to the node, so they don't
     * show here.
     */
    override fun toString(): String {
        return node.toJsonObject().toString()
    }
}
