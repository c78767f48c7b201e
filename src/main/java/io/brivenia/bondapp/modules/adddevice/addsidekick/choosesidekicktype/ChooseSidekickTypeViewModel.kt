/*
 * Works out which bond a sidekick is being added to from the launching intent, then carries the
 * chosen sidekick type into the linking screen. setupWithIntent must run before
 * onSidekickTypeTapped, because the tapped type is written into the same flowData that is
 * serialized into the next screen's intent.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.choosesidekicktype

import android.app.Activity
import android.app.Application
import android.content.Intent

import io.brivenia.bondapp.modules.adddevice.addsidekick.link.LinkSidekickActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class ChooseSidekickTypeViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Starts as a fresh sidekick flow and is replaced only when the intent carries flow data that
     * parses.
     */
    private var flowData: DeviceAddFlowData = DeviceAddFlowData(addDeviceType = AddDeviceType.SIDEKICK)

    private var bondID: String? = null

    fun setupWithIntent(intent: Intent?) {
        intent?.getStringExtra("device_add_flow_data")?.let {
            val inputFlowData = DeviceAddFlowData.fromJsonString(it)
            if (inputFlowData != null) {
                flowData = inputFlowData
                // Parsed flow data with no bond ID counts as fatal: the screen closes, the error
                // is reported, and the return skips the bond_id fallback below.
                flowData.bondID?.let { bondID ->
                    this.bondID = bondID
                } ?: run {
                    onCleared()
                    closeScreenLiveData.value = true
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "Null BondID!", LoggerFakeException("Null BondID!"),
                        "${element.fileName}:${element.lineNumber}"
                    )
                    return
                }
            }
        }

        // Reached when there was no flow data extra or it failed to parse. The plain bond_id extra
        // is copied into flowData so that the next screen receives it.
        if (bondID == null) {
            bondID = intent?.getStringExtra("bond_id")?.also {
                flowData.bondID = it
            } ?: run {
                onCleared()
                closeScreenLiveData.value = true
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Null BondID!", LoggerFakeException("Null BondID!"),
                    "${element.fileName}:${element.lineNumber}"
                )
                null
            }
        }
    }

    fun onSidekickTypeTapped(activity: Activity, type: SidekickType) {
        flowData.sidekickType = type
        activity.startActivityForResult(
            LinkSidekickActivity.buildIntent(activity, flowData),
            0
        )
    }

}
