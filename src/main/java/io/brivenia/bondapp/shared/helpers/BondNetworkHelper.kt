/*
 * Reads network facts from a bond shadow: which link is active, whether Wi-Fi is configured, the
 * decoded SSID and the current IP address. getCurrentIpAddress relies on getConnectionType, so
 * both use the same rule for choosing between Ethernet and Wi-Fi.
 */
package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondapp.shared.enums.BondConnectionType
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.WifiStation
import brivenia.io.bondcommons.enums.BondEthState
import brivenia.io.bondcommons.extensions.decodeBase64

object BondNetworkHelper {

    fun getConnectionType(bondShadow: BondShadow): BondConnectionType {
        // A missing status becomes Integer.MIN_VALUE so an absent interface never outranks a
        // present one; ties, including both missing, resolve to WIFI.
        val ethStatus = bondShadow.ethernet?.status?.value ?: Integer.MIN_VALUE
        val wifiStatus = bondShadow.wifiStation?.status?.value ?: Integer.MIN_VALUE

        return if (ethStatus > wifiStatus) BondConnectionType.ETHERNET else BondConnectionType.WIFI
    }

    fun isWifiSet(bondShadow: BondShadow): Boolean {
        return bondShadow.wifiStation?.ssid != null
    }

    fun getWifiSSID(wifiStation: WifiStation?): String? = wifiStation?.ssid?.decodeBase64()

    /**
     * A missing shadow, station or SSID gives an empty string instead of null.
     */
    fun getWifiSSID(bondShadow: BondShadow?): String = getWifiSSID(bondShadow?.wifiStation) ?: ""

    fun isConnectedTroughEthernet(bondShadow: BondShadow): Boolean {
        return when (bondShadow.ethernet?.status) {
            BondEthState.CONNECTED_WITH_IP, BondEthState.CONNECTED_TO_CLOUD -> true
            else -> false
        }
    }

    fun getCurrentIpAddress(bondShadow: BondShadow): String? {
        return when (getConnectionType(bondShadow)) {
            BondConnectionType.WIFI -> bondShadow.wifiStation?.ipAddress
            else -> bondShadow.ethernet?.ipAddress
        }
    }
}
