/*
 * Scans for a remote control's RF signal through the bridge `bondID` and, when the captured signal
 * matches an expected remote, replaces the device being paired with a template device built from
 * that remote. `setupWithIntent` reads `deviceID` and `scanInfo`, then `startScanning` asks the
 * bridge to scan on `scanInfo.freq`. Once the scan is running, `startScanCheckPolling` counts down
 * while polling until the scan stops, `getScanResult` fetches the signal, `sendResultToOneClick`
 * looks up matching remotes and `createScannedDevice` swaps the devices. Each stage reports
 * through `stateLiveData`, while `timerLiveData` and `progressLiveData` drive the countdown
 * display. Every subscription is added to `compositeDisposable`, which `cancelButtonTapped` clears
 * before cancelling.
 */
package io.brivenia.bondapp.modules.pairing.pairingscan

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.error.ErrorRecordingActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording.RecordingState
import io.brivenia.bondapp.modules.pairing.DevicePairingViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import io.brivenia.bondcommons.pokos.ScanInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.OneClickRemote
import brivenia.io.bondcommons.dataclasses.RFScanResult
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

class PairingScanViewModel(app: Application) : DevicePairingViewModel(app) {

    /**
     * Set in `setupWithIntent`, then reassigned to the new device's id in `createScannedDevice`;
     * reading it before either assignment throws.
     */
    lateinit var deviceID: String

    val stateLiveData = MutableLiveData<RecordingState>()
    val timerLiveData = MutableLiveData<Int>()
    val progressLiveData = MutableLiveData<Float>()

    private var timerDisposable: Disposable? = null
    private var scanDisposable: Disposable? = null

    private var recordedSignal: RFScanResult? = null
    /**
     * Seconds left in the current scan window; reset to 30 each time polling starts and
     * decremented by `tick`.
     */
    private var timerValueInSeconds: Int = MAX_TIMER_VALUE_IN_SECONDS

    /**
     * Must be assigned before `startScanning`, which reads `scanInfo.freq`; `setupWithIntent` only
     * starts scanning after assigning it.
     */
    private lateinit var scanInfo: ScanInfo

    companion object {
        const val MAX_TIMER_VALUE_IN_SECONDS = 30
    }

