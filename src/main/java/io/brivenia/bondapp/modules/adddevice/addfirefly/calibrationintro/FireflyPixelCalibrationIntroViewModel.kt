/*
 * Reads the calibration intro intent, resolves the strip configuration and bond ID, and builds the
 * body text giving the channel count. Any missing or invalid input clears the view model, asks the
 * activity to close through closeScreenLiveData, and reports an error. In add-device mode the bond
 * ID comes from the serialized flow data, and in settings mode it comes from a plain extra.
 * onContinueTapped depends on a successful setupWithIntent, because it reads the lateinit fields.
 */
package io.brivenia.bondapp.modules.adddevice.addfirefly.calibrationintro

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addfirefly.ledstripcalibration.LedStripColorOrderActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.FireflyPixelStripConfig
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class FireflyPixelCalibrationIntroViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set only on a successful setup; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    lateinit var stripConfig: FireflyPixelStripConfig
        private set
    private var flowData: DeviceAddFlowData? = null

    val descriptionLiveData = MutableLiveData<String>()
    var isSettingsMode = false
        private set

    fun setupWithIntent(intent: Intent) {
        isSettingsMode = intent.getBooleanExtra("is_settings_mode", false)
        val protoName = intent.getStringExtra("firefly_pixel_protocol") ?: ""
        val channelsName = intent.getStringExtra("firefly_pixel_channels") ?: ""
        // Missing extras become empty strings above, and a null result here means the pair does
        // not match a known configuration.
        val stripConfig = FireflyPixelStripConfig.from(protoName, channelsName)
        if (stripConfig == null) {
            val errString = "Firefly pixel strip config invalid: proto=$protoName channels=$channelsName"
            this.onCleared()
            closeScreenLiveData.value = true
            // A fresh Throwable's top stack frame gives this file and line as the reported
            // location.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(errString, LoggerFakeException(errString), "${element.fileName}:${element.lineNumber}")
            return
        } else {
            this.stripConfig = stripConfig
        }
        // Add-device mode: the flow data JSON must parse and must carry a bond ID, and it is kept
        // so it can be passed to the next screen.
        if (!isSettingsMode) {
            val flowData = intent.getStringExtra("device_add_flow_data")?.let { DeviceAddFlowData.fromJsonString(it) }
            if (flowData == null) {
                this.onCleared()
                closeScreenLiveData.value = true
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Flow data is null", LoggerFakeException("Flow data is null"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }
            val bondID = flowData.bondID
            if (bondID == null) {
                this.onCleared()
                closeScreenLiveData.value = true
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "BondID is null in flow data", LoggerFakeException("BondID is null in flow data"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            } else {
                this.bondID = bondID
                this.flowData = flowData
            }
        } else {
            // Settings mode: the bond ID comes straight from the extra, and flowData stays null.
            val bondID = intent.getStringExtra("bond_id")
            if (bondID == null) {
                this.onCleared()
                closeScreenLiveData.value = true
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "BondID is null in settings mode", LoggerFakeException("BondID is null in settings mode"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            } else {
                this.bondID = bondID
            }
        }
        // The channel count fills the subtitle's format argument, so a four-channel config shows
        // 4.
        descriptionLiveData.value = app.getString(
            R.string.firefly_pixel_calibration_intro_subtitle, stripConfig.channels.size
        )
    }

    fun onContinueTapped(activity: Activity) {
        // The colour order screen starts from the config's default pixel order; flowData is null
        // in settings mode.
        val intent = LedStripColorOrderActivity.buildIntent(
            activity, bondID, stripConfig.proto, stripConfig.defaultPixelOrder,
            isSettingsMode, flowData
        )
        activity.startActivity(intent)
        // Finishing here means going back from the colour order screen skips this intro.
        activity.finish()
    }
}
