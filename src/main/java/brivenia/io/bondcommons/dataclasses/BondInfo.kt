/*
 * Holds a device's name and location, parsed from a TopicTreeNode at construction and on each node
 * reassignment. A missing or non-string key keeps the earlier value.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asStringOrNull

class BondInfo(initialNode: TopicTreeNode) {

    // MARK - Properties

    var name: String? = null
    var location: String? = null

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
        values["name"]?.asStringOrNull()?.let {
            name = it
        }
        values["location"]?.asStringOrNull()?.let {
            location = it
        }
    }
}