    fun setupWithIntent(intent: Intent?, activity: Activity) {
        try {
            super.setupWithIntent(intent)

            // Without a device id the view model cleans up, asks the screen to close, reports the
            // error and returns before any scan is started.
            val data = flowData.deviceID
            if (data != null) {
                deviceID = data
            } else {
                onCleared()
                closeScreenLiveData.value = true
                // Frame 0 of a fresh Throwable is this method itself, so the report carries this
                // file and line as its location.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "DeviceID is null",
                    LoggerFakeException("DeviceID is null"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }

        } catch (e: Exception) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(e)
        }

        // Scanning starts only when the pairing screen supplies scan info; otherwise the screen is
        // closed and the error reported.
        val scanInfo = pairScreen?.scanInfo

        if (scanInfo != null) {
            this.scanInfo = scanInfo
            startScanning()
        } else {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "ScanInfo is null",
                LoggerFakeException("ScanInfo is null"),
                "${element.fileName}:${element.lineNumber}"
            )
        }
    }

    fun showError(activity: Activity, state: RecordingState) {
        // The persisted attempt count is incremented before the intent is built, so the error
        // screen receives a count that includes this failure, e.g. 2 becomes 3.
        SharedPreferencesHelper.recordingAttemptCount += 1
        val intent =
            ErrorRecordingActivity.buildIntent(
                activity,
                state,
                deviceType,
                SharedPreferencesHelper.recordingAttemptCount,
                bondID,
                deviceID,
                flowData.firmwareVersion
            )
        activity.startActivityForResult(intent, 0)
    }

    fun onRemoteFound(activity: Activity) {
        //pass the modified flowdata to the launching activity
        val intent = Intent()
        // The serialized flow data carries the `deviceID` that `createScannedDevice` wrote back,
        // so the caller learns the new device's id.
        intent.putExtra("device_add_flow_data", flowData.toJsonString())

        // The result is set before `startNextStep` so it is in place by the time this activity
        // finishes.
        activity.setResult(ResultCodes.RESTART_RECORDING, intent)
        startNextStep(activity)
    }

    fun onRecordAgain() {
        // Restarts from LOADING; `startScanning` disposes any leftover countdown first.
        startScanning()
    }

    fun cancelButtonTapped(activity: Activity) {
        // Clearing first drops pending scan, poll and lookup callbacks, so none of them can
        // overwrite CANCELLING. The success and failure branches both finish with
        // RECORD_COMMAND_CANCELED; only the analytics flag differs.
        compositeDisposable.clear()
        stateLiveData.value = RecordingState.CANCELLING
        compositeDisposable.add(
            BondSDK.communication.cancelSignalScan(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    AnalyticsHelper.logCancelScanRemote(true, deviceID)
                    cancelAndGoBack(activity)
                }, {
                    AnalyticsHelper.logCancelScanRemote(false, deviceID)
                    BondLogger.logError(it)
                    cancelAndGoBack(activity)
                })
        )
    }

    private fun startScanning() {
        stateLiveData.value = RecordingState.LOADING
        // Disposing the previous countdown keeps a retry from leaving two timers ticking.
        timerDisposable?.dispose()
        // Success here only means the bridge started scanning; the outcome is learned by polling
        // afterwards.
        compositeDisposable.add(
            BondSDK.communication.scanForSignals(
                bondID,
                scanInfo.freq,
                null
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    AnalyticsHelper.logStartScanRemote(true, deviceID)
                    stateLiveData.value = RecordingState.SCANNING
                    startScanCheckPolling()
                }, {
                    AnalyticsHelper.logStartScanRemote(false, deviceID)
                    BondLogger.reportError(it)
                    stateLiveData.value = RecordingState.ERROR
                })
        )
    }

    private fun startScanCheckPolling() {
        // Restarts the display at 30 seconds with a full progress bar.
        timerValueInSeconds = MAX_TIMER_VALUE_IN_SECONDS
        timerLiveData.value = timerValueInSeconds
        progressLiveData.value = 1f

        // Every second, `tick` runs on the main thread, then a progress check runs on io.
        // `retry()` resubscribes a failed check with no limit. Responses whose `isRunning` is true
        // or null are filtered out, and `firstElement` ends the interval at the first finished
        // scan.
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { tick() }
            .observeOn(Schedulers.io())
            .flatMap { BondSDK.communication.checkScanProgress(bondID).toObservable().retry() }
            .filter { it.isRunning == false }
            .firstElement()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A finished scan whose `success` is false or null counts as an error.
                if (it.success == true) {
                    stateLiveData.value = RecordingState.CHECKING_RESULT
                    getScanResult()
                } else {
                    stateLiveData.value = RecordingState.ERROR
                }
                // Disposing here stops the interval, so `tick` can no longer report a timeout
                // after a result has arrived.
                timerDisposable?.dispose()
            }, {
                BondLogger.reportError(it)
                stateLiveData.value = RecordingState.ERROR
            })

        compositeDisposable.add(timerDisposable!!)
    }

    private fun getScanResult() {
        // Drops a result request still pending from an earlier attempt.
        scanDisposable?.dispose()
        scanDisposable = BondSDK.communication.getScanResult(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                recordedSignal = it
                sendResultToOneClick(it)
            }, {
                BondLogger.reportError(it)
                stateLiveData.value = RecordingState.ERROR
            })
        compositeDisposable.add(scanDisposable!!)
    }

    private fun sendResultToOneClick(result: RFScanResult) {
        // A result without data or frequency is reported and abandoned without changing
        // `stateLiveData`, which stays at CHECKING_RESULT.
        val data = result.data
        if (data == null) {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "RFScanResult with no data!",
                LoggerFakeException("RFScanResult with no data!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        val frequency = result.frequency
        if (frequency == null) {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "RFScanResult with no frequency!",
                LoggerFakeException("RFScanResult with no frequency!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // The backend returns candidate remotes for the signal, and the first one whose `remoteId`
        // is in `scanInfo.remoteIDs` is taken. When `remoteIDs` is null nothing matches, and the
        // state becomes WRONG_SIGNAL.
        compositeDisposable.add(
            BondSDK.backend.fetchRemotesForSignal(
                bondID,
                null,
                data,
                frequency,
                deviceType.value
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ remotes ->
                    val remote =
                        remotes.values.firstOrNull { scanInfo.remoteIDs?.contains(it.remoteId) == true }
                    if (remote != null) {
                        createScannedDevice(remote)
                    } else {
                        stateLiveData.value = RecordingState.WRONG_SIGNAL
                    }
                }, {
                    BondLogger.logError(it)
                    stateLiveData.value = RecordingState.ERROR
                })
        )
    }

    private fun createScannedDevice(remote: OneClickRemote) {
        // Copies the remote's state and, when the supported transmitter defines an "mfg" property,
        // overrides that key with it; a null remote state stays null.
        val mutableState = remote.state?.toMutableMap()
        val currentMfg = getSupportedDeviceTransmitter().deviceParams?.properties?.get("mfg")
        if (currentMfg != null) {
            mutableState?.set("mfg", currentMfg)
        }

        // The current device's name and location are carried over, falling back to the device type
        // and the default location string. The template device is created, the old device removed,
        // and the shadow synced, strictly in that order.
        compositeDisposable.add(
            BondSDK.communication.getDeviceBasicInfo(bondID, deviceID)
                .flatMap { device ->
                    BondSDK.communication.createTemplateDevice(
                        bondID,
                        device.name ?: deviceType.value,
                        device.location ?: app.getString(R.string.default_location_value),
                        remote.remoteId,
                        mutableState?.toHashMap(),
                        null
                    )
                }
                .flatMap { newDeviceID ->
                    val oldDeviceID = deviceID
                    // Reassigned before `removeDevice` runs, so the field holds the new id even
                    // when the removal then fails.
                    deviceID = newDeviceID
                    BondSDK.communication.removeDevice(bondID, oldDeviceID)
                }
                .flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ shadow ->
                    val createdDevice = shadow.devices.values.firstOrNull { it.id == deviceID }

                    if (createdDevice != null) {
                        AnalyticsHelper.logCreateScannedDeviceSuccess(
                            bondID,
                            createdDevice.id,
                            createdDevice.name,
                            createdDevice.location,
                            remote.remoteId,
                            remote.state
                        )
                        // Writing the id into `flowData` lets `onRemoteFound` return it to the
                        // caller.
                        flowData.deviceID = deviceID
                        stateLiveData.value = RecordingState.FOUND_REMOTE
                    } else {
                        AnalyticsHelper.logCreateScannedDeviceFailure(
                            bondID,
                            remote.remoteId,
                            remote.state
                        )
                        BondLogger.reportError(Throwable("Device creation failed"))
                        stateLiveData.value = RecordingState.ERROR
                    }
                }, {
                    AnalyticsHelper.logCreateScannedDeviceFailure(
                        bondID,
                        remote.remoteId,
                        remote.state
                    )
                    BondLogger.reportError(it)
                    stateLiveData.value = RecordingState.ERROR
                })
        )
    }

    /**
     * Each tick lowers the count and progress; after 12 ticks the value is 18 and progress 18/30 =
     * 0.6. Once the count reaches 0, the next tick stops polling and reports TIMEOUT, about 31
     * seconds after polling began.
     */
    private fun tick() {
        if (timerValueInSeconds > 0) {
            --timerValueInSeconds
            timerLiveData.value = timerValueInSeconds
            progressLiveData.value = timerValueInSeconds.toFloat() / MAX_TIMER_VALUE_IN_SECONDS
        } else {
            timerDisposable?.dispose()
            stateLiveData.value = RecordingState.TIMEOUT
        }
    }

    private fun cancelAndGoBack(activity: Activity) {
        // Reports the cancel result code to the launching activity and closes this screen.
        activity.setResult(ResultCodes.RECORD_COMMAND_CANCELED)
        activity.finish()
    }
}
