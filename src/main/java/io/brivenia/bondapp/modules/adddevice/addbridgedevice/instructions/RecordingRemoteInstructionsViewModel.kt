/*
 * Holds the state for the recording instructions screen, taken from the intent that launched it.
 * setupWithIntent parses the flow data, requires bondID and deviceID, then parses the command and
 * the search flag. If anything required is missing it resets state, asks the screen to close and
 * reports an error tagged with its source location. The button handlers open the recording or
 * advanced settings screens, and the result handlers pass the outcome back to this screen's
 * caller.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.instructions

import android.app.Activity
import android.app.Application
import android.content.Intent
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.advancedsettings.RecordingAdvancedSettingsActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording.RecordingRemoteActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.AdvancedSettingsHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toJsonObject
import io.brivenia.bondapp.shared.constants.ResultCodes

class RecordingRemoteInstructionsViewModel(app: Application) : BaseViewModel(app) {
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var flowData: DeviceAddFlowData
    private lateinit var deviceCommand: DeviceCommand
    /**
     * Stays false when the extra is absent or the command extra fails to parse, because it is only
     * read after the command parses.
     */
    private var preventRemoteSearch = false

    fun setupWithIntent(intent: Intent?) {
        val data = intent?.getStringExtra("device_add_flow_data")
        val flowData = data?.let { DeviceAddFlowData.fromJsonString(it) }

        // Covers both a missing extra and one that DeviceAddFlowData.fromJsonString could not turn
        // into an object.
        if (intent == null || flowData == null) {
            // Called directly here so the recording attempt count is reset before the screen
            // closes.
            onCleared()
            closeScreenLiveData.value = true
            // Frame 0 of a fresh Throwable is this method, so the reported location points at this
            // check.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        this.flowData = flowData

        // The run block returns from setupWithIntent, so deviceID and deviceCommand stay unset
        // when bondID is missing.
        this.bondID = flowData.bondID ?: run {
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

        this.deviceID = flowData.deviceID ?: run {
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

        val commandString = intent.getStringExtra("device_command")
        // A missing or unparsable command reports nothing, so deviceCommand stays uninitialized
        // and preventRemoteSearch stays false.
        commandString?.toJsonObject()?.let {
            DeviceCommand.fromJson(it, null)?.let { command ->
                deviceCommand = command
                preventRemoteSearch = intent.getBooleanExtra("prevent_remote_search", false)
                if (preventRemoteSearch) {
                    // Only switches remote database search off for this bond and device; this
                    // method never switches it back on.
                    AdvancedSettingsHelper.setSearchRemoteDatabase(
                        bondID,
                        deviceID,
                        false
                    )
                }
            }
        }
    }

    fun startButtonTapped(activity: Activity) {
        // Request code 0 is used for both screens, so the activity tells results apart by result
        // code alone.
        activity.startActivityForResult(
            RecordingRemoteActivity.buildIntent(activity, flowData, deviceCommand),
            0
        )
    }

    fun advancedButtonTapped(activity: Activity) {
        activity.startActivityForResult(
            RecordingAdvancedSettingsActivity.buildIntent(
                activity, flowData, preventRemoteSearch
            ), 0
        )
    }

    fun commandRecorded(activity: Activity) {
        // Passes the outcome up to whichever screen started this one, then closes this screen.
        activity.setResult(ResultCodes.COMMAND_RECORDED)
        activity.finish()
    }

    fun commandRecordCanceled(activity: Activity) {
        activity.setResult(ResultCodes.RECORD_COMMAND_CANCELED)
        activity.finish()
    }

    override fun onCleared() {
        super.onCleared()
        // Runs on every clear, including the explicit calls in setupWithIntent, so each new flow
        // starts counting attempts from zero.
        SharedPreferencesHelper.recordingAttemptCount = 0
    }
}
