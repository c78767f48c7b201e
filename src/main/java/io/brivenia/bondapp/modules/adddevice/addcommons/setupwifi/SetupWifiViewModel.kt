/*
 * Runs the Wi-Fi step of adding a device. It reads flow data from the launching intent, polls the
 * device for nearby networks, and takes the user through choosing and joining one. setupWithIntent
 * must run first, because it sets the lateinit flowData and bondID that scanning and setupWifi
 * read. Scan results collect in networksMap and are published through LiveData. The user's choice
 * passes through the dialog LiveData and comes back through onPasswordInput,
 * onInsecureNetworkConfirmed or onCustomWifiSelected into setupWifi, which clears
 * compositeDisposable so the scan poll stops before connecting.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck.SetupCheckActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.WifiScanResult
import brivenia.io.bondcommons.enums.WifiSecurityType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper

class SetupWifiViewModel(app: Application) : AddDeviceViewModel(app) {

    /**
     * Reading either lateinit field before setupWithIntent has assigned it throws.
     */
    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    var availableNetworksLiveData = MutableLiveData<List<WifiScanResult>>()
    var showInsecureDialogLiveData = MutableLiveData<String>()
    var showPasswordDialogLiveData = MutableLiveData<String>()
    var showConnectingDialogLiveData = MutableLiveData<Boolean>()
    var showErrorDialogLiveData = MutableLiveData<String>()

    var showOtherWifiPopupRequiringBSSIDLiveData = MutableLiveData<Boolean>()
    /**
     * Refreshed from every scan response; onOtherWifiSelected uses it to pick which manual-entry
     * popup to show.
     */
    private var hiddenNetworksNeedBSSID: Boolean = false
    var showOtherWifiPopupLiveData = MutableLiveData<Boolean>()
    /**
     * Holds the tapped network between onWifiSelected and the later password or insecure-network
     * callback; while it is null, those callbacks do nothing.
     */
    private var selectedWifiScan: WifiScanResult? = null
    var deviceImageLiveData = MutableLiveData<Int>()
    private var addDeviceType: AddDeviceType = AddDeviceType.BRIDGE


    /**
     * Keyed by SSID and never cleared here, so a network from any earlier poll stays listed, and a
     * later poll overwrites its entry.
     */
    private var networksMap = mutableMapOf<String, WifiScanResult>()

     /**
      * Each failure closes the screen and reports an error instead of scanning: a missing intent,
      * a missing extra, flow data that fails to parse, or a null bondID.
      */
     fun setupWithIntent(intent: Intent?) {
        intent?.getStringExtra("device_add_flow_data")?.let { jsonData ->
            val flowData = DeviceAddFlowData.fromJsonString(jsonData)

            if (flowData != null) {
                this.flowData = flowData

                //BONDID
                val bondID = flowData.bondID
                if (bondID == null) {
                    onCleared() ; closeScreenLiveData.value = true
                    BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
                    return
                } else {
                    this.bondID = bondID
                }

                // A bondID that matches no type falls back to BRIDGE, which selects the bridge
                // banner.
                addDeviceType = AddDeviceType.fromBondID(bondID) ?: AddDeviceType.BRIDGE
                deviceImageLiveData.value = when(addDeviceType){
                    // The SBB banner comes from the brand profile and may be null; any other type
                    // outside the three listed publishes null.
                    AddDeviceType.SBB -> flowData.embeddedBrandAssetsProfile?.bannerResource
                    AddDeviceType.BRIDGE -> R.drawable.banner_bridge
                    AddDeviceType.BRIDGE_PRO -> R.drawable.banner_bridge_pro
                    else -> null
                }

                scanForNetworks()
                // Returning here skips the error path below, which runs only when the intent or
                // its flow data was missing.
                return
            }
        }

        onCleared() ; closeScreenLiveData.value = true
        BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
    }

    private fun scanForNetworks() {
        // Drops the device's own setup access points, for example "Bond Config ABC123" or "BOND
        // Config x1".
        val wifiScanRegex : Regex = Regex("^B[oO][nN][dD] Config \\w+")

        // The loading spinner shows only while no network is known yet.
        baseLoadingLiveData.postValue(networksMap.isEmpty())

        // Poll the device's Wi-Fi scan every 2 seconds, giving up after 90 seconds
        compositeDisposable.add(
            Observable.interval(2, TimeUnit.SECONDS).flatMap {
                // retry() resubscribes the whole interval chain after a failed scan. timeout()
                // measures the gap between emitted results, so it errors once 90 seconds pass with
                // no successful scan.
                BondSDK.communication.scanForWifiNetworks(bondID).toObservable()
            }.retry().timeout(90, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { wifiResponse ->
                        hiddenNetworksNeedBSSID = wifiResponse.hiddenRequiresBSSID
                        val networks = wifiResponse.results
                        // Sorting by signal before distinctBy keeps the entry with the highest
                        // signal for a repeated SSID. For example, "Home" at -40 and at -70 keeps
                        // -40.
                        networks.asSequence()
                            .filter { !wifiScanRegex.matches(it.ssid) }
                            .toList()
                            .sortedByDescending { it.signal }
                            .distinctBy { it.ssid }
                            .forEach { networksMap[it.ssid] = it }
                        // Publishes everything accumulated so far, not only this poll's results.
                        availableNetworksLiveData.value = networksMap.values.toList()
                        baseLoadingLiveData.postValue(networksMap.isEmpty())
                    },
                    {
                        BondLogger.logError(it)
                        // Uses the generic message when the error carries no description.
                        showErrorDialogLiveData.value = it.bondErrorDescriptionOrNull ?: app.getString(R.string.default_error_message)
                        baseLoadingLiveData.postValue(false)
                    }
                )
        )
    }

    fun onWifiSelected(scan: WifiScanResult?) {
        scan?.let {
            selectedWifiScan = it
            // Open networks ask for confirmation, and every other security type asks for a
            // password.
            if (it.auth == WifiSecurityType.NONE) {
                showInsecureDialogLiveData.value = it.ssid
            } else {
                showPasswordDialogLiveData.value = it.ssid
            }
        }
    }

    fun onOtherWifiSelected() {
        if (hiddenNetworksNeedBSSID) showOtherWifiPopupRequiringBSSIDLiveData.value = true
        else showOtherWifiPopupLiveData.value = true
    }

    fun onCustomWifiSelected(ssid: String, password: String?, bssid: String?, activity: Activity) {
        // For example, "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; a null BSSID stays null.
        val formattedBSSID = bssid?.replace(":", "")?.uppercase()
        setupWifi(ssid, password, formattedBSSID, activity)
    }

    fun onPasswordInput(activity: Activity, password: String?) {
        selectedWifiScan?.let {
            setupWifi(it.ssid, password, null, activity)
        }
    }

    fun onInsecureNetworkConfirmed(activity: Activity) {
        selectedWifiScan?.let {
            setupWifi(it.ssid, null, null, activity)
        }
    }

    private fun setupWifi(ssid: String, password: String?, bssid: String?, activity: Activity) {
        // Disposes the scan poll and any earlier connect attempt. After a failure, scanning does
        // not restart here.
        compositeDisposable.clear()
        showConnectingDialogLiveData.value = true
        // andThen subscribes to connectToWifi only after provisionBond completes, and
        // toSingleDefault(true) turns that completion into a success value.
        compositeDisposable.add(
            HomesHelper.provisionBond(bondID).andThen(BondSDK.communication.connectToWifi(bondID, ssid, password, bssid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toSingleDefault(true)
                .subscribe(
                    {
                        // The last argument records whether a password was sent; insecure networks
                        // pass null.
                        AnalyticsHelper.logSetWifi(true, bondID, password != null)
                        showConnectingDialogLiveData.value = false
                        nextStep(activity)
                    },
                    {
                        AnalyticsHelper.logSetWifi(false, bondID, password != null)
                        showConnectingDialogLiveData.value = false

                        // Uses the connection-failure message when the error carries no
                        // description.
                        showErrorDialogLiveData.value = it.bondErrorDescriptionOrNull ?: app.getString(R.string.no_internet_device_failed_to_connect_to_network)
                        BondLogger.logError(it)
                    }
                )
        )
    }

    fun disconnectFromWiFi(context: Context) {
        // Matches the same setup-network pattern that the scan filter excludes.
        WifiHelper.disconnectFromNetworkMatching(context, Regex("^B[oO][nN][dD] Config \\w+"))
    }

    private fun nextStep(activity: Activity) {
        // Launches the setup check with request code 0, then disposes any remaining subscriptions.
        activity.startActivityForResult(SetupCheckActivity.buildIntentFromSetupFlow(activity, flowData), 0)
        compositeDisposable.clear()
    }

}
