/*
 * Parses port metadata from a TopicTreeNode into typed fields, at construction and again each time
 * node is reassigned. Five list fields come from JSON arrays among the node's own values, while
 * pixelOrder is built from the values of its pixel_order child node.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

class BondPortsMeta(
    initialNode: TopicTreeNode
) {
    /**
     * Only assignment re-parses; edits inside the current node leave the fields stale until node
     * is set again.
     */
    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            fromNode()
        }

    var portType: List<String>? = null

    var portClass: List<String>? = null

    var linkMode: List<String>? = null

    var auraMode: List<String>? = null

    var pixelProto: List<String>? = null

    var pixelOrder: Map<String, String>? = null

    init {
        fromNode()
    }

    // Values missing from the node keep their previous value.
    private fun fromNode() {
        // A null from asJsonArrayOrNull leaves the field as it was; elements that asStringOrNull
        // maps to null are dropped from the list.
        this.node.values["port_type"]
            ?.asJsonArrayOrNull()
            ?.mapNotNull { it.asStringOrNull() }
            ?.let { portType = it }

        this.node.values["port_class"]
            ?.asJsonArrayOrNull()
            ?.mapNotNull { it.asStringOrNull() }
            ?.let { portClass = it }

        this.node.values["link_mode"]
            ?.asJsonArrayOrNull()
            ?.mapNotNull { it.asStringOrNull() }
            ?.let { linkMode = it }

        this.node.values["aura_mode"]
            ?.asJsonArrayOrNull()
            ?.mapNotNull { it.asStringOrNull() }
            ?.let { auraMode = it }

        this.node.values["pixel_proto"]
            ?.asJsonArrayOrNull()
            ?.mapNotNull { it.asStringOrNull() }
            ?.let { pixelProto = it }

        // The isExpanded entry is excluded from pixelOrder, and entries whose values yield no
        // string are skipped.
        this.node.children["pixel_order"]
            ?.values?.filterKeys {
                it != "isExpanded"
            }?.mapNotNull {
                val x = it.value.asStringOrNull() ?: return@mapNotNull null
                it.key to x
            }?.toMap()
            ?.let { pixelOrder = it }
    }
}
