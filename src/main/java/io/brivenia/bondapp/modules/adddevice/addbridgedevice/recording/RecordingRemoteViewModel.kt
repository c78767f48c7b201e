/*
 * Runs the record-a-remote-signal step of adding a device: setupWithIntent reads the flow data and
 * a device command from the launching Intent, then asks the bridge to start scanning. Once the
 * scan starts, a one-second interval counts down a 30-second timer and polls scan progress until
 * the bridge reports the scan is no longer running. A successful scan result is either matched
 * against the remote database or turned straight into a raw recorded command, and every outcome is
 * published through stateLiveData for the Activity to act on. The lateinit fields are assigned
 * only in setupWithIntent, so other public methods must run after it succeeds. Each Rx
 * subscription is added to compositeDisposable.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.adddevice.addbridgedevice.error.ErrorRecordingActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.error.RecordingErrorType
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.remotelist.BridgeDeviceRemoteListActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testcommand.TestCommandActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.analytics.RecordingStep
import io.brivenia.bondapp.shared.helpers.AdvancedSettingsHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.OneClickRemote
import brivenia.io.bondcommons.dataclasses.RFScanResult
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

class RecordingRemoteViewModel(app: Application) : BaseViewModel(app) {

    companion object {
        /**
         * Length of the countdown. tick takes one second off per interval emission, so the value
         * reaches 0 after 30 ticks and TIMEOUT is posted on the 31st tick.
         */
        const val MAX_TIMER_VALUE_IN_SECONDS: Int = 30
    }

    /**
     * Kept apart from compositeDisposable so that tick and the polling success handler can stop
     * only the countdown and polling chain.
     */
    private var timerDisposable: Disposable? = null

    /**
     * Disposed at the start of getScanResult so that only one result fetch stays subscribed.
     */
    private var scanDisposable: Disposable? = null

    /**
     * Stays null until the remote database returns a non-empty map. It is passed to the remote
     * list screen and decides the last flag in logRecordingSucceeded.
     */
    private var remotesFound: HashMap<String, OneClickRemote>? = null
    /**
     * Null until getScanResult succeeds. Its frequency is passed on to the test and remote list
     * screens.
     */
    private var recordedSignal: RFScanResult? = null

    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private var deviceType: DeviceType = DeviceType.GENERIC
    private lateinit var deviceCommand: DeviceCommand
    /**
     * Becomes true once an error screen has been shown for a ceiling fan, and is reported on a
     * successful recording.
     */
    private var tipsWereShown: Boolean = false

    /**
     * Seconds left on the countdown. It is reset to the maximum each time polling starts.
     */
    private var timerValueInSeconds: Int = MAX_TIMER_VALUE_IN_SECONDS

    /**
     * Goes LOADING, then SCANNING, then CHECKING_RESULT, then FOUND_REMOTE or COMMAND_CREATED;
     * ERROR, TIMEOUT or CANCELLING can replace any later step.
     */
    var stateLiveData = MutableLiveData<RecordingState>()
    var timerLiveData = MutableLiveData<Int>()
    var progressLiveData = MutableLiveData<Float>()

    /**
     * Each required value is checked in order, and the first missing one ends setup, so the fields
     * after it stay unassigned. Scanning starts only when a device command also parses from the
     * Intent.
     */
    fun setupWithIntent(intent: Intent?) {
        // Get the flow data
        val flowDataJson = intent?.getStringExtra("device_add_flow_data")
        if (flowDataJson == null) {
            // Tears down through onCleared, then asks the screen to close, before reporting the
            // problem.
            onCleared()
            closeScreenLiveData.value = true
            // The top stack frame of a fresh Throwable gives this file and line, which are sent as
            // the report's location.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // Parse flow data
        flowData = DeviceAddFlowData.fromJsonString(flowDataJson) ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // Check bondID
        bondID = flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is null",
                LoggerFakeException("BondID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // Check deviceID
        deviceID = flowData.deviceID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "DeviceID is null",
                LoggerFakeException("DeviceID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // Device type
        deviceType = flowData.deviceType ?: DeviceType.GENERIC

        // Get the device command
        val command = intent?.getStringExtra("device_command")
            ?.toJsonObject()
            ?.let { DeviceCommand.fromJson(it, null) }

        if (command != null) {
            deviceCommand = command
            startScanning()
        }
    }

    fun showError(activity: Activity, recordingState: RecordingState) {
        // The attempt counter is incremented before the intent is built, so the error screen
        // receives the new count; a stored count of 2 is shown as 3.
        RecordingSessionManager.recordError(RecordingErrorType.from(recordingState).analyticsValue)

        SharedPreferencesHelper.recordingAttemptCount++

        if (deviceType == DeviceType.CEILING_FAN) {
            tipsWereShown = true
        }

        activity.startActivityForResult(
            ErrorRecordingActivity.buildIntent(
                activity,
                recordingState,
                deviceType,
                SharedPreferencesHelper.recordingAttemptCount,
                bondID,
                deviceID,
                flowData.firmwareVersion
            ),
            0
        )
    }

    /**
     * The frequency is null if no scan result has been stored yet.
     */
    fun showTestTheCommandScreen(activity: Activity) {
        activity.startActivityForResult(
            TestCommandActivity.buildIntent(
                activity,
                flowData,
                deviceCommand,
                recordedSignal?.frequency
            ),
            0
        )
    }

    fun showRemoteList(activity: Activity) {
        activity.startActivityForResult(
            BridgeDeviceRemoteListActivity.buildIntent(
                activity,
                flowData,
                deviceCommand,
                remotesFound,
                recordedSignal?.frequency
            ),
            0
        )
    }

    fun cancelButtonTapped(activity: Activity) {
        // Clearing first stops the scan, polling and lookup callbacks, so they cannot overwrite
        // CANCELLING. The cancel request is then subscribed after the clear.
        compositeDisposable.clear()
        stateLiveData.value = RecordingState.CANCELLING

        val disposable = BondSDK.communication.cancelSignalScan(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AnalyticsHelper.logCancelScanRemote(true, deviceID)
                RecordingSessionManager.logStep("scan_cancelled")
                cancelAndGoBack(activity)
            }, {
                AnalyticsHelper.logCancelScanRemote(false, deviceID)
                BondLogger.logError(it)
                cancelAndGoBack(activity)
            })

        compositeDisposable.add(disposable)
    }

    fun commandRecorded(activity: Activity) {
        // The caller reads the result code to decide the next step.
        activity.setResult(ResultCodes.COMMAND_RECORDED)
        activity.finish()
    }

    fun recordCommandAgain(activity: Activity) {
        activity.setResult(ResultCodes.RECORD_AGAIN)
        activity.finish()
    }

    private fun startScanning() {
        stateLiveData.value = RecordingState.LOADING

        // Stops any countdown left from an earlier scan before a new one is requested.
        timerDisposable?.dispose()

        val signalFrequency = AdvancedSettingsHelper.getSignalFrequency(bondID, deviceID)
        val disposable = BondSDK.communication.scanForSignals(bondID, signalFrequency, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AnalyticsHelper.logStartScanRemote(true, deviceID)
                // The countdown and polling start only after the bridge accepts the scan request.
                stateLiveData.value = RecordingState.SCANNING
                RecordingSessionManager.setSearchSettings(
                    AdvancedSettingsHelper.shouldSearchRemoteDatabase(bondID, deviceID),
                    AdvancedSettingsHelper.getSignalType(bondID, deviceID).analyticsName
                )
                RecordingSessionManager.logStep("scan_started", RecordingStep.Scanning)
                startScanCheckPolling()
            }, {
                AnalyticsHelper.logStartScanRemote(false, deviceID)
                BondLogger.reportError(it)
                stateLiveData.value = RecordingState.ERROR
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Each tick runs on the main thread because it sets LiveData values. The interval is then
     * moved to io, and every tick fires a checkScanProgress request. retry resubscribes failed
     * requests with no limit.
     */
    private fun startScanCheckPolling() {
        timerValueInSeconds = MAX_TIMER_VALUE_IN_SECONDS
        timerLiveData.value = MAX_TIMER_VALUE_IN_SECONDS
        // 1F means a full progress bar, matching 30 of 30 seconds left.
        progressLiveData.value = 1F

        timerDisposable = Observable
            .interval(1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                tick()
            }
            .observeOn(Schedulers.io())
            .flatMap {
                BondSDK.communication.checkScanProgress(bondID).toObservable().retry()
            }
            .filter {
                // Only an explicit false passes, so a null isRunning is treated as still running.
                it.isRunning == false
            }
            .firstElement() // Only the first non-running is used
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A success that is null or false goes to ERROR.
                if (it.success == true) {
                    stateLiveData.value = RecordingState.CHECKING_RESULT
                    getScanResult()
                } else {
                    stateLiveData.value = RecordingState.ERROR
                }

                // Stops the countdown so that no TIMEOUT follows a result that has already
                // arrived.
                timerDisposable?.dispose()
            }, {
                BondLogger.reportError(it)
                stateLiveData.value = RecordingState.ERROR
            })

        // timerDisposable was assigned just above, so the !! does not throw here.
        compositeDisposable.add(timerDisposable!!)
    }

    private fun getScanResult() {
        scanDisposable?.dispose()

        scanDisposable = BondSDK.communication.getScanResult(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                recordedSignal = it
                RecordingSessionManager.setSignalFingerprint(
                    it.frequency,
                    it.modulation?.value?.lowercase(),
                    it.encoding?.value?.lowercase()
                )
                RecordingSessionManager.logStep("signal_recorded", RecordingStep.SignalRecorded)

                // This advanced setting chooses between matching the signal against known remotes
                // and saving the raw signal as the command.
                if (AdvancedSettingsHelper.shouldSearchRemoteDatabase(bondID, deviceID)) {
                    sendResultToOneClick(it)
                } else {
                    createRawRecordedCommand()
                }
            }, {
                BondLogger.reportError(it)
                stateLiveData.value = RecordingState.ERROR
            })

        compositeDisposable.add(scanDisposable!!)
    }

    /**
     * Every failure path falls back to a raw recorded command: missing data, missing frequency, a
     * failed request or an empty answer.
     */
    private fun sendResultToOneClick(result: RFScanResult) {
        val commandData = result.data ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "RFScanResult with no data!",
                LoggerFakeException("RFScanResult with no data!"),
                "${element.fileName}:${element.lineNumber}"
            )
            createRawRecordedCommand()
            return
        }

        val commandFrequency = result.frequency ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "RFScanResult with no frequency!",
                LoggerFakeException("RFScanResult with no frequency!"),
                "${element.fileName}:${element.lineNumber}"
            )
            createRawRecordedCommand()
            return
        }

        val disposable = BondSDK.backend.fetchRemotesForSignal(
            bondID,
            deviceCommand,
            commandData,
            commandFrequency,
            deviceType.value
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.isEmpty()) {
                    createRawRecordedCommand()
                } else {
                    BondLogger.logDebug("Remotes found using one click: ${it.size}")
                    // Copies the result into a HashMap, the type that remotesFound and the remote
                    // list intent use.
                    remotesFound = HashMap(it)
                    RecordingSessionManager.setResultCount(it.size)
                    RecordingSessionManager.logStep("remotes_returned", RecordingStep.RemoteList)
                    // Success is not logged here; FOUND_REMOTE leaves the next step to the remote
                    // list screen.
                    stateLiveData.value = RecordingState.FOUND_REMOTE
                }
            }, {
                BondLogger.logError(it)
                createRawRecordedCommand()
            })

        compositeDisposable.add(disposable)
    }

    private fun createRawRecordedCommand() {
        val disposable = BondSDK.communication.createCommand(
            bondID,
            deviceID,
            true,
            deviceCommand
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // This is logged before the new id is assigned, so it reports the command's
                // earlier id, or an empty string if there was none.
                AnalyticsHelper.logCreateCommand(
                    true,
                    bondID,
                    deviceID,
                    deviceCommand.name,
                    deviceCommand.action,
                    deviceCommand.id ?: "",
                    deviceCommand.argument ?: ""
                )
                // The id returned by the bridge is stored on the shared deviceCommand, which later
                // screens receive.
                deviceCommand.id = it

                AnalyticsHelper.logRecordingSucceeded(
                    deviceType,
                    SharedPreferencesHelper.recordingAttemptCount,
                    tipsWereShown,
                    bondID,
                    deviceID,
                    flowData.firmwareVersion,
                    remotesFound?.isNotEmpty() == true
                )
                stateLiveData.value = RecordingState.COMMAND_CREATED
            }, {
                AnalyticsHelper.logCreateCommand(
                    false,
                    bondID,
                    deviceID,
                    deviceCommand.name,
                    deviceCommand.action,
                    deviceCommand.id ?: "",
                    deviceCommand.argument ?: ""
                )
                BondLogger.reportError(it)
                stateLiveData.value = RecordingState.ERROR
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Example: with 30 seconds left, one tick posts 29 and a progress of 29/30, about 0.967. When
     * the value is already 0, the tick disposes the timer, which also stops polling, and posts
     * TIMEOUT.
     */
    private fun tick() {
        if (timerValueInSeconds > 0) {
            timerValueInSeconds--
            timerLiveData.value = timerValueInSeconds
            // Converting to Float avoids integer division, which would give 0 for every value
            // below 30.
            progressLiveData.value = timerValueInSeconds / MAX_TIMER_VALUE_IN_SECONDS.toFloat()
            return
        }

        timerDisposable?.dispose()
        stateLiveData.value = RecordingState.TIMEOUT
    }

    private fun cancelAndGoBack(activity: Activity) {
        // Shared by both outcomes of cancelButtonTapped, so a failed cancel request still ends the
        // screen.
        activity.setResult(ResultCodes.RECORD_COMMAND_CANCELED)
        activity.finish()
    }

}
