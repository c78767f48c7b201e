/*
 * Drives the device commands screen: it takes the hub and device identifiers from the launching
 * intent, runs the shared setup inherited from the base commands view model, and builds intents
 * for the settings, schedules, command editing and virtual remote screens. Each navigation method
 * calls onPause() on this view model before starting the next activity. Every intent carries the
 * bondID and deviceID that setupWithIntent assigns, so that method has to run first.
 */
package io.brivenia.bondapp.modules.remote.commands

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.commands.BaseCommandsViewModel
import io.brivenia.bondapp.modules.remote.editcommands.EditRemoteCommandsActivity
import io.brivenia.bondapp.modules.remote.settings.DeviceSettingsActivity
import io.brivenia.bondapp.modules.schedules.list.SchedulesListActivity
import io.brivenia.bondapp.modules.virtualremote.VirtualRemoteControlActivity
import io.brivenia.bondapp.shared.helpers.ScheduleActionsHelper

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class RemoteCommandsViewModel(app: Application) : BaseCommandsViewModel(app) {

    /**
     * Both extras must be present for setup() to run. If either one is missing, the screen is told
     * to close and an error is reported. When bond_id is present but device_id is not, bondID has
     * already been assigned before the close is requested.
     */
    fun setupWithIntent(intent: Intent?) {
        val bondID = intent?.getStringExtra("bond_id")
        if (bondID != null) {
            this.bondID = bondID
            val deviceID = intent.getStringExtra("device_id")
            if (deviceID != null) {
                this.deviceID = deviceID
                setup()
            } else {
                closeScreenLiveData.value = true
                // Location of the call site, reported as "file:line"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "deviceID is null onCreate!!",
                    LoggerFakeException("deviceID is null onCreate!!"),
                    "${element.fileName}:${element.lineNumber}"
                )
            }
        } else {
            closeScreenLiveData.value = true
            // Location of the call site, reported as "file:line"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "bondID is null onCreate!!",
                LoggerFakeException("bondID is null onCreate!!"),
                "${element.fileName}:${element.lineNumber}"
            )
        }
    }

    fun openSettings(activity: Activity) {
        val intentBuilt = DeviceSettingsActivity.buildIntent(
            activity,
            bondID,
            deviceID,
            deviceAssetsProfile
        )
        onPause()
        // Started with request code 0, so the settings screen can return a result to the calling
        // activity.
        activity.startActivityForResult(intentBuilt, 0)
    }

    fun onSchedulesTapped(context: Context) {
        // A null shadow, a missing device map or an unknown ID leaves device null. In that case
        // the schedules screen opens without the action check.
        val device = bondShadow?.devices?.let { devices ->
            val deviceID = deviceID
            devices[deviceID]
        }
        if (device != null) {
            val deviceTypeList = device.type?.let { deviceType ->
                listOf(deviceType)
            } ?: emptyList()
            val availableActions = ScheduleActionsHelper.prepareScheduleActionsForDevice(
                deviceTypeList,
                device.actions
            )
            // Only a known device with no schedulable actions blocks navigation. If its type and
            // actions produce an empty list, the message is shown and the user stays on this
            // screen.
            if (availableActions.isEmpty()) {
                baseDialogMessageLiveData.value = app.getString(R.string.no_supported_actions_for_schedule)
                return
            }
        }
        val intentBuilt = SchedulesListActivity.buildIntent(
            context,
            BondSchedule.Owner.Device(deviceID, bondID)
        )
        onPause()
        context.startActivity(intentBuilt)
    }

    fun onEditRemoteTapped(activity: Activity) {
        val intent = EditRemoteCommandsActivity.buildIntent(
            activity,
            bondID,
            deviceID,
            deviceType
        )
        onPause()
        activity.startActivity(intent)
    }

    fun onVirtualRemoteControlTapped(activity: Activity) {
        val intent = VirtualRemoteControlActivity.buildIntent(
            activity,
            bondID,
            deviceID
        )
        onPause()
        activity.startActivity(intent)
    }
}
