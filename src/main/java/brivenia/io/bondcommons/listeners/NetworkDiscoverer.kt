/*
 * Starts network discovery and sends found and lost devices to the given listener.
 */
package brivenia.io.bondcommons.listeners

interface NetworkDiscoverer {
    fun startDiscovery(listener: DeviceFoundInNetwork)
}
