/*
 * Drives the add-device step where the user unlocks the device so the app can get an authenticated
 * connection to it. setupWithIntent must run first: it reads the flow data and bondID from the
 * intent, then publishes on-screen instructions and brand assets. If either value is missing, it
 * closes the screen and reports the error instead. onResume starts a background chain that waits
 * until the device is unlocked, gets a token, syncs the device shadow and checks firmware. That
 * chain ends on the firmware update screen or by marking the device authenticated. showNextStep
 * relies on the shadow that this chain stores.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.authconnection

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports.ConfigureDevicePortsActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.multideviceresume.SBBMultiDeviceSetupResumeActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.testdevice.TestDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.info.BondSidekickInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class AuthConnectionViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Text resources and an optional animation name for the unlock instructions; a null animation
     * name means none was chosen.
     */
    data class AuthConnectionState(
        @StringRes val titleRes: Int,
        @StringRes val subtitleRes: Int,
        val animationName: String? = null
    ) {
        companion object {
            fun from(bondID: String): AuthConnectionState {
                // Reads bondID at index 1 and index 4 whatever the device type, so bondID needs at
                // least five characters or this throws StringIndexOutOfBoundsException.
                val isWallDevice = bondID[1] == 'W'
                val cfModel = bondID[4]
                // A serial that BondType cannot classify is treated as a ceiling fan rather than a
                // generic device.
                return when (BondType.fromSerial(bondID) ?: BondType.SBB_CEILING_FAN) {
                    BondType.SBB_CEILING_FAN -> configureForCeilingFan(isWallDevice, cfModel)
                    BondType.SBB_LIGHTS -> configureForLights(isWallDevice)
                    // Heaters pass no model, so they get the wall dimmer animation.
                    BondType.SBB_HEATER -> configureForWallDevice()
                    BondType.SBB_PLUG -> configureForPlug()
                    BondType.MATE -> configureForMate()
                    BondType.FIREFLY_AURA, BondType.FIREFLY_PIXEL -> configureForFirefly()
                    else -> configureForGenericDevice()
                }
            }

            /**
             * Only ceiling fans with 'W' at index 1 get wall-switch text; the rest get the generic
             * remote-control instructions.
             */
            private fun configureForCeilingFan(isWallDevice: Boolean, cfModel: Char): AuthConnectionState {
                return when {
                    // For a model char such as 'C', getCeilingFanAnimation returns null, so
                    // configureForWallDevice falls back to the dimmer animation.
                    isWallDevice -> configureForWallDevice(specificAnimation = getCeilingFanAnimation(cfModel))
                    else -> configureForGenericDevice()
                }
            }

            private fun configureForLights(isWallDevice: Boolean): AuthConnectionState {
                return when {
                    isWallDevice -> configureForWallDevice()
                    else -> AuthConnectionState(
                        titleRes = R.string.get_close_to_your_device,
                        subtitleRes = R.string.press_and_hold_power_lights,
                        animationName = "sbb_smart_light_unlock"
                    )
                }
            }

            /**
             * A non-null specificAnimation wins, and wallDeviceModel is then ignored.
             */
            private fun configureForWallDevice(
                specificAnimation: String? = null,
                wallDeviceModel: Char? = null
            ): AuthConnectionState {
                val animation = specificAnimation ?: getWallDeviceAnimation(wallDeviceModel)
                return AuthConnectionState(
                    titleRes = R.string.get_close_to_your_wall_switch,
                    subtitleRes = R.string.press_and_hold_power_wall_switch,
                    animationName = animation
                )
            }

            private fun configureForPlug(): AuthConnectionState {
                return AuthConnectionState(
                    titleRes = R.string.get_close_to_your_smart_plug,
                    subtitleRes = R.string.press_and_hold_power_smart_plug,
                    animationName = "sbb_smart_plug_unlock"
                )
            }

            private fun configureForMate(): AuthConnectionState {
                return AuthConnectionState(
                    titleRes = R.string.grab_your_mate,
                    subtitleRes = R.string.press_and_hold_up_button,
                    animationName = "mate_unlock"
                )
            }

            private fun configureForFirefly(): AuthConnectionState {
                return AuthConnectionState(
                    titleRes = R.string.get_close_to_your_device,
                    subtitleRes = R.string.tap_pair_setup_button,
                    animationName = "firefly_unlock"
                )
            }

            private fun configureForGenericDevice(): AuthConnectionState {
                return AuthConnectionState(
                    titleRes = R.string.grab_your_remote_control,
                    subtitleRes = R.string.press_and_hold_power_default,
                    animationName = "sbb_generic_unlock"
                )
            }

            private fun getCeilingFanAnimation(cfModel: Char): String? {
                return when (cfModel) {
                    'A' -> "sbb_cf_wall_four_unlock"
                    'D' -> "sbb_cf_wall_three_unlock"
                    'B' -> "sbb_cf_wall_six_unlock"
                    else -> null
                }
            }

            /**
             * Only 'B' selects the switch animation; null or any other char gives the dimmer
             * animation.
             */
            private fun getWallDeviceAnimation(model: Char?): String {
                return when (model) {
                    'B' -> "sbb_wall_switch_unlock"
                    else -> "sbb_wall_dimmer_unlock" // Default for heaters and other wall devices
                }
            }
        }
    }

    val brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()
    val deviceAuthenticatedLiveData = MutableLiveData<Boolean>()
    val showDisconnectRequiredLiveData = MutableLiveData<Boolean>()
    val screenStateLiveData = MutableLiveData<AuthConnectionState>()

    /**
     * These lateinit fields stay unset if setupWithIntent returns early, and any later read of
     * them then throws UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var flowData: DeviceAddFlowData
    /**
     * Assigned only when the authentication chain syncs the shadow, so showNextStep must not run
     * before that.
     */
    private lateinit var bondShadow: BondShadow

    fun setupWithIntent(intent: Intent?) {
        val localFlowData = intent?.getStringExtra("device_add_flow_data")
            ?.let { DeviceAddFlowData.fromJsonString(it) }

        when (localFlowData) {
            is DeviceAddFlowData -> {
                flowData = localFlowData
            }
            else -> {
                // Returns before bondID is set, so nothing else on this screen may run after this
                // path.
                onCleared()
                closeScreenLiveData.value = true
                // Report with the call-site location
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Flow data is null",
                    LoggerFakeException("Flow data is null"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }
        }

        val localBondID = flowData.bondID
        when (localBondID) {
            is String -> {
                bondID = localBondID
            }
            else -> {
                onCleared()
                closeScreenLiveData.value = true
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "BondID is null",
                    LoggerFakeException("BondID is null"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }
        }

        // The instruction state is computed once here from the serial and never changes during
        // polling.
        screenStateLiveData.value = AuthConnectionState.from(bondID)

        // Setup brand assets
        flowData.embeddedBrandAssetsProfile?.let {
            brandAssetsProfileLiveData.value = it
        }
    }

    fun onResume(activity: AppCompatActivity) {
        // Runs on every resume, and authenticateSBB clears earlier subscriptions first, so only
        // one polling chain runs at a time.
        authenticateSBB(activity)
    }

    @VisibleForTesting
    internal fun setStateForTest(bondID: String, flowData: DeviceAddFlowData, bondShadow: BondShadow) {
        this.bondID = bondID
        this.flowData = flowData
        this.bondShadow = bondShadow
    }

    fun showNextStep(activity: Activity) {
        // The checks are applied in order Firefly, multi-device SBB, then Mate, and the first
        // match picks the next screen.
        val isFirefly = BondType.fromSerial(bondID)?.isFirefly ?: false
        // Counts as multi-device only for SBB flows whose synced shadow lists more than one
        // device.
        val isSBBMulti = AddDeviceType.fromBondID(bondID) == AddDeviceType.SBB && bondShadow.devices.size > 1
        val isMate = BondType.fromSerial(bondID) == BondType.MATE

        val intent: Intent = when {
            isFirefly -> ConfigureDevicePortsActivity.buildIntent(activity, flowData)
            isSBBMulti -> SBBMultiDeviceSetupResumeActivity.buildIntent(activity, flowData, null)
            isMate -> BondSidekickInfoActivity.buildIntent(activity, flowData)
            else -> TestDeviceActivity.buildIntent(activity, flowData, null)
        }

        activity.startActivityForResult(intent, 0)
        // Clears any remaining subscriptions so authentication stops once the flow moves on.
        compositeDisposable.clear()
    }

    fun getHelpTapped() {
        // Only asks the screen to confirm; the flow is left when confirmGetHelpTapped runs.
        showDisconnectRequiredLiveData.value = true
    }

    fun confirmGetHelpTapped(activity: AddDeviceActivity) {
        // Sets the help flag before closing the flow.
        ZendeskHelper.shouldShowHelp = true
        activity.finishAndCloseFlow()
    }

    private fun authenticateSBB(activity: Activity) {
        compositeDisposable.clear()

        val disposable =
            Observable.interval(2, TimeUnit.SECONDS)
                .flatMap {
                    BondSDK.communication.isLocked(bondID)
                        .toObservable()
                }
                .filter { !it }
                .firstOrError()
                .flatMapMaybe { BondSDK.communication.getToken(bondID ) }
                .retry()
                .doOnSuccess { baseLoadingLiveData.postValue(true) }
                .flatMapSingle {
                    BondHelper.getAndSyncShadow(bondID)
                }
                .flatMap { shadow ->
                    bondShadow = shadow
                    val version = shadow.version
                    // A shadow with no version skips the firmware check and counts as not needing
                    // an upgrade.
                    if (version == null) {
                        Single.just(false)
                    } else {
                        BondSetupHelper.checkIfNeedsUpgrade(
                            context = activity,
                            version = version,
                            bondID = shadow.bondID
                        ).doOnError { e -> BondLogger.logError(e) }
                            .onErrorReturn { false }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ needsUpgrade ->
                    baseLoadingLiveData.value = false
                    val version = bondShadow.version
                    // The upgrade screen opens only when an upgrade is needed and a firmware
                    // target is known. For example, needsUpgrade true with a null firmwareTarget
                    // reports the device as authenticated instead.
                    if (needsUpgrade && version?.firmwareTarget != null) {
                        showUpgradeScreen(activity, version)
                    } else {
                        deviceAuthenticatedLiveData.value = true
                    }

                }, { error ->
                    baseLoadingLiveData.value = false
                    // Reports failure to the screen with the error message; polling does not
                    // restart until the next onResume.
                    deviceAuthenticatedLiveData.value = false
                    snackbarErrorLiveData.value = error.localizedMessage
                    BondLogger.reportError(error)
                })

        compositeDisposable.add(disposable)
    }

    private fun showUpgradeScreen(activity: Activity, version: BondVersion) {
        // Opens the local firmware update with an access-point connection required, passing the
        // same flow data on.
        val intent = LocalFirmwareUpdateActivity.buildIntent(
            context = activity,
            flowData = flowData,
            requiresAPConnection = true,
            version = version
        )
        // The result uses request code 0, as showNextStep does.
        activity.startActivityForResult(intent, 0)
    }
}
