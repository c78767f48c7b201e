/*
 * Turns the launching intent into flow state for the restarting screen. It decodes
 * DeviceAddFlowData from the extra, derives the device type the activity observes, and marks any
 * active upgrade session for the bond as Disconnected. If the extra is missing or fails to parse,
 * it closes the screen and reports an error. continueButtonClicked relies on setupWithIntent
 * having succeeded first.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.restarting

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchingForDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.FirmwareUpgradeStep
import io.brivenia.bondapp.shared.analytics.UpgradeSessionManager
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.extensions.setDefaultNewActivityTransition
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class BondRestartingViewModel(app: Application) : BaseViewModel(app) {
    var deviceTypeLiveData: MutableLiveData<AddDeviceType> = MutableLiveData()

    /**
     * Assigned only on a successful parse. Reading it before then, as in continueButtonClicked,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var flowData: DeviceAddFlowData

    private var bondID: String? = null

    fun setupWithIntent(intent: Intent?) {
        if (intent != null) {
            intent.getStringExtra("device_add_flow_data")?.let { flowDataJson ->
                DeviceAddFlowData.fromJsonString(flowDataJson)?.let { data ->
                    flowData = data
                    bondID = flowData.bondID

                    // A null bondID, or one fromBondID cannot map, both fall back to BRIDGE.
                    deviceTypeLiveData.value = if (bondID != null) {
                        AddDeviceType.fromBondID(bondID!!) ?: AddDeviceType.BRIDGE
                    } else {
                        AddDeviceType.BRIDGE
                    }

                    // Update step at the start of restarting phase
                    bondID?.let { id ->
                        if (UpgradeSessionManager.hasActiveSession(id)) {
                            UpgradeSessionManager.updateStep(id, FirmwareUpgradeStep.Disconnected)
                            BondLogger.logDebug("Active firmware upgrade session found, updated step to Disconnected")
                        }
                    }
                    // The early return keeps the success path away from the failure handling
                    // below.
                    return
                }
            }
        }

        // Reached when the intent is null, the extra is absent, or fromJsonString returns null.
        onCleared()
        closeScreenLiveData.value = true
        // stackTrace[0] is this method's own frame, so the report carries this file and line.
        val element = Throwable().stackTrace[0]
        BondLogger.reportError(
            "Flow data is null",
            LoggerFakeException("Flow data is null"),
            "${element.fileName}:${element.lineNumber}"
        )
    }

    fun continueButtonClicked(activity: Activity) {
        val nextScreen = SearchingForDeviceActivity.buildIntent(activity, flowData)
        // With CLEAR_TOP plus SINGLE_TOP, an existing SearchingForDeviceActivity in the task is
        // reused, and the activities above it are removed.
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(nextScreen)
        activity.setDefaultNewActivityTransition()
        // Finishing keeps back navigation from returning to this screen.
        activity.finish()
    }
}
