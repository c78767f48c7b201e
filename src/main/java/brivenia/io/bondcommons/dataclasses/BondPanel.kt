/*
 * Tracks whether a device panel is in keypad mode, read from a TopicTreeNode at construction and
 * on each node reassignment.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asBooleanOrNull

class BondPanel(initialNode: TopicTreeNode) {

    // MARK - Properties

    var keypadMode: Boolean? = null

    // MARK - Parsing

    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            fromNode()
        }

    init {
        fromNode()
    }

    private fun fromNode(): Unit = with(node) {
        // A missing or non-boolean keypad_mode keeps the earlier value.
        values["keypad_mode"]?.asBooleanOrNull()?.let {
            keypadMode = it
        }
    }
}
