/*
 * Drives the screen shown when a device add flow completes. setupWithIntent must run first: it
 * parses the flow data extra and, if the data or its bond ID is missing, closes the screen and
 * reports an error. Otherwise it fills the message, banner and add-another LiveData and logs
 * analytics. onResume then starts a single Firefly upsell eligibility check, whose result is
 * posted once until onPairingUpsellPresented clears it. onAddAnotherClicked restarts Graber
 * discovery, or reads the shadow to prefill the next device's name and location, finishing the
 * activity with CLOSE_FLOW on success.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.graber.GraberDiscoveryActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.pairingupsell.FireflyPairingUpsellEligibility
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.setupCompleteMessage
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoadable
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.ResultCodes

class SetupCompleteViewModel(app: Application) : BaseViewModel(app) {

    val messageLiveData = MutableLiveData<String>()
    val bannerImageLiveData = MutableLiveData<ImageLoadable>()
    val showAddAnotherLiveData = MutableLiveData<Boolean>()

    private lateinit var bondID: String
    private lateinit var flowData: DeviceAddFlowData
    val presentFireflyPairingUpsellLiveData = MutableLiveData<Unit>()
    /**
     * Keeps repeated onResume calls from starting more than one eligibility check.
     */
    private var didStartUpsellCheck = false
    /**
     * Guards the upsell so it is posted at most once per view model.
     */
    private var didPresentUpsell = false

    fun setupWithIntent(intent: Intent) {

        // Shared by both missing-data guards below: runs onCleared, then asks the screen to close.
        fun close() {
            onCleared()
            closeScreenLiveData.value = true
        }

        // Setting the add device flow data
        flowData = intent.getStringExtra("device_add_flow_data")
            ?.let { DeviceAddFlowData.fromJsonString(it) }
            ?: kotlin.run {
                close()
                // Frame zero of a fresh Throwable is this method, so its file name and line number
                // locate the report.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Flow data is null",
                    LoggerFakeException("Flow data is null"),
                    "${element.fileName}:${element.lineNumber}"
                )
                // Leaving here keeps the lateinit bondID uninitialized, which onResume checks
                // before starting the upsell check.
                return
            }
        bondID = flowData.bondID ?: kotlin.run {
            close()
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is null",
                LoggerFakeException("BondID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // Configuring the UI depending on the device type
        val addDeviceType = flowData.addDeviceType ?: flowData.bondID?.let { AddDeviceType.fromBondID(it) }
            ?: AddDeviceType.BRIDGE
        setupMessage(addDeviceType)
        AnalyticsHelper.logSetupComplete(bondID, addDeviceType)

        flowData.deviceID?.let { deviceID ->
            flowData.deviceType?.let { deviceType ->
                AnalyticsHelper.logEndDeviceAdded(bondID, deviceID, deviceType.value)
            }
        }

        // Add-another is offered only for shades with a known device ID; a null device type yields
        // false.
        showAddAnotherLiveData.value = flowData.deviceType?.let { deviceType ->
            deviceType == DeviceType.SHADES &&
                    flowData.deviceID != null
        } ?: kotlin.run { false }

        // The banner is set only when the whole brand image chain exists; otherwise the LiveData
        // keeps no value.
        flowData.deviceAssetsProfile?.brand?.images?.brandedLifestyleImage?.asImageLoadable()?.let { imageLoadable ->
            bannerImageLiveData.value = imageLoadable
        }
    }

    fun onResume() {
        if (didStartUpsellCheck) return

        // Not initialized when setupWithIntent aborted or has not run; didStartUpsellCheck stays
        // false then, so a later resume can still try.
        if (::bondID.isInitialized) {
            didStartUpsellCheck = true
            loadFireflyPairingUpsellIfNeeded()
        }
    }

    private fun loadFireflyPairingUpsellIfNeeded() {
        FireflyPairingUpsellEligibility.shouldPresentModal(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { isEligible ->
                    if (isEligible && !didPresentUpsell) {
                        // Set before posting, so a second eligible result cannot present the modal
                        // again.
                        didPresentUpsell = true
                        presentFireflyPairingUpsellLiveData.value = Unit
                    }
                },
                { exception ->
                    BondLogger.logError(exception)
                }
            )
            .let { compositeDisposable.add(it) }
    }

    fun onPairingUpsellPresented() {
        // Clearing to null keeps an observer that re-subscribes later from presenting the modal
        // again.
        presentFireflyPairingUpsellLiveData.value = null
    }

    fun onAddAnotherClicked(activity: Activity) {
        // Stops any pending tasks before leaving this screen.
        compositeDisposable.clear()

        val supportedDeviceTransmitter = flowData.supportedDeviceTransmitter
        // The Graber flow is matched by the string value of its custom pairing flow.
        if (supportedDeviceTransmitter?.customPairingFlow == SupportedDeviceTransmitter.CustomPairingFlow.GRABER.value) {
            // Resets the Graber data to start the flow again.
            flowData.graberMac = null
            flowData.graberDeviceID = null
            flowData.deviceID = null
            val intent = GraberDiscoveryActivity.buildIntent(activity, flowData, true)
            // The result is set before finishing so the caller receives CLOSE_FLOW, then discovery
            // restarts with the reset flow data.
            activity.setResult(ResultCodes.CLOSE_FLOW)
            activity.finish()
            activity.startActivity(intent)
            return
        }

        // Without a device type or device ID there is nothing to prefill, so the screen just
        // closes.
        if (flowData.deviceType == null) {
            onDoneClicked(activity)
            return
        }

        val deviceID = flowData.deviceID
        if (deviceID == null) {
            onDoneClicked(activity)
            return
        }

        // Loading stays on until the shadow request succeeds or fails.
        baseLoadingLiveData.value = true
        BondHelper.getAndSyncShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ shadow ->
                val deviceShadow = shadow.devices[deviceID]
                // Name is null when the shadow has no entry for this device. The fold keeps the
                // prefix through the last non-digit character. For example, "Shade 2" becomes
                // "Shade " with trailing part 2. "Shade2" becomes "Shade" with trailing part 2.
                // "Shade" stays "Shade".
                val name = deviceShadow?.name?.trim()?.let { currentName ->
                    // Strips the trailing number, e.g. `Shade 2` to `Shade `
                    var updatedName = currentName.foldIndexed("") { index, acc, char ->
                        if (!char.isDigit()) return@foldIndexed currentName.substring(startIndex = 0, endIndex = index + 1)
                        return@foldIndexed acc
                    }

                    val bottomHalf = currentName
                        .removePrefix(updatedName)
                        .trim()
                        .toIntOrNull()

                    // A changed prefix with a numeric tail increments it, so "Shade 2" gives 3. An
                    // unchanged name such as "Shade" starts at 2.
                    val lastNumber = if (updatedName != currentName && bottomHalf != null) {
                        bottomHalf + 1
                    } else {
                        2
                    }

                    // For example, "Shade 2" becomes "Shade 3" and "Shade" becomes "Shade 2". An
                    // all-digit name "12" gives an empty prefix and yields " 13".
                    updatedName = updatedName.trim() + " $lastNumber"
                    return@let updatedName
                }
                val intent = BridgeDeviceSetupInfoActivity.buildIntent(
                    activity,
                    flowData,
                    name,
                    deviceShadow?.location
                )

                baseLoadingLiveData.value = false

                // As in the Graber path, CLOSE_FLOW is set before finishing and the setup info
                // screen is started with the prefilled values.
                activity.setResult(ResultCodes.CLOSE_FLOW)
                activity.finish()
                activity.startActivity(intent)
            }, { error ->
                BondLogger.logError(error)
                // On failure the user stays on this screen with a generic error.
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            })
            .let { compositeDisposable.add(it) }
    }

    fun onDoneClicked(activity: Activity) {
        activity.setResult(ResultCodes.CLOSE_FLOW)
        activity.finish()
    }

    private fun setupMessage(addDeviceType: AddDeviceType) {
        // SBB, REMOTE and TRANSFORMER all share the generic device message.
        val message = when (addDeviceType) {
            AddDeviceType.BRIDGE -> app.getString(R.string.successfully_configured_bond_bridge_subtitle)
            AddDeviceType.BRIDGE_PRO -> app.getString(R.string.successfully_configured_bond_bridge_pro_subtitle)
            AddDeviceType.SIDEKICK -> setupSidekick(flowData.sidekickType)
            AddDeviceType.SBB -> setupDeviceMessage()
            AddDeviceType.REMOTE,
            AddDeviceType.TRANSFORMER -> setupDeviceMessage()
        }
        messageLiveData.value = message
    }

    private fun setupDeviceMessage(): String {
        // The device word is lowercased with the default locale before being placed into the
        // subtitle.
        val deviceRef = app.getString(R.string.device).lowercase(Locale.getDefault())
        return app.getString(R.string.successfully_configured_device_subtitle, deviceRef)
    }

    private fun setupSidekick(sidekickType: SidekickType?): String {
        // If no sidekick type is set, the shades sidekick message is used.
        val resID = sidekickType?.setupCompleteMessage
            ?: R.string.successfully_configured_sidekick_for_shades_body
        return app.getString(resID)
    }
}
