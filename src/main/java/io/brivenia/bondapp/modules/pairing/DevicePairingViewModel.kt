/*
 * Runs one step of a device pairing or unpairing flow, driven by extras from the launching Intent,
 * and decides which activity comes next. setupWithIntent must run first, because it fills the
 * lateinit fields that every later call reads. If a required extra is missing, it ends the screen,
 * reports an error and leaves the observables unset. startNextStep first looks for a further pair
 * screen. When none is left, it may check motor firmware, then moves on to limits, the remote test
 * or the success screen. Every activity is started for a result with request code 0.
 */
package io.brivenia.bondapp.modules.pairing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits.SetLimitType
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits.SetLimitsActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.fromJsonString
import io.brivenia.bondapp.shared.extensions.canSetDigitalLimits
import io.brivenia.bondapp.shared.extensions.setLimitTypesOrder
import io.brivenia.bondapp.shared.extensions.successTitleResource
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondble.DeviceBleRepository
import io.brivenia.bondcommons.pokos.PairScreen
import io.brivenia.bondcommons.pokos.PairUnpairFlow
import io.brivenia.bondcommons.pokos.PairingMode
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

/**
 * Open so subclasses can override setupWithIntent and reuse the navigation logic.
 */
open class DevicePairingViewModel(app: Application) : AddDeviceViewModel(app) {

    // flow parameters
    private var selectedFlow: PairUnpairFlow? = null

    /**
     * Assigned in setupWithIntent only after the flow data and bondID are present; reading it
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var flowData: DeviceAddFlowData
    /**
     * Never assigned in this class; while it is null, the firmware check and the digital limits
     * step are both skipped.
     */
    var deviceShadow: DeviceShadow? = null
    /**
     * Overwritten from the "is_setup_flow" extra, which also defaults to true when absent.
     */
    var isSetupFlow: Boolean = true
    lateinit var mode: PairingMode
    lateinit var deviceType: DeviceType
    lateinit var bondID: String
    var deviceAssetsProfile: DeviceAssetsProfile? = null
    /**
     * Current screen in the sequence; null means the flow is at its start, so the next screen
     * looked for has order 1.
     */
    var pairScreen: PairScreen? = null

    // Data
    fun setSupportedDeviceTransmitter(value: SupportedDeviceTransmitter) {
        flowData.supportedDeviceTransmitter = value
    }

    /**
     * When the transmitter is missing, the screen is torn down and told to close, the error is
     * reported, and a fresh empty transmitter is returned so callers can carry on without null
     * checks. Each call that finds null repeats this.
     */
    fun getSupportedDeviceTransmitter(): SupportedDeviceTransmitter {
        val value = flowData.supportedDeviceTransmitter
        return if (value != null) {
            value
        } else {
            val newValue = SupportedDeviceTransmitter()
            onCleared()
            closeScreenLiveData.value = true
            // Throwable().stackTrace[0] points to where that Throwable was built, so the tag gives
            // this file and line as the error's location.
            BondLogger.reportError(
                "Supported shades remote is null",
                LoggerFakeException("Supported shades remote is null"),
                "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}"
            )
            newValue
        }
    }

    // Observables
    var titleLiveData = MutableLiveData<String>()
    var showBannerLiveData = MutableLiveData<Boolean>()
    var deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()
    val deviceTypeLiveData = MutableLiveData<DeviceType>()
    var pairScreenLiveData = MutableLiveData<PairScreen>()

