/*
 * Runs the add-device screen where the user tests remote commands on a newly added bridge device
 * and then picks where the flow goes next. setupWithIntent must run first: it restores the flow
 * data, IDs and device type, and publishes a DeviceTestState once the base class setup callback
 * runs. The tap handlers then route by the flow data and the device shadow: to shade slider setup,
 * to limit setting, to a success or complete screen, or back to recording. During transformer
 * commissioning, a repeating keep-alive runs until removal or Done sends the transformer update
 * that ends commissioning.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands

import android.app.Application
import android.content.Intent
import android.os.Build

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits.SetLimitType
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits.SetLimitsActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.adddevice.addtransformer.commissioningsuccess.FixtureCommissioningSuccessActivity
import io.brivenia.bondapp.modules.base.commands.BaseCommandsViewModel
import io.brivenia.bondapp.modules.remote.shadeslider.setup.ShadeSliderSetupActivity
import io.brivenia.bondapp.modules.remote.shadeslider.shadenativeslider.ShadeNativeSliderSetupActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.enums.AnalyticsEventTypes
import io.brivenia.bondapp.shared.enums.LimitsType
import io.brivenia.bondapp.shared.extensions.canSetDigitalLimits
import io.brivenia.bondapp.shared.extensions.setLimitTypesOrder
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.PairingMode
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * Relies on bondID, deviceID, deviceType, deviceShadow and the LiveData fields of
 * BaseCommandsViewModel; the handlers read flowData, which only a successful setupWithIntent
 * assigns.
 */
class BridgeDeviceTestRemoteCommandsViewModel(app: Application) : BaseCommandsViewModel(app) {

    private lateinit var flowData: DeviceAddFlowData
    /**
     * Kept apart from compositeDisposable so the keep-alive alone can be stopped, while
     * compositeDisposable also holds it for general cleanup.
     */
    private var keepAliveDisposable: Disposable? = null
    private var limitsType: LimitsType? = null
    /**
     * Read from the "close_flow_on_back" intent extra, defaulting to true; for shades it picks
     * between the exit-flow prompt and simply closing this screen.
     */
    private var closeFlowOnBack = true

    val deviceTestStateLiveData = MutableLiveData<DeviceTestState>()
    val showExitFlowLiveData = MutableLiveData<Boolean>()

    /**
     * showBottomLayout is false for bidirectional pairing, and showBackAsClose mirrors
     * closeFlowOnBack.
     */
    data class DeviceTestState(
        @StringRes val titleRes: Int,
        @StringRes val bodyRes: Int?,
        @StringRes val secondaryButtonTextRes: Int?,
        val showBottomLayout: Boolean,
        val showBackAsClose: Boolean
    )

    override fun onCommandTransmit() {
        RecordingSessionManager.incrementTested()
    }

    /**
     * If the commissioning keep-alive is still live, it is stopped and the transformer update is
     * sent before the base removal runs. The base removal runs whether that update succeeds or
     * fails, so a failed update never blocks removal.
     */
    override fun onRemoveConfirmed(sidekickID: String?, deviceID: String?) {
        if (keepAliveDisposable != null && !keepAliveDisposable!!.isDisposed) {
            keepAliveDisposable!!.dispose()
            baseLoadingLiveData.value = true

            val disposable = BondSDK.communication.updateTransformer(
                bondID,
                null,
                null,
                null,
                null,
                null,
                false
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ super.onRemoveConfirmed(sidekickID, deviceID) }, { error ->
                BondLogger.logError(error)
                super.onRemoveConfirmed(sidekickID, deviceID)
            })
            compositeDisposable.add(disposable)
            return
        }

