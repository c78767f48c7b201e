/*
 * Wraps a TopicTreeNode holding a power-cycle flag and a state subtree, rereading both at
 * construction and on each node reassignment.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.toAnyHashMap

class PowerCycleState (
    initialNode: TopicTreeNode
) {

    //Attributes
    var enabled: Boolean? = null
    var state: HashMap<String, Any>? = null

    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            fromNode()
        }

    init {
        fromNode()
    }

    /**
     * Unlike Port, both fields are assigned unconditionally, so a key missing from a new node
     * resets its field to null.
     */
    private fun fromNode() {
        enabled = (node.values["enabled"])?.asBooleanOrNull()
        node["state"]?.isExpanded = true
        state = node["state"]?.toJsonObject()?.toAnyHashMap()
    }

    override fun toString(): String {
        return this.node.toJsonObject().toString()
    }

}
