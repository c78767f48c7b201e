/*
 * Drives a screen that sets a slider's course time in milliseconds, taken from the launching
 * intent, the stored hub shadow or a fresh sync, and then saves it to the device as a property.
 * setupWithIntent must run first, because it fills the lateinit IDs and flow data that every later
 * call uses. Edits and plus or minus taps all go through onTimeEdited, which rounds and clamps the
 * value. A successful remote-button command starts a visible countdown from the current time.
 * onContinueTapped saves the time and opens either the setup-complete screen or the success
 * screen.
 */
package io.brivenia.bondapp.modules.remote.shadeslider.test

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.base.FlowActivity
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class ShadeSliderManualCalibrationViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Observed by the view; it holds the stored time or, while a countdown runs, the remaining
     * milliseconds.
     */
    var timeValueLiveData = MutableLiveData<Long>()

    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var flowData: DeviceAddFlowData

    /**
     * Every assignment is copied into timeValueLiveData so the view redraws; the countdown writes
     * only the live data and leaves this value unchanged.
     */
    private var time: Long = 0
        private set(newValue) {
            field = newValue
            timeValueLiveData.value = newValue
        }

    /**
     * True when the screen is opened inside the device setup flow; it picks the screen shown after
     * saving and skips loading the stored time.
     */
    private var isSetupFlow: Boolean = false

    private var bondShadow: BondShadow? = null

    val deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()

    /**
     * Kept apart from compositeDisposable so a running countdown can be cancelled alone without
     * ending other requests.
     */
    private var countdownDisposable: Disposable? = null

    /**
     * Each of the three missing-data checks closes the screen, logs and returns, so the lateinit
     * fields after the failed check stay unset.
     */
    fun setupWithIntent(intent: Intent?) {
        val flowDataJson = intent?.getStringExtra("device_add_flow_data")
        val flowDataObj = if (flowDataJson != null) DeviceAddFlowData.fromJsonString(flowDataJson) else null
        if (flowDataObj == null) {
            onCleared()
            return closeScreenLiveData.setValue(true).run {
                val error = LoggerFakeException("Flow data is null")
                // Frame 0 of a new Throwable is this method, so the report carries this file name
                // and line.
                val stackTrace = Throwable().stackTrace[0]
                BondLogger.reportError("Flow data is null", error, "${stackTrace.fileName}:${stackTrace.lineNumber}")
            }
        } else flowData = flowDataObj

        val bondID = flowData.bondID
        if (bondID == null) {
            onCleared()
            closeScreenLiveData.value = true
            return BondLogger.logError("Attempt to start shade slider setup without a bondID")
        } else this.bondID = bondID

        val deviceID = flowData.deviceID
        if (deviceID == null) {
            onCleared()
            closeScreenLiveData.value = true
            return BondLogger.logError("Attempt to start shade slider setup without a deviceID")
        } else this.deviceID = deviceID

        // intent is non-null here, since the flow data was parsed from it.
        isSetupFlow = intent!!.getBooleanExtra("is_setup_flow", false)
        var time = intent.getLongExtra("time", -1)
        // A missing or negative time extra becomes 0, which means no time was given.
        if (time < 0) time = 0
        this.time = time

        flowData.deviceAssetsProfile?.let { deviceAssetsProfileLiveData.value = it }

        // The stored shadow is read only outside setup and when no time was given. If the shadow
        // has the device's properties, their course time is used when present. If it has no
        // properties for the device, a hub sync starts instead. Properties without a course time
        // leave the time at 0.
        if (!isSetupFlow && this.time == 0L) {
            loadBondShadowFromDB(this.bondID, {
                bondShadow = it
                val properties = it.devices[this.deviceID]?.properties
                if (properties != null)
                    properties.courseTime?.let { courseTime -> this.time = courseTime }
                else
                    syncBondShadow()
            }, { BondLogger.logError(it) })
        }
    }

    fun onTimeEdited(newTime: Long) {
        stopCountdown()
        // Rounds to the nearest 100 ms, then clamps to 2,000 to 180,000; for example 2,345 becomes
        // 2,300, 50 becomes 2,000 and 190,000 becomes 180,000.
        this.time = minOf(maxOf((newTime / 100f).roundToLong() * 100, 2_000), 180_000) // 2s - 180s
    }

    fun onMinusTapped() {
        onTimeEdited(time - 100)
    }

    fun onPlusTapped() {
        onTimeEdited(time + 100)
    }

    fun onContinueTapped(activity: FlowActivity) {
        // The loading flag is cleared again in both the success and error callbacks.
        baseLoadingLiveData.value = true

        compositeDisposable.add(
            BondSDK
                .communication
                .updateDeviceProperty(bondID, deviceID, DeviceProperties.Keys.COURSE_TIME.key, time)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { _ ->
                        baseLoadingLiveData.value = false

                        // On success the current flow is closed before the next screen starts.
                        activity.finishAndCloseFlow()
                        val intent = if (isSetupFlow) {
                            SetupCompleteActivity.buildIntent(activity, flowData)
                        } else {
                            SuccessActivity.buildIntent(
                                activity,
                                app.getString(R.string.calibrate_your_device),
                                app.getString(R.string.success),
                                app.getString(R.string.your_slider_is_calibrated)
                            )
                        }
                        activity.startActivity(intent)
                    },
                    {
                        baseLoadingLiveData.value = false
                        BondLogger.logError(it)
                        snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                            ?: app.applicationContext.getString(R.string.error_communicating_with_device)
                    }
                )
        )
    }

    fun onButtonTapped(remoteButton: RemoteButton) {
        // Taps are ignored while this button's command is in flight or when it has no action.
        if (remoteButton.isLoading) return
        val action = remoteButton.action ?: return
        // Any countdown stops now so that a new one can start from the full time once this command
        // succeeds.
        stopCountdown()

        compositeDisposable.add(
            BondSDK
                .communication
                .executeAction(bondID, deviceID, action, remoteButton.argument)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { remoteButton.isLoading = true }
                .doOnDispose { remoteButton.isLoading = false }
                .subscribe(
                    { result ->
                        remoteButton.isLoading = false
                        BondLogger.logDebug(result.toString())
                        AnalyticsHelper.logCommandEvent(true)
                        // The countdown runs only after a command the hub accepted.
                        startCountdown()
                    },
                    {
                        remoteButton.isLoading = false
                        BondLogger.logError(it)

                        snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                            ?: app.applicationContext.getString(R.string.error_communicating_with_device)

                        AnalyticsHelper.logCommandEvent(false)
                    }
                )
        )
    }

    private fun stopCountdown() {
        countdownDisposable?.dispose()
    }

    private fun startCountdown() {
        // Disposing first keeps at most one countdown running.
        countdownDisposable?.dispose()

        countdownDisposable =
            Observable.interval(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose { timeValueLiveData.value = time }
                .doOnComplete { timeValueLiveData.value = time }
                .subscribe(
                    {
                        // interval emits 0, 1, 2 and so on every 100 ms. With a time of 3,000 the
                        // display shows 3,000, then 2,900, and so on. At tick 30 it reaches 0 and
                        // the countdown disposes itself, and doOnDispose puts the full time back
                        // on screen.
                        val newTime = time - 100 * it
                        if (newTime <= 0)
                            countdownDisposable?.dispose()
                        else
                            timeValueLiveData.value = newTime
                    },
                    { BondLogger.logError(it) }
                )
                .also { compositeDisposable.add(it) }
    }

    private fun syncBondShadow() {
        // A running countdown is stopped because the synced value may replace the time.
        countdownDisposable?.dispose()

        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondHelper
                .getAndSyncShadow(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { it ->
                        val timeFromDevice = it.devices[deviceID]?.properties?.courseTime
                        // A device with no synced course time falls back to 0, which also updates
                        // the view through the setter.
                        timeFromDevice?.let { time = it } ?: run { time = 0 }
                        baseLoadingLiveData.value = false
                    },
                    {
                        BondLogger.logError(it)
                        baseLoadingLiveData.value = false
                    }
                )
        )
    }
}
