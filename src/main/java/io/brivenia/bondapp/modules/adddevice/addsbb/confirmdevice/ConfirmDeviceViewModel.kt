/*
 * Handles the PIN-confirmation step of adding a device. setupWithIntent reads the flow data from
 * the launching intent and closes the screen if it is missing, unparseable or has no bond ID.
 * setPINCode unlocks the device, fetches and syncs its shadow, and checks for a firmware upgrade.
 * It then opens either the firmware update screen or the next setup screen chosen by
 * startNextStep. setupWithIntent must succeed before the other methods run, because they read the
 * lateinit fields it sets.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.confirmdevice

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports.ConfigureDevicePortsActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.authconnection.AuthConnectionActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.multideviceresume.SBBMultiDeviceSetupResumeActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.testdevice.TestDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.info.BondSidekickInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class ConfirmDeviceViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Reading any of these lateinit fields before it is set throws
     * UninitializedPropertyAccessException. bondShadow is set only by setPINCode's pipeline or by
     * setStateForTest.
     */
    private lateinit var bondID: String
    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondShadow: BondShadow
    val brandAssetsProfileLiveData: MutableLiveData<EmbeddedBrandAssetsProfile> =
        MutableLiveData()


    fun setupWithIntent(intent: Intent) {
        // If getStringExtra returns null, or fromJsonString returns null, this expression is null
        // and the elvis branch below runs. An unparseable JSON string is therefore reported as
        // "Flow data is null" too.
        intent.getStringExtra("device_add_flow_data")?.let { flowDataJSONString ->
            DeviceAddFlowData.fromJsonString(flowDataJSONString)?.let { deviceAddFlowData ->
                this.flowData = deviceAddFlowData
                this.bondID = deviceAddFlowData.bondID ?: run {
                    onCleared()
                    closeScreenLiveData.value = true
                    // Frame 0 of a fresh Throwable is this method, so the report carries this file
                    // name and line number.
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "BondID is null",
                        LoggerFakeException("BondID is null"),
                        "${element.fileName}:${element.lineNumber}"
                    )
                    return@setupWithIntent
                }

                deviceAddFlowData.embeddedBrandAssetsProfile?.let { brandAssetsProfile ->
                    brandAssetsProfileLiveData.value = brandAssetsProfile
                }
                // This return skips the elvis branch once flow data has been parsed.
                return@setupWithIntent
            }
        } ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                "${element.fileName}:${element.lineNumber}"
            )
        }
    }

    /**
     * Request code 0 is used for every screen this class starts.
     */
    fun showAuthScreen(activity: Activity) {
        activity.startActivityForResult(
            AuthConnectionActivity.buildIntent(activity, flowData),
            0
        )
    }

    private fun showUpgradeScreen(activity: Activity, version: BondVersion) {
        activity.startActivityForResult(
            LocalFirmwareUpdateActivity.buildIntent(
                context = activity,
                flowData = flowData,
                requiresAPConnection = true,
                version = version
            ),
            0
        )
    }

    fun setPINCode(pinCode: String, activity: Activity) {
        baseLoadingLiveData.value = true

        // Each step runs only after the previous one succeeds. A wrong PIN fails the unlock and
        // goes straight to the error callback.
        BondSDK.communication.unlock(bondID, pinCode)
            .flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
            .flatMap { shadow ->
                bondShadow = shadow
                // A shadow without a version is checked too: it has no target, so setup goes on
                // to the next step.
                val version = shadow.version

                BondSetupHelper.checkIfNeedsUpgrade(activity, version?.firmwareVersion, version?.firmwareTarget, shadow.bondID)
                    .doOnError {
                        // A failed upgrade check is logged and treated as "no upgrade needed", so
                        // setup continues instead of showing a PIN error.
                        BondLogger.logError(it)
                    }.onErrorReturn { false }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ needUpgrade ->

                AnalyticsHelper.logConfirmPin(true, bondID)

                baseLoadingLiveData.value = false

                // The null checks are needed because showUpgradeScreen requires a version. If
                // needUpgrade is true but firmwareTarget is null, the flow still goes on to
                // startNextStep.
                bondShadow.version.let { version ->
                    if (needUpgrade && version != null && version.firmwareTarget != null) {
                        showUpgradeScreen(activity, version)
                    } else {
                        startNextStep(activity, bondID)
                    }
                }
            },
                {
                    BondLogger.logError(it)

                    AnalyticsHelper.logConfirmPin(false, bondID)

                    baseLoadingLiveData.value = false

                    // A device response error shows its own reason. Any other error shows the
                    // generic PIN failure string.
                    if (it is BondResponseException) {
                        snackbarErrorLiveData.value = it.reason
                        return@subscribe
                    }

                    snackbarErrorLiveData.value =
                        app.getString(R.string.failed_to_set_pin_code)
                })
            .also {
                // Registering the subscription lets compositeDisposable cancel it, and
                // startNextStep clears it.
                compositeDisposable.add(it)
            }
    }

    @VisibleForTesting
    internal fun setStateForTest(
        bondID: String,
        flowData: DeviceAddFlowData,
        bondShadow: BondShadow
    ) {
        // Sets the state setupWithIntent and setPINCode would set, so startNextStep can be tested
        // without an intent or the SDK.
        this.bondID = bondID
        this.flowData = flowData
        this.bondShadow = bondShadow
    }

    @VisibleForTesting
    internal fun startNextStep(activity: Activity, bondID: String) {
        // When order sets priority: Firefly, then multi-device SBB, then MATE, then the test
        // screen. For example, an SBB bond whose shadow lists 2 devices opens the multi-device
        // resume screen. The same bond with 1 device opens TestDeviceActivity. This branch reads
        // bondShadow, so it must already be set.
        val isFF = BondType.fromSerial(bondID)?.isFirefly ?: false
        val isMultiDevice = if (AddDeviceType.fromBondID(bondID) == AddDeviceType.SBB) {
            bondShadow.devices.count() > 1
        } else {
            false
        }
        val isSB2 = BondType.fromSerial(bondID) == BondType.MATE
        val startIntent = when {
            isFF -> {
                ConfigureDevicePortsActivity.buildIntent(activity, flowData)
            }
            isMultiDevice -> {
                SBBMultiDeviceSetupResumeActivity.buildIntent(activity, flowData, null)
            }
            isSB2 -> {
                BondSidekickInfoActivity.buildIntent(activity, flowData)
            }
            else -> {
                TestDeviceActivity.buildIntent(activity, flowData, null)
            }
        }

        activity.startActivityForResult(
            startIntent,
            0
        )

        // Cancels the remaining subscriptions once the next screen has been launched.
        compositeDisposable.clear()
    }
}
