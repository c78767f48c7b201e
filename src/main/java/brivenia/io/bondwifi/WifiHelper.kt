/*
 * Wraps the Android Wi-Fi and connectivity services to find, check and leave Bond configuration
 * networks. scanWifi turns scan-result broadcasts into an Observable, and searchWifi narrows that
 * stream by SSID. Most entry points first store the application context in applicationContext,
 * because getWifiManager, getConnectivityManager and getCurrentSSID read that lateinit field and
 * throw if it was never set. Connection state comes from getWifiInfo, which on Android S and later
 * first looks up WifiManagerHelper.networkInfos for the current network. receiver and
 * networkCallback are mutable state shared by every caller of this object.
 */
package brivenia.io.bondwifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

import io.reactivex.Observable

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.onErrorNotDisposed
import brivenia.io.bondcommons.extensions.onNextNotDisposed
import brivenia.io.bondcommons.extensions.removeEnclosingQuotes

@Suppress("kotlin:S107", "kotlin:S4276") // Allow functions with more than 7 parameters and nullible with default value
object WifiHelper {

    /**
     * Used with matches, so the whole SSID must fit: "Bond Config AB12" passes, but "Bond Config
     * AB-12" fails because only word characters may follow the space.
     */
    const val WIFI_REGEX_PATTERN = "^B[oO][nN][dD] Config \\w+"
    /**
     * Group 1 takes everything after "Config " to the end, so "Bond Config AB-12" yields "AB-12".
     */
    private const val BOND_ID_REGEX_PATTERN = "^B[Oo][Nn][Dd]\\sConfig\\s(.+)$"
    private var receiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    lateinit var applicationContext: Context
    class WifiDisabledException: Exception()

