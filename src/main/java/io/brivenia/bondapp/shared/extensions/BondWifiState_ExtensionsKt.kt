/*
 * Turns a BondWifiState into localized text by picking one string resource per state and resolving
 * it through the given Context.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.BondWifiState

fun BondWifiState.getFriendlyName(context: Context): String {
    return context.getString(
        when (this) {
            BondWifiState.UNKNOWN -> R.string.unknown
            BondWifiState.NOT_SET -> R.string.not_set
            BondWifiState.ETHERNET_SELECTED -> R.string.ethernet_selected
            BondWifiState.AUTHENTICATION_FAILURE -> R.string.authentication_failed
            BondWifiState.NETWORK_NOT_FOUND -> R.string.network_not_found
            BondWifiState.ATTEMPTING_TO_CONNECT -> R.string.associating_to_wifi_network
            BondWifiState.CONNECTED_NO_IP -> R.string.requesting_ip_address
            BondWifiState.CONNECTED_WITH_IP -> R.string.connected
            BondWifiState.CONNECTED_TO_THE_CLOUD -> R.string.connected_to_cloud
        }
    )
}
