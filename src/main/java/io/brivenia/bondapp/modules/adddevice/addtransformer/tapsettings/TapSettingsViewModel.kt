/*
 * Drives the tap-mode screen for a transformer device, both inside the add-device setup flow and
 * when editing a device already added. setupWithIntent must run first: it picks the mode, takes
 * the device id from flow data or from an extra, and closes the screen with an error report if
 * either is missing. It then sets the banner and loads the current modes from the device.
 * Selections change an in-memory list that is mirrored to LiveData. On continue, the modes are
 * sent, the device shadow is re-read and stored, and the reply is compared with the local choices
 * before moving on.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.tapsettings

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.bannerResourceOr
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.TapMode
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class TapSettingsViewModel(app: Application) : AddDeviceViewModel(app) {

    /**
     * Overwritten by setupWithIntent from the "is_setup_flow" extra, which also falls back to
     * true. It decides whether a save opens Wi-Fi setup or emits saveDone, and whether selections
     * mark hasChanges.
     */
    var isSetupFlow = true

    val tapSettingsLiveData = MutableLiveData<List<TapSetting>>()
    val saveDoneLiveData = MutableLiveData<Boolean>()
    /**
     * Set true only by selections made outside the setup flow; nothing here resets it to false.
     */
    val hasChangesLiveData = MutableLiveData(false)
    val deviceImageLiveData = MutableLiveData<Int>()

    /**
     * Assigned only on the successful paths of setupWithIntent, and read by both network calls, so
     * onContinueButtonTapped must only follow a successful setup.
     */
    private lateinit var bondID: String
    /**
     * Filled only in the setup flow; in edit mode it stays null, so the banner gets its fallback
     * and goToSetupWifi starts nothing.
     */
    private var flowData: DeviceAddFlowData? = null
    /**
     * Holds the working selections; LiveData receives toList copies, so observers never hold this
     * mutable list.
     */
    private var tapSettings = mutableListOf<TapSetting>()

    fun setupWithIntent(intent: Intent) {

        isSetupFlow = intent.getBooleanExtra("is_setup_flow", true)

        if (isSetupFlow) {
            val data = intent
                .getStringExtra("device_add_flow_data")
                ?.let { DeviceAddFlowData.fromJsonString(it) }
            // onCleared is called directly to dispose subscriptions before the screen closes; the
            // throwaway Throwable only records the file and line of this spot for the report.
            if (data == null) {
                onCleared()
                closeScreenLiveData.value = true

                val stack = Throwable().stackTrace[0]
                val errorOrigin = stack.fileName + ":" + stack.lineNumber
                BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), errorOrigin)

                return
            }

            flowData = data
            val flowDataBondID = data.bondID
            if (flowDataBondID == null) {
                onCleared()
                closeScreenLiveData.value = true

                val stack = Throwable().stackTrace[0]
                val errorOrigin = stack.fileName + ":" + stack.lineNumber
                BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), errorOrigin)

                return
            }

            bondID = flowDataBondID

        } else {
            // Edit mode: the device id comes straight from the "bond_id" extra and no flow data is
            // read.
            val tempBondID = intent.getStringExtra("bond_id")
            if (tempBondID == null) {
                onCleared()
                closeScreenLiveData.value = true

                val stack = Throwable().stackTrace[0]
                val errorOrigin = stack.fileName + ":" + stack.lineNumber
                BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), errorOrigin)

                return
            }

            bondID = tempBondID
        }

        // In edit mode flowData is null, so null is passed to bannerResourceOr with the
        // transformer banner as the fallback argument.
        deviceImageLiveData.value =
            (flowData?.embeddedBrandAssetsProfile).bannerResourceOr(R.drawable.banner_transformer)

        loadTapSettings()
    }

    fun onTapModeSelected(tapNumber: Int, mode: TapMode) {
        BondLogger.logDebug("Selected ${mode.value} in Tap $tapNumber")

        // Taps are found by their 1-based tapNumber, not by list position; an unknown number
        // changes nothing and publishes nothing.
        val index = tapSettings.indexOfFirst { it.tapNumber == tapNumber }
        if (index >= 0) {
            tapSettings[index] = tapSettings[index].copy(mode = mode)
            tapSettingsLiveData.value = tapSettings.toList()

            if (!isSetupFlow) {
                hasChangesLiveData.value = true
            }
        }
    }

    fun onContinueButtonTapped(activity: Activity) {

        // Every tap needs a selected mode before saving
        val shouldAbort = tapSettings.any { it.mode == null }
        // any over an empty list is false, so if no taps were loaded the save still runs with an
        // empty mode list.
        if (shouldAbort) {
            snackbarErrorLiveData.value =
                app.getString(R.string.please_select_an_option)
            return
        }

        updateTaps(activity)
    }

    private fun loadTapSettings() {

        baseLoadingLiveData.value = true

        compositeDisposable.add(
            BondSDK.communication.getTransformerInfo(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { baseLoadingLiveData.value = false }
                .subscribe(
                    { transformerInfo ->

                        val tapMode = transformerInfo.tapMode ?: emptyList()
                        // A null or empty mode list from the device still yields three taps with
                        // no mode, so the user must pick each one. For example, two reported modes
                        // give taps 1 and 2 prefilled, and null gives taps 1 to 3 empty.
                        val count = tapMode.size.takeIf { it > 0 } ?: 3

                        // Map to TapSetting
                        tapSettings = (1..count).map { tapNumber ->
                            TapSetting(tapNumber, tapMode.getOrNull(tapNumber - 1))
                        }.toMutableList()

                        tapSettingsLiveData.value = tapSettings.toList()
                    },
                    { error ->
                        BondLogger.reportError(error)

                        // On a failed load the list stays as it was, which is empty on first load.
                        snackbarErrorLiveData.value =
                                app.getString(R.string.error_communicating_with_device)
                    }
                )
        )
    }

    private fun updateTaps(activity: Activity) {

        baseLoadingLiveData.value = true

        // Build list for SDK (excluding nulls)
        val tapModeList = tapSettings.mapNotNull { it.mode }

        // Build formatted list for analytics
        val formattedTapsForAnalytics =
            tapSettings.map { it.mode?.value}
                .filterNotNull()
                .joinToString(", ")

        // Only the tap modes are sent, with every other update field null. The shadow is then
        // fetched, written to the database, and passed on through toSingleDefault, so the
        // subscriber sees it only after storage succeeds.
        compositeDisposable.add(
            BondSDK.communication.updateTransformer(
                bondID,
                null,
                null,
                tapModeList,
                null,
                null,
                null
            )
            .toSingle()
            .flatMap { BondSDK.communication.getBondShadow(bondID) }
            .flatMap { bondShadow ->
                BondSDK.database.insertOrUpdate(bondShadow)
                    .toSingleDefault(bondShadow)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                baseLoadingLiveData.value = false
            }
            .subscribe(
                { bondShadowSDK ->
                    val tapModeSDKList = bondShadowSDK.transformerInfo?.tapMode
                    // If returned model differs from local state show an error
                    val tapModeMatches = tapModesMatch(
                            tapSettings,
                            tapModeSDKList
                    )
                    // Success counts only when the stored shadow reports exactly the local modes;
                    // otherwise the screen stays open with a generic error.
                    if (tapModeMatches) {

                        AnalyticsHelper.logTransformerTapsSet(formattedTapsForAnalytics, true)

                        if (isSetupFlow) {
                            // The cast requires the setup flow to be hosted by an
                            // AddDeviceActivity.
                            goToSetupWifi(activity as AddDeviceActivity)
                        } else {
                            saveDoneLiveData.value = true
                        }
                    } else {
                        AnalyticsHelper.logTransformerTapsSet(formattedTapsForAnalytics, false)

                        snackbarErrorLiveData.value =
                                app.getString(R.string.default_error_message)
                    }
                },
                { error ->
                    AnalyticsHelper.logTransformerTapsSet(formattedTapsForAnalytics, false)

                    BondLogger.reportError(error)
                    // A 409 response shows the message from the exception itself; every other
                    // failure shows the generic communication error.
                    snackbarErrorLiveData.value = when {
                        error is BondResponseException && error.statusCode == 409 -> {
                            error.message
                        }

                        else -> {
                            app.getString(R.string.error_communicating_with_device)
                        }
                    }
                }
            )
        )
    }

    private fun goToSetupWifi(activity: AddDeviceActivity) {
        // With no flow data the method returns and no screen is opened; when one is started, it
        // uses request code 0.
        val data = flowData ?: return
        val intent = SetupWifiActivity.buildIntent(activity, data)
        activity.startActivityForResult(intent, 0)
    }

    private fun tapModesMatch(
        expected: List<TapSetting>,
        returned: List<TapMode>?
    ): Boolean {
        // Modes are compared in order, after nulls are dropped. For example, [A, B] against [A, B]
        // is true, [A, B] against [B, A] is false, and a null reply is false.
        val expectedTaps = expected.mapNotNull { it.mode }
        val returnedTaps = returned ?: return false

        return expectedTaps.size == returnedTaps.size &&
                expectedTaps.zip(returnedTaps).all { it.first == it.second }
    }
}