    // Methods
    open fun setupWithIntent(intent: Intent?) {
        if (intent == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}"
            )
            return
        }

        // A missing extra and JSON that parses to null are handled the same way: both end the
        // flow.
        val flowDataJson = intent.getStringExtra("device_add_flow_data")
        val data = (if (flowDataJson != null)
            DeviceAddFlowData.fromJsonString(flowDataJson)
        else
            null)
            ?: run {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError(
                    "Flow data is null",
                    LoggerFakeException("Flow data is null"),
                    "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}"
                )
                return
            }
        // Returning here leaves deviceType, flowData and mode unset and skips refreshObservables,
        // so no LiveData is published.
        bondID = data.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(
                "BondID is null",
                LoggerFakeException("BondID is null"),
                "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}"
            )
            return
        }
        deviceType = data.deviceType ?: DeviceType.GENERIC
        // Assigned only when present, so an earlier profile value stays in place if the new data
        // has none.
        data.deviceAssetsProfile?.let {
            deviceAssetsProfile = it
            deviceAssetsProfileLiveData.value = it
        }
        flowData = data
        // An absent "pair_screen" extra leaves pairScreen null, meaning the first step. An extra
        // that is present but unparseable aborts the flow.
        intent.getStringExtra("pair_screen")?.let { pairScreenJson ->
            pairScreen = PairScreen.fromJsonString(pairScreenJson) ?: run {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError(
                    "Pair screen is null",
                    LoggerFakeException("Pair screen is null"),
                    "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}"
                )
                return
            }
        }
        // API 33 and above use the typed getSerializableExtra overload; older versions cast the
        // result. A missing or mistyped value falls back to UNKNOWN.
        mode = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("mode", PairingMode::class.java)
        } else {
            intent.getSerializableExtra("mode") as? PairingMode?
        } ?: PairingMode.UNKNOWN
        // No fallback here; a null selectedFlow makes startNextStep use the transmitter's own
        // screen lists.
        selectedFlow = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("selected_flow", PairUnpairFlow::class.java)
        } else {
            intent.getSerializableExtra("selected_flow") as? PairUnpairFlow?
        }

        isSetupFlow = intent.getBooleanExtra("is_setup_flow", true)

        // Reached only when every required extra was read, so the observers see consistent values.
        refreshObservables()
    }

    /**
     * Checks run in order and the first match wins: transformer commissioning, then pairing mode,
     * then the setup flag. For example, mode UNKNOWN with isSetupFlow true gives pair_your_device,
     * and with isSetupFlow false gives pair_unpair_device.
     */
    fun setupDefaultTitle() {
        titleLiveData.value = app.getString(
            if (flowData.isTransformerCommissioning == true) {
                R.string.prepare_your_device
            } else if (mode == PairingMode.TOGGLE_PAIR) {
                R.string.pair_unpair_device
            } else if (mode == PairingMode.UNPAIR) {
                R.string.unpair_device
            } else if (mode == PairingMode.BIDIRECTIONAL_PAIR
                || mode == PairingMode.BIDIRECTIONAL_UNPAIR) {
                R.string.prepare_your_device
            } else if (isSetupFlow) {
                R.string.pair_your_device
            } else {
                R.string.pair_unpair_device
            }
        )
    }

    /**
     * A non-null flow replaces selectedFlow for good, so it is also handed on to the next screen's
     * intent.
     */
    fun startNextStep(activity: Activity, flow: PairUnpairFlow? = null) {
        flow?.let {
            selectedFlow = it
        }
        // Screen source, in priority order: the selected flow's screens; for unpair modes, the
        // unpair screens or else the pair screens; otherwise the pair screens.
        var pairScreens: List<PairScreen?>? = selectedFlow?.screens
        if (pairScreens == null) {
            pairScreens = if (mode.isUnpair)
                getSupportedDeviceTransmitter().unpairScreens
                    ?: getSupportedDeviceTransmitter().pairScreens
            else
                getSupportedDeviceTransmitter().pairScreens
        }
        // Looks for order = current order + 1, with a null screen or null order counting as 0. So
        // from order 2 it looks for 3, and from the start it looks for 1. Returning here means the
        // later steps run only when no further screen matches.
        pairScreens?.firstOrNull { it?.order == 1 + (pairScreen?.order ?: 0) }?.let { pairScreen ->
            activity.startActivityForResult(
                DevicePairingActivity.buildIntent(
                    activity,
                    flowData,
                    false,
                    pairScreen,
                    isSetupFlow,
                    mode,
                    selectedFlow
                ),
                0
            )
            return
        }
        // The firmware check needs a firmware version, a firmware target and a motorID, and runs
        // only in the setup flow; any other case goes straight to limits or completion.
        var motorId: String? = null
        deviceShadow?.properties?.firmwareVersion?.let { currentFirmwareVersion ->
            deviceShadow?.properties?.firmwareTarget?.let { firmwareTarget ->
                motorId = deviceShadow?.properties?.motorID
                if (isSetupFlow && motorId != null) {
                    return checkMotorFirmwareAndContinue(
                        motorId!!,
                        currentFirmwareVersion,
                        firmwareTarget,
                        activity
                    )
                }
            }
        }
        continueToLimitsOrCompletion(activity)
    }

    private fun checkMotorFirmwareAndContinue(
        motorId: String,
        currentFirmwareVersion: String,
        firmwareTarget: String,
        activity: Activity
    ) {
        // The check runs on the IO scheduler and its result is handled on the main thread, where
        // LiveData.value may be set; loading is shown until either callback runs.
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondSetupHelper.checkIfNeedsUpgrade(
                context = activity,
                firmwareVersion = currentFirmwareVersion,
                firmwareTarget = firmwareTarget,
                bondID = motorId
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    if (it) {
                        pushMotorFirmwareUpdate(
                            motorId = motorId,
                            currentFirmwareVersion = currentFirmwareVersion,
                            firmwareTarget = firmwareTarget,
                            activity = activity
                        )
                    } else {
                        // An up-to-date motor and a failed check both continue the flow normally,
                        // so a check error never blocks pairing.
                        continueToLimitsOrCompletion(activity)
                    }
                }, { error ->
                    BondLogger.logError(error)
                    baseLoadingLiveData.value = false
                    continueToLimitsOrCompletion(activity)
                })
        )
    }

    /**
     * Starts Bluetooth, then fires a getVersion request whose result is ignored and whose errors
     * are only logged. The firmware update screen opens at once, without waiting for that request.
     */
    private fun pushMotorFirmwareUpdate(
        motorId: String,
        currentFirmwareVersion: String,
        firmwareTarget: String,
        activity: Activity
    ) {
        DeviceBleRepository.instance.startBluetooth(activity)
        compositeDisposable.add(
            BondSDK.communication.getVersion(motorId)
                .subscribeOn(Schedulers.io())
                .subscribe({}, { error ->
                    BondLogger.logError(error)
                })
        )
        activity.startActivityForResult(
            LocalFirmwareUpdateActivity.buildIntent(
                context = activity,
                flowData = flowData,
                firmwareVersion = currentFirmwareVersion,
                firmwareTarget = firmwareTarget,
                fwTargetBondID = motorId,
                isMotorPairingFlow = true
            ), 0
        )
    }

    /**
     * Limits are set only when the shadow allows digital limits, limitsSet is not true (null
     * counts as unset) and the mode is not an unpair mode. The first limit type comes from the
     * shadow's order, else TOP_LIMIT.
     */
    fun continueToLimitsOrCompletion(activity: Activity) {
        if (deviceShadow?.canSetDigitalLimits == true
            && deviceShadow?.properties?.limitsSet != true
            && !mode.isUnpair
        ) {
            activity.startActivityForResult(
                SetLimitsActivity.buildIntent(
                    context = activity,
                    flowData = flowData,
                    setLimitType = deviceShadow?.setLimitTypesOrder?.first()
                        ?: SetLimitType.TOP_LIMIT,
                    isSetupFlow = isSetupFlow,
                ),
                0
            )
        } else {
            // A setup flow ends in the remote command test; any other flow goes directly to the
            // success screen.
            if (isSetupFlow) {
                showTestDevice(activity)
            } else {
                showSuccessActivity(activity)
            }
        }
    }

    private fun showSuccessActivity(activity: Activity) {
        // A mode that is neither pair nor unpair, such as a toggle, gets the combined
        // paired/unpaired wording.
        val pairString = if (mode.isPair)
            app.getString(R.string.paired)
        else if (mode.isUnpair)
            app.getString(R.string.unpaired)
        else
            app.getString(R.string.paired_unpaired)

        activity.startActivityForResult(
            SuccessActivity.buildIntent(
                context = activity,
                screenTitle = app.getString(mode.successTitleResource),
                title = app.getString(R.string.success_exclamation),
                description = app.getString(
                    R.string.pair_unpair_complete_description,
                    pairString
                )
            ),
            0
        )
    }

    /**
     * closeFlowOnBack is true only when the transmitter's pair mode is bidirectional; a missing
     * transmitter or pair mode gives false.
     */
    fun showTestDevice(activity: Activity) {
        activity.startActivityForResult(
            BridgeDeviceTestRemoteCommandsActivity.buildIntent(
                context = activity,
                flowData = flowData,
                closeFlowOnBack = flowData.supportedDeviceTransmitter?.pairMode?.isBidirectional
                    ?: false
            ),
            0
        )
    }

    // Actions
    fun onStepCompletedTapped(activity: Activity) {
        // The analytics event is logged before navigation, and the transmitter getter is called
        // twice here.
        AnalyticsHelper.logYesTapped(
            transmitterId = getSupportedDeviceTransmitter().trasmitterId,
            templateId = getSupportedDeviceTransmitter().deviceParams?.template,
            deviceType = deviceType
        )
        startNextStep(activity)
    }

    fun onHelpTapped(context: Context) {
        AnalyticsHelper.logGetHelpTapped(
            transmitterId = getSupportedDeviceTransmitter().trasmitterId,
            templateId = getSupportedDeviceTransmitter().deviceParams?.template,
            deviceType = deviceType
        )
        // When the current screen names a help article, that article is shown and the method
        // returns; otherwise the generic help activity opens.
        pairScreen?.zendeskHelpArticleId?.toLong()?.let { zendeskId ->
            ZendeskHelper.showArticle(
                context = context,
                articleID = zendeskId
            )
            return
        }
        context.startActivity(HelpActivity.buildIntent(context))
    }

    // End Actions

    // Helpers
    private fun refreshObservables() {
        // The banner shows in any setup flow, and outside setup only when an assets profile was
        // provided.
        showBannerLiveData.value = isSetupFlow || deviceAssetsProfile != null
        deviceTypeLiveData.value = deviceType
        pairScreenLiveData.value = pairScreen
    }
}
