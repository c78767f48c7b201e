/*
 * Holds a bridge's settings read from a TopicTreeNode. Construction and each reassignment of node
 * run fromNode, which copies the name, location, bluelight, frequencies and bgrx_mode values. A
 * key that is absent or can't be converted leaves the previous value in place. bgrx and
 * supportedFrequencies are derived from the stored raw values on every read.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonArray
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

class BridgeInfo(initialNode: TopicTreeNode) {
    enum class BGRXMode(val rawValue: Int) {
        BOND_SYNC(0),
        PICO(1),
        VERTILUX(2);

        companion object {
            /**
             * Gives null both for a null input and for a raw value with no matching entry, so 3
             * yields null.
             */
            fun fromRawValue(value: Int?): BGRXMode? {
                if (value == null) {
                    return null
                }

                for (mode in entries) {
                    if (mode.rawValue == value) {
                        return mode
                    }
                }
                return null
            }
        }
    }

    // Replacing the node re-reads all values from it
    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            fromNode()
        }

    var name: String? = null
    var location: String? = null

    var bluelight: Int? = null
    var frequencies: List<List<Int>>? = null
    var bgrxMode: Int? = null

    /**
     * This runs after the property initializers above. If it came before them, those initializers
     * would reset the values fromNode just read back to null.
     */
    init {
        fromNode()
    }

    val bgrx: BGRXMode?
        get() = BGRXMode.fromRawValue(bgrxMode)

    val supportedFrequencies: BridgeSupportedFrequencies?
        get() {
            val values = frequencies ?: return null
            return BridgeSupportedFrequencies(values)
        }

    private fun fromNode() {
        node.values["name"]?.asStringOrNull()?.let { name = it }
        node.values["location"]?.asStringOrNull()?.let { location = it }
        node.values["bluelight"]?.asIntOrNull()?.let { bluelight = it }

        node.values["frequencies"]?.asJsonArrayOrNull()?.let { array ->
            val out = mutableListOf<List<Int>>()
            for (element in array) {
                // Entries that are not arrays are skipped, and inner elements that asIntOrNull
                // rejects are dropped, so a pair may come out shorter.
                val child = element as? JsonArray ?: continue
                val pair = child.mapNotNull { it.asIntOrNull() }
                out += pair
            }
            // An array with no usable children still yields an empty list rather than null.
            frequencies = out
        }

        node.values["bgrx_mode"]?.asIntOrNull()?.let { bgrxMode = it }
    }
}
