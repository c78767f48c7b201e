/*
 * Records a found bond's ID, its optional discoverability, and whether it was reached over
 * Bluetooth or at a local-network IP address.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.enums.BondDiscoverability

data class DiscoveredBond(
    val bondID: String,
    val discoverability: BondDiscoverability? = null,
    val networkType: NetworkType
) {
    sealed class NetworkType {
        data object Bluetooth : NetworkType()
        data class LocalNetwork(val ipAddress: String) : NetworkType()
    }
}
