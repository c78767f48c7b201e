package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asBooleanOrNull

/**
 * (Virtual) Remote Control
 *
 * State of a virtual remote control, read from a [TopicTreeNode].
 *
 * @property enabled whether the virtual remote is enabled, or `null` if not set
 */
class VirtualRemoteControl(initialNode: TopicTreeNode) {

    var enabled: Boolean? = null

    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            // Re-reads enabled whenever the node is replaced.
            fromNode()
        }

    /**
     * Must stay below the enabled declaration, whose null initializer would otherwise overwrite
     * the value read here.
     */
    init {
        fromNode()
    }

    private fun fromNode() {
        enabled = node.values["enabled"]?.asBooleanOrNull()
    }

    override fun toString(): String {
        return node.toJsonObject().toString()
    }
}
