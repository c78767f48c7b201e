/*
 * Turns one topic-tree node describing a sidekick into typed Kotlin fields: scalar values are read
 * from the node's values, while link tables, the event map, state, properties and device types
 * come from named child nodes. Parsing runs once from the constructor and again every time node is
 * reassigned, so a shard can be refreshed in place. Several fields (state, properties, localHash,
 * modifiedTimestamp, deviceTypes) are only overwritten when the new node supplies a parseable
 * value for them.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.BondBlueColor
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.SidekickKeySetMode
import brivenia.io.bondcommons.enums.SidekickSuperType
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toHashMap

/**
 * bondId is handed to each link parser, so changing it only affects links built by the next
 * fromNode run.
 */
class SidekickShard(val id: String, var bondId: String, initialNode: TopicTreeNode) {
    /**
     * Assigning node re-parses every field from the new node.
     */
    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            fromNode(value)
        }

    var name: String? = null

    var location: String? = null

    var keys: Int? = null

    var channels: Int? = null

    var channelLinks: HashMap<Int, List<SidekickChannelLink>>? = null

    var keyLinks: HashMap<Int, List<SidekickKeyLink>>? = null

    var eventLinks: HashMap<Int, List<SidekickEventLink>>? = null

    var eventMap: HashMap<Int, String?>? = null

    var signal: Int? = null

    var battery: Int? = null

    var brightness: Int? = null

    var model: String? = null

    var mode: SidekickKeySetMode? = null

    var type: SidekickType? = null

    var supertype: SidekickSuperType? = null

    var color: BondBlueColor? = null

    var firmwareVersion: String? = null

    var deviceTypes: HashMap<Int, List<DeviceType>>? = null

    var state: JsonObject? = null

    var properties: JsonObject? = null

    var localHash: String? = null

    var modifiedTimestamp: Long? = null

    /**
     * This block sits after all field declarations because Kotlin runs initializers in order;
     * placed earlier, the "= null" initializers would wipe what fromNode just set.
     */
    init {
        fromNode(node)
    }

    private fun fromNode(node: TopicTreeNode) {
        this.name = node.values["name"]?.asStringOrNull()
        this.location = node.values["location"]?.asStringOrNull()
        this.keys = node.values["keys"]?.asIntOrNull()
        this.channels = node.values["chans"]?.asIntOrNull()

        // The links child's values map holds an "isExpanded" entry, which the filter below drops
        // before keys are read as slot numbers.
        node.children["chan_links"]?.isExpanded = true // Make sure the links are expanded
        // Keys must be numeric, since toInt() throws otherwise; e.g. {"1": [a, b], "2": 5} gives
        // {1: [parsed a, parsed b], 2: []}, because a non-array value yields an empty list and
        // entries whose fromJson returns null are dropped.
        this.channelLinks = node.children["chan_links"]?.values
            ?.filterKeys { it != "isExpanded" }
            ?.mapKeys { it.key.toInt() }
            ?.mapValues { it.value.asJsonArrayOrNull()?.mapNotNull { SidekickChannelLink.fromJson(it, bondId) } ?: emptyList() }
            ?.toHashMap()

        node.children["key_links"]?.isExpanded = true // Make sure the links are expanded
        this.keyLinks = node.children["key_links"]?.values
            ?.filterKeys { it != "isExpanded" }
            ?.mapKeys { it.key.toInt() }
            ?.mapValues { it.value.asJsonArrayOrNull()?.mapNotNull { SidekickKeyLink.fromJson(it, bondId) } ?: emptyList() }
            ?.toHashMap()

        node.children["event_links"]?.isExpanded = true // Make sure the links are expanded
        this.eventLinks = node.children["event_links"]?.values
            ?.filterKeys { it != "isExpanded" }
            ?.mapKeys { it.key.toInt() }
            ?.mapValues { it.value.asJsonArrayOrNull()?.mapNotNull { SidekickEventLink.fromJson(it, bondId) } ?: emptyList() }
            ?.toHashMap()

        // Unlike the link children, this child is neither expanded nor filtered, so every key must
        // parse as an Int.
        this.eventMap = node.children["event_map"]?.values
            ?.mapKeys { it.key.toInt() }
            ?.mapValues { it.value.asStringOrNull() }
            ?.toHashMap()

        this.signal = node.values["signal"]?.asIntOrNull()
        this.battery = node.values["battery"]?.asIntOrNull()
        this.brightness = node.values["brightness"]?.asIntOrNull()
        this.model = node.values["model"]?.asStringOrNull()
        // A missing or non-integer mode becomes UNKNOWN, so mode is non-null after parsing.
        this.mode = node.values["mode"]?.asIntOrNull()?.let{SidekickKeySetMode.from(it)} ?: SidekickKeySetMode.UNKNOWN
        // The "type" string selects the supertype; type is then derived from supertype and mode
        // together and stays null when supertype is null.
        this.supertype = node.values["type"]?.asStringOrNull()?.let{SidekickSuperType.from(it)}
        this.type = supertype?.let{SidekickType.from(it, mode ?: SidekickKeySetMode.UNKNOWN)}
        this.color = node.values["color"]?.asIntOrNull()?.let{BondBlueColor.fromInt(it)}
        this.firmwareVersion = node.values["fw_ver"]?.asStringOrNull()
        // State is taken only when the child exists and converts to a non-null JsonObject.
        val stateNode = node.children["state"]
        if (stateNode != null) {
            val stateObj = stateNode.toJsonObject()
            if (stateObj != null) {
                this.state = stateObj
            }
        }

        val propertiesNode = node.children["properties"]
        if (propertiesNode != null) {
            val propertiesObj = propertiesNode.toJsonObject()
            if (propertiesObj != null) {
                this.properties = propertiesObj
            }
        }

        val localHashValue = node.values["__"]
        if (localHashValue != null) {
            val hashString = localHashValue.asStringOrNull()
            if (hashString != null) {
                this.localHash = hashString
            }
        }

        // The timestamp arrives as a string; "42" becomes 42L, while a non-numeric string leaves
        // the field as it was.
        val modifiedValue = node.values["__modified"]
        if (modifiedValue != null) {
            val modifiedString = modifiedValue.asStringOrNull()
            if (modifiedString != null) {
                val modifiedLong = modifiedString.toLongOrNull()
                if (modifiedLong != null) {
                    this.modifiedTimestamp = modifiedLong
                }
            }
        }

        // dev_type maps type names to arrays of button ids; this inverts it, so {"t1": [1, 2],
        // "t2": [2]} becomes {1: [t1], 2: [t1, t2]}, skipping names DeviceType.from rejects and
        // non-integer ids.
        val deviceTypesT: HashMap<Int, MutableList<DeviceType>> = HashMap()
        val deviceTypeData = node.children["dev_type"]
        if (deviceTypeData != null && deviceTypeData.values != null) {
            for ((topicKey, jsonElement) in deviceTypeData.values!!) {
                DeviceType.from(topicKey)?.also { deviceTypeEnum ->
                    jsonElement.asJsonArrayOrNull()?.forEach { buttonIdElement ->
                        buttonIdElement.asIntOrNull()?.also { buttonId ->
                            deviceTypesT[buttonId] = (deviceTypesT[buttonId] ?: emptyList()).plus(deviceTypeEnum).toMutableList()
                        }
                    }
                }
            }
            // distinct removes repeats when one id is listed twice under the same type.
            this.deviceTypes = deviceTypesT.mapValues { it.value.distinct() }.toHashMap()
        }
    }
}
