/*
 * Wraps a set of Kotlin lambdas in an Android NetworkCallback and forwards each framework event to
 * the matching lambda. Every lambda defaults to a no-op, so callers pass only the events they
 * need. build() picks one of two anonymous subclasses by SDK level and returns a new object on
 * each call. The flags value is used only on Android 12 (API 31) and later.
 */
package brivenia.io.bondwifi

import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

class NetworkCallbackBuilder(val flags: Int?,
                             val onAvailableCallback: (Network) -> Unit = {},
                             val onLosingCallback: (Network, Int) -> Unit = { _, _ -> },
                             val onLostCallback: (Network) -> Unit = {},
                             val onUnavailableCallback: () -> Unit = {},
                             val onCapabilitiesChangedCallback: (Network, NetworkCapabilities) -> Unit = { _, _ -> },
                             val onLinkPropertiesChangedCallback: (Network, LinkProperties) -> Unit = { _, _ -> },
                             val onBlockedStatusChangedCallback: (Network, Boolean) -> Unit = { _, _ -> })
{
    lateinit var callback: NetworkCallback

    /** Use the builder to build the [NetworkCallback] according to the SDK version. */
    fun build(): NetworkCallback {
        // The NetworkCallback constructor that takes flags needs API 31, so older devices take the
        // else branch.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A null flags value becomes 0, which sets no flags; for example, flags = null gives
            // NetworkCallback(0).
            object : NetworkCallback(flags ?: 0) {
                override fun onAvailable(network: Network) { onAvailableCallback(network) }
                /**
                 * maxMsToLive is passed through unchanged, in milliseconds.
                 */
                override fun onLosing(network: Network, maxMsToLive: Int) = onLosingCallback(network, maxMsToLive)
                override fun onLost(network: Network) { onLostCallback(network) }
                override fun onUnavailable() = onUnavailableCallback()
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = onCapabilitiesChangedCallback(network, networkCapabilities)
                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = onLinkPropertiesChangedCallback(network, linkProperties)
                /**
                 * Blocked-status changes reach the lambda only on this branch, because the pre-S
                 * object does not override this method.
                 */
                override fun onBlockedStatusChanged(network: Network, blocked: Boolean) = onBlockedStatusChangedCallback(network, blocked)
            }
        } else {
            // Pre-S callbacks take no flags, so any flags given to the builder are ignored here.
            object : NetworkCallback() {
                override fun onAvailable(network: Network) { onAvailableCallback(network) }
                override fun onLosing(network: Network, maxMsToLive: Int) = onLosingCallback(network, maxMsToLive)
                override fun onLost(network: Network) { onLostCallback(network) }
                override fun onUnavailable() = onUnavailableCallback()
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = onCapabilitiesChangedCallback(network, networkCapabilities)
                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = onLinkPropertiesChangedCallback(network, linkProperties)
            }
        }
    }
}
