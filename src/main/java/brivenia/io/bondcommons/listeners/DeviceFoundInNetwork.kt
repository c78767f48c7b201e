/*
 * Receives discovery events: a full DiscoveredBond when a device is found, and only its ID when it
 * is lost.
 */
package brivenia.io.bondcommons.listeners

import brivenia.io.bondcommons.dataclasses.DiscoveredBond

interface DeviceFoundInNetwork {
    fun onDeviceFound(discoveredBond: DiscoveredBond)
    fun onDeviceLost(bondID: String)
}
