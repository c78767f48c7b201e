/*
 * Drives the device-authentication step of the add-device flow. It reads the bond ID and brand
 * profile from the launching intent. It then polls the device every two seconds until it reports
 * unlocked, fetches a token, syncs the shadow and checks whether a firmware upgrade is needed. The
 * result opens either the firmware update screen or sets deviceAuthenticatedLiveData, and
 * showNextStep then picks the multi-device resume screen or the test screen. setupWithIntent must
 * run before startObserving, because authentication returns early without a bond ID, and
 * showNextStep reads bondShadow, which is only assigned once a shadow sync succeeds.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.authconnection

import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddDeviceType
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.multideviceresume.SBBMultiDeviceSetupResumeActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.testdevice.TestDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondsdk.BondSDK

class AuthConnectionViewModel(app: Application) : BaseViewModel(app) {

    var brandAssetsProfileLiveData: MutableLiveData<EmbeddedBrandAssetsProfile> = MutableLiveData()
    private var brandAssetsProfile: EmbeddedBrandAssetsProfile? = null

    var deviceAuthenticatedLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var showDisconnectRequiredLiveData: MutableLiveData<Boolean> = MutableLiveData()

    private var bondID: String? = null
    /**
     * Assigned inside the authentication chain, so reading it in showNextStep before a shadow has
     * arrived throws UninitializedPropertyAccessException.
     */
    private lateinit var bondShadow: BondShadow

    fun setupWithIntent(intent: Intent?) {
        brandAssetsProfile =
            intent?.getParcelableExtra("embedded_brand_assets_profile")
        bondID = intent?.getStringExtra("bond_id")

        // Posts only when the extra held a profile, so observers get no callback when it is
        // missing.
        brandAssetsProfile?.let { brandAssetsProfileLiveData.value = it }
    }

    fun startObserving(activity: Activity) {
        authenticateDevice(activity)
    }

    fun showNextStep(activity: Activity) {
        val safeBondID = bondID ?: return
        val deviceType = AddDeviceType.fromBondID(safeBondID)
        // Multi-device resume applies only to SBB devices with more than one entry in the shadow:
        // an SBB with two devices goes to the resume screen, and one with a single device goes to
        // the test screen.
        val shouldMultiDeviceSetup = (deviceType == AddDeviceType.SBB)
                && (bondShadow.devices.size > 1)

        val nextIntent =
            if (shouldMultiDeviceSetup) {
                SBBMultiDeviceSetupResumeActivity.buildIntent(
                    activity,
                    safeBondID,
                    brandAssetsProfile,
                    null
                )
            } else {
                TestDeviceActivity.buildIntent(
                    activity,
                    safeBondID,
                    brandAssetsProfile,
                    null
                )
            }

        activity.startActivityForResult(nextIntent, 0)
        // Drops any authentication subscription still pending once the flow has moved on.
        compositeDisposable.clear()
    }

    private fun showUpgradeScreen(activity: Activity, version: String) {
        val safeBondID = bondID ?: return
        activity.startActivityForResult(
            LocalFirmwareUpdateActivity.buildIntent(activity, DeviceAddFlowData(safeBondID), null, version, safeBondID, false),
            0
        )
    }

    private fun authenticateDevice(activity: Activity) {
        val safeBondID = bondID ?: return

        // Clearing first means a repeated startObserving call replaces the earlier polling chain
        // instead of running a second one beside it.
        compositeDisposable.clear()

        val observable =
            Observable.interval(2, TimeUnit.SECONDS) // 2 seconds between each event
                .flatMap {
                    // Each tick starts a fresh isLocked query, and flatMap keeps earlier ones
                    // running, so slow replies can overlap.
                    BondSDK.communication.isLocked(safeBondID).toObservable()
                }.filter { locked ->
                    !locked
                } // skip while locked
                .firstOrError() // get the first event
                .flatMapMaybe {
                    // The retry below resubscribes the whole upstream, interval included, so a
                    // failing isLocked or getToken restarts polling without limit instead of
                    // reaching the error callback.
                    BondSDK.communication.getToken(safeBondID)
                }.retry() // retry on any error
                .doOnSuccess {
                    // postValue is used because this step still runs on the io scheduler.
                    baseLoadingLiveData.postValue(true)
                }.flatMapSingle {
                    BondHelper.getAndSyncShadow(safeBondID)
                }.flatMap {
                    bondShadow = it
                    // A null version throws here, inside this lambda, so it goes to the
                    // subscriber's error callback rather than to the onErrorReturn below.
                    BondSetupHelper.checkIfNeedsUpgrade(activity, it.version!!, it.bondID)
                        .doOnError { throwable ->
                            BondLogger.logError(throwable)
                        }
                        .onErrorReturn {
                            // Upgrade-check failures are logged and treated as no upgrade needed,
                            // so authentication still completes.
                            false
                        }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        val disposable = observable.subscribe({
            baseLoadingLiveData.value = false
            val needsUpgrade = it
            val targetVersion = bondShadow.version?.firmwareTarget
            // A needed upgrade with a null firmwareTarget falls through and is reported as
            // authenticated.
            if (needsUpgrade && targetVersion != null) {
                showUpgradeScreen(activity, targetVersion)
            } else {
                deviceAuthenticatedLiveData.value = true
            }
        }, {
            baseLoadingLiveData.value = false
            // Any error that gets past the retry and the upgrade fallback ends the attempt, and
            // its message is shown in the snackbar.
            deviceAuthenticatedLiveData.value = false
            snackbarErrorLiveData.value = it.localizedMessage
            BondLogger.reportError(it)
        })

        compositeDisposable.add(disposable)
    }

    fun getHelpTapped() {
        // Only raises the confirmation prompt, and confirmGetHelpTapped performs the actual exit.
        showDisconnectRequiredLiveData.value = true
    }

    fun confirmGetHelpTapped(activity: AddDeviceActivity) {
        // The shared help flag is set before the add-device flow is closed.
        ZendeskHelper.shouldShowHelp = true
        activity.finishAndCloseFlow()
    }
}