    fun scanWifi(
        context: Context,
        turnOnWifiIfOff: Boolean
    ): Observable<ScanResult> {

        applicationContext = context.applicationContext

        return Observable.create { emitter ->
            // Ensure WiFi is enabled.
            val wifiManager = getWifiManager()

            // From Android Q on this check is skipped, so the scan goes ahead even when Wi-Fi is
            // off and no WifiDisabledException is raised.
            if (!wifiManager.isWifiEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (turnOnWifiIfOff) {
                    wifiManager.isWifiEnabled = true
                } else {
                    emitter.onErrorNotDisposed(WifiDisabledException())
                    return@create
                }
            }


            // Scan for networks.
            val scanReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Each broadcast re-emits the full current result list, so subscribers can get
                    // the same network many times.
                    for (scanResult in wifiManager.scanResults) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                            BondLogger.logDebug("New wifi discovered: SSID: ${scanResult.SSID} wifiSsid: ${scanResult.wifiSsid}")
                        }
                        else {BondLogger.logDebug("New wifi discovered: SSID: ${scanResult.SSID}")}
                        emitter.onNextNotDisposed(scanResult)
                    }
                }
            }

            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            // When startScan returns false, cached results are emitted at once, but the receiver
            // is still registered, so later broadcasts can emit those networks again.
            if (!wifiManager.startScan()) {
                BondLogger.logDebug("Start scan failed")
                // get cached results

                val results = wifiManager.scanResults
                for (scanResult in results) {
                    BondLogger.logDebug("Cached wifi discovered: ${scanResult.SSID}" )
                    emitter.onNextNotDisposed(scanResult)
                }
            }

            // Only the latest subscription's receiver is kept here; an earlier one is still
            // unregistered by its own cancellable, which captures scanReceiver directly.
            receiver = scanReceiver
            scanReceiver.let {
                context.applicationContext.registerReceiver(it, intentFilter)
            }

            emitter.setCancellable {
                // Unregister receiver on cancellation.
                scanReceiver.let {
                    try {
                        context.applicationContext.unregisterReceiver(it)
                        // The identity check keeps a newer subscription's receiver from being
                        // cleared by an older one's cancellation.
                        if (receiver === it) receiver = null
                    } catch (ex: Exception) {
                        BondLogger.logError("Error unregistering receiver")
                    }
                }
            }
        }
    }

    fun searchWifi(
        context: Context,
        regex: Regex,
        turnOnWifiIfOff: Boolean = true
    ): Observable<ScanResult> {

        applicationContext = context.applicationContext

        // Unlike scanWifi, Wi-Fi is turned on by default here; regex.matches needs the whole SSID
        // to match.
        return scanWifi(context, turnOnWifiIfOff).filter {
            // Filter wifi networks by SSID.
            regex.matches(it.SSID)
        }
    }

    fun forceUseWifiNetwork(context: Context, network: Network?) {
        BondLogger.logDebug("Force use wifi network $network")
        applicationContext = context.applicationContext
        WifiManagerHelper.bindProcessToNetwork(network)
    }

    /**
     * Saved configs are removed and the process unbound before the Wi-Fi disconnect, which only
     * happens when the current SSID, quotes stripped, matches ssidRegex.
     */
    fun disconnectFromNetworkMatching(context: Context, ssidRegex: Regex) {
        applicationContext = context.applicationContext
        forgetNetworksMatching(ssidRegex)
        WifiManagerHelper.bindProcessToNetwork(null)
        if ((getWifiInfo(context)?.ssid?.removeEnclosingQuotes()?.matches(ssidRegex)) == true) {
            getWifiManager().disconnect()
        }
        if (networkCallback != null) {
            getConnectivityManager().unregisterNetworkCallback(networkCallback!!)
        }
        WifiManagerHelper.disconnectFromNetwork()
    }

    fun forgetNetworksMatching(ssidRegex: Regex) {
        with(getWifiManager()) {
            configuredNetworks?.filter {
                // A null SSID counts as no match rather than failing.
                it.SSID?.removeEnclosingQuotes()?.matches(ssidRegex) ?: false
            }?.forEach {
                removeNetwork(it.networkId)
            }
        }
    }
    fun forgetNetwork(ssid: String, context: Context) {
        applicationContext = context.applicationContext
        with(getWifiManager()) {
            configuredNetworks.forEach {
                // The raw configured SSID is compared exactly, without stripping quotes, so ssid
                // must be given in the stored form.
                if (ssid == it.SSID) {
                    removeNetwork(it.networkId)
                }
            }
        }
    }

    fun getWifiManager(): WifiManager {
        return applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    fun getConnectivityManager(): ConnectivityManager {
        return applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun parseBondID(ssid: String): String? {
        val regex = BOND_ID_REGEX_PATTERN.toRegex()
        val matchResult = regex.find(ssid.removeEnclosingQuotes())
        // groupValues holds the whole match followed by group 1, so lastOrNull gives the captured
        // ID, or null when the SSID does not match.
        return matchResult?.groupValues?.lastOrNull()
    }

    fun isConfigNetwork(context: Context): Boolean {
        applicationContext = context.applicationContext
        // With no WifiInfo available, the device is reported as not on a config network.
        val connectedNetworkName = (getWifiInfo(context) ?: return false).ssid
        return isConfigNetwork(connectedNetworkName)
    }

    fun isConfigNetwork(ssid: String): Boolean {

        BondLogger.logDebug("Checking if SSID '${ssid}' is a config network")
        val wifiRegex = WIFI_REGEX_PATTERN.toRegex()
        val result = wifiRegex.matches(ssid.removeEnclosingQuotes())
        return result
    }

    fun getCurrentNetwork(context: Context): Network? {
        applicationContext = context.applicationContext
        // The process-bound network wins over the active one, so after bindProcessToNetwork the
        // answers reflect the forced network.
        return getConnectivityManager().boundNetworkForProcess ?:
               getConnectivityManager().activeNetwork
    }

    fun isConnected(context: Context): Boolean {
        applicationContext = context.applicationContext
        // Only a COMPLETED supplicant state counts; associating or authenticating states return
        // false.
        return getWifiInfo(context)?.supplicantState == SupplicantState.COMPLETED
    }

    fun getCurrentSSID(): String {
        // Returns an empty string when no WifiInfo is available.
        return getWifiInfo(applicationContext)?.ssid?.removeEnclosingQuotes() ?: ""
    }


    fun getWifiInfo(context: Context): WifiInfo? {
        applicationContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val network = getCurrentNetwork(context)
            // The lookup key may be null when no network is current; a missing entry falls back to
            // connectionInfo.
            val wifiInfo = WifiManagerHelper.networkInfos[network]
            wifiInfo?.let {
                return wifiInfo
            } ?: run {
                return getWifiManager().connectionInfo
            }
        } else {
            return getWifiManager().connectionInfo
        }
    }

}
