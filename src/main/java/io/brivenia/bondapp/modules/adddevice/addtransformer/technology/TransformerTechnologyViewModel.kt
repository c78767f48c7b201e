/*
 * Runs the transformer technology step of a device-add flow. It reads flow data from the launching
 * intent, loads the transformer's current tap modes from the device, and exposes one unified mode
 * and a banner image through LiveData. On Continue, it writes the chosen mode to every known tap,
 * re-reads the device shadow, saves it to the local database, and opens Wi-Fi setup or per-tap
 * settings depending on whether the shadow reports a unified mode. setupWithIntent must succeed
 * first, because the load and continue paths read the lateinit flowData and bondID. Loading flags,
 * errors and subscriptions use the base class's LiveData and composite disposable.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.technology

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.modules.adddevice.addtransformer.tapsettings.TapSettingsActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.bannerResourceOr
import io.brivenia.bondapp.shared.extensions.toUnifiedMode
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.TapMode
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

/**
 * View Model for the Transformer Technology screen of the Transformer add flow.
 */
class TransformerTechnologyViewModel(app: Application) : AddDeviceViewModel(app) {
    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    /**
     * Holds the tap count from the last successful load. It stays 0 if loading failed or returned
     * no tap list, and 0 makes updateTransformerAndContinue refuse to write.
     */
    private var tapCount = 0

    /**
     * Holds null until loading finishes or when toUnifiedMode gives null for the loaded taps.
     * Continuing while it is null goes straight to per-tap settings.
     */
    val selectedTapModeLiveData = MutableLiveData<TapMode?>()
    val deviceImageLiveData = MutableLiveData<Int>()

    /**
     * Setup the ViewModel with a provided intent containing the required flow data and the user's
     * Bond ID. Closes the screen if the intent passed is invalid.
     */
    fun setupWithIntent(intent: Intent) {
        val flowDataJsonString = intent.getStringExtra("device_add_flow_data")
        val flowData = flowDataJsonString?.let { DeviceAddFlowData.fromJsonString(it) }
        if (flowData == null) {
            // Each failure path closes the screen and returns before the lateinit fields are
            // assigned, so nothing later reads them uninitialised.
            onCleared()
            closeScreenLiveData.value = true
            // Frame 0 of a new Throwable is this method at this point, which gives a file:line
            // location for the error report.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        this.flowData = flowData

        val bondID = flowData.bondID
        if (bondID == null) {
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

        this.bondID = bondID

        // Uses the brand's banner when the flow's asset profile supplies one, and the transformer
        // banner otherwise.
        val imageResource = flowData.embeddedBrandAssetsProfile.bannerResourceOr(R.drawable.banner_transformer)
        deviceImageLiveData.value = imageResource

        // Load Transformer Information
        loadTransformerInfo()
    }

    /**
     * Update the currently selected [TapMode].
     */
    fun onTapModeSelected(tapMode: TapMode?) {
        this.selectedTapModeLiveData.value = tapMode
    }

    /**
     * Triggered when the Continue button is tapped. Updates the transformer information for the
     * selected tap and moves the user to the next step in their assigned flow.
     */
    fun onContinueButtonTapped(activity: AddDeviceActivity) {
        val selectedTapMode = selectedTapModeLiveData.value
        if (selectedTapMode == null) {
            // A null selection is logged as "mixed" and skips the device write entirely.
            AnalyticsHelper.logTransformerTechnologySelected("mixed")
            goToTapSettings(activity)
            return
        }

        updateTransformerAndContinue(activity, selectedTapMode)
    }

    private fun loadTransformerInfo() {
        baseLoadingLiveData.value = true

        val disposable = BondSDK.communication.getTransformerInfo(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { baseLoadingLiveData.value = false }
            .subscribe(
                {
                    // Keeps the list size so the update can send one entry per tap.
                    tapCount = it.tapMode?.size ?: 0
                    // Reduces the per-tap list to a single mode for preselection.
                    selectedTapModeLiveData.value = it.tapMode?.toUnifiedMode()
                },
                {
                    BondLogger.reportError(it)
                    snackbarErrorLiveData.value =
                        it.bondErrorDescriptionOrNull ?: app.getString(R.string.error_communicating_with_device)
                }
            )

        compositeDisposable.add(disposable)
    }

    private fun updateTransformerAndContinue(activity: AddDeviceActivity, tapMode: TapMode) {
        baseLoadingLiveData.value = true

        /* No taps are known, e.g. when loading the transformer info failed */
        if (tapCount == 0) {
            baseLoadingLiveData.value = false
            snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)

            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Transformer has no taps configured",
                LoggerFakeException("Transformer has no taps configured"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // Repeats the chosen mode once per tap. For example, tapCount 3 with mode M gives [M, M,
        // M].
        val tapModeList = (1..tapCount).map { tapMode }

        // The steps run in order: write the taps, fetch the fresh shadow, then persist it while
        // passing the same shadow downstream. A failure at any step skips the rest and goes to the
        // error handler.
        val disposable = BondSDK.communication
            .updateTransformer(bondID, null, null, tapModeList, null, null, null)
            .toSingle()
            .flatMap { BondSDK.communication.getBondShadow(bondID) }
            .flatMap { bondShadow -> BondSDK.database.insertOrUpdate(bondShadow).toSingleDefault(bondShadow) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { baseLoadingLiveData.value = false }
            .subscribe(
                { bondShadow ->
                    val bondShadowTapMode = bondShadow.transformerInfo?.tapMode?.toUnifiedMode()
                    // A unified mode in the stored shadow means the single mode took effect, so
                    // the flow moves on to Wi-Fi. Otherwise the user must configure taps
                    // individually.
                    if (bondShadowTapMode != null) {
                        AnalyticsHelper.logTransformerTechnologySet(tapMode = tapMode.value, successful = true)
                        goToSetupWifi(activity)
                    } else {
                        AnalyticsHelper.logTransformerTechnologySet(tapMode = tapMode.value, successful = false)
                        goToTapSettings(activity)
                    }
                },
                { error ->
                    AnalyticsHelper.logTransformerTechnologySet(tapMode = tapMode.value, successful = false)
                    BondLogger.reportError(error)
                    // Only a BondResponseException with status 409 shows its own message. Other
                    // statuses and all other error types show the generic communication error.
                    snackbarErrorLiveData.value = (error as? BondResponseException)?.let {
                        if (it.statusCode == 409) {
                            error.message
                        } else {
                            app.getString(R.string.error_communicating_with_device)
                        }
                    } ?: run {
                        app.getString(R.string.error_communicating_with_device)
                    }
                }
            )

        compositeDisposable.add(disposable)
    }

    private fun goToSetupWifi(activity: AddDeviceActivity) {
        // Both navigation helpers pass the current flowData on, with request code 0.
        activity.startActivityForResult(
            SetupWifiActivity.buildIntent(activity, flowData),
            0
        )
    }

    private fun goToTapSettings(activity: AddDeviceActivity) {
        activity.startActivityForResult(TapSettingsActivity.buildIntent(activity, flowData), 0)
    }
}
