/*
 * Runs the last check of adding or re-networking a device. It reads the flow data from the
 * launching intent, drops the phone off the device's setup network, waits for internet, then
 * confirms the device is listed in the active home's bonds and syncs its shadow. Each stage writes
 * a SetupCheckState to stateLiveData and starts the next stage from its own success callback, so
 * the order is connection, account check, then sync. setupWithIntent must run first because it
 * fills the lateinit fields the later stages read. showComplete or showError then opens the next
 * screen and clears pending subscriptions.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.pendingbackgroundupdate.PendingBackgroundUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorType
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.exceptions.NoConnectionException
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondcommons.extensions.onErrorNotDisposed
import brivenia.io.bondcommons.extensions.onNextNotDisposed
import io.brivenia.bondbackend.helpers.ConnectivityHelper
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper

class SetupCheckViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    private var bondShadow: BondShadow? = null
    private var deviceName: String? = null
    /**
     * Stays BRIDGE when the flow data is unusable or when fromBondID cannot classify the ID.
     */
    private var addDeviceType = AddDeviceType.BRIDGE
    private lateinit var thingName: String
    /**
     * Of the values it can take, only ETHERNET changes behaviour: it picks which error type an
     * account-check failure reports.
     */
    private var connectionType: SetupConnectionType = SetupConnectionType.ANY
    /**
     * When true, brand assets are not published and showComplete goes to the network-changed
     * success screen instead of setup complete.
     */
    private var isChangeWifi = false

    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()
    var addDeviceTypeLiveData = MutableLiveData<AddDeviceType>()
    var stateLiveData = MutableLiveData<SetupCheckState>()

    fun setupWithIntent(intent: Intent?, activity: AddDeviceActivity) {
        // 1. Setup deviceAddFlowData
        val dataJson = intent?.getStringExtra("device_add_flow_data")
        val parsedFlowData = dataJson?.let { DeviceAddFlowData.fromJsonString(it) }
        // On a missing intent or unparsable JSON, subscriptions are cleared and the screen is
        // asked to close. flowData still gets a minimal value with no bondID, because showError
        // reads flowData and would otherwise hit an uninitialized lateinit.
        if (intent == null || parsedFlowData == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"))
            this.flowData = DeviceAddFlowData(bondID = null, addDeviceType = addDeviceType, deviceType = DeviceType.GENERIC)
            showError(activity, SetupErrorType.UNKNOWN)
            return
        }
        this.flowData = parsedFlowData

        // 2. Get flow data
        val bondID = flowData.bondID ?: run {
            BondLogger.reportError("BondID is null!", LoggerFakeException("BondID is null!"))
            // Returning here leaves this.bondID and thingName unset, so no connection check is
            // started for this flow.
            return showError(activity, SetupErrorType.UNKNOWN)
        }
        this.bondID = bondID

        // A missing extra gives -1; any value fromInt cannot map falls back to ANY.
        val connectionTypeInt = intent.getIntExtra("connection_type", -1)
        connectionType = SetupConnectionType.fromInt(connectionTypeInt) ?: SetupConnectionType.ANY

        val brandAssetsProfile = flowData.embeddedBrandAssetsProfile

        deviceName = intent.getStringExtra("device_name")
        // The type derived from the ID replaces whatever addDeviceType the parsed flow data
        // carried.
        addDeviceType = AddDeviceType.fromBondID(this.bondID) ?: AddDeviceType.BRIDGE
        flowData.addDeviceType = addDeviceType
        addDeviceTypeLiveData.value = addDeviceType
        isChangeWifi = intent.getBooleanExtra("is_change_wifi", false)
        if (!isChangeWifi && brandAssetsProfile != null) {
            brandAssetsProfileLiveData.value = brandAssetsProfile
        }

        // An explicit device_name wins; otherwise a label is chosen by type, for example the
        // generic device label lowercased in the default locale.
        thingName = deviceName ?: when (addDeviceType) {
            AddDeviceType.BRIDGE -> app.getString(R.string.bond_bridge)
            AddDeviceType.BRIDGE_PRO -> app.getString(R.string.bond_bridge_pro)
            else -> app.getString(R.string.device).lowercase(Locale.getDefault())
        }

        // Leaving the setup network first matters because the connectivity check below also fails
        // while BondSDK still reports a config network.
        disconnectFromWiFi(activity)
        reconnectToInternet()
    }

    fun showError(activity: AddDeviceActivity, errorType: SetupErrorType) {
        showNext(activity, SetupErrorActivity.buildIntent(activity, flowData, errorType, isChangeWifi))
    }

    fun showComplete(activity: AddDeviceActivity) {
        // This is checked before isChangeWifi, so a version that must skip the local update always
        // leads to the pending-update screen. If no sync has stored bondShadow yet, the condition
        // is false.
        val intent = if (bondShadow?.version?.let { BondHelper.mustSkipLocalUpdate(bondID, it) } == true) {
            PendingBackgroundUpdateActivity.buildIntent(activity, bondID, AddDeviceType.fromBondID(bondID) ?: AddDeviceType.BRIDGE)
        } else if (isChangeWifi) {
            SuccessActivity.buildIntent(
                activity,
                screenTitle = app.getString(R.string.change_network),
                title = app.getString(R.string.network_changed),
                description = app.getString(R.string.network_changed_successfully),
                screen = Screens.CHANGE_NETWORK_SUCCESS,
            )
        } else {
            val type = AddDeviceType.fromBondID(bondID) ?: AddDeviceType.BRIDGE

            // Only the two SBB serial types map to a specific device type; every other serial
            // becomes GENERIC.
            val bondType = BondType.fromSerial(bondID)
            val deviceType = when (bondType) {
                BondType.SBB_CEILING_FAN -> DeviceType.CEILING_FAN
                BondType.SBB_LIGHTS -> DeviceType.LIGHT
                else -> DeviceType.GENERIC
            }

            // Only the ID and the two types are carried forward; the other fields of flowData are
            // not.
            val tempFlowData = DeviceAddFlowData(
                bondID = bondID,
                addDeviceType = type,
                deviceType = deviceType
            )

            SetupCompleteActivity.buildIntent(activity, tempFlowData)
        }
        showNext(activity, intent)
    }

    private fun showNext(activity: AddDeviceActivity, intent: Intent) {
        // The subscriptions are cleared after launching so that no running retry or timeout can
        // post a new state once the next screen is shown.
        activity.startActivityForResult(intent, 0)
        compositeDisposable.clear()
    }

    private fun disconnectFromWiFi(context: Context) {
        // The pattern matches SSIDs such as "BoNd Config abc123": a capital B, any case for "ond",
        // then " Config " and word characters.
        WifiHelper.disconnectFromNetworkMatching(context, "^B[oO][nN][dD] Config \\w+".toRegex())
    }

    private fun reconnectToInternet() {
        stateLiveData.value = SetupCheckState.CheckingConnection
        // Each subscription evaluates connectivity once and either emits true or errors. The error
        // is what lets retryAfter re-run the check every second, until firstElement takes the
        // first success.
        val observable = Observable.create<Boolean> { emitter ->
            if (ConnectivityHelper.isConnectedToInternet() && !BondSDK.isInConfigNetwork()) {
                BondLogger.logDebug("has internet")
                emitter.onNextNotDisposed(true)
            } else {
                emitter.onErrorNotDisposed(NoConnectionException("No internet connection."))
            }
        }

        // If no success arrives within 60 seconds, the timeout errors. On success, the bond's
        // communication is disconnected and a 2-second delay passes before the account check
        // starts.
        compositeDisposable.add(
            observable
            .retryAfter(1, TimeUnit.SECONDS)
            .timeout(60, TimeUnit.SECONDS)
            .firstElement()
            .flatMap {
                BondLogger.logDebug("disconnecting from bond $bondID")
                BondSDK.communication.disconnect(bondID)
            }
                .delay(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    checkIfBondIsAddedOnAccount(bondID)
                }, {
                    BondLogger.logError(it)
                    // Any failure here, including the 60-second timeout, is reported as a
                    // connection error.
                    stateLiveData.value = SetupCheckState.Error(SetupErrorType.NO_CONNECTION_ERROR)
                })
        )
    }

    private fun checkIfBondIsAddedOnAccount(bondID: String) {
        stateLiveData.value = SetupCheckState.CheckingOnAccount(thingName)
        compositeDisposable += HomesHelper.fetchActiveHomeBonds()
            .flatMap {
                // A missing key becomes an error, so the fetch repeats every 2 seconds until the
                // bond appears or 120 seconds pass.
                if (it.containsKey(bondID)) {
                    return@flatMap Single.just(it)
                } else {
                    return@flatMap Single.error<Throwable>(Throwable())
                }
            }
            .toObservable()
            .retryAfter(2, TimeUnit.SECONDS)
            .timeout(120, TimeUnit.SECONDS)
            .firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                syncWithBond(bondID)
            }, {
                BondLogger.logError(it)
                // ETHERNET setups get the plain account-check error; ANY and the other types get
                // the Wi-Fi variant.
                stateLiveData.value = if (connectionType == SetupConnectionType.ETHERNET) SetupCheckState.Error(SetupErrorType.CHECK_ON_ACCOUNT_ERROR) else SetupCheckState.Error(SetupErrorType.CHECK_ON_ACCOUNT_WIFI_ERROR)
            })
    }

    private fun syncWithBond(bondID: String) {
        stateLiveData.value = SetupCheckState.Syncing(thingName)
        // getVersion is retried for up to 30 seconds as a reachability probe; only after it
        // answers is the full shadow sync run.
        compositeDisposable += BondSDK.communication.getVersion(bondID)
            .toObservable()
            .retryAfter(2, TimeUnit.SECONDS)
            .timeout(30, TimeUnit.SECONDS)
            .firstOrError()
            .flatMap {
                return@flatMap BondHelper.getAndSyncShadow(bondID, fullSync = true)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Stored so showComplete can decide from its version whether the pending
                // background update screen is needed.
                bondShadow = it
                BondLogger.logDebug("Wifi connected successfully!")
                stateLiveData.value = SetupCheckState.SyncComplete
            }, {
                BondLogger.logError(it)
                stateLiveData.value = SetupCheckState.Error(SetupErrorType.SYNC_ERROR)
            })
    }
}
