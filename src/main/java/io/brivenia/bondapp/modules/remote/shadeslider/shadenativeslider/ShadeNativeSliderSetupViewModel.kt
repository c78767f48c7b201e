/*
 * Runs a screen where the user tries a shade's action buttons and then turns on the device's
 * position feature. setupWithIntent must run first: it reads the flow data, the bond and device
 * IDs and an optional slider screen from the intent, and requests a close if any required value is
 * missing. onCreate leaves the screen when the slider screen has no action buttons.
 * actionButtonTapped sends each button's action and enables Done after a success, while
 * onFinishButtonTapped writes the property, syncs the shadow and routes to setup-complete or a
 * success screen. Every subscription is added to the base class's compositeDisposable.
 */
package io.brivenia.bondapp.modules.remote.shadeslider.shadenativeslider

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.base.FlowActivity
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.fromJsonString
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.NativeSliderScreen
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class ShadeNativeSliderSetupViewModel(
    app: Application
) : BaseViewModel(app) {

    /**
     * Starts false and becomes true only after an action button call succeeds; nothing in this
     * class sets it back to false.
     */
    var doneEnabledLiveData = MutableLiveData(false)
    val deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()
    val nativeSliderScreenLiveData = MutableLiveData<NativeSliderScreen>()
    val showCloseConfirmationLiveData = MutableLiveData<Boolean>()

    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var flowData: DeviceAddFlowData
    private var isSetupFlow: Boolean = false
    /**
     * Stays null when the intent has no "native_slider_screen" extra, and onCreate then treats it
     * like a screen with no action buttons.
     */
    private var nativeSliderScreen: NativeSliderScreen? = null

    fun setupWithIntent(intent: Intent?) {
        // Each missing-value branch calls onCleared, requests a close and returns early, which
        // leaves the later lateinit fields unset; reading bondID or deviceID afterwards would
        // throw UninitializedPropertyAccessException.
        flowData = intent?.getStringExtra("device_add_flow_data")
            ?.let { DeviceAddFlowData.fromJsonString(it) }
            ?: run {
                onCleared()
                closeScreenLiveData.value = true
                // Report the caller location alongside the error
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Flow data is null",
                    LoggerFakeException("Flow data is null"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }

        bondID = flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.logError("Attempt to start shade slider setup without a bondID")
            return
        }

        deviceID = flowData.deviceID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.logError("Attempt to start shade slider setup without a deviceID")
            return
        }

        // intent cannot be null here, because a null intent makes the safe call above yield null
        // and that branch returns.
        isSetupFlow = intent.getBooleanExtra("is_setup_flow", false)
        flowData.deviceAssetsProfile?.let {
            deviceAssetsProfileLiveData.value = it
        }

        val nativeSliderScreenJson = intent.getStringExtra("native_slider_screen")
        nativeSliderScreen = nativeSliderScreenJson?.let { NativeSliderScreen.fromJsonString(it) }
        nativeSliderScreen?.let {
            nativeSliderScreenLiveData.value = it
        }
    }

    fun onCreate(activity: FlowActivity) {
        // isNullOrEmpty is true both for a null screen and for an empty button list, so a missing
        // extra also leaves the screen.
        if (nativeSliderScreen?.actionButtons.isNullOrEmpty()) {
            BondLogger.logError("Native Slider screen action buttons NULL")
            if (isSetupFlow) {
                val intent = SetupCompleteActivity.buildIntent(activity, flowData)
                // In the setup flow the flow is closed first and the setup-complete screen is
                // started after it; outside the setup flow only this activity finishes.
                activity.finishAndCloseFlow()
                activity.startActivityForResult(intent, 0)
            } else {
                activity.finish()
            }
        }
    }

    fun onFinishButtonTapped(activity: FlowActivity) {
        baseLoadingLiveData.value = true

        // flatMap starts the shadow sync only after the property write emits a value, and an error
        // from either step reaches the single error handler below.
        val enableNativeSliderSingle = BondSDK
            .communication
            .updateDeviceProperty(bondID, deviceID, DeviceProperties.Keys.FEATURE_POSITION.key, true)
            .flatMap { BondHelper.getAndSyncShadow(bondID).toMaybe() }

        val disposable = enableNativeSliderSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Loading is cleared before navigation in both branches, so the spinner never
                // stays on after a success.
                baseLoadingLiveData.value = false
                if (isSetupFlow) {
                    val intent = SetupCompleteActivity.buildIntent(activity, flowData)
                    activity.finishAndCloseFlow()
                    activity.startActivityForResult(intent, 0)
                } else {
                    val title = app.getString(R.string.enable_slider)
                    val rowOne = app.getString(R.string.success)
                    val rowTwo = app.getString(R.string.native_slider_setup_success)
                    val intent = SuccessActivity.buildIntent(
                        context = activity,
                        screenTitle = title,
                        title = rowOne,
                        description = rowTwo,
                        screen = Screens.SHADE_NATIVE_SLIDER_SUCCESS
                    )
                    activity.startActivityForResult(intent, 0)
                }
            }, { error ->
                BondLogger.logError(error)
                baseLoadingLiveData.value = false
                // Falls back to the generic communication error text when the error carries no
                // bond-specific description.
                val errorDescription = error.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.error_communicating_with_device)
                snackbarErrorLiveData.value = errorDescription
            })

        compositeDisposable.add(disposable)
    }

    fun actionButtonTapped(remoteButton: RemoteButton) {
        // Buttons without an action are ignored and nothing is sent.
        val action = remoteButton.action ?: return
        val disposable = BondSDK
            .communication
            .executeAction(bondID, deviceID, action, remoteButton.argument)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { remoteButton.isLoading = true }
            .doOnDispose { remoteButton.isLoading = false }
            .subscribe({
                // Both the success and the error handler reset isLoading, while doOnDispose covers
                // disposal before a result arrives, for example when compositeDisposable is
                // cleared.
                remoteButton.isLoading = false
                // One successful action is enough to enable Done.
                doneEnabledLiveData.value = true
            }, { error ->
                remoteButton.isLoading = false
                val errorDescription = error.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.error_communicating_with_device)
                snackbarErrorLiveData.value = errorDescription
                BondLogger.logError(error)
            })

        compositeDisposable.add(disposable)
    }

    fun onBackPressed(activity: FlowActivity) {
        // During setup, back asks for confirmation instead of leaving; otherwise it closes the
        // whole flow at once.
        if (isSetupFlow) {
            showCloseConfirmationLiveData.value = true
        } else {
            activity.finishAndCloseFlow()
        }
    }
}
