/*
 * Reads a device's current compliance region and the regions it can use from a TopicTreeNode,
 * parsing again on every node assignment.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

class BondLocale(initialNode: TopicTreeNode) {

    // MARK - Properties

    var complianceRegion: ComplianceRegion? = null
    var availableComplianceRegions: List<ComplianceRegion>? = null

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
        values["compliance_region"]?.asStringOrNull()?.let {
            // The result of from is assigned directly, so an unrecognized string can set a
            // previous region back to null.
            complianceRegion = ComplianceRegion.from(it)
        }
        // Entries that aren't strings, or that from doesn't recognize, are dropped, so the list
        // can be empty but never null.
        values["compliance_regions"]?.asJsonArrayOrNull()?.let {
                availableComplianceRegions = it
                    .mapNotNull { it.asStringOrNull() }
                    .mapNotNull { ComplianceRegion.from(it) }
        }
    }
}
