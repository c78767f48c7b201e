/*
 * Holds one Wi-Fi connection's SSID, changeable supplicant state, and network.
 */
package brivenia.io.bondwifi

import android.net.Network
import android.net.wifi.SupplicantState

data class BondWifiInfo(
    val ssid: String?,
    var state: SupplicantState?,
    val network: Network?
)
