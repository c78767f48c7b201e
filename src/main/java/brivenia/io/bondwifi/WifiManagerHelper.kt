/*
 * Connects the device to a named Wi-Fi network and reports Wi-Fi connection changes as RxJava
 * streams, using WifiManager before Android Q and ConnectivityManager network requests from Q on.
 * setup must run before any other call, because the lazy managers and the broadcast registration
 * read the stored context. Before Q, connectToNetwork completes once monitorConnectionStatus
 * reports the target SSID as connected. From Q on, one held request callback completes on matching
 * capabilities and binds the process to that network. Both callback sets share networkInfos,
 * filling it on capability changes and removing entries on loss.
 */
package brivenia.io.bondwifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.text.format.Formatter

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import java.net.Inet4Address
import java.net.InetAddress

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.removeEnclosingQuotes
import brivenia.io.bondcommons.extensions.toQuoted

object WifiManagerHelper {

    /**
     * Must be assigned through setup before wifiManager, connectivityManager or any receiver
     * registration is touched, or the lateinit access throws.
     */
    lateinit var context: Context

    fun setup(context: Context) {
        this.context = context
    }

    /**
     * Resolved once, on first access, from whatever context setup stored then; a later setup call
     * does not replace the cached manager.
     */
    internal val wifiManager: WifiManager by lazy {
        context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    /**
     * Taken from the application context, so the cached manager is not tied to the context passed
     * to setup.
     */
    private val connectivityManager by lazy {
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Only before Q is the deprecated setter used; from Q on this does nothing and Wi-Fi stays as
     * the user left it.
     */
    fun enableWifi() {
        if (!wifiManager.isWifiEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                wifiManager.isWifiEnabled = true
            }
        }
    }

    /**
     * Quotes are stripped first so both paths build and compare on the bare name, e.g. "Home"
     * wrapped in quotes becomes Home.
     */
    fun connectToNetwork(ssid: String): Completable {
        BondLogger.logDebug("Connecting to wifi with ssid: '$ssid'")
        enableWifi()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectToNetworkQOrLater(ssid.removeEnclosingQuotes())
        } else {
            connectToNetworkPreQ(ssid.removeEnclosingQuotes())
        }
    }

    private fun connectToNetworkPreQ(ssid: String): Completable {
        if (!wifiManager.isWifiEnabled) {
            @Suppress("DEPRECATION")
            wifiManager.isWifiEnabled = true
        }
        // Completes on the first status whose stripped SSID equals the target and is connected;
        // earlier statuses for other networks are filtered out, and the Completable never ends if
        // no match arrives.
        return monitorConnectionStatus()
            .filter { it.ssid == ssid && it.isConnected }
            .firstOrError()
            .ignoreElement()
            .doOnSubscribe {
                // The connect steps run on subscription; the Throwable thrown here ends the
                // Completable with that error instead of completing.
                @Suppress("DEPRECATION")
                val networkId = findOrAddNetworkId(ssid)
                if (networkId == -1) {
                    throw Throwable("Unable to find or add the network with SSID: $ssid")
                }
                // Disconnecting, then enabling with disableOthers set to true, then reconnecting
                // forces the switch even when another saved network is active.
                wifiManager.disconnect()
                wifiManager.enableNetwork(networkId, true)
                wifiManager.reconnect()
            }
    }

    @Suppress("DEPRECATION")
    private fun findOrAddNetworkId(ssid: String): Int {
        // Saved entries keep their SSID wrapped in quotes, so the lookup compares against the
        // quoted form; an existing entry is reused with whatever security it already has.
        val existingNetwork = wifiManager.configuredNetworks!!.find { it.SSID == ssid.toQuoted() }
        if (existingNetwork != null) {
            BondLogger.logDebug("[findOrAddNetworkId] Network already added $ssid with ID ${existingNetwork.networkId}")
            return existingNetwork.networkId
        }
        // A new entry is created as an open network with KeyMgmt.NONE; addNetwork returns -1 when
        // the system rejects it, which the caller turns into an error.
        val wifiConfiguration = WifiConfiguration()
        wifiConfiguration.SSID = ssid.toQuoted()
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        val netWorkId = wifiManager.addNetwork(wifiConfiguration)
        BondLogger.logDebug("[findOrAddNetworkId] Network added $ssid with ID $netWorkId")
        return netWorkId
    }

    /**
     * Holds the one outstanding Q-and-later request so that the next connect or
     * disconnectFromNetwork can release it; only one such request is kept at a time.
     */
    private var connectionNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * On S and later the flag keeps the SSID in the WifiInfo carried by capabilities, which the
     * callbacks below read; below S no flag is passed.
     */
    private val networkCallbackFlags: Int? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO else null

