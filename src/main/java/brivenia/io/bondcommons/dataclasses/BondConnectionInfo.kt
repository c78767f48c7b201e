/*
 * Identifies a device by bondID and optional token, and gives its route: network with optional IP
 * and a port, or Bluetooth.
 */
package brivenia.io.bondcommons.dataclasses

sealed class BondConnectionInfo {
    abstract val bondID: String
    abstract val token: String?

    data class Network(
        override val bondID: String,
        override val token: String?,
        val ip: String?,
        val port: Int
    ) : BondConnectionInfo()

    data class Bluetooth(
        override val bondID: String,
        override val token: String?,
    ) : BondConnectionInfo()
}
