/*
 * Backs a screen that lists one device's remote commands and lets the user record, clear or reload
 * them. setupWithIntent must run first: it reads the bridge ID, device ID and device type, loads
 * the bridge shadow from the database, and picks the list's source. Template devices list their
 * own commands, and other devices list the remote-config commands for their type.
 * checkRecordedCommands then syncs the shadow and marks which listed rows exist on the device.
 * Clearing, reloading and recording go through BondSDK and RecordingSessionManager, and each
 * change is re-emitted through commandListLiveData from the shared recordableCommands list.
 */
package io.brivenia.bondapp.modules.remote.editcommands

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.instructions.RecordingRemoteInstructionsActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.extensions.analyticsName
import io.brivenia.bondapp.shared.extensions.isSameCommand
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.CommandHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.RecordableCommand
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.nullIfBlank
import brivenia.io.bondsdk.BondSDK

class EditRemoteCommandsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set only in setupWithIntent; calling any method that reads bondID or deviceID before it has
     * set them throws UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private var deviceShadow: DeviceShadow? = null
    private var bridgeFw: String? = null
    /**
     * True when the device shadow has a template; it picks the list source, filters cleared rows
     * out, and blocks recording in commandTapped.
     */
    private var isTemplateDevice = false
    /**
     * Remembered at tap time so commandRecorded or commandRecordCanceled can act on the same row
     * after the recording screen returns.
     */
    private var commandToRecord: RecordableCommand? = null
    private var deviceType: DeviceType = DeviceType.GENERIC
    /**
     * The list last emitted; its items are mutated in place by the sync, clear and record paths.
     */
    private var recordableCommands: List<RecordableCommand> = listOf()

    var commandListLiveData = MutableLiveData<List<RecordableCommand>>()
    var isTemplateDeviceLiveData = MutableLiveData<Boolean>()

    fun setupWithIntent(intent: Intent?) {
        // get bond and device ID first
        intent?.let {
            // These returns leave setupWithIntent entirely, so a missing extra loads nothing and
            // leaves later fields unset.
            bondID = it.getStringExtra("bond_id") ?: return
            deviceID = it.getStringExtra("device_id") ?: return
            // API 33 and later use the typed lookup, and older versions use the deprecated call
            // with a safe cast; a missing or wrongly typed extra falls back to GENERIC.
            deviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializableExtra("device_type", DeviceType::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializableExtra("device_type") as? DeviceType
            } ?: DeviceType.GENERIC
        } ?: return

        // Load bond shadow from DB to resolve the device, its template and the bridge firmware
        loadBondShadowFromDB(bondID, {
            deviceShadow = it.devices[deviceID]
            bridgeFw = it.version?.firmwareVersion
            // A device that is absent from the shadow gives a null template here, so it is treated
            // as not a template.
            isTemplateDevice = deviceShadow?.template?.nullIfBlank() != null
            isTemplateDeviceLiveData.value = isTemplateDevice

            // Neither branch clears this flag; it stays on until a checkRecordedCommands callback
            // sets it false.
            baseLoadingLiveData.value = true
            if (isTemplateDevice) {
                showTemplateCommands(deviceShadow)
            } else {
                loadCommandsForDeviceType(deviceType)
            }
        }, {
            BondLogger.logError(it)
        })
    }

    private fun showTemplateCommands(deviceShadow: DeviceShadow?) {
        val deviceCommands = deviceShadow?.commands?.filter { !it.hidden }.orEmpty()
        // Hidden commands are filtered both before and after ordering, so none reach the list.
        val orderedCommands = CommandHelper.orderDeviceCommandsFirebase(deviceType, deviceCommands).filter { !it.hidden }
        // Every template row starts recorded, because it comes from the commands already stored on
        // the device.
        val commands = orderedCommands.map {
            RecordableCommand(
                isRecorded = true,
                command = it,
                subtype = deviceShadow?.subtype
            )
        }
        // Avoid adapter notification if list is the same
        if (recordableCommands.map { it.command.id } == commands.map { it.command.id }) return
        recordableCommands = commands
        commandListLiveData.value = commands
    }

    fun checkRecordedCommands() {
        // Syncs off the main thread and delivers on it; registering in compositeDisposable lets
        // commandTapped cancel it before navigating.
        compositeDisposable.add(BondHelper.getAndSyncShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bondShadow ->
                // all commands shown must come from device commands, we ignore adding new ones.
                // we only set their recorded state
                if (isTemplateDevice) {
                    // Template devices show their own commands
                    showTemplateCommands(bondShadow.devices[deviceID])
                } else {
                    // For devices use device level commands
                    val remoteCommands = bondShadow.devices[deviceID]?.commands ?: listOf()
                    // These objects are updated in place and commandListLiveData is then
                    // re-emitted, so observers redraw with the new state.
                    for (deviceCommand in recordableCommands) {
                        // A row with no matching remote command becomes unrecorded and loses its
                        // id, which makes clearCommandTapped return early for it.
                        val remoteCommand = remoteCommands.firstOrNull { deviceCommand.command.isSameCommand(it) }
                        deviceCommand.isRecorded = remoteCommand != null
                        // The IDs must be matching on both objects
                        deviceCommand.command.id = remoteCommand?.id
                    }
                    commandListLiveData.value = recordableCommands
                }
                // Ends the loading state begun by setup, by a failed clear, or by a successful
                // reload.
                baseLoadingLiveData.value = false
            }, {
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.applicationContext.getString(R.string.check_recorded_commands_error)
                baseLoadingLiveData.value = false
            }))
    }

    fun commandTapped(recordableCommand: RecordableCommand, activity: Activity) {
        // No edit/record is allowed for template device
        if (isTemplateDevice) return
        commandToRecord = recordableCommand
        // Ceiling fans start a recording session before navigating
        if (deviceType == DeviceType.CEILING_FAN) {
            // priorCommandCount counts every command in the shadow loaded at setup, hidden ones
            // included, and is 0 when that shadow is missing.
            RecordingSessionManager.startSettingsRecording(
                deviceType = deviceType.analyticsName,
                deviceID = deviceID,
                bondID = bondID,
                bridgeModel = BondType.fromSerial(bondID)?.value,
                bridgeFw = bridgeFw,
                priorCommandCount = deviceShadow?.commands?.size ?: 0,
                commandAction = recordableCommand.command.action,
                commandArgument = recordableCommand.command.argument?.toString()
            )
        }
        val data = DeviceAddFlowData(
            bondID = bondID,
            deviceID = deviceID,
            deviceType = deviceType
        )
        val intent = RecordingRemoteInstructionsActivity.buildIntent(activity, data, recordableCommand.command, true)
        // Disposes pending sync, remove and reload subscriptions so their callbacks cannot rewrite
        // the list while the recording screen is open.
        compositeDisposable.clear()
        activity.startActivityForResult(intent, 0)
    }

    fun clearCommandTapped(recordableCommand: RecordableCommand) {
        // A row with no id, meaning it was never matched or was already cleared, makes no remote
        // call.
        val commandID = recordableCommand.command.id ?: return
        baseLoadingLiveData.value = true
        compositeDisposable.add(BondSDK.communication.removeCommand(bondID, deviceID, commandID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // update recorded state
                recordableCommand.isRecorded = !it
                // filter out cleared commands
                if (isTemplateDevice) {
                    // The removal result sets isRecorded to its inverse, so a true result drops
                    // this row, while false keeps it listed.
                    val commands = recordableCommands.filter { it.isRecorded }
                    recordableCommands = commands
                    commandListLiveData.value = commands
                } else {
                    // The row stays listed for non-template devices; its id is nulled only when
                    // removal succeeded, so a second clear is skipped until a sync restores it.
                    if (it) recordableCommand.command.id = null
                    commandListLiveData.value = recordableCommands
                }
                baseLoadingLiveData.value = false
            }, {
                BondLogger.logError(it)
                // On failure, a fresh sync restores each row's recorded state and id from the
                // device.
                checkRecordedCommands()
                baseLoadingLiveData.value = false
            }))
    }

    fun commandRecorded() {
        // Sets the flag on the stored row only; the list is not re-emitted here, and
        // commandToRecord keeps its value.
        commandToRecord?.isRecorded = true
        RecordingSessionManager.complete("manual")
    }

    fun commandRecordCanceled() {
        commandToRecord = null
        RecordingSessionManager.clear()
    }

    /**
     * On success the loading flag stays on, and checkRecordedCommands clears it after resyncing
     * the list.
     */
    fun reloadDefaultsRequested() {
        baseLoadingLiveData.value = true
        compositeDisposable.add(BondSDK.communication.reloadCommandsDefaults(bondID, deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BondLogger.logDebug("Commands reloaded")
                checkRecordedCommands()
            }, {
                BondLogger.logError("Commands reload failed", it)
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.applicationContext.getString(R.string.check_recorded_commands_error)
                baseLoadingLiveData.value = false
            }))
    }

    private fun loadCommandsForDeviceType(deviceType: DeviceType) {
        // Every config row starts unrecorded until checkRecordedCommands matches it against the
        // device's commands.
        val config = RemoteConfigsHelper.getDeviceCommands(deviceType)
        val commands = config.map {
            RecordableCommand(
                isRecorded = false,
                command = it,
                subtype = deviceShadow?.subtype
            )
        }
        recordableCommands = commands
        commandListLiveData.value = commands
    }
}
