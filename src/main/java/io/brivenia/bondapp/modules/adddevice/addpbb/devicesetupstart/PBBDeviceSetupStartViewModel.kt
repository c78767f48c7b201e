/*
 * Runs the start screen of a device setup flow. setupWithIntent reads a bond ID and a brand
 * profile from the launching intent. authenticateDevice checks that the device is unlocked, syncs
 * its shadow and asks whether a firmware upgrade is needed. It reports through the loading and
 * authentication LiveData, or it opens the firmware update screen. The shadow it stores is read
 * later by showTestDeviceScreen, so authentication has to succeed first.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.devicesetupstart

import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddDeviceType
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.confirmdevice.ConfirmDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.multideviceresume.SBBMultiDeviceSetupResumeActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.testdevice.TestDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.exceptions.BondLockedException
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper

class PBBDeviceSetupStartViewModel(app: Application) : BaseViewModel(app) {

    private var brandAssetsProfile: EmbeddedBrandAssetsProfile? = null
    /**
     * Assigned only inside authenticateDevice's chain, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondShadow: BondShadow
    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()
    private var bondID: String? = null
    var showLoadingLiveData = MutableLiveData<Boolean>()
    var deviceAuthenticatedLiveData:MutableLiveData<Boolean> = MutableLiveData()

    fun setupWithIntent(intent: Intent) {
        // Either extra may be absent, and a null bondID makes every method that needs it return
        // without doing anything.
        brandAssetsProfile = intent.getParcelableExtra("embedded_brand_assets_profile")
        bondID = intent.getStringExtra("bond_id")
        brandAssetsProfile?.let { brandAssetsProfileLiveData.value = it }
    }

    fun showConfirmDeviceScreen(activity: Activity) {
        AnalyticsHelper.logNextTapped()
        activity.startActivityForResult(
            ConfirmDeviceActivity.buildIntent(
                activity,
                bondID,
                brandAssetsProfile
            ), 0
        )
        // Clearing disposes any authentication still in flight, so its callbacks cannot post
        // results after the user has moved on.
        compositeDisposable.clear()
    }

    fun showTestDeviceScreen(activity: Activity) {
        val bondID = this.bondID ?: return
        // For example, an SBB-typed ID whose shadow lists 2 devices opens the multi-device resume
        // screen, while 1 device or another type opens the test screen.
        val shouldShowMultiDeviceScreen = AddDeviceType.fromBondID(bondID) == AddDeviceType.SBB && bondShadow.devices.size > 1
        activity.startActivityForResult(
            if (shouldShowMultiDeviceScreen) {
                SBBMultiDeviceSetupResumeActivity.buildIntent(
                    activity,
                    bondID,
                    brandAssetsProfile,
                    null
                )
            } else {
                TestDeviceActivity.buildIntent(
                    activity,
                    bondID,
                    brandAssetsProfile,
                    null
                )
            }, 0
        )

        compositeDisposable.clear()
    }

    private fun showUpgradeScreen(activity: Activity, fwTarget: String) {
        val bondID = this.bondID ?: return
        activity.startActivityForResult(
            LocalFirmwareUpdateActivity.buildIntent(
                activity,
                DeviceAddFlowData(bondID),
                null,
                fwTarget,
                bondID,
                false
            ), 0
        )
    }

    fun authenticateDevice(activity: Activity) {
        val bondID = this.bondID ?: return
        showLoadingLiveData.value = true

        // Dropping any earlier subscription keeps repeated calls from running two checks at once.
        compositeDisposable.clear()
        compositeDisposable.add(
            BondSDK.communication.isLocked(bondID)
                .flatMap {
                    // A locked device becomes an error, so the subscriber's error branch hides the
                    // loading state and reports false.
                    if (it) Maybe.error(BondLockedException()) else Maybe.just(it)
                }.toObservable()
                .flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
                .flatMapSingle {
                    bondShadow = it
                    // If the shadow has no version, the !! throws and the chain takes the error
                    // branch, but a failed upgrade check is only logged and counts as no upgrade
                    // needed.
                    BondSetupHelper.checkIfNeedsUpgrade(activity, it.version!!, it.bondID)
                        .doOnError{BondLogger.logError(it)}
                        .onErrorReturn { false }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showLoadingLiveData.value = false
                    // The upgrade screen opens only when an upgrade is needed and a firmware
                    // target is known, and otherwise the device is reported as authenticated.
                    if (it && bondShadow.version?.firmwareTarget != null) {
                        showUpgradeScreen(activity, fwTarget = bondShadow.version!!.firmwareTarget!!)
                    } else {
                        deviceAuthenticatedLiveData.value = true
                    }

                }, {
                    showLoadingLiveData.value = false
                    deviceAuthenticatedLiveData.value = false
                    BondLogger.logError(it)
                })
        )
    }

    /**
     * Cancels the setup activity and disconnects the user from the Bond WiFi network
     */
    fun cancelSetup(activity: Activity) {
        // Disconnecting runs before finish so the activity is still a live Context for the Wi-Fi
        // call.
        disconnectFromWiFi(activity)
        activity.finish()
    }

    private fun disconnectFromWiFi(context: Context) {
        WifiHelper.disconnectFromNetworkMatching(
            context,
            Regex("^B[oO][nN][dD] Config \\w+")
        )
    }
}
