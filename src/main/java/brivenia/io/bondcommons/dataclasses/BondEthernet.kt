/*
 * Holds a device's Ethernet settings read from a TopicTreeNode's values map: MAC address, static
 * IP, gateway, netmask, DNS and link state. Parsing runs at construction and again each time node
 * is reassigned. A field changes only when its key is present and converts to the expected type.
 * Otherwise the earlier value stays, so assigning a node with fewer keys merges into the old state
 * rather than resetting it.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.BondEthState
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

class BondEthernet(initialNode: TopicTreeNode) {

    // MARK - Properties

    var macAddress: String? = null
    var status: BondEthState? = null

    var isStaticIpSet: Boolean? = null
    var ipAddress: String? = null
    var netmask: String? = null
    var gatewayAddress: String? = null

    var isDnsSet: Boolean? = null
    var dnsAddress: String? = null
    var dnsAltAddress: String? = null

    // MARK - Parsing

    var node: TopicTreeNode = initialNode
        set(value) {
            // Store first, because fromNode reads node and not the incoming value.
            field = value
            fromNode()
        }

    /**
     * Placed after node's initializer, so node is already set when parsing runs.
     */
    init {
        fromNode()
    }

    private fun fromNode(): Unit = with(node) {
        values["mac"]?.asStringOrNull()?.let {
            macAddress = it
        }
        values["static_ip_set"]?.asBooleanOrNull()?.let {
            isStaticIpSet = it
        }
        values["ip"]?.asStringOrNull()?.let {
            ipAddress = it
        }
        values["gw"]?.asStringOrNull()?.let {
            gatewayAddress = it
        }
        values["netmask"]?.asStringOrNull()?.let {
            netmask = it
        }
        values["dns_set"]?.asBooleanOrNull()?.let {
            isDnsSet = it
        }
        values["dns"]?.asStringOrNull()?.let {
            dnsAddress = it
        }
        values["dns_alt"]?.asStringOrNull()?.let {
            dnsAltAddress = it
        }
        // A code that BondEthState.from maps to null leaves status unchanged.
        values["status"]?.asIntOrNull()?.let {
            BondEthState.from(it)?.let { status = it }
        }
    }
}
