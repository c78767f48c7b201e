/*
 * Drives the screen where a user tests a freshly recorded command. setupWithIntent reads the
 * add-flow data, the command JSON and an optional frequency from the intent and publishes them
 * through LiveData. If the flow data, bondID or deviceID is missing, it closes the screen and
 * reports an error. onButtonClicked sends the command through BondSDK and flags the test as done.
 * The yes and record-again handlers finish the activity with different result codes. The handlers
 * read the lateinit fields filled by setupWithIntent, so that method must run first.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.testcommand

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.helpers.AdvancedSettingsHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

class TestCommandViewModel(app: Application) : BaseViewModel(app) {
    var remoteButtonLiveData: MutableLiveData<RemoteButton> = MutableLiveData()
    var frequencyMHzLiveData: MutableLiveData<Float> = MutableLiveData()
    var deviceTypeLiveData: MutableLiveData<DeviceType> = MutableLiveData()
    var testedLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var loadingLiveData: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Copied out of flowData once both are known to be non-null, so later SDK calls can use plain
     * Strings.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var flowData: DeviceAddFlowData
    private lateinit var deviceCommand: DeviceCommand
    /**
     * Stays null unless the intent carried a positive frequency; when set it holds the value
     * divided by 1000.
     */
    private var frequency: Float? = null

    //------------------------------------------------------------------------//

    // Lifecycle

    //------------------------------------------------------------------------//

    fun setupWithIntent(intent: Intent?) {
        if (intent != null) {
            val json = intent.getStringExtra("device_add_flow_data")

            // A missing extra, or JSON that fromJsonString turns into null, skips this block and
            // falls through to the "Flow data is null" report at the end.
            if (json != null) DeviceAddFlowData.fromJsonString(json)?.let { flowData ->

                this.flowData = flowData

                this.flowData.bondID?.let {
                    bondID = it
                } ?: run {
                    // A missing bondID ends setup: the screen is told to close, the error is
                    // reported, and the return skips the rest, including the fallback report
                    // below.
                    onCleared()
                    closeScreenLiveData.value = true
                    // Caller location reported along with the error
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "BondID is null",
                        LoggerFakeException("BondID is null"),
                        "${element.fileName}:${element.lineNumber}"
                    )
                    return
                }

                this.flowData.deviceID?.let {
                    deviceID = it
                } ?: run {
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

                // A null at any step of this chain stops it silently; the return after the chain
                // still runs, so no error is reported and no LiveData is posted.
                intent.getStringExtra("device_command")?.let { deviceCommandJson ->

                    deviceCommandJson.toJsonObject()?.let { jsonObject ->
                        DeviceCommand.fromJson(jsonObject, null)?.let { deviceCommand ->
                            this.deviceCommand = deviceCommand

                            // -1 marks an absent extra; zero and negative values are also ignored,
                            // leaving frequency null.
                            val frequencyFromIntent =
                                intent.getIntExtra("frequency", -1)
                            if (frequencyFromIntent > 0) {
                                // For example, 315000 becomes 315.0 and 433920 becomes 433.92.
                                val calculatedFrequency = frequencyFromIntent.toFloat() / 1000f
                                frequency = calculatedFrequency
                                frequencyMHzLiveData.value = calculatedFrequency
                            }

                            // Falls back to GENERIC when the flow data carries no device type.
                            deviceTypeLiveData.value = this.flowData.deviceType
                                ?: DeviceType.GENERIC
                            remoteButtonLiveData.value =
                                RemoteButton.fromCommand(this.deviceCommand, null)
                        }
                    }
                }
                // Returns whether or not the command parsed, so the flow-data error below is
                // reached only when flowData itself was missing.
                return
            }
        }
        // Reached when the intent is null or its flow data is absent or unparsable.
        onCleared()
        closeScreenLiveData.value = true
        val element = Throwable().stackTrace[0]
        BondLogger.reportError(
            "Flow data is null",
            LoggerFakeException("Flow data is null"),
            "${element.fileName}:${element.lineNumber}"
        )
    }

    //------------------------------------------------------------------------//

    // User interaction

    //------------------------------------------------------------------------//

    fun onButtonClicked(remoteButton: RemoteButton) {
        // Blocks a second send while one is in flight; isLoading is set on subscribe and cleared
        // on success, error or disposal.
        if (remoteButton.isLoading) return
        // A command without an id sends nothing and leaves the button unchanged.
        deviceCommand.id?.let { commandID ->
            val disposable = BondSDK.communication.transmitCommand(
                bondID, deviceID, commandID
            ).subscribeOn(
                Schedulers
                    .io()
            ).observeOn(
                AndroidSchedulers
                    .mainThread()
            )
                .doOnSubscribe { remoteButton.isLoading = true }
                .doOnDispose { remoteButton.isLoading = false }
                .subscribe({
                    // testedLiveData becomes true only after a successful send, and the button is
                    // switched to INACTIVE.
                    remoteButton.isLoading = false
                    remoteButton.buttonState = RemoteControlState.INACTIVE
                    testedLiveData.value = true
                }, {
                    remoteButton.isLoading = false
                    // Shows the SDK's error description, or the generic message when there is
                    // none.
                    snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                        ?: app.getString(R.string.default_error_message)
                })
            compositeDisposable.add(disposable)
        }
    }

    fun yesButtonClicked(activity: Activity) {
        // Stores the frequency only when the intent supplied a positive one; the result code is
        // set even without it.
        frequency?.let { AdvancedSettingsHelper.setFrequencyInMHz(bondID, deviceID, it) }
        activity.setResult(ResultCodes.COMMAND_RECORDED)
        activity.finish()
    }

    fun recordAgainButtonClicked(activity: Activity) {
        // The recorded command is removed before going back, so re-recording starts without it.
        // Success and failure both return with RECORD_AGAIN; a failure is only logged.
        deviceCommand.id?.let { commandID ->
            loadingLiveData.value = true
            val disposable = BondSDK.communication.removeCommand(
                bondID, deviceID, commandID
            ).subscribeOn(
                Schedulers
                    .io()
            ).observeOn(
                AndroidSchedulers
                    .mainThread()
            )
                .subscribe({
                    loadingLiveData.value = false
                    goBackAndRecordAgain(activity)
                }, {
                    loadingLiveData.value = false
                    goBackAndRecordAgain(activity)
                    BondLogger.logError(it)
                })
            compositeDisposable.add(disposable)
            return
        }
        // With no command id there is nothing to remove, so the screen goes straight back.
        goBackAndRecordAgain(activity)
    }

    //------------------------------------------------------------------------//

    // Helpers

    //------------------------------------------------------------------------//

    private fun goBackAndRecordAgain(activity: Activity) {
        // Shared exit for every record-again path, so the caller always gets the same result code.
        activity.setResult(ResultCodes.RECORD_AGAIN)
        activity.finish()
    }
}
