/*
 * Wraps a topic tree node and copies its "enabled", "auto_scan" and "state" values into typed
 * properties, reading them again whenever a new node is assigned.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/*

structure of sub system state:

graber state json object:
{
    state: string,
    enabled: bool,
    auto_scan: bool
}
 */
class GraberSubsystemState(initialNode: TopicTreeNode) {

    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            // Only reassigning the node refreshes the parsed fields; changing values inside the
            // current node does not.
            fromNode()
        }

    var enabled: Boolean? = null

    var autoScan: Boolean? = null

    var state: Stage = Stage.from(null)

    init {
        fromNode()
    }

    private fun fromNode() {
        // A missing key gives null through the safe call.
        enabled = node.values["enabled"]?.asBooleanOrNull()
        autoScan = node.values["auto_scan"]?.asBooleanOrNull()
        state = Stage.from(node.values["state"]?.asStringOrNull())
    }

    override fun toString(): String {
        // Prints the node's JSON, not the parsed fields.
        return node.toJsonObject().toString()
    }
}
