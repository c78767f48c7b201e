/*
 * Drives a screen for moving a Bond onto a different Wi-Fi network. setupWithIntent takes the Bond
 * ID from the intent and loads its stored shadow, which seeds the connected network and whether a
 * forget option is offered. onResume starts polling the Bond's Wi-Fi scan every two seconds, and
 * onPause stops it. Choosing a network raises an insecure, password or hidden-network dialog
 * through LiveData, and each answer ends in setupWifi. On success, setupWifi closes the screen and
 * opens the setup check. bondID is lateinit, so setupWithIntent must succeed before scanning or
 * any network call.
 */
package io.brivenia.bondapp.modules.network.changenetwork

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck.SetupCheckActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BondConnectionType
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.helpers.BondNetworkHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.WifiScanResponse
import brivenia.io.bondcommons.dataclasses.WifiScanResult
import brivenia.io.bondcommons.dataclasses.WifiStation
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.WifiSecurityType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.timeoutFirstMessage
import brivenia.io.bondsdk.BondSDK

class ChangeNetworkViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var bondID: String
    private var currentWifi: WifiStation? = null
    /**
     * Keyed by SSID and filled across scans. Entries are added or replaced but never removed here,
     * so networks seen in earlier scans stay listed.
     */
    private var networksMap: MutableMap<String, WifiScanResult> = mutableMapOf()
    private var scanningDisposable: Disposable? = null
    /**
     * Taken from every scan response; it decides which hidden-network popup onOtherWifiSelected
     * raises.
     */
    private var hiddenNetworksNeedBSSID: Boolean = false
    private var selectedWifiScan: WifiScanResult? = null
    private var bondShadow: BondShadow? = null

    // Observables

    var connectedWifiLiveData = MutableLiveData<WifiScanResult>()
    var shouldShowForgetWifiOptionLiveData = MutableLiveData<Boolean>()
    val showForgetWifiDialogLiveData = MutableLiveData<BondConnectionType?>()
    var availableNetworksLiveData = MutableLiveData<List<WifiScanResult>>()
    var showInsecureDialogLiveData = MutableLiveData<String>()
    var showPasswordDialogLiveData = MutableLiveData<String>()
    var showOtherWifiPopupRequiringBSSIDLiveData = MutableLiveData<Boolean>()
    var showOtherWifiPopupLiveData = MutableLiveData<Boolean>()

    // Public

    fun setupWithIntent(intent: Intent?) {
        // A missing intent or a missing extra skips this block, reports the error and closes the
        // screen.
        intent?.getStringExtra("bond_id")?.let {
            bondID = it
            loadBondShadowFromDB(bondID, {
                bondShadow = it
                bondShadowUpdated(it)
            }, {
                BondLogger.logError(it)
            })
            return
        }
        // The first stack frame of a fresh Throwable gives this method's file and line for the
        // error report.
        val element = Throwable().stackTrace[0]
        BondLogger.reportError("bondID is null!", LoggerFakeException("bondID is null!"), "${element.fileName}:${element.lineNumber}")
        closeScreenLiveData.value = true
    }

    fun onResume() {
        scanForNetworks()
    }

    fun onPause() {
        scanningDisposable?.dispose()
    }

    // Private

    private fun scanForNetworks() {
        // Bond's own setup hotspots are left out of the list
        val mobileNetworksRegex = "^B[oO][nN][dD] Config \\w+".toRegex()
        // The spinner shows only when nothing is cached, so after a pause the previous list stays
        // visible while scanning resumes.
        baseLoadingLiveData.value = networksMap.isEmpty()
        // Disposing the previous poll first keeps repeated onResume calls from stacking timers.
        scanningDisposable?.dispose()
        // The first tick fires after two seconds and each tick issues one scan. retry()
        // resubscribes the whole chain after a failed scan, restarting the timer, so scan errors
        // do not reach the error handler below.
        scanningDisposable = Observable.interval(2, TimeUnit.SECONDS)
                .flatMap { BondSDK.communication.scanForWifiNetworks(bondID).toObservable() }
                .retry()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { response: WifiScanResponse ->
                    hiddenNetworksNeedBSSID = response.hiddenRequiresBSSID
                    // Sorting by signal before distinctBy keeps the strongest entry per SSID. For
                    // example, two "Home" results with signals 60 and 30 leave only the one with
                    // 60.
                    response.results
                            .asSequence()
                            .filterNot { mobileNetworksRegex.matches(it.ssid) }
                            .toList()
                            .sortedByDescending { it.signal }
                            .asSequence()
                            .distinctBy { it.ssid }
                            .toList()
                            .forEach {
                                // The network the Bond is already on updates the connected row and
                                // is kept out of the selectable list.
                                if (it.ssid == BondNetworkHelper.getWifiSSID(currentWifi)) {
                                    connectedWifiLiveData.value = it
                                } else {
                                    networksMap[it.ssid] = it
                                }
                            }
                }
                .filter { networksMap.isNotEmpty() }
                .timeoutFirstMessage(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // The filter above stops empty maps from reaching here, so the spinner
                            // is cleared once the first networks arrive.
                            availableNetworksLiveData.value = networksMap.values.toList()
                            baseLoadingLiveData.value = networksMap.isEmpty()
                        },
                        {
                            // An error ends the subscription, so polling stays stopped until the
                            // next onResume.
                            BondLogger.logError(it)
                            baseLoadingLiveData.value = false
                            snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                                    ?: app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                        }
                )
        // Registering the poll in compositeDisposable also lets setupWifi and showWaitingForWifi
        // stop it with clear().
        scanningDisposable?.let { compositeDisposable.add(it) }
    }

    /**
     * Success closes the screen; a failure keeps it open and shows the SDK's error text or a
     * generic message.
     */
    fun forgetWifi(activity: Activity) {
        baseLoadingLiveData.value = true
        val disposable = BondSDK.communication.forgetWifi(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            AnalyticsHelper.logForgetWifi(true, bondID)
                            baseLoadingLiveData.value = false
                            activity.finish()
                        },
                        {
                            AnalyticsHelper.logForgetWifi(false, bondID)
                            BondLogger.logError(it)
                            baseLoadingLiveData.value = false
                            snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                                    ?: app.getString(R.string.error_forgetting_wifi)
                        }
                )
        compositeDisposable.add(disposable)
    }

    /**
     * A null selection is ignored. The stored selection is what onPasswordInput and
     * onInsecureNetworkConfirmed later connect to. Only auth NONE asks for insecure confirmation;
     * every other type asks for a password.
     */
    fun onWifiSelected(selectedWifiScan: WifiScanResult?) {
        selectedWifiScan?.let {
            this.selectedWifiScan = it

            if (it.auth == WifiSecurityType.NONE) {
                showInsecureDialogLiveData.value = it.ssid
            } else {
                showPasswordDialogLiveData.value = it.ssid
            }
        }
    }

    fun onOtherWifiSelected() {
        if (hiddenNetworksNeedBSSID) {
            showOtherWifiPopupRequiringBSSIDLiveData.value = true
        } else {
            showOtherWifiPopupLiveData.value = true
        }
    }

    fun onCustomWifiSelected(ssid: String, password: String?, bssid: String?, activity: Activity) {
        // A colon-separated BSSID such as "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; null stays
        // null.
        val formattedBssid = bssid?.replace(":", "")?.uppercase()
        setupWifi(ssid, password, formattedBssid, activity)
    }

    /**
     * Does nothing unless onWifiSelected stored a network first.
     */
    fun onPasswordInput(activity: Activity, password: String?) {
        selectedWifiScan?.let {
            setupWifi(it.ssid, password, null, activity)
        }
    }

    /**
     * Connects with no password and no BSSID to the stored network.
     */
    fun onInsecureNetworkConfirmed(activity: Activity) {
        selectedWifiScan?.let {
            setupWifi(it.ssid, null, null, activity)
        }
    }

    fun onForgetWifiTapped() {
        // Ethernet is checked before Wi-Fi, so a Bond with both is offered the Ethernet variant.
        // The value is null while the shadow is not loaded.
        showForgetWifiDialogLiveData.value = bondShadow?.let {
            when {
                BondNetworkHelper.isConnectedTroughEthernet(it) -> BondConnectionType.ETHERNET
                BondNetworkHelper.isWifiSet(it) -> BondConnectionType.WIFI
                else -> {
                    BondLogger.logError("Error: App should not show the forget wifi option")
                    null
                }
            }
        }
    }

    // Private

    private fun setupWifi(ssid: String, password: String?, bssid: String?, activity: Activity) {
        // Clearing disposes the running scan poll so results stop updating while the Bond switches
        // networks. The composite stays usable for the add below.
        compositeDisposable.clear()
        baseLoadingLiveData.value = true
        compositeDisposable.add(
                BondSDK.communication.connectToWifi(bondID, ssid, password, bssid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    baseLoadingLiveData.value = false
                                    // The connect call succeeding only hands off to the setup
                                    // check; it does not confirm the Bond joined the network.
                                    showWaitingForWifi(activity)
                                },
                                {
                                    baseLoadingLiveData.value = false
                                    snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                                            ?: app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                                    BondLogger.logError(it)
                                }
                        )
        )
    }

    private fun showWaitingForWifi(activity: Activity) {
        AnalyticsHelper.logNextTapped()

        // A null from fromSerial falls to the else branch, the same as a non-SBB Bond.
        val deviceName = when (BondType.fromSerial(bondID)?.isSBB) {
            // For SBB serials the name comes from the device keyed "1", falling back to a generic
            // device label.
            true -> bondShadow?.devices?.get("1")?.name ?: app.getString(R.string.device)
            else -> bondShadow?.displayName ?: app.getString(R.string.bond_bridge)
        }

        val intent = SetupCheckActivity.buildIntentFromChangeNetwork(activity, bondID, deviceName)
        // Clearing before finishing stops any remaining subscriptions from posting to a closing
        // screen.
        compositeDisposable.clear()
        activity.finish()
        activity.startActivity(intent)
    }

    private fun bondShadowUpdated(bondShadow: BondShadow) {
        // Builds a scan-style entry from the stored station so the connected row shows before any
        // scan arrives. The security type and remaining fields are fixed values, not measured
        // ones. With no station or no SSID the row is set to null.
        connectedWifiLiveData.value = bondShadow.wifiStation?.let { wifiStation ->
            currentWifi = wifiStation
            val ssid = BondNetworkHelper.getWifiSSID(wifiStation)
            ssid?.let { WifiScanResult(ssid, wifiStation.bssid, WifiSecurityType.WPA2_PSK, 0, 50) }
        }
        // Forgetting Wi-Fi is offered only when an Ethernet entry exists and Wi-Fi is also set.
        shouldShowForgetWifiOptionLiveData.value = (bondShadow.ethernet != null && BondNetworkHelper.isWifiSet(bondShadow))
    }
}
