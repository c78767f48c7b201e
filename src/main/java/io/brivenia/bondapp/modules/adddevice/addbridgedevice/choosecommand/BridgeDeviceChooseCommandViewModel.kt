/*
 * Holds the screen state for picking which remote command to record for a device being added
 * through a bridge. setupWithIntent must run first: it reads the add-flow data from the intent,
 * requires a bond ID and a device ID, and closes the screen if any of them is missing. onStart
 * then builds the command list for the device type, and checkRecordedCommands marks which of those
 * commands the device already has. Tapping a command opens the recording instructions, clearing
 * one removes it from the device, and commandRecorded switches the copy and shows the continue
 * button.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.choosecommand

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.instructions.RecordingRemoteInstructionsActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.analytics.RecordingStep
import io.brivenia.bondapp.shared.extensions.isSameCommand
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.RecordableCommand
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.app.Activity
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondcommons.enums.DeviceType

class BridgeDeviceChooseCommandViewModel(app: Application) : AddDeviceViewModel(app) {

    /**
     * Assigned only in setupWithIntent, so any call that reaches these lateinit fields before a
     * successful setup throws UninitializedPropertyAccessException.
     */
    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    private lateinit var deviceID: String

    /**
     * Starts empty and is replaced by loadCommandsForDeviceType; checkRecordedCommands and
     * clearCommandTapped change the items in place instead of building a new list.
     */
    private var recordableCommands = listOf<RecordableCommand>()

    private fun setDeviceType(value: DeviceType?) {
        flowData.deviceType = value
    }

    /**
     * Falls back to GENERIC when the flow data carries no type, so loading commands always has a
     * type to use.
     */
    private fun getDeviceType(): DeviceType {
        return flowData.deviceType ?: DeviceType.GENERIC
    }

    var deviceTypeLiveData = MutableLiveData<DeviceType>()
    var commandListLiveData = MutableLiveData<List<RecordableCommand>>()
    var titleLiveData = MutableLiveData<String>()
    var descriptionLiveData = MutableLiveData<String>()
    var showContinueButton = MutableLiveData<Boolean>()

    /**
     * A null intent or a missing "device_add_flow_data" extra leaves the local flowData null,
     * which closes the screen and reports an error.
     */
    fun setupWithIntent(intent: Intent?) {
        var flowData: DeviceAddFlowData? = null
        if (intent != null) {
            val jsonData = intent.getStringExtra("device_add_flow_data")
            jsonData?.let {
                flowData = DeviceAddFlowData.fromJsonString(it)
            }
        }

        flowData?.let {
            this.flowData = it
        } ?: kotlin.run {
            cleanUpAndDismissScreen()

            BondLogger.reportError(
                msg = "Flow data is null",
                throwable = LoggerFakeException("Flow data is null"),
                tag = "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}"
            )
            // Returning here leaves bondID and deviceID unset, and each later early return does
            // the same for the fields after it.
            return@setupWithIntent
        }

        this.flowData.bondID?.let {
            bondID = it
        } ?: kotlin.run {
            cleanUpAndDismissScreen()
            BondLogger.logError("Attempt to start shade slider setup without a bondID")
            return@setupWithIntent
        }

        this.flowData.deviceID?.let {
            deviceID = it
        } ?: kotlin.run {
            cleanUpAndDismissScreen()
            BondLogger.logError("Attempt to start shade slider setup without a deviceID")
            return@setupWithIntent
        }

        // Reached only when flow data, bondID and deviceID are all present.
        deviceTypeLiveData.value = getDeviceType()
        titleLiveData.value = app.applicationContext.getString(R.string.choose_a_command)
        descriptionLiveData.value = app.applicationContext.getString(R.string.choose_a_command_body)
    }

    fun onStart() {
        loadCommandsForDeviceType(getDeviceType())
    }

    fun checkRecordedCommands() {
        baseLoadingLiveData.value = true
        // The request runs on the io scheduler and its result comes back on the main thread, which
        // lets the callbacks set LiveData values directly.
        val disposable = BondSDK.communication.getCommandsForDevice(bondID, deviceID).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            baseLoadingLiveData.value = false
            // A command counts as recorded when the device already has a matching one; its id is taken over (or cleared)
            recordableCommands.forEach { recordableCommand ->
                val deviceCommand = it.firstOrNull { retrievedCommand ->
                    recordableCommand.command.isSameCommand(retrievedCommand)
                }
                recordableCommand.isRecorded = deviceCommand != null
                // A device command with ID 7 that matches gives the item isRecorded = true and id
                // 7. With no match the item gets false and a null id, so clearCommandTapped later
                // does nothing for it.
                recordableCommand.command.id = deviceCommand?.id
            }
            // The list is published again so observers pick up the changed flags.
            commandListLiveData.value = recordableCommands
        }, {
            baseLoadingLiveData.value = false
            // On failure the flags keep their earlier values and only an error message is shown.
            snackbarErrorLiveData.value = app.applicationContext.getString(R.string.check_recorded_commands_error)
        })
        compositeDisposable.add(disposable)
    }

    fun commandTapped(recordableCommand: RecordableCommand, activity: Activity) {
        with(recordableCommand.command) {
            // A null argument stays null rather than becoming a string.
            RecordingSessionManager.setCommand(action, argument?.toString())
            RecordingSessionManager.logStep("command_selected", RecordingStep.ChooseCommand)
        }

        activity.startActivityForResult(RecordingRemoteInstructionsActivity.buildIntent(
            context = activity,
            flowData = flowData,
            command = recordableCommand.command
        ), 0)
    }

    fun continueButtonTapped(activity: Activity) {
        activity.startActivityForResult(BridgeDeviceTestRemoteCommandsActivity.buildIntent(
            context = activity,
            flowData = flowData
        ), 0)
    }

    fun clearCommandTapped(recordableCommand: RecordableCommand) {
        // Only commands that got an ID from checkRecordedCommands can be removed; for the others
        // no request is sent and no loading state is shown.
        recordableCommand.command.id?.let {
            baseLoadingLiveData.value = true
            val disposable = BondSDK.communication.removeCommand(bondID, deviceID, it).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ delete ->
                recordableCommand.isRecorded = !delete
                baseLoadingLiveData.value = false
            }, {
                BondLogger.logError(it)
                // On failure the device is queried again so the flags match what it actually
                // holds.
                checkRecordedCommands()
                baseLoadingLiveData.value = false
            })
            compositeDisposable.add(disposable)
        }
    }

    fun commandRecorded() {
        titleLiveData.value = app.applicationContext.getString(R.string.record_commands)
        descriptionLiveData.value = app.applicationContext.getString(R.string.record_commands_description)
        showContinueButton.value = true
    }

    private fun loadCommandsForDeviceType(deviceType: DeviceType) {
        loadBondShadowFromDB(bondID, { bondShadow ->
            val deviceSubtype = bondShadow.devices[deviceID]?.subtype

            // Every command starts as not recorded until checkRecordedCommands marks it.
            recordableCommands = RemoteConfigsHelper.getDeviceCommands(deviceType).map {
                RecordableCommand(false, it, deviceSubtype)
            }

            commandListLiveData.value = recordableCommands
        }, {
            cleanUpAndDismissScreen()
            BondLogger.reportError("BondShadow is NULL!", it)
        })
    }

    private fun cleanUpAndDismissScreen() {
        // Runs the onCleared teardown before asking the screen to close.
        onCleared()
        closeScreenLiveData.value = true
    }
}
