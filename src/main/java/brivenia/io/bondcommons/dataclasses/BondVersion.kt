/*
 * Reads firmware and product version details out of a TopicTreeNode, once at construction and
 * again each time node is reassigned, and prints the node's JSON in toString.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asStringOrNull

class BondVersion(
    initialNode: TopicTreeNode
) {
    /**
     * Only assignment re-parses; changes made inside the current node leave the fields as they
     * were until node is set again.
     */
    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            fromNode()
        }

    var firmwareVersion: String? = null

    var undoFirmwareVersion: String? = null

    private var firmwareDate: String? = null

    var firmwareTarget: String? = null

    var manufacturer: String? = null

    var brandingProfile: String? = null

    var model: String? = null

    init {
        fromNode()
    }

    /**
     * All fields but undoFirmwareVersion keep their previous value when the new node lacks the key
     * or yields no string for it.
     */
    private fun fromNode() {
        this.node.values["fw_ver"]?.asStringOrNull()?.let {
            this.firmwareVersion = it
        }

        this.node.values["fw_date"]?.asStringOrNull()?.let {
            this.firmwareDate = it
        }

        this.node.values["target"]?.asStringOrNull()?.let {
            this.firmwareTarget = it
        }

        this.node.values["manufacturer"]?.asStringOrNull()?.let {
            this.manufacturer = it
        }

        this.node.values["branding_profile"]?.asStringOrNull()?.let {
            this.brandingProfile = it
        }

        this.node.values["model"]?.asStringOrNull()?.let {
            this.model = it
        }

        // Cleared when the node carries no undo version.
        this.undoFirmwareVersion = this.node.values["undo_ver"]?.asStringOrNull()
    }


    override fun toString() = this.node.toJsonObject().toString()
}
