/*
 * Reads the add-device flow data from the launching intent, publishes which device type the screen
 * should describe, and carries that data forward when the user continues. setupWithIntent must run
 * before startNextStep, because flowData is lateinit and is set only after a successful parse.
 */
package io.brivenia.bondapp.modules.adddevice.addbridge.setupstart

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchingForDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.ZendeskConstants

class BridgeSetupStartViewModel(app: Application): BaseViewModel(app) {

    val addDeviceTypeLiveData = MutableLiveData<AddDeviceType>()

    private lateinit var flowData: DeviceAddFlowData

    //region Public class methods

    fun setupWithIntent(intent: Intent?) {
        // A missing extra and one that fromJsonString cannot parse take the same exit: the screen
        // is told to close, an error is reported, and flowData stays unset.
        val extra =  intent?.getStringExtra("device_add_flow_data")
        if (extra == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null")
            )
            return
        }

        val flowData = DeviceAddFlowData.fromJsonString(extra)
        if (flowData == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null")
            )
            return
        }

        this.flowData = flowData
        // A flow with no device type falls back to BRIDGE, so the screen always has a type to
        // show.
        addDeviceTypeLiveData.value = flowData.addDeviceType ?: AddDeviceType.BRIDGE
    }

    fun startNextStep(activity: Activity) {
        // The shared flowData object is changed in place, so the search screen receives it with
        // the connection type set to WIFI.
        flowData.connectionType = SetupConnectionType.WIFI

        val intent = SearchingForDeviceActivity.buildIntent(activity, flowData)
        activity.startActivityForResult(intent, 0)
    }

    fun onHelpRequested(context: Context) {
        // Help article shown when the device light is not flashing
        ZendeskHelper.showArticle(context, ZendeskConstants.RESET_BRIDGE_ARTICLE_ID)
    }

}
