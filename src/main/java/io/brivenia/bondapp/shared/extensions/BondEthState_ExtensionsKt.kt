/*
 * Maps each Ethernet link state to a string resource, then resolves that resource through the
 * given context into display text.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.BondEthState

fun BondEthState.getFriendlyName(context: Context): String {
    return when (this) {
        BondEthState.UNKNOWN -> {
            R.string.unknown
        }

        BondEthState.WIFI_PREFERRED -> {
            R.string.wifi_preferred
        }

        // A connection attempt in progress is shown to the user as the link being down.
        BondEthState.ATTEMPTING_TO_CONNECT -> {
            R.string.link_down
        }

        BondEthState.CONNECTED_NO_IP -> {
            R.string.requesting_ip_address
        }

        BondEthState.CONNECTED_WITH_IP -> {
            R.string.connected
        }

        BondEthState.CONNECTED_TO_CLOUD -> {
            R.string.connected_to_cloud
        }
    }.let {
        context.getString(it)
    }
}
