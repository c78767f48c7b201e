/*
 * Copies a station-mode Wi-Fi state from a TopicTreeNode into nullable fields. The node is parsed
 * in init and again whenever node is reassigned through its setter, and only nodes named "sta" are
 * read. A key that is absent or of the wrong type leaves the earlier field value in place, so
 * values carry over across successive nodes. toString serializes the current node, not the fields.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.BondWifiState
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

class WifiStation(initialNode: TopicTreeNode) {
    var bssid: String? = null
    var isBssidSet: Boolean? = null
    var dnsAddress: String? = null
    var dnsAltAddress: String? = null
    var isDnsAltSet: Boolean? = null
    var isDnsSet: Boolean? = null
    var gatewayAddress: String? = null
    var ipAddress: String? = null
    var macAddress: String? = null
    var netmask: String? = null
    var ssid: String? = null
    var isStaticIpSet: Boolean? = null
    var status: BondWifiState? = null
    var node: TopicTreeNode = initialNode
        set(value) {
            // The field must be stored before fromNode runs, because fromNode reads node.
            field = value
            fromNode()
        }
    init {
        fromNode()
    }


    private fun fromNode() {
        if (node.name != "sta") {
            return
        }
        node.values["bssid"]?.asStringOrNull()?.let {
            bssid = it
        }
        node.values["bssid_set"]?.asBooleanOrNull()?.let {
            isBssidSet = it
        }
        node.values["dns"]?.asStringOrNull()?.let {
            dnsAddress = it
        }
        node.values["dns_alt"]?.asStringOrNull()?.let {
            dnsAltAddress = it
        }
        node.values["dns_alt_set"]?.asBooleanOrNull()?.let {
            isDnsAltSet = it
        }
        node.values["dns_set"]?.asBooleanOrNull()?.let {
            isDnsSet = it
        }
        node.values["gw"]?.asStringOrNull()?.let {
            gatewayAddress = it
        }
        node.values["ip"]?.asStringOrNull()?.let {
            ipAddress = it
        }
        node.values["mac"]?.asStringOrNull()?.let {
            macAddress = it
        }
        node.values["netmask"]?.asStringOrNull()?.let {
            netmask = it
        }
        node.values["ssid"]?.asStringOrNull()?.let {
            ssid = it
        }
        node.values["static_ip_set"]?.asBooleanOrNull()?.let {
            isStaticIpSet = it
        }
        // A status code that BondWifiState.from does not map leaves status unchanged.
        node.values["status"]?.asIntOrNull()?.let {
            BondWifiState.from(it)?.let {
                status = it
            }
        }
    }

    // Network address: each IPv4 octet of the IP ANDed with the netmask octet.
    fun getSubnet() : String? {
        // Non-numeric parts become 0, so a malformed octet still counts toward the four.
        val octetsIp = ipAddress?.split(".")?.map { it.toIntOrNull() ?: 0 }
        val octetsNetmask = netmask?.split(".")?.map { it.toIntOrNull() ?: 0 }
        // If either side does not have exactly four dot-separated parts, the result is null.
        if (octetsIp == null || octetsIp.size != 4 || octetsNetmask == null || octetsNetmask.size != 4) {
            return null
        }
        val subnetOctets = octetsIp.zip(octetsNetmask) { a, b -> a and b }
        return subnetOctets.joinToString(".")
    }

    override fun toString(): String {
        return node.toJsonObject().toString()
    }

}
