/*
 * Mirrors a channel's topic tree node into typed, mutable fields, reading them in fromNode at
 * construction and again whenever node is reassigned. The JSON views are rebuilt from the node on
 * each read, and assigning properties grafts their node under this one.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toMap

class ChannelInfo(
    val sidekickID: String,
    val channelID:  String,
    initialNode:    TopicTreeNode
) {
    companion object {
        const val ALL_CHANNEL_ID     = "0"
        const val CURRENT_CHANNEL_ID = "-1"
    }

    var name:     String?         = null
    var label:    String?         = null
    var deviceType: DeviceType?   = null
    var schedules: List<BondSchedule>? = null
    var enabled:  Boolean?        = null
    var actions:  List<String>?   = null
    var properties: DeviceProperties? = null
        set(value) {
            // Re-parents the new properties' node under this channel's node and stores it as the
            // "properties" child; assigning null clears only the field and leaves the tree
            // untouched.
            value?.node?.parent = node
            value?.node?.let { node.children["properties"] = it }
            field         = value
        }
    var template: String?         = null

    var node: TopicTreeNode = initialNode
        set(value) { field = value; fromNode() }

    /**
     * Must follow the node initializer, because Kotlin runs initializers in declaration order and
     * fromNode reads node.
     */
    init { fromNode() }

    val description: String get() = jsonObject.toString()
    /**
     * Direct edits to fields such as name are never written back to node, so they do not show up
     * here.
     */
    val jsonObject:  JsonObject get() = node.toJsonObject()

    private fun fromNode() {
        // Unlike schedules, actions and properties, the fields name, label, deviceType, enabled
        // and template are reassigned on every call, so an absent key clears them.
        name       = node.values["name"]?.asStringOrNull()
        label      = node.values["label"]?.asStringOrNull()
        deviceType = node.values["type"]?.asStringOrNull()?.let { DeviceType.from(it) }
        // Schedules, actions and properties keep their previous values when absent from the node
        node["skeds"]?.toJsonObject()?.toMap()?.entries?.mapNotNull { (key, value) ->
            BondSchedule.fromJson(
                value.asJsonObjectOrNull() ?: return@mapNotNull null, key,
                BondSchedule.Owner.Channel(channelID, sidekickID)
            )
        }?.let { schedules = it }
        enabled     = node.values["enabled"]?.asBooleanOrNull()
        node.values["actions"]?.asJsonArrayOrNull()?.mapNotNull { it.asStringOrNull() }?.let { actions = it }
        node["properties"]?.let { properties = DeviceProperties(it) }
        // A top-level "template" value wins, then the properties child's "template", else null.
        template    = node.values["template"]?.asStringOrNull() ?:
                      node["properties"]?.values?.get("template")?.asStringOrNull()
    }
}
