/*
 * Holds the state of the motor-found screen. setupWithIntent parses the flow data and motor UID
 * from the intent, keeps the bond and device IDs, and publishes device type, assets profile and
 * UID through LiveData. It must succeed before any tap handler runs, because those handlers read
 * the lateinit fields. Try again and back both send a PAIR action and finish the activity on
 * success, while continue opens the bridge test-remote-commands screen with the same flow data.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.mecho.found

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class MechoFoundViewModel(app: Application) : BaseViewModel(app) {
    var motorUidLiveData: MutableLiveData<Int> = MutableLiveData()
    var deviceTypeLiveData: MutableLiveData<DeviceType> = MutableLiveData()
    var deviceAssetsProfileLiveData: MutableLiveData<DeviceAssetsProfile> = MutableLiveData()
    /**
     * These fields are set only as setupWithIntent passes each check; reading one before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var flowData: DeviceAddFlowData

    fun setupWithIntent(intent: Intent?, activity: Activity) {
        // A missing intent, a missing extra or JSON that fails to parse all clear the model,
        // signal the screen to close, and report an error.
        if (intent == null) {
            onCleared()
            closeScreenLiveData.value = true
            // Frame 0 of a fresh Throwable is this method, so the report carries this file name
            // and line.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), "${element.fileName}:${element.lineNumber}")
            return
        }
        val flowDataJsonString: String? = intent.getStringExtra("device_add_flow_data")
        if (flowDataJsonString == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), "${element.fileName}:${element.lineNumber}")
            return
        }
        val flowData: DeviceAddFlowData? = DeviceAddFlowData.fromJsonString(flowDataJsonString)
        if (flowData == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), "${element.fileName}:${element.lineNumber}")
            return
        }
        this.flowData = flowData
        // Missing IDs finish the activity directly instead of using closeScreenLiveData; flowData
        // is already stored by this point.
        val bondID: String = flowData.bondID ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), "${element.fileName}:${element.lineNumber}")
            activity.finish()
            return
        }
        this.bondID = bondID
        val deviceID: String = flowData.deviceID ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("DeviceID is null", LoggerFakeException("DeviceID is null"), "${element.fileName}:${element.lineNumber}")
            activity.finish()
            return
        }
        this.deviceID = deviceID
        // A missing device type defaults to SHADES and is written back into flowData, so the next
        // screen receives it too.
        val deviceType: DeviceType = flowData.deviceType ?: DeviceType.SHADES.also { flowData.deviceType = it }
        this.deviceTypeLiveData.value = deviceType
        val deviceAssetsProfile: DeviceAssetsProfile? = flowData.deviceAssetsProfile
        // With no profile, the LiveData stays unset and its observers get no value.
        if (deviceAssetsProfile != null) {
            this.deviceAssetsProfileLiveData.value = deviceAssetsProfile
        }
        // A missing "motor_uid" extra yields 0.
        val motorUid: Int = intent.getIntExtra("motor_uid", 0)
        motorUidLiveData.value = motorUid
    }

    fun onTryAgainTapped(activity: Activity) {
        restartPairing(activity)
    }

    fun onBackPressed(activity: Activity) {
        restartPairing(activity)
    }

    /**
     * The flowData passed on includes any defaulted deviceType; the request code is 0.
     */
    fun onContinueTapped(activity: Activity) {
        val intent = BridgeDeviceTestRemoteCommandsActivity.buildIntent(
                context = activity,
                flowData = flowData
        )
        activity.startActivityForResult(intent,0)
    }

    /**
     * Shows loading, then sends the PAIR action for this device on the IO scheduler and handles
     * the result on the main thread. On success, loading is hidden and the activity finishes. On
     * failure, the error is logged, loading is hidden and a snackbar shows while the screen stays
     * open.
     */
    private fun restartPairing(activity: Activity) {
        baseLoadingLiveData.value = true
        val disposable: Disposable = BondSDK.communication
                .executeAction(
                    bondID,
                    deviceID,
                    DeviceActionType.PAIR.value,
                    null
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                {
                    baseLoadingLiveData.value = false
                    activity.finish()
                }, { throwable ->
                    BondLogger.logError(throwable = throwable)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                }
        )
        // The subscription is tracked in compositeDisposable together with the model's other
        // subscriptions.
        compositeDisposable.add(disposable)
    }
}
