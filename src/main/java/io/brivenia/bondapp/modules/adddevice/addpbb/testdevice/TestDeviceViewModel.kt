/*
 * Runs the screen where the user tests a newly added device on a bridge before moving on in the
 * add-device flow. setupWithIntent must run first, because it reads the bond id and brand profile
 * from the intent, and startObserving then opens the shadow stream. Every shadow that arrives,
 * from the stream or after a button action, is assigned to bondShadow, and its setter calls
 * onShadowUpdated to refresh the device state, the power button and the light flags. Button taps
 * run an action and then resync the shadow. Removing the light updates a device property and then
 * restarts observation.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.testdevice

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondsdk.BondSDK

class TestDeviceViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Stays null when the intent has no profile extra; it is still passed on to SetupInfoActivity
     * in showNextStep.
     */
    private var brandAssetsProfile: EmbeddedBrandAssetsProfile? = null

    // Observers
    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()
    var showFeedbackButtonsStateLiveData = MutableLiveData<Boolean>()
    var errorLiveData = MutableLiveData<String>()
    var showDisconnectRequiredLiveData = MutableLiveData<Boolean>()
    var deviceStateLiveData = MutableLiveData<HashMap<String, Any>>()

    var shouldShowLightLiveData = MutableLiveData<Boolean>()
    var powerButtonLiveData = MutableLiveData<RemoteButton>()
    var shouldShowNoLightsLiveData = MutableLiveData<Boolean>()

    // region Bond
    private val deviceID: String = "1"
    /**
     * Assigned only by setupWithIntent when the intent carries a bond id; any method that reads it
     * before then throws UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private var bondShadow: BondShadow? = null
        set(value) {
            // Every assignment triggers onShadowUpdated, including null or an unchanged shadow, so
            // subscription results must go through the property, not the backing field.
            field = value
            onShadowUpdated()
        }

    // Disposables
    private var observeShadowDisposable: Disposable? = null
    // endregion

    // region Activity Communication
    fun setupWithIntent(intent: Intent) {
        brandAssetsProfile = intent.getParcelableExtra("embedded_brand_assets_profile")

        val tempBondID = intent.getStringExtra("bond_id")
        // Without a bond id the screen is asked to close, and bondID stays uninitialised, so
        // startObserving must not be called afterwards.
        if (tempBondID == null) {
            closeScreenLiveData.value = true
            return
        }
        bondID = tempBondID
        brandAssetsProfile?.let { brandAssetsProfileLiveData.value = it }
        // The spinner stays on until observeBondShadow receives its first shadow or an error.
        baseLoadingLiveData.value = true
    }

    fun startObserving() {
        observeBondShadow()
    }
    // endregion

    // region User Actions
    fun showNextStep(activity: Activity) {
        val intent = SetupInfoActivity.buildIntent(activity, DeviceAddFlowData(bondID = bondID, embeddedBrandAssetsProfile = brandAssetsProfile))
        activity.startActivityForResult(intent, 0)
        // Disposes every subscription in the composite, including shadow observation, so the
        // stream stays stopped while the next screen is shown.
        compositeDisposable.clear()
    }

    fun onButtonClicked(remoteButton: RemoteButton) {
        // Buttons with no action are ignored.
        val action = remoteButton.action ?: return
        // Runs the action, then fetches and syncs a fresh shadow, whose result feeds bondShadow so
        // the UI refreshes without waiting for the stream.
        val disposable = BondSDK.communication.executeAction(bondID, deviceID, action, null)
                .flatMap { BondHelper.getAndSyncShadow(bondID).toMaybe() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { remoteButton.isLoading = true }
                .doOnDispose { remoteButton.isLoading = false }
                .subscribe({
                    showFeedbackButtonsStateLiveData.value = true
                    remoteButton.isLoading = false
                    bondShadow = it
                }, {
                    remoteButton.isLoading = false
                    BondLogger.logError(it)
                })

        compositeDisposable.add(disposable)
    }

    fun getHelpTapped() {
        showDisconnectRequiredLiveData.value = true
    }

    fun confirmGetHelpTapped(activity: AddDeviceActivity) {
        ZendeskHelper.shouldShowHelp = true
        activity.finishAndCloseFlow()
    }

    fun confirmRemoveLightTapped() {
        // Stopping the stream first keeps an incoming shadow from switching the spinner off while
        // the property update is still in flight.
        observeShadowDisposable?.dispose()
        baseLoadingLiveData.value = true

        val lightProperty = DeviceProperties.Keys.FEATURE_LIGHT.key
        val disposable = BondSDK.communication.updateDeviceProperty(bondID, deviceID, lightProperty, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    AnalyticsHelper.logChangeFeature(true, lightProperty, false, bondID)
                    // Observation restarts only after success, and the first new shadow then hides
                    // the spinner.
                    observeBondShadow()

                }, {
                    AnalyticsHelper.logChangeFeature(false, lightProperty, false, bondID)

                    BondLogger.logError(it)
                    baseLoadingLiveData.value = false
                    errorLiveData.value = app.applicationContext.getString(R.string.error_communicating_with_device)
                })

        compositeDisposable.add(disposable)
    }
    // endregion

    // region Bond Operations
    private fun observeBondShadow() {
        // Ensures only one shadow stream is active when this is called again after a light
        // removal.
        observeShadowDisposable?.dispose()
        observeShadowDisposable = BondHelper.getAndObserveShadow(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    bondShadow = it

                }, {
                    BondLogger.logError(it)
                    baseLoadingLiveData.value = false
                    errorLiveData.value = app.applicationContext.getString(R.string.error_communicating_with_device)
                })

        // Also tracked by the composite, so compositeDisposable.clear() in showNextStep stops it.
        observeShadowDisposable?.let { compositeDisposable.add(it) }
    }

    private fun onShadowUpdated() {
        // Returns silently when there is no shadow or it has no entry for deviceID, leaving every
        // LiveData at its previous value.
        val device = bondShadow?.devices?.get(deviceID) ?: return

        // Device State
        device.state?.toAnyHashMap()?.let { deviceStateLiveData.value = it }

        // Power Button
        val shouldShowPowerButton = device.actions.contains(DeviceActionType.TOGGLE_POWER.value)

        // When the device lacks the toggle-power action, powerButtonLiveData is not cleared and
        // keeps any earlier button.
        if (shouldShowPowerButton) {
            val isFan = device.type == DeviceType.CEILING_FAN
            val powerButton = RemoteButton.fromAction(DeviceActionType.TOGGLE_POWER.value)
            powerButton.name = app.getString(if (isFan) R.string.toggle_fan else R.string.toggle_power)
            powerButton.iconName = if (isFan) "fan_color" else "power"
            powerButton.feedback = "state.power==1"
            powerButton.activatedColorResource = if (isFan) R.color.azure else R.color.remote_control_active_color
            // The button's state is refreshed from the same state map sent to deviceStateLiveData,
            // after its feedback expression is set.
            device.state?.toAnyHashMap()?.let { powerButton.refreshState(it) }
            powerButtonLiveData.value = powerButton
        }

        // Light button
        val shouldShowLightButton = device.actions.contains(DeviceActionType.TOGGLE_LIGHT.value)
        shouldShowLightLiveData.value = shouldShowLightButton
        // True only when both conditions hold. For example, a toggle-light action with
        // featureLight true gives true and true, while the same action with featureLight null or
        // false gives true and false.
        shouldShowNoLightsLiveData.value = shouldShowLightButton && device.properties?.featureLight == true
    }
    // endregion

}
