/*
 * Watches a fixture commissioning run on a Bond and turns its progress into screen states.
 * setupWithIntent must run first: it reads the flow data from the intent, stores the Bond ID,
 * fills the type and assets LiveData and starts a one-second poll of the transformer info. Each
 * poll result goes through a fixed order of checks (error message, failed phase, completion,
 * current phase, remaining time), and every terminal outcome stops polling. On success the Bond
 * shadow is fetched to find the new device before the flow data is handed to navigation.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.commissioning

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.CommissionPhaseType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class FixtureCommissioningViewModel(app: Application) : AddDeviceViewModel(app) {
    /**
     * Holds Setup, Identifying, Creating, Success, Error or Timeout, as set by the poll handler
     * and setup.
     */
    val stateLiveData = MutableLiveData<FixtureCommissioningState>()
    val timerTextLiveData = MutableLiveData<String>()
    val successNavigationLiveData = MutableLiveData<DeviceAddFlowData>()
    val addDeviceTypeLiveData = MutableLiveData<AddDeviceType>()
    val deviceTypeLiveData = MutableLiveData<DeviceType>()
    val deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()
    
    /**
     * Assigned only in setupWithIntent and reading it earlier throws because it is lateinit;
     * onCommissioningSuccess fills in the device ID and type before posting it.
     */
    lateinit var flowData: DeviceAddFlowData
        private set
    private lateinit var bondID: String
    /**
     * Kept apart from compositeDisposable so polling can be stopped on its own while the shadow
     * request keeps running.
     */
    private var pollingDisposable: Disposable? = null

    /**
     * Expects the flow data as a JSON string under the "device_add_flow_data" extra; a missing
     * intent or extra, or a null parse result, closes the screen.
     */
    fun setupWithIntent(intent: Intent?) {
        val flowData = intent?.getStringExtra("device_add_flow_data")?.let {
            DeviceAddFlowData.fromJsonString(it)
        }

        if (flowData == null) {
            // Both early exits close the screen and report an error tagged with the file and line
            // of a fresh Throwable's top stack frame, then return before polling starts.
            onCleared()
            closeScreenLiveData.value = true
            val location = Throwable().stackTrace[0]
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), "${location.fileName}:${location.lineNumber}")
            return
        }

        this.flowData = flowData
        val bondID = flowData.bondID
        if (bondID == null) {
            onCleared()
            closeScreenLiveData.value = true
            val location = Throwable().stackTrace[0]
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), "${location.fileName}:${location.lineNumber}")
            return
        }

        this.bondID = bondID
        
        // Initialize live data with flow data
        flowData.addDeviceType?.let { addDeviceTypeLiveData.value = it }
        // Null fields are skipped, so those LiveData keep no value instead of receiving null.
        flowData.deviceType?.let { deviceTypeLiveData.value = it }
        flowData.deviceAssetsProfile?.let { deviceAssetsProfileLiveData.value = it }

        // Setup is posted before any poll result arrives so the screen has a state at once.
        stateLiveData.value = FixtureCommissioningState.Setup
        
        // Start polling the transformer info
        startPolling()
    }

    private fun startPolling() {
        // Disposes any earlier poll so a repeated setup call does not leave two loops running.
        pollingDisposable?.dispose()
        
        pollingDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .switchMapMaybe { // switchMapMaybe keeps only the latest poll active
                // A failed request completes empty through onErrorComplete, so that tick emits
                // nothing and the next tick polls again.
                BondSDK.communication.getTransformerInfo(bondID)
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete() // Ignore errors for polling
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ transformerInfo ->
                // Handle error message first
                val errorMsg = transformerInfo.commissionErrorMsg
                // An error message outranks everything else in the same result, even a completed
                // or failed state.
                if (!errorMsg.isNullOrEmpty()) {
                    stopPolling()
                    stateLiveData.value = FixtureCommissioningState.Error(errorMsg)
                    return@subscribe
                }

                // Handle state updates
                transformerInfo.commissionState?.let { state ->
                    if (state.hasFailed == true) {
                        stopPolling()
                        // Phases without their own string, such as TEST or a null phase, fall back
                        // to the default error text.
                        val errMsg = when (state.getFailedPhase()) {
                            CommissionPhaseType.SETUP -> app.getString(R.string.commission_setup_failed)
                            CommissionPhaseType.IDENTIFYING -> app.getString(R.string.commission_identify_failed)
                            CommissionPhaseType.CREATING -> app.getString(R.string.commission_create_failed)
                            else -> app.getString(R.string.default_error_message)
                        }
                        stateLiveData.value = FixtureCommissioningState.Error(errMsg)
                        return@subscribe
                    }

                    // Completion counts only once commissionMode is no longer true; while it is
                    // still true, the phase checks below run instead.
                    if (state.isCompleted() == true && transformerInfo.commissionMode != true) {
                        stopPolling()
                        stateLiveData.value = FixtureCommissioningState.Success
                        onCommissioningSuccess()
                        return@subscribe
                    }

                    when (state.currentPhase) {
                        CommissionPhaseType.SETUP -> stateLiveData.value = FixtureCommissioningState.Setup
                        CommissionPhaseType.IDENTIFYING -> stateLiveData.value = FixtureCommissioningState.Identifying
                        CommissionPhaseType.CREATING -> stateLiveData.value = FixtureCommissioningState.Creating
                        // Reaching the TEST phase takes the same success path as a completed
                        // state.
                        CommissionPhaseType.TEST -> {
                            stopPolling()
                            stateLiveData.value = FixtureCommissioningState.Success
                            onCommissioningSuccess()
                            return@subscribe
                        }
                        null -> { /* no phase reported */ }
                    }
                }
                
                // Update timer display if remaining time is available
                transformerInfo.commissionRemainingMs?.let { remainingMs ->
                    if (remainingMs <= 0 || transformerInfo.commissionMode != true) {
                        stopPolling()
                        stateLiveData.value = FixtureCommissioningState.Timeout
                    } else {
                        // Divides by 1000 for the seconds text, so 30,000 ms shows 30.
                        val seconds = remainingMs / 1000
                        timerTextLiveData.value = app.getString(R.string.seconds_left, seconds)
                    }
                }

            }, { error ->
                // Polling stream failed
                BondLogger.logError(error)
                // Reached only for failures outside the inner requests, which are swallowed; the
                // stream has then terminated, so polling does not resume.
                snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                baseLoadingLiveData.value = false
            })
            
        // Also tracked by the composite so clearing the ViewModel disposes it even if no terminal
        // state was reached.
        compositeDisposable.add(pollingDisposable!!)
    }

    /**
     * Prefers a freshly synced shadow and falls back to the cached one on failure; the
     * commissioned device ID from the shadow's transformer info must also be a key in its devices
     * map, otherwise a not-found snackbar shows and no navigation happens.
     */
    private fun onCommissioningSuccess() {
        val disposable = BondHelper.getAndSyncShadow(bondID)
            .onErrorResumeNext { BondHelper.getCachedBondShadow(bondID) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bondShadow ->
                val transformerID = bondShadow.transformerInfo?.commissionDeviceID?.toString()
                if (transformerID != null) {
                    val device = bondShadow.devices[transformerID]
                    if (device != null) {
                        flowData.deviceID = transformerID
                        // The type comes from the shadow's device first, then the existing flow
                        // data, and LIGHT only if both are null.
                        flowData.deviceType = device.type ?: flowData.deviceType ?: DeviceType.LIGHT
                        successNavigationLiveData.value = flowData
                    } else {
                        snackbarErrorLiveData.value = app.getString(R.string.commission_device_not_found)
                    }
                } else {
                     snackbarErrorLiveData.value = app.getString(R.string.commission_device_not_found)
                }
            }, { error ->
                BondLogger.logError(error)
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            })
        compositeDisposable.add(disposable)
    }

    private fun stopPolling() {
        pollingDisposable?.dispose()
    }

    /**
     * Stops polling explicitly, then lets the base class clear its remaining subscriptions.
     */
    override fun onCleared() {
        stopPolling()
        super.onCleared()
    }
}
