/*
 * Holds the state for one step of adding a bridge device. setupWithIntent parses the flow data
 * from the intent and checks in turn the bond ID, the device ID and the transmitter, stopping at
 * the first one missing, reporting it and closing the screen. On success it keeps the transmitter
 * and device type and publishes the type and optional assets profile to the activity. The tap
 * handlers log analytics and then either launch PutBatteriesBackActivity with the same flow data
 * or open a help video, and they depend on that setup having succeeded.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.allenroth.popbatteries

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.allenroth.putbatteriesback.PutBatteriesBackActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.YoutubeHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class PopBatteriesViewModel(app: Application): BaseViewModel(app) {

    /**
     * The lateinit fields are assigned only when setupWithIntent gets past its checks.
     */
    private lateinit var flowData: DeviceAddFlowData
    private lateinit var supportedDeviceTransmitter: SupportedDeviceTransmitter
    private var bondID: String? = null
    private var deviceID: String? = null
    private lateinit var deviceType: DeviceType

    var deviceTypeLiveData: MutableLiveData<DeviceType> = MutableLiveData()
    var deviceAssetsProfileLiveData: MutableLiveData<DeviceAssetsProfile> = MutableLiveData()

    /**
     * Initialize the ViewModel with the given intent.
     *
     * @param intent The intent to initialize the ViewModel with.
     */
    fun setupWithIntent(intent: Intent?, activity: Activity) {
        // A null intent and a missing extra both leave data null and take the same exit.
        val flowDataString = intent?.getStringExtra("device_add_flow_data")
        val data = flowDataString?.let { DeviceAddFlowData.fromJsonString(it) }
        if (data == null) {
            // These first two failures close the screen through closeScreenLiveData, while the
            // later two call finish on the activity directly.
            onCleared()
            closeScreenLiveData.value = true
            // A Throwable built here has this call as its top stack frame, so the report carries
            // this file's name and line number.
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            return
        }
        flowData = data
        bondID = flowData.bondID
        if (bondID == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            return
        }
        // The device ID is only checked for presence and is not used elsewhere in this class.
        deviceID = flowData.deviceID
        if (deviceID == null) {
            BondLogger.reportError("DeviceID is null", LoggerFakeException("DeviceID is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            activity.finish()
            return
        }
        val supportedDeviceRemote = flowData.supportedDeviceTransmitter
        if (supportedDeviceRemote == null) {
            BondLogger.reportError("Supported shades remote is null", LoggerFakeException("Supported shades remote is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            activity.finish()
            return
        }
        supportedDeviceTransmitter = supportedDeviceRemote
        // A missing type falls back to GENERIC, so once setup reaches this point
        // deviceTypeLiveData always gets a value.
        deviceType = flowData.deviceType ?: DeviceType.GENERIC
        deviceTypeLiveData.value = deviceType
        // The profile is optional, and without it the activity shows only the type-based banner.
        flowData.deviceAssetsProfile?.let {
            deviceAssetsProfileLiveData.value = it
        }
    }

    fun stepCompletedTapped(activity: Activity) {
        // The template is logged as null when the transmitter has no deviceParams.
        AnalyticsHelper.logYesTapped(supportedDeviceTransmitter.trasmitterId, supportedDeviceTransmitter.deviceParams?.template, deviceType)
        val intent = PutBatteriesBackActivity.buildIntent(activity, flowData)
        // The unchanged flow data is forwarded, so the next step works with the same bond and
        // device, and the request code is 0.
        activity.startActivityForResult(intent, 0)
    }

    fun helpTapped(context: Context) {
        AnalyticsHelper.logGetHelpTapped(supportedDeviceTransmitter.trasmitterId, supportedDeviceTransmitter.deviceParams?.template, deviceType)
        // Opens a fixed video ID through YoutubeHelper using the context passed in.
        YoutubeHelper.playInYoutube("Zd9i1hV_Jdg", context)
    }
}
