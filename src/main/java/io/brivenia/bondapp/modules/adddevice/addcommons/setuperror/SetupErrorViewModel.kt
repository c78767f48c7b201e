/*
 * Turns the intent that opened the setup-error screen into one SetupErrorState for the observing
 * view. setupWithIntent must run first: it decodes the flow data JSON and the serialized error,
 * logs the error to analytics, reports a missing brand profile for SBB, then picks the state
 * variant by device type and posts it to stateLiveData. onOkButtonClicked then finishes the
 * activity with the close-flow result.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setuperror

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.ResultCodes

class SetupErrorViewModel(app: Application) : BaseViewModel(app) {

    val stateLiveData = MutableLiveData<SetupErrorState>()

    private lateinit var deviceType: AddDeviceType
    private var embeddedBrand: EmbeddedBrandAssetsProfile? = null
    private var isChangeWifi: Boolean = false
    /**
     * Stays UNKNOWN when the intent has no error extra or one of another type.
     */
    private var errorType: SetupErrorType = SetupErrorType.UNKNOWN

    fun setupWithIntent(intent: Intent) {
        val data = intent.getStringExtra("device_add_flow_data")
            ?.let { DeviceAddFlowData.fromJsonString(it) }
        // Without flow data the device counts as a bridge, so a bridge error state is shown.
        deviceType = data?.addDeviceType ?: AddDeviceType.BRIDGE
        embeddedBrand = data?.embeddedBrandAssetsProfile
        // Android 13 (TIRAMISU) added the typed getSerializableExtra; older versions need the
        // deprecated call with a safe cast, which gives null for a wrong type.
        val error = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("error", SetupErrorType::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("error") as? SetupErrorType
        }
        if (error != null) errorType = error
        isChangeWifi = intent.getBooleanExtra("is_change_wifi", false)

        AnalyticsHelper.logSetupError(data?.bondID, errorType)

        if (embeddedBrand == null && deviceType == AddDeviceType.SBB) {
            val logger: LoggerInterface = BondLogger
            // Frame 0 of a fresh stack trace is this method, so the report names this file and
            // line as its location.
            val element = Throwable().stackTrace[0]
            logger.reportError("null brandAssetsProfile for SBB",
                LoggerFakeException("null brandAssetsProfile for SBB"), "${element.fileName}:${element.lineNumber}")
        }

        val state = when (deviceType) {
            AddDeviceType.BRIDGE -> SetupErrorState.BridgeError(errorType, isChangeWifi)
            AddDeviceType.BRIDGE_PRO -> SetupErrorState.BridgeProError(errorType, isChangeWifi)
            AddDeviceType.TRANSFORMER -> SetupErrorState.TransformerError(errorType, isChangeWifi)
            // Sidekick states take no change-Wi-Fi flag and fall back to SHADES when the flow data
            // has no sidekick type.
            AddDeviceType.SIDEKICK -> SetupErrorState.SidekickError(data?.sidekickType ?: SidekickType.SHADES,
                errorType)
            AddDeviceType.SBB -> SetupErrorState.SbbError(embeddedBrand, errorType, isChangeWifi)
            AddDeviceType.REMOTE -> SetupErrorState.RemoteError(data?.deviceAssetsProfile, data?.deviceType, errorType,
                isChangeWifi)
        }

        stateLiveData.value = state
    }

    fun onOkButtonClicked(activity: Activity) = with(activity) {
        // The result code is set before finish so the starting activity receives CLOSE_FLOW.
        setResult(ResultCodes.CLOSE_FLOW)
        finish()
    }
}