        super.onRemoveConfirmed(sidekickID, deviceID)
    }

    /**
     * Each missing value closes the screen and reports an error with the file and line of the
     * reporting call.
     */
    fun setupWithIntent(intent: Intent?) {
        // flow data
        val flowDataJson = intent?.getStringExtra("device_add_flow_data")
        // The two flow-data failures also call onCleared before closing, but the later bondID and
        // deviceID failures do not.
        if (intent == null || flowDataJson == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), "${element.fileName}:${element.lineNumber}")
            return
        }

        val parsedFlowData = DeviceAddFlowData.fromJsonString(flowDataJson)
        if (parsedFlowData == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), "${element.fileName}:${element.lineNumber}")
            return
        }

        flowData = parsedFlowData

        // bond id
        val bondID = flowData.bondID
        if (bondID == null) {
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("bondID is null onCreate!!", LoggerFakeException("bondID is null onCreate!!"), "${element.fileName}:${element.lineNumber}")
            return
        }
        this.bondID = bondID

        // device id
        val deviceID = flowData.deviceID
        if (deviceID == null) {
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("deviceID is null onCreate!!", LoggerFakeException("deviceID is null onCreate!!"), "${element.fileName}:${element.lineNumber}")
            return
        }
        this.deviceID = deviceID

        // assets profile
        flowData.deviceAssetsProfile?.let {
            deviceAssetsProfile = it
            deviceAssetsProfileLiveData.value = it
        }

        // device type
        deviceType = flowData.deviceType ?: DeviceType.GENERIC
        deviceTypeLiveData.value = deviceType

        // limits type
        limitsType = flowData.limitsType

        // pairing mode
        val pairingMode: PairingMode? = (if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("mode", PairingMode::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("mode") as? PairingMode
        }) ?: flowData.supportedDeviceTransmitter?.pairMode
        val isPairModeBidirectional = pairingMode?.isBidirectional == true

        // flags
        shouldShowComplexControls = isPairModeBidirectional || BondType.fromSerial(bondID) == BondType.TRANSFORMER


        var titleRes = R.string.test_your_device
        // Bidirectional pairing gets no body text, matching the hidden bottom layout below.
        var bodyRes: Int? = if (isPairModeBidirectional) null else R.string.test_remote_commands_body
        var secondaryButtonTextRes: Int? = null

        closeFlowOnBack = intent.getBooleanExtra("close_flow_on_back", true)

        if (flowData.supportedDeviceTransmitter?.customPairingFlow == SupportedDeviceTransmitter.CustomPairingFlow.ALLEN_ROTH.value) {
            secondaryButtonTextRes = R.string.it_didn_t_work_let_me_try_again
        }

        // The lambda captures and may overwrite titleRes, bodyRes and secondaryButtonTextRes. A
        // shade with digital limits therefore replaces the custom-flow button text with the
        // adjust-limits text.
        super.setup {

            // Show set limits button for shades with digital limits
            deviceShadow?.let {
                if (it.canSetDigitalLimits) {
                    // A shade without a subtype is treated as a roller shade when choosing the
                    // limit texts.
                    val subtype = it.subtype ?: DeviceSubtype.ROLLER_SHADE
                    titleRes = R.string.test_your_shade_limits
                    bodyRes = SetLimitType.getTestLimitsDescription(app, subtype)
                    secondaryButtonTextRes = SetLimitType.getAdjustLimitsButtonText(app, subtype)
                }
            }

            deviceTestStateLiveData.value = DeviceTestState(
                titleRes = titleRes,
                bodyRes = bodyRes,
                secondaryButtonTextRes = secondaryButtonTextRes,
                showBottomLayout = !isPairModeBidirectional,
                showBackAsClose = closeFlowOnBack
            )
        }

        // commissioning keep alive
        if (flowData.isTransformerCommissioning == true) {
            startCommissioningKeepAlive()
        }
    }

    /**
     * The checks run in a fixed order: transformer commissioning, then a shade with a known course
     * time, then a shade with position mode and a native slider screen. Only when none of these
     * applies does the complete screen show. Each navigating branch finishes this activity and
     * closes the flow before starting the next screen.
     */
    fun onDoneTapped(activity: AddDeviceActivity) {
        val trasmitterId = flowData.supportedDeviceTransmitter?.trasmitterId
        val template = flowData.supportedDeviceTransmitter?.deviceParams?.template
        AnalyticsHelper.logDoneTapped(trasmitterId, template, deviceType)

        if (flowData.isTransformerCommissioning == true) {
            onFixtureDoneButtonClicked(activity)
            return
        }

        deviceShadow?.let {
            // shade with a known course time
            if (it.properties?.courseTime != null) {
                val intent = ShadeSliderSetupActivity.buildIntent(activity, flowData, true)
                activity.finishAndCloseFlow()
                activity.startActivity(intent)
                return
            }

            // shade supporting position mode
            val actions = it.actions
            // Position mode alone is not enough; the transmitter must also supply a
            // nativeSliderScreen, or control falls through to the complete screen.
            if (actions?.contains(DeviceActionType.SET_POSITION_MODE.value) == true) {
                flowData.supportedDeviceTransmitter?.nativeSliderScreen?.let { screen ->
                    val intent =
                        ShadeNativeSliderSetupActivity.buildIntent(activity, flowData, screen, true)
                    activity.finishAndCloseFlow()
                    activity.startActivity(intent)
                    return
                }
                // With no native slider screen configured, the complete screen below is shown.
            }
        }


        RecordingSessionManager.complete("manual")
        showCompleteScreen(activity)
    }

    /**
     * Shades never return to recording from back; every other device type returns to recording
     * with the current flow data.
     */
    fun onBackTapped(activity: AddDeviceActivity) {
        if (deviceType == DeviceType.SHADES) {
            AnalyticsHelper.logBackTapped(AnalyticsEventTypes.BACK_BUTTON)

            if (closeFlowOnBack) {
                showExitFlowLiveData.value = true
            } else {
                closeScreenLiveData.value = true
            }
            return
        }

        closeScreenAndRestartRecording(activity)
    }

    /**
     * Only a shade that can set digital limits opens limit setting. With no device shadow, or one
     * without digital limits, the button returns to recording instead.
     */
    fun onSecondaryBottomButtonTapped(activity: AddDeviceActivity) {
        deviceShadow?.let {
            val canSetDigitalLimits = it.canSetDigitalLimits
            if (!canSetDigitalLimits) {
                return@let
            }

            // Missing limits are reported but do not stop the flow; the set-limits screen still
            // opens.
            val isLimitsSet = it.properties?.limitsSet == true
            if (!isLimitsSet) {
                val errorMessage = "Showing secondary button in BridgeDeviceTestRemoteCommands for Shade With Digital limits, BUT without limit set"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(errorMessage, LoggerFakeException(errorMessage), "${element.fileName}:${element.lineNumber}")
            }

            // Takes the first entry of the device's limit order. A null order falls back to
            // TOP_LIMIT.
            val limitType = it.setLimitTypesOrder?.first() ?: SetLimitType.TOP_LIMIT
            val intent =
                SetLimitsActivity.buildIntent(activity, flowData, limitType, true, true)
            onCleared()
            activity.startActivityForResult(intent, 0)
            return
        }

        closeScreenAndRestartRecording(activity)
    }

    /**
     * The caller gets a RESTART_RECORDING result carrying the flow data as JSON, under the same
     * "device_add_flow_data" key that setupWithIntent reads.
     */
    private fun closeScreenAndRestartRecording(activity: AddDeviceActivity) {
        val trasmitterId = flowData.supportedDeviceTransmitter?.trasmitterId
        val template = flowData.supportedDeviceTransmitter?.deviceParams?.template
        AnalyticsHelper.logBackToRecordingTapped(trasmitterId, template, deviceType)

        val data = Intent()
        data.putExtra("device_add_flow_data", flowData.toJsonString())
        activity.setResult(ResultCodes.RESTART_RECORDING, data)
        activity.finish()
    }

    private fun showCompleteScreen(activity: AddDeviceActivity) {
        val intent = SetupCompleteActivity.buildIntent(activity, flowData)
        activity.finishAndCloseFlow()
        activity.startActivity(intent)
    }

    /**
     * The keep-alive stops before the update, so no refresh runs alongside the request that ends
     * commissioning. The success screen opens only after the transformer acknowledges the update;
     * on error a snackbar is shown instead.
     */
    private fun onFixtureDoneButtonClicked(activity: AddDeviceActivity) {

        if (keepAliveDisposable != null) {
            keepAliveDisposable!!.dispose()
        }

        baseLoadingLiveData.value = true

        val disposable = BondSDK.communication.updateTransformer(
            bondID,
            null,
            null,
            null,
            null,
            null,
            false
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            baseLoadingLiveData.value = false
            showTransformerSuccessScreen(activity)

        }, { error ->
            baseLoadingLiveData.value = false
            BondLogger.logError(error)
            snackbarErrorLiveData.value = app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
        })

        compositeDisposable.add(disposable)
    }

    private fun showTransformerSuccessScreen(activity: AddDeviceActivity) {
        val intent =
            FixtureCommissioningSuccessActivity.buildIntent(activity, flowData)
        activity.startActivityForResult(intent, 0)
    }

    /**
     * Observable.interval(1, 10, SECONDS) first ticks one second after subscribing and then every
     * ten seconds, so refreshes go out at about 1 s, 11 s, 21 s and so on. flatMapMaybe sends a
     * refresh on each tick.
     */
    private fun startCommissioningKeepAlive() {

        // refresh the commissioning test keep-alive every 10 seconds
        val transformerKeepAliveObservable = Observable.interval(
            1,
            10L,
            TimeUnit.SECONDS,
            Schedulers.io()
        ).flatMapMaybe { BondSDK.communication.refreshCommissionTestKeepAlive(bondID) }
            .observeOn(AndroidSchedulers.mainThread())

        // Any error from a refresh ends the whole interval stream, so after one failure no further
        // refreshes are sent. The failure is then logged and shown once.
        val disposable = transformerKeepAliveObservable.subscribe({

            // no action for now
        }, { error ->

            BondLogger.logError(error)
            notifyKeepAliveFailed()
        })

        keepAliveDisposable = disposable
        compositeDisposable.add(disposable)
    }

    private fun notifyKeepAliveFailed() {

        val title = "Title"
        val message = "Message"

        // The title and message are joined with a newline into the single string the snackbar
        // LiveData takes.
        snackbarErrorLiveData.value = "$title\n$message"
    }
}
