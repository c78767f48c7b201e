/*
 * Wraps a TopicTreeNode as a port record, copying its settings into nullable properties through
 * fromNode, both at construction and whenever node is reassigned.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

class Port (
    initialNode: TopicTreeNode
) {

    //Attributes
    var id: String? = null
    var portClass: String? = null
    var auraMode: String? = null
    var enabled: Boolean? = null
    var portType: String? = null
    var linkMode: String? = null
    var pixelProtocol: String? = null
    var pixelOrder: String? = null
    var devices: List<String>? = null

    /**
     * Reassigning node reparses it at once, so the properties follow the newest node.
     */
    var node: TopicTreeNode = initialNode
        set(value) {
            field = value
            fromNode()
        }

    init {
        fromNode()
    }

    /**
     * A property is written only when its key exists and converts to the expected type, so a
     * missing or mistyped key keeps the earlier value instead of nulling it.
     */
    private fun fromNode() {
        (node.values["id"])?.asStringOrNull()?.let { id = it }
        (node.values["port_class"])?.asStringOrNull()?.let { portClass = it }
        (node.values["aura_mode"])?.asStringOrNull()?.let { auraMode = it }
        (node.values["enabled"])?.asBooleanOrNull()?.let { enabled = it }
        (node.values["port_type"])?.asStringOrNull()?.let { portType = it }
        (node.values["link_mode"])?.asStringOrNull()?.let { linkMode = it }
        (node.values["pixel_proto"])?.asStringOrNull()?.let { pixelProtocol = it }
        (node.values["pixel_order"])?.asStringOrNull()?.let { pixelOrder = it }
        (node.values["devices"])?.asJsonArrayOrNull()?.let { jArr ->
            val list = mutableListOf<String>()
            // Elements that do not convert to strings are dropped, so a three-element array
            // holding one number yields a two-item list.
            jArr.forEach { jElm ->
                jElm.asStringOrNull()?.let { list.add(it) }
            }
            devices = list
        }
    }

}
