/*
 * Runs the test step of the add-device flow, where the user checks that the new device responds.
 * setupWithIntent must run first, because it fills the lateinit bondID and flowData that every
 * later call reads. startObserving then subscribes to the bond shadow. Each shadow assigned to
 * bondShadow rebuilds the UI through onShadowUpdated: Firefly bonds get a generated remote list,
 * and other bonds get a single power button inside a TestDeviceState. User actions send a command
 * through BondSDK, fetch a synced shadow and assign it, so every change reaches the UI along that
 * same path.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.testdevice

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.calibrationintro.FireflyPixelCalibrationIntroActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteRangeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteShadeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteState
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.FireflyPixelStripConfig
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceActorShadow
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.dataclasses.BondPortsMeta
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.Port
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondsdk.BondSDK

class TestDeviceViewModel(app: Application) : BaseViewModel(app) {
    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()

    var showFeedbackButtonsStateLiveData = MutableLiveData<Boolean>()
    var errorLiveData = MutableLiveData<String>()
    var showDisconnectRequiredLiveData = MutableLiveData<Boolean>()
    /**
     * Raw state map of device "1", published only for bonds that are not Firefly.
     */
    var deviceStateLiveData = MutableLiveData<HashMap<String, Any>>()

    // Set values to update the UI
    private var fireflyDeviceState: HashMap<String, Any>? = null
    /**
     * The last published Firefly cells. A new list is compared against this one to choose between
     * replacing the list and refreshing the existing cells in place.
     */
    private var fireflyRemoteControls: List<RemoteControlCell> = listOf()
    val fireflyRemoteControlsLiveData = MutableLiveData<List<RemoteControlCell>>()
    val testDeviceStateLiveData = MutableLiveData<TestDeviceState>()

    /**
     * Every action and every shadow lookup in this class addresses device "1" on the bond.
     */
    private val deviceID = "1"

    private lateinit var bondID: String
    private lateinit var flowData: DeviceAddFlowData
    /**
     * Every assignment, including null, runs onShadowUpdated, which returns early when the shadow
     * is null.
     */
    private var bondShadow: BondShadow? = null
        set(value) {
            field = value
            onShadowUpdated()
        }
    /**
     * Blocks repeated taps while the port lookups for pixel calibration are in flight. doFinally
     * clears it on success, on error and on dispose.
     */
    private var isOpeningPixelCalibration = false

    /**
     * Kept apart from compositeDisposable so the shadow observation can be stopped or restarted on
     * its own. It is also added to the composite, so clearing the composite ends it too.
     */
    private var observeShadowDisposable: Disposable? = null

    // region Setup

    fun setupWithIntent(intent: Intent) {
        // Set flowData
        flowData = intent.getStringExtra("device_add_flow_data")?.let { flowDataString ->
            DeviceAddFlowData.fromJsonString(flowDataString)
        } ?: return alertErrorAndFinish("Flow data is null")

        // Set bondID
        bondID = flowData.bondID ?: return alertErrorAndFinish(("BondID is null"))

        // The brand profile is published only when the flow data carries one. Otherwise the
        // LiveData keeps no value.
        flowData.embeddedBrandAssetsProfile?.let { brandAssetsProfile ->
            brandAssetsProfileLiveData.value = brandAssetsProfile
        }

        // Stays on until observeBondShadow delivers its first shadow or an error, and both of
        // those clear it.
        baseLoadingLiveData.value = true
    }

    fun startObserving() {
        // Reads the lateinit bondID, so calling this before setupWithIntent has set it throws.
        observeBondShadow()
    }

    fun showNextStep(activity: Activity) {
        // Request code 0. Any result is handled by the activity, not here.
        activity.startActivityForResult(
            SetupInfoActivity.buildIntent(activity, flowData),
            0
        )
        // Disposes the shadow observation and any in-flight actions. Their doOnDispose hooks reset
        // the loading flags, and the composite stays usable if observation is started again.
        compositeDisposable.clear()
    }

    // endregion

    // region User Actions

    fun onButtonClicked(remoteButton: RemoteButton) {
        // Buttons without an action do nothing.
        val action = remoteButton.action ?: return
        compositeDisposable.add(
            BondSDK.communication
                .executeAction(bondID, deviceID, action, null)
                .flatMap {
                    // The shadow is fetched only after the action emits, so the UI reflects the
                    // device's state after the command.
                    BondHelper.getAndSyncShadow(bondID).toMaybe()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { remoteButton.isLoading = true }
                .doOnDispose { remoteButton.isLoading = false }
                .subscribe({ shadow ->
                    showFeedbackButtonsStateLiveData.value = true
                    remoteButton.isLoading = false
                    // Going through the setter rebuilds the remote from the new shadow.
                    bondShadow = shadow
                }, { error ->
                    remoteButton.isLoading = false
                    // In this path failures are only logged. No error message is shown, unlike
                    // executeFireflyAction.
                    BondLogger.logError(error)
                })
        )
    }
    //region Help

    fun getHelpTapped() {
        // Asks the UI to confirm before the flow is left. The confirmation then comes back through
        // confirmGetHelpTapped.
        showDisconnectRequiredLiveData.value = true
    }

    fun confirmGetHelpTapped(activity: AddDeviceActivity) {
        ZendeskHelper.shouldShowHelp = true
        // Closes the whole add flow, not just this screen.
        activity.finishAndCloseFlow()
    }

    //endregion


    fun confirmRemoveLightTapped() {
        // The observation is stopped first, so a shadow arriving mid-update cannot clear the
        // loading indicator early.
        observeShadowDisposable?.dispose()
        baseLoadingLiveData.value = true
        // Setting this property to false turns off the device's light feature.
        val propertiesKey = DeviceProperties.Keys.FEATURE_LIGHT.key
        compositeDisposable += BondSDK.communication
            .updateDeviceProperty(bondID, deviceID, propertiesKey, false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AnalyticsHelper.logChangeFeature(
                    successful = true,
                    name = propertiesKey,
                    value = false,
                    bondID = bondID
                )
                // Restarts observation. Its first shadow clears the loading indicator and rebuilds
                // the UI without the light.
                observeBondShadow()
            }, { error ->
                AnalyticsHelper.logChangeFeature(
                    successful = false,
                    name = propertiesKey,
                    value = false,
                    bondID = bondID
                )
                BondLogger.logError(error)
                baseLoadingLiveData.value = false
                // The SDK's error description is preferred, with the generic communication error
                // as the fallback.
                errorLiveData.value = error.bondErrorDescriptionOrNull ?: app.applicationContext.getString(
                    R.string.error_communicating_with_device
                )
            })
    }

    // endregion

    // region Internal methods

    private fun observeBondShadow() {
        // Disposing the previous subscription means repeated calls never leave more than one
        // observation running.
        observeShadowDisposable?.dispose()
        observeShadowDisposable = BondHelper.getAndObserveShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ shadow ->
                baseLoadingLiveData.value = false
                bondShadow = shadow
            }, { error ->
                BondLogger.logError(error)
                baseLoadingLiveData.value = false
                errorLiveData.value = error.bondErrorDescriptionOrNull ?: app.applicationContext.getString(
                    R.string.error_communicating_with_device
                )
            })
        // Added to the composite so that showNextStep's clear() also stops it.
        observeShadowDisposable?.let { compositeDisposable += it }
    }

    private fun onShadowUpdated() {
        val shadow = bondShadow ?: return
        // Nothing is rebuilt when the shadow, its devices map or device "1" is missing.
        val device = (shadow.devices ?: return)[deviceID] ?: return

        // The mode is decided from the bond serial, not from the device itself.
        if (isFireflyMode()) {
            refreshFireflyRemote(
                DeviceActorShadow(device, shadow)
            )
        } else {
            // Publish the raw device state
            device.state?.toAnyHashMap()?.run {
                deviceStateLiveData.value = this
            }

            // Build the test remote
            val showPower = device.actions.contains(DeviceActionType.TOGGLE_POWER.value)
            val showLight = device.actions.contains(DeviceActionType.TOGGLE_LIGHT.value)

            // True only when the device has both toggle actions and featureLight is exactly true.
            // For example, both actions with featureLight null gives false, and power alone gives
            // false.
            val shouldShowLight = if (showPower && showLight) {
                device.properties?.featureLight == true
            } else false

            val deviceState = device.state?.toAnyHashMap()

            // A power button is built only for devices that list TOGGLE_POWER. Otherwise
            // powerButton is null.
            val powerButton = if (showPower) {
                RemoteButton.fromAction(DeviceActionType.TOGGLE_POWER.value).apply {
                    // Heaters and ceiling fans get their own label, icon and active colour. Every
                    // other type uses the generic power styling.
                    name = app.getString(when (device.type) {
                        DeviceType.HEATER -> R.string.toggle_heat
                        DeviceType.CEILING_FAN -> R.string.toggle_fan
                        else -> R.string.toggle_power
                    })
                    iconName = when (device.type) {
                        DeviceType.HEATER -> "heater_color"
                        DeviceType.CEILING_FAN -> "fan_color"
                        else -> "power"
                    }
                    feedback = "state.power==1"
                    activatedColorResource = when (device.type) {
                        DeviceType.HEATER -> R.color.heat_red
                        DeviceType.CEILING_FAN -> R.color.azure
                        else -> R.color.remote_control_active_color
                    }
                    // Applies the current state map to the new button when state is present, so it
                    // starts out matching the shadow.
                    deviceState?.let { refreshState(it) }
                }
            } else null

            // Heaters get their own subtitle, hint and positive-button text. Every other type gets
            // the defaults, with no hint.
            testDeviceStateLiveData.value = TestDeviceState(
                shouldShowLight = showLight,
                shouldShowNoLights = shouldShowLight,
                powerButton = powerButton,
                subtitleRes = if (device.type == DeviceType.HEATER) R.string.test_heater_subtitle else R.string.test_device_subtitle,
                hintRes = if (device.type == DeviceType.HEATER) R.string.test_heater_hint else null,
                positiveButtonRes = if (device.type == DeviceType.HEATER) R.string.test_heater_positive_button else R.string.yes_it_works,
            )
        }
    }

    // endregion

    // region Firefly

    fun isFireflyMode(): Boolean {
        val type = BondType.fromSerial(bondID)
        // fromSerial returns null for an unrecognised serial, and that counts as not Firefly.
        return type != null && type.isFirefly
    }

    fun isFireflyPixelMode(): Boolean {
        return BondType.fromSerial(bondID) == BondType.FIREFLY_PIXEL
    }

    @StringRes
    fun getNotWorkingButtonTitleRes(): Int {
        // Pixel bonds offer the colours-don't-match path, which leads to calibration. Other
        // Firefly bonds offer a light-mode change.
        return if (BondType.fromSerial(bondID) == BondType.FIREFLY_PIXEL) {
            R.string.firefly_pixel_colors_dont_match
        } else {
            R.string.firefly_test_change_light_mode
        }
    }

    fun onChangeLightModeTapped(activity: AddDeviceActivity) {
        AnalyticsHelper.logFireflyTestChangeLightMode()
        // Finishes only this activity, unlike confirmGetHelpTapped, which closes the whole flow.
        activity.finish()
    }

    fun onPixelColorsDontMatchTapped(activity: Activity) {
        // A second tap while the lookups are running is ignored.
        if (isOpeningPixelCalibration) return
        isOpeningPixelCalibration = true

        AnalyticsHelper.logFireflyTestChangeLightMode()
        baseLoadingLiveData.value = true

        // A missing port becomes an empty list instead of ending the stream, so the zip below can
        // still complete with a null port.
        val portSingle = BondSDK.communication
            .getPort(bondID, deviceID)
            .map { listOf(it) }
            .toSingle(emptyList())

        val portsMetaSingle = BondSDK.communication
            .getPortsMeta(bondID)

        // Waits for both lookups. A failure in either one goes to the error handler.
        compositeDisposable += Single.zip(
            portSingle,
            portsMetaSingle,
            BiFunction<List<Port>, BondPortsMeta, Pair<Port?, BondPortsMeta>> { ports, meta ->
                Pair(ports.firstOrNull(), meta)
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Runs after success, error or dispose, so the loading indicator and the guard are
                // always reset.
                baseLoadingLiveData.value = false
                isOpeningPixelCalibration = false
            }
            .subscribe({ (port, meta) ->
                val pixelProtocol = port?.pixelProtocol ?: (flowData.pixelProtocol ?: "")
                // The colour order is looked up in the bond's pixelOrder map, keyed by protocol.
                val pixelColorOrder = meta.pixelOrder?.get(pixelProtocol) ?: ""
                val stripConfig = FireflyPixelStripConfig.from(pixelProtocol, pixelColorOrder)
                // When FireflyPixelStripConfig.from finds no config for this pair, an error is
                // shown instead of opening calibration.
                if (stripConfig == null) {
                    errorLiveData.value = app.applicationContext.getString(R.string.firefly_pixel_calibration_open_error)
                } else {
                    activity.startActivity(
                        FireflyPixelCalibrationIntroActivity.buildIntent(
                            activity,
                            flowData,
                            pixelProtocol,
                            pixelColorOrder
                        )
                    )
                }
            }, { error ->
                BondLogger.logError(error)
                errorLiveData.value = app.applicationContext.getString(R.string.firefly_pixel_calibration_open_error)
            })
    }

    private fun refreshFireflyRemote(actorShadow: DeviceActorShadow) {
        val newCells =
            RemoteHelper.buildActorRemote(actorShadow, app.applicationContext)
        // Both values come from the same actor shadow. The state map is compared only when the
        // cell list itself is unchanged.
        val state = actorShadow.state?.toAnyHashMap()

        // Refresh data
        if (newCells != fireflyRemoteControls) {
            fireflyRemoteControls = newCells
            fireflyRemoteControlsLiveData.value = newCells
        } else {
            // With equal cells, the existing cells are refreshed only when the state really
            // changed, so the list is not republished.
            if (state != null && state != fireflyDeviceState) {
                fireflyRemoteControls.forEach {
                    it.refreshState(state)
                }
            }
        }

        // Remembered on every pass, even when null, so the next comparison uses the latest state.
        fireflyDeviceState = state
    }

    fun onFireflyButtonTapped(remoteButton: RemoteButton) {
        // Taps are ignored while this cell's request is in flight.
        if (remoteButton.isLoading) return

        // An ACTIVE button sends action. An INACTIVE one sends deactivatedAction, falling back to
        // action. If the result is null, nothing is sent.
        val action = when (remoteButton.buttonState) {
            RemoteControlState.ACTIVE -> remoteButton.action
            RemoteControlState.INACTIVE -> remoteButton.deactivatedAction ?: remoteButton.action
        } ?: return

        executeFireflyAction(
            action = action,
            argument = remoteButton.argument,
            cell = remoteButton
        )
    }

    fun onFireflySliderMoved(remoteSlider: RemoteSlider, value: Int) {
        val oldButtonState = remoteSlider.buttonState
        // Captured before sending and written back by errorCallback if the request fails.
        val oldValue = remoteSlider.value

        // Save old state so that we can restore it if error occurs
        executeFireflyAction(remoteSlider.action, value, remoteSlider) {
            // This callback is called when some error occurred
            remoteSlider.buttonState = oldButtonState
            remoteSlider.value = oldValue
        }
    }

    fun onFireflyShadeSliderMoved(remoteShadeSlider: RemoteShadeSlider, value: Int) {
        // Stored as a Long so it can be assigned straight back to sliderState.value on failure.
        val oldValue = remoteShadeSlider.sliderState.value.toLong()

        executeFireflyAction(remoteShadeSlider.action, value, remoteShadeSlider) {
            // This callback is called when some error occurred
            remoteShadeSlider.sliderState.value = oldValue
        }
    }

    fun onFireflyRangeSliderMoved(remoteRangeSlider: RemoteRangeSlider, values: List<Int>) {
        val oldValue = remoteRangeSlider.values

        // The whole list of range values is sent as the action's argument.
        executeFireflyAction(remoteRangeSlider.action, values, remoteRangeSlider) {
            remoteRangeSlider.values = oldValue
        }
    }

    fun onFireflyColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {
        val oldValue = remoteColorPicker.value
        // Only hue and saturation are sent. The HSV's v is not part of the argument.
        val hsvArgument = hashMapOf("h" to hsv.h, "s" to hsv.s)

        executeFireflyAction(remoteColorPicker.action, hsvArgument, remoteColorPicker) {
            remoteColorPicker.value = oldValue
        }
    }

    fun onFireflyMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        if (remoteMomentaryButton.isLoading) return
        // A momentary press sends directivePush and its argument. Without a push directive nothing
        // happens.
        val action = remoteMomentaryButton.directivePush ?: return

        executeFireflyAction(
            action = action,
            argument = remoteMomentaryButton.argument,
            cell = remoteMomentaryButton
        )
    }

    fun onFireflyMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        if (remoteMomentaryButton.isLoading) return

        // The release sends directiveRelease with no argument.
        executeFireflyAction(
            action = remoteMomentaryButton.directiveRelease,
            argument = null,
            cell = remoteMomentaryButton
        )
    }

    fun onFireflyStateChipTapped(remoteState: RemoteState) {
        // State chips trigger no action here. A tap is only reported, together with the chip's
        // icon name.
        reportBondError("Unhandled Firefly state-chip tap (iconName=${remoteState.iconName})")
    }

    private fun executeFireflyAction(
        action: String,
        argument: Any? = null,
        cell: RemoteControlCell? = null,
        errorCallback: () -> Unit = { }
    ) {
        // Loading is shown on the cell when one is given, and screen-wide otherwise.
        val isLoadingCallback: (isLoading: Boolean) -> Unit = { isLoading ->
            if (cell != null) {
                cell.isLoading = isLoading
            } else {
                baseLoadingLiveData.value = isLoading
            }
        }

        // Same chain as onButtonClicked, but failures are also shown to the user and errorCallback
        // rolls the cell back.
        compositeDisposable += BondSDK.communication
            .executeAction(bondID, deviceID, action, argument)
            .flatMap {
                BondHelper.getAndSyncShadow(bondID).toMaybe()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { isLoadingCallback(true) }
            .doOnDispose { isLoadingCallback(false) }
            .subscribe({ shadow ->
                isLoadingCallback(false)
                // After any successful command, the UI is told to offer the works/doesn't-work
                // feedback buttons.
                showFeedbackButtonsStateLiveData.value = true
                bondShadow = shadow
            }, { error ->
                isLoadingCallback(false)
                BondLogger.logError(error)
                errorLiveData.value = error.bondErrorDescriptionOrNull ?: app.applicationContext.getString(
                    R.string.error_communicating_with_device
                )
                // Runs after the error message is set, so the cell reverts to the values captured
                // before the request.
                errorCallback()
            })
    }

    // endregion


    // region Tests

    internal fun setBondIDForTest(serial: String) {
        // Lets tests set the lateinit fields without building an intent.
        bondID = serial
    }

    internal fun setFlowDataForTest(data: DeviceAddFlowData) {
        flowData = data
    }
    // region Skip

    fun onSkipTapped(activity: Activity) {
        // Skipping takes the same navigation as confirming that the device works.
        showNextStep(activity)
    }

    // endregion

    // region Descriptors

    data class TestDeviceState(
        val shouldShowLight : Boolean,
        val shouldShowNoLights : Boolean,
        val powerButton : RemoteButton? = null,
        var subtitleRes : Int = R.string.test_device_subtitle,
        var hintRes : Int? = null,
        var positiveButtonRes : Int = R.string.yes_it_works
    )

    // Reports why the screen cannot go on and closes it.
    private fun alertErrorAndFinish(message: String) {
        /**
         * Creates a synthetic exception so the report carries a stack trace.
         */
        BondLogger.reportError(message, LoggerFakeException(message))
        /**
         * Asks the screen to close. setupWithIntent returns right after this, leaving the
         * remaining setup undone.
         */
        closeScreenLiveData.value = true
    }

    private fun reportBondError(message: String) {
        BondLogger.reportError(message, LoggerFakeException(message))
    }
}