    private fun connectToNetworkQOrLater(ssid: String): Completable {
        // The previous request is released when this method is called, before the new Completable
        // is subscribed.
        connectionNetworkCallback?.run {
            connectivityManager.unregisterNetworkCallback(this)
            connectionNetworkCallback = null
        }
        return Completable.create { emitter ->
            val networkSpecifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .build()
            // Removing NET_CAPABILITY_INTERNET lets a network without internet access, such as a
            // local setup access point, satisfy the request.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(networkSpecifier)
                .build()
            // onUnavailable ends the Completable with an error, while the capabilities callback
            // completes it once the SSID matches; onAvailable only logs.
            val callback = NetworkCallbackBuilder(networkCallbackFlags,
                onAvailableCallback = { network ->
                    BondLogger.logDebug("[connectToNetworkQOrLater] onAvailableCallback: network=$network")
                },
                onLostCallback = { network ->
                    networkInfos.remove(network)
                },
                onUnavailableCallback = {
                    BondLogger.logDebug("[connectToNetworkQOrLater] onUnavailableCallback")
                    emitter.onError(Throwable("Unable to connect to the network"))
                },
                onCapabilitiesChangedCallback = { network, networkInfo ->
                    BondLogger.logDebug("[connectToNetworkQOrLater] onCapabilitiesChangedCallback: network=$network, networkCapabilities=$networkInfo")
                    val connectedSsid = when {
                        // On S and later the SSID comes from the capabilities' WifiInfo; an update
                        // without one removes the cached entry and is skipped without completing.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                            val wifiInfo = networkInfo.transportInfo as? WifiInfo
                            if (wifiInfo != null) {
                                networkInfos[network] = wifiInfo
                                wifiInfo.ssid?.removeEnclosingQuotes().orEmpty()
                            } else {
                                networkInfos.remove(network)
                                return@NetworkCallbackBuilder
                            }
                        }
                        else -> {
                            // Below S the capabilities hold no WifiInfo, so the current connection
                            // info stands in for both the cache and the SSID.
                            @Suppress("DEPRECATION")
                            networkInfos[network] = wifiManager.connectionInfo
                            @Suppress("DEPRECATION")
                            wifiManager.connectionInfo.ssid?.removeEnclosingQuotes().orEmpty()
                        }
                    }
                    if (connectedSsid == ssid) {
                        BondLogger.logDebug("[connectToNetworkQOrLater] Network is ready")
                        // The process is bound before onComplete so that work started by
                        // subscribers on completion already goes through this network.
                        bindProcessToNetwork(network)
                        emitter.onComplete()
                    }
                }).build()
            // The request stays registered after completion, keeping the network held until
            // disconnectFromNetwork or the next connect releases it.
            connectivityManager.requestNetwork(request, callback)
            connectionNetworkCallback = callback
        }
    }

    /**
     * Unbinds the process first, then releases the held Q-and-later request and clears the field
     * so that a repeated call skips it.
     */
    fun disconnectFromNetwork() {
        bindProcessToNetwork(null)
        connectionNetworkCallback?.let {
            connectivityManager.unregisterNetworkCallback(it)
            connectionNetworkCallback = null
        }
        connectionBroadcastReceiver?.let {
            context.unregisterReceiver(it)
        }
    }

    private fun pingHost(host: String, timeoutMilli: Int): Boolean =
        try {
            InetAddress.getByName(host).isReachable(timeoutMilli)
        } catch (exception: Exception) {
            false
        }

    @Suppress("DEPRECATION")
    private fun disconnectFromNetworkPreQ() {
        val currentNetworkId = wifiManager.connectionInfo.networkId
        if (currentNetworkId != -1) {
            wifiManager.disableNetwork(currentNetworkId)
            wifiManager.disconnect()
        }
    }

    private fun disconnectFromNetworkQOrLater() {
        bindProcessToNetwork(null)
    }

    private var connectionBroadcastReceiver: BroadcastReceiver? = null

    val networkInfos = mutableMapOf<Network, WifiInfo>()

    /**
     * The last two fields are null in statuses built from pre-Q broadcasts, and false in those
     * built from network callbacks.
     */
    data class WifiConnectionStatus(
        val isConnected: Boolean,
        val ssid: String,
        val network: Network?,
        val isConnectedToInternet: Boolean?,
        val isValidated: Boolean?
    )

    /**
     * Each subscription registers its own callback or receiver, and disposal removes it through
     * setCancellable, so several subscribers mean several registrations.
     */
    fun monitorConnectionStatus(): Observable<WifiConnectionStatus> {
        return Observable.create { emitter ->
            val connectionRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val callback = NetworkCallbackBuilder(networkCallbackFlags,
                onAvailableCallback = { network ->
                    BondLogger.logDebug("[monitorConnectionStatus] onAvailableCallback: network=$network")
                },
                onLostCallback = { network ->
                    BondLogger.logDebug("[monitorConnectionStatus] onLostCallback: network=$network")
                    networkInfos.remove(network)
                    emitter.onNext(WifiConnectionStatus(false, "", network, false, false))
                },
                onCapabilitiesChangedCallback = callback@ { network: Network, networkCapabilities: NetworkCapabilities ->
                    BondLogger.logDebug("[monitorConnectionStatus] onCapabilitiesChangedCallback: network=$network, networkCapabilities=$networkCapabilities")
                    val ssid: String
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                            val wifiInfo = networkCapabilities.transportInfo as? WifiInfo
                            if (wifiInfo != null) {
                                networkInfos[network] = wifiInfo
                                ssid = wifiInfo.ssid ?: ""
                            }
                            else {
                                return@callback
                            }
                        }
                        else -> {
                            networkInfos[network] = wifiManager.connectionInfo
                            ssid = wifiManager.connectionInfo.ssid ?: ""
                        }
                    }
                    val isConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    val isConnectedToInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    // The system reports WifiManager.UNKNOWN_SSID when location info is withheld;
                    // such updates are dropped rather than emitted with that placeholder.
                    if (ssid == WifiManager.UNKNOWN_SSID) return@callback
                    val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // Updates whose capabilities hold both INTERNET and VALIDATED are dropped;
                    // e.g. a Wi-Fi network with INTERNET but not yet VALIDATED is still emitted,
                    // with isConnected true.
                    if (isValidated && isConnectedToInternet) return@callback
                    emitter.onNext(WifiConnectionStatus(isConnected, ssid.removeEnclosingQuotes(), network, false, false))
                }).build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectivityManager.registerNetworkCallback(connectionRequest, callback)
                emitter.setCancellable { connectivityManager.unregisterNetworkCallback(callback) }
            } else {
                // Before Q the stream is fed by Wi-Fi state and network state broadcasts instead
                // of a network callback.
                val connectionReceiver = buildPreQWifiConnectReceiver(emitter)
                val wifiIntentFilter = IntentFilter().apply {
                    @Suppress("DEPRECATION")
                    addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    @Suppress("DEPRECATION")
                    addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                }
                context.registerReceiver(connectionReceiver, wifiIntentFilter)
                emitter.setCancellable { context.unregisterReceiver(connectionReceiver) }
            }
        }.doOnNext {
            // Every emission rebinds the process: a whole-string match of the pattern binds to the
            // status's network, and any other SSID unbinds. Pre-Q statuses carry a null network,
            // so even a match leaves the process unbound.
            BondLogger.logDebug("[monitorConnectionStatus] doOnNext: $it")
            // Only Bond setup networks keep the process bound to them
            bindProcessToNetwork(
                if (Regex("""^B[oO][nN][dD] Config \w+""").matches(it.ssid.removeEnclosingQuotes())) it.network
                else null
            )
        }
    }

    private fun buildPreQWifiConnectReceiver(emitter: ObservableEmitter<WifiConnectionStatus>): BroadcastReceiver =
        object : BroadcastReceiver() {
            @Suppress("DEPRECATION")
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts that carry no network info extra are ignored; the SSID is read from
                // the current connection info, not from the intent.
                val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO) ?: return
                emitter.onNext(
                    WifiConnectionStatus(
                        networkInfo.isConnected,
                        wifiManager.connectionInfo.ssid.orEmpty().removeEnclosingQuotes(),
                        null,
                        null,
                        null
                    )
                )
            }
        }

    /**
     * Stores the application context on WifiHelper before asking it for a ConnectivityManager;
     * passing null clears any binding, and the boolean result is only logged.
     */
    fun bindProcessToNetwork(network: Network?) {
        WifiHelper.applicationContext = context.applicationContext
        val isBound = WifiHelper.getConnectivityManager().bindProcessToNetwork(network)
        BondLogger.logDebug("Process bound to network <$network>? $isBound")
    }

    @Suppress("DEPRECATION")
    fun getRouterIpAddress(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getRouterIpAddressQOrLater()
        } else {
            getRouterIpAddressPreQ()
        }
    }

    @Suppress("DEPRECATION")
    private fun getRouterIpAddressPreQ(): String {
        val gateway = Formatter.formatIpAddress(wifiManager.dhcpInfo.gateway)
        BondLogger.logDebug("[getRouterIpAddressPreQ] GATEWAY IP FOUND (dhcp server): $gateway")
        return gateway
    }

    // For Q and above
    private fun getRouterIpAddressQOrLater(): String? {
        val boundNetwork = connectivityManager.boundNetworkForProcess
        // A network bound by bindProcessToNetwork takes priority over the system's active network,
        // so after connecting to a setup network its gateway is the one reported.
        val network = boundNetwork ?: connectivityManager.activeNetwork
        val linkProperties = connectivityManager.getLinkProperties(network)
        val wlanInterface = linkProperties?.interfaceName
        // The first route that has an IPv4 gateway wins; the result is null when no link
        // properties exist or no route has an IPv4 gateway.
        val gateway = linkProperties
            ?.routes
            ?.find { route -> route.hasGateway() && route.gateway is Inet4Address }
            ?.gateway
            ?.hostAddress
        BondLogger.logDebug("[getRouterIpAddressQOrLater] GATEWAY IP FOUND (dhcp server): $gateway, $wlanInterface")
        return gateway
    }

}
