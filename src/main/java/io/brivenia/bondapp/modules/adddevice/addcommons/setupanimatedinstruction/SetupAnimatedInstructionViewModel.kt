package io.brivenia.bondapp.modules.adddevice.addcommons.setupanimatedinstruction

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.link.LinkSidekickActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.AnimatedInstructionType
import io.brivenia.bondapp.shared.helpers.BlocklistHelper
import io.brivenia.bondapp.shared.helpers.DeepLinkHelper
import io.brivenia.bondapp.shared.helpers.QRCodeHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

/**
 * ViewModel for the [SetupAnimatedInstructionActivity].
 *
 * This class handles the logic for the animated instruction screen shown during the device setup flow.
 */
class SetupAnimatedInstructionViewModel(app: Application) : BaseViewModel(app) {

    /**
     * LiveData object used by the [SetupAnimatedInstructionActivity] to be notified when the [type] variable changes and then setup the view accordingly.
     */
    val typeLiveData = MutableLiveData<AnimatedInstructionType>()

    private var bondID: String? = null

    /**
     * flowData and type are set only by setupWithIntent. The button handlers read them, and
     * reading them before they are set throws UninitializedPropertyAccessException.
     */
    private lateinit var flowData: DeviceAddFlowData

    private lateinit var type: AnimatedInstructionType

    /**
     * Flag indicating whether the Sidekick from the flow data is on the blocklist.
     */
    private var isOnBlockList: Boolean = false


    // ---

    /**
     * Reads the flow data and the instruction type from the intent and publishes the type through [typeLiveData].
     *
     * @param intent the intent used to launch the screen
     * @param activity the [AddDeviceActivity] that receives the updated flow data
     */
    fun setupWithIntent(intent: Intent, activity: AddDeviceActivity) {
        // A missing extra and JSON that fails to parse are both fatal. The method returns before
        // anything is published to the view.
        val deviceAddFlowDataJson = intent.getStringExtra("device_add_flow_data")
        if (deviceAddFlowDataJson != null) {
            val retrievedDeviceAddFlowData = DeviceAddFlowData.fromJsonString(deviceAddFlowDataJson)
            if (retrievedDeviceAddFlowData != null) {
                flowData = retrievedDeviceAddFlowData
            } else {
                closeDueToFatalError("Flow data is NULL!")
                return
            }
        } else {
            closeDueToFatalError("Flow data is NULL!")
            return
        }
        bondID = flowData.bondID

        val retrievedAnimatedInstructionType = intent.getStringExtra("animation_screen_type")
        if (retrievedAnimatedInstructionType != null) {
            // Only a null extra goes through closeDueToFatalError. A name that matches no
            // AnimatedInstructionType makes valueOf throw IllegalArgumentException.
            type = AnimatedInstructionType.valueOf(retrievedAnimatedInstructionType)
        } else {
            closeDueToFatalError("AnimatedInstructionType is NULL!")
            return
        }

        // A blocklisted Sidekick is removed from the flow data.
        if (BlocklistHelper.isSidekickOnBlocklist(flowData.sidekickID)) {
            // The flag makes the primary button open the find-call screen instead of the QR scan.
            // The cleared flow data is also handed to the activity and passed to every screen
            // built from flowData.
            isOnBlockList = true
            flowData.sidekickID = null
            activity.setFlowData(flowData)
        }

        // Notify the view of 'type' being set so it can setup the corresponding UI.
        typeLiveData.value = type
    }

    /**
     * Called by the view (the [SetupAnimatedInstructionActivity]) whenever the primary button is pressed.
     *
     * @param activity the [BaseActivity] used to start the QR-code scan or the next screen
     */
    fun onPrimaryButtonClicked(activity: BaseActivity) {
        // A new AnimatedInstructionType needs a branch here and in onSecondaryButtonClicked.
        when (type) {
            AnimatedInstructionType.PREPARE_BREEZE_PRO -> {
                if (isOnBlockList) {
                    showFindCall(activity)
                } else {
                    onScanQrCodeRequested(activity)
                }
            }

            AnimatedInstructionType.FIND_CALL_BUTTON -> {
                // The result comes back to SetupAnimatedInstructionActivity.onActivityResult,
                // where code 676 is passed further up.
                activity.startActivityForResult(LinkSidekickActivity.buildIntent(activity, flowData), 0)
            }
        }
    }

    /**
     * Called by the view (the [SetupAnimatedInstructionActivity]) whenever the secondary button is pressed.
     *
     * @param activity the [Activity] used to display the [AnimatedInstructionType.FIND_CALL_BUTTON] version of the [SetupAnimatedInstructionActivity]
     */
    fun onSecondaryButtonClicked(activity: Activity) {
        when (type) {
            AnimatedInstructionType.PREPARE_BREEZE_PRO -> {
                showFindCall(activity)
            }

            // This type is treated as having no secondary action. Reaching this branch is
            // reported, and the user sees the default error dialog.
            AnimatedInstructionType.FIND_CALL_BUTTON -> {
                BondLogger.reportError(
                    "Should never get here!",
                    LoggerFakeException("Should never get here!"),
                    throwableLineMetadata
                )
                baseDialogMessageLiveData.value = app.getString(R.string.default_error_message)
            }
        }
    }

    // ---

    private fun showFindCall(activity: Activity) {
        // Start the same screen again with a different type.
        activity.startActivityForResult(
            SetupAnimatedInstructionActivity.buildIntent(activity, flowData, AnimatedInstructionType.FIND_CALL_BUTTON),
            0)
    }

    /**
     * Starts a QR-code scan and opens the screen the scanned link leads to.
     *
     * @param activity the [BaseActivity] used to start the scan
     */
    private fun onScanQrCodeRequested(activity: BaseActivity) {
        // The first lambda receives the scanned code and the second receives the scan failure. If
        // handleUniversalLink returns null, the code is shown as an invalid QR code. A failed scan
        // shows the default error and is logged.
        QRCodeHelper.scanQrCode(activity, { qrCode ->
            val qrCodeIntent = DeepLinkHelper.handleUniversalLink(activity, qrCode, openUnsupported = false, bondID = bondID)
            if (qrCodeIntent != null) {
                activity.startActivityForResult(qrCodeIntent, 0)
            } else {
                snackbarErrorLiveData.value = app.getString(R.string.invalid_qr_code)
            }
        }, {
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            BondLogger.logError(it)
        })
    }

    // File and line of the reporting call, passed as the tag of reported errors.
    private val throwableLineMetadata: String
        get() = Throwable().stackTrace[1].let { "${it.fileName}:${it.lineNumber}" }

    // Reports why the screen cannot go on and closes it.
    private fun closeDueToFatalError(message: String) {
        BondLogger.reportError(message, LoggerFakeException(message), throwableLineMetadata)
        closeScreenLiveData.value = true
    }
}
