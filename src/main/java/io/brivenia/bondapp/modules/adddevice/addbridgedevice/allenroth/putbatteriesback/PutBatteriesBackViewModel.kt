/*
 * Runs one step of adding a bridge device. It reads serialized flow data from the launching intent
 * and, while the screen is resumed, sends a PAIR action every 3 seconds. Whenever that polling
 * ends, it sends a STOP action. When the user confirms, polling stops, a single PAIR is sent, and
 * the remote-command test screen opens. The stopListener callback links the end of STOP to that
 * final PAIR. setupWithIntent must succeed before onResume, since polling reads the lateinit ids.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.allenroth.putbatteriesback

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class PutBatteriesBackViewModel(app: Application) : BaseViewModel(app) {

    var deviceTypeLiveData = MutableLiveData<DeviceType>()
    var deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()
    var timeoutDialogLiveData = MutableLiveData<Boolean>()

    private lateinit var flowData : DeviceAddFlowData
    private lateinit var bondID : String
    private lateinit var deviceID : String
    private lateinit var supportedDeviceTransmitter: SupportedDeviceTransmitter
    private lateinit var deviceType : DeviceType

    private var pairingDisposable : Disposable? = null
    private var stopDisposable : Disposable? = null
    private var stopListener : (() -> Unit)? = null

    fun setupWithIntent(intent: Intent?, activity: Activity) {

        intent?.getStringExtra("device_add_flow_data")?.let { it ->
            DeviceAddFlowData.fromJsonString(it)?.also {
                flowData = it

                // A missing bondID closes the screen through closeScreenLiveData, while the checks
                // below finish the activity directly.
                if (it.bondID == null) {
                    onCleared()
                    closeScreenLiveData.value = true
                    BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"))
                    return
                } else {
                    bondID = it.bondID!!
                }

                if (it.deviceID == null) {
                    BondLogger.reportError("DeviceID is null", LoggerFakeException("DeviceID is null"))
                    activity.finish()
                    return
                } else {
                    deviceID = it.deviceID!!
                }

                if (it.supportedDeviceTransmitter == null) {
                    BondLogger.reportError("Supported shades remote is null", LoggerFakeException("Supported shades remote is null"))
                    activity.finish()
                    return
                } else {
                    supportedDeviceTransmitter = it.supportedDeviceTransmitter!!
                }

                // A missing type falls back to GENERIC, so deviceType is always set once setup
                // gets this far.
                if (it.deviceType == null) {
                    deviceType = DeviceType.GENERIC
                } else {
                    deviceType = it.deviceType!!
                }

                deviceTypeLiveData.value = deviceType

                it.deviceAssetsProfile?.let {
                    deviceAssetsProfileLiveData.value = it
                }

            }
        } ?: run {
            // Reached when the intent, its extra, or the parsed flow data is null.
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"))
            return
        }

    }

    fun onResume() {
        initPairPolling()
    }

    fun onPause() {
        pairingDisposable?.dispose()
    }

    private fun initPairPolling() {
        pairingDisposable?.dispose()

        // The interval emits at 0 s, then every 3 s; for example, within 9 s PAIR is sent four
        // times. ignoreElements discards PAIR results, so the chain ends only by error, by
        // dispose, or by the 5-minute timeout.
        val completable = Observable.interval(0L, 3L, TimeUnit.SECONDS)
                .flatMapMaybe {
                    BondSDK.communication.executeAction(bondID, deviceID, DeviceActionType.PAIR.value, null)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElements()
                .timeout(5, TimeUnit.MINUTES)
                .doFinally {
                    sendStopAction()
                }

        pairingDisposable = completable.subscribe( {
            BondLogger.logDebug("Timeout reached")
        }, { error ->
            BondLogger.logError(error)

            // Only a timeout raises the dialog; other PAIR errors just end polling and are logged.
            if (error is TimeoutException) {
                timeoutDialogLiveData.postValue(true)
            }
        } )
        // Registering with compositeDisposable lets the base view model dispose the polling when
        // it is cleared.
        pairingDisposable?.let { compositeDisposable.add(it) }

    }

    private fun sendStopAction() {

        // Disposing the previous STOP keeps at most one STOP subscription tracked here.
        stopDisposable?.dispose()

        stopDisposable = BondSDK.communication.executeAction(bondID, deviceID, DeviceActionType.STOP.value, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Runs after STOP succeeds or fails; the listener is non-null only after
                    // stepCompletedTapped sets it.
                    stopListener?.invoke()
                }
                .subscribe( {
                    BondLogger.logDebug("Stop sent")
                }, { error ->
                    BondLogger.logError(error)
                } )

    }

    fun stepCompletedTapped(activity: Activity) {

        AnalyticsHelper.logYesTapped(supportedDeviceTransmitter.trasmitterId, supportedDeviceTransmitter.deviceParams?.template, deviceType)

        baseLoadingLiveData.value = true

        // The listener is set before polling is disposed, so the STOP triggered by that dispose
        // continues into the final PAIR.
        stopListener = {
            sendPairAndComplete(activity)
        }

        // isDisposed != false is true when pairingDisposable is null or already disposed; no
        // doFinally will fire then, so STOP is sent directly. Otherwise, disposing fires
        // doFinally, which sends STOP.
        if (pairingDisposable?.isDisposed != false) {
            sendStopAction()
        } else {
            pairingDisposable?.dispose()
        }
    }

    private fun sendPairAndComplete(activity: Activity) {

        val pairDisposable = BondSDK.communication.executeAction(bondID, deviceID, DeviceActionType.PAIR.value, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    stopListener?.invoke()
                }
                .subscribe( {
                    baseLoadingLiveData.value = false
                    // Opens the test screen with the same flowData, using request code 0.
                    activity.startActivityForResult(BridgeDeviceTestRemoteCommandsActivity.buildIntent(activity, flowData), 0)
                }, {
                    baseLoadingLiveData.value = false
                    BondLogger.logError(it)
                    // Prefers the SDK's error description and falls back to the generic
                    // communication-failure string.
                    baseDialogMessageLiveData.value = it.bondErrorDescriptionOrNull ?: activity.getString(R.string.bond_communication_failure)
                } )
        compositeDisposable.add(pairDisposable)

        // Clearing the listener after subscribing keeps this PAIR's own doFinally from starting
        // sendPairAndComplete again.
        stopListener = null
    }

    fun onRetryTapped(activity: AddDeviceActivity) {

        // Retry only logs analytics and finishes the activity, returning to the previous screen.
        AnalyticsHelper.logRetryTapped(supportedDeviceTransmitter.trasmitterId, supportedDeviceTransmitter.deviceParams?.template, deviceType)

        activity.finish()
    }

}
