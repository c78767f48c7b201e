/*
 * Keeps a discovery topic node and mirrors its scanning flag and motor list as decoded fields,
 * refreshed whenever the node is replaced.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull

/**
 * Holds the Graber discovery [TopicTreeNode] and decodes
 * `scanning`/`results` from it each time the node is set.
 */
public class GraberDiscoveryResult(initialNode: TopicTreeNode) {
    
    public var scanning: Boolean? = null

    public var motors: List<GraberMotor> = listOf()
    
    public var node: TopicTreeNode = initialNode
        set(value) {
            // The field is assigned before fromNode runs, because fromNode reads node.
            field = value
            fromNode()
        }
    
    init {
        // A property initializer does not run the setter, so the first decode happens here.
        fromNode()
    }
    
    private fun fromNode() {
        scanning = node.values["scanning"]?.asBooleanOrNull()
        
        val resultsElement = node.values["results"]
        val resultsArray = resultsElement?.asJsonArrayOrNull()
        
        // A missing or non-array results value gives an empty list. Entries that are not objects,
        // or that GraberMotor.from rejects, are dropped, so three entries with one lacking rssi
        // yield two motors.
        motors = if (resultsElement != null && resultsArray != null) {
            resultsArray
                .mapNotNull { it.asJsonObjectOrNull() }
                .mapNotNull { GraberMotor.from(it) }
        } else {
            listOf()
        }
    }
    
    override fun toString(): String {
        return node.toJsonObject().toString()
    }
}
