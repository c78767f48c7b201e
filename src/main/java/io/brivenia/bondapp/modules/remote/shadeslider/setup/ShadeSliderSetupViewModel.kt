/*
 * Runs the shade slider timing step as a small state machine that goes from PREPARE to
 * OPEN_INSTRUCTIONS to OPENING. Every state change goes through the viewState setter, which
 * republishes it. setupWithIntent parses the flow data and its bond and device IDs, and closes the
 * screen if any of them is missing. The action button sends CLOSE in PREPARE and OPEN in
 * OPEN_INSTRUCTIONS. A successful OPEN starts a timer that publishes the elapsed milliseconds.
 * Stopping the timer, or choosing manual setup, hands the flow data and elapsed time to the manual
 * calibration screen.
 */
package io.brivenia.bondapp.modules.remote.shadeslider.setup

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.base.FlowActivity
import io.brivenia.bondapp.modules.remote.shadeslider.test.ShadeSliderManualCalibrationActivity
import io.brivenia.bondapp.shared.enums.ShadeSliderSetupState
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class ShadeSliderSetupViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var flowData: DeviceAddFlowData
    private var isSetupFlow = false

    var sliderSetupStateLiveData = MutableLiveData<ShadeSliderSetupState>()
    var commandLoadingLiveData = MutableLiveData<Boolean>()
    var timerValueLiveData = MutableLiveData<Long>()

    val deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()
    val showCloseConfirmationLiveData = MutableLiveData<Boolean>()

    /**
     * Kept apart from the composite so that a restart or a stop can dispose only the timer. time
     * holds the last elapsed value in milliseconds, or 0 before any run.
     */
    private var timerDisposable: Disposable? = null
    private var time = 0L

    /**
     * Each assignment stores the state and pushes it to sliderSetupStateLiveData, so observers
     * always see the current step.
     */
    private var viewState = ShadeSliderSetupState.PREPARE
        set(value) {
            field = value
            sliderSetupStateLiveData.value = value
        }
    private fun setTime(value: Long) {
        time = value
        timerValueLiveData.value = value
    }

    init {
        // A property initializer writes the backing field without calling the setter, so this
        // assignment is what first publishes PREPARE.
        viewState = ShadeSliderSetupState.PREPARE
    }

    fun setupWithIntent(intent: Intent?) {

        val flowJsonString = intent?.getStringExtra("device_add_flow_data")
        val data = flowJsonString?.let { DeviceAddFlowData.fromJsonString(it) }

        // Covers both a missing intent and absent or unparsed flow JSON; the screen closes before
        // any ID is read.
        if (intent == null || data == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )
            return
        }

        flowData = data

        bondID = flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.logError("Attempt to start shade slider setup without a bondID")
            return
        }

        deviceID = flowData.deviceID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.logError("Attempt to start shade slider setup without a deviceID")
            return
        }

        // Read only after both IDs are present; on an early return it stays false.
        isSetupFlow = intent.getBooleanExtra("is_setup_flow", false)

        flowData.deviceAssetsProfile?.let {
            deviceAssetsProfileLiveData.value = it
        }
    }

    fun onStep1ContinueClicked() {
        viewState = ShadeSliderSetupState.OPEN_INSTRUCTIONS
    }

    fun onSetManuallyClicked(activity: FlowActivity) {
        // Passes the current elapsed time, which is 0 unless the timer has run.
        activity.startActivityForResult(
            ShadeSliderManualCalibrationActivity.buildIntent(activity, flowData, time, isSetupFlow), 0
        )
    }

    fun onActionButtonTapped() {

        // In OPENING or any other state the tap sends no command.
        val actionType = when (viewState) {
            ShadeSliderSetupState.PREPARE -> DeviceActionType.CLOSE
            ShadeSliderSetupState.OPEN_INSTRUCTIONS -> DeviceActionType.OPEN
            else -> return
        }

        commandLoadingLiveData.value = true

        BondSDK.communication.executeAction(bondID, deviceID, actionType.value, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose { commandLoadingLiveData.value = false }
            .subscribe({

                commandLoadingLiveData.value = false
                // Only the OPEN command advances to OPENING and starts timing, and only while its
                // instructions still show. CLOSE leaves the state unchanged, even when continue was
                // tapped before its reply arrived.
                if (actionType == DeviceActionType.OPEN && viewState == ShadeSliderSetupState.OPEN_INSTRUCTIONS) {
                    viewState = ShadeSliderSetupState.OPENING
                    startTimer()
                }
            }, {

                commandLoadingLiveData.value = false

                // Prefers the SDK's own error text and falls back to the generic communication
                // error string.
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.error_communicating_with_device)

                BondLogger.logError(it)
            })
            .also(compositeDisposable::add)
    }

    private fun startTimer() {

        // Disposing any earlier timer first keeps two intervals from writing time at once.
        timerDisposable?.dispose()
        timerDisposable = Observable
            .interval(100, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // The interval emits 0, 1, 2 and so on, one value every 100 ms, starting after the
                // first 100 ms. So tick n reads as n*100 ms, for example tick 25 gives 2500.
                setTime(it * 100)
            }, {

                BondLogger.logError(it)
            })
            .also { compositeDisposable.add(it) }
    }

    fun onStopTimerTapped(activity: FlowActivity) {
        // Disposing first freezes time, so the intent gets the final value. The reset to PREPARE
        // and 0 comes only after the intent has taken that value.
        timerDisposable?.dispose()
        activity.startActivityForResult(
            ShadeSliderManualCalibrationActivity.buildIntent(activity, flowData, time, isSetupFlow), 0
        )
        viewState = ShadeSliderSetupState.PREPARE
        setTime(0)
    }

    fun onBackPressed(activity: FlowActivity) {
        // Inside the setup flow, back asks for confirmation. Elsewhere it closes the flow at once.
        if (isSetupFlow) {
            showCloseConfirmationLiveData.value = true
        } else {
            activity.finishAndCloseFlow()
        }
    }

    fun onCloseConfirmed(activity: FlowActivity) {

        // The setup-complete intent is built from flowData before the flow is finished, and is
        // then launched.
        val intent = SetupCompleteActivity.buildIntent(activity, flowData)

        activity.finishAndCloseFlow()
        activity.startActivityForResult(intent, 0)
    }
}
