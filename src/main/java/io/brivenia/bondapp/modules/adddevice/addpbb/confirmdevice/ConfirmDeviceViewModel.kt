/*
 * Handles the PIN step of adding a device. It reads the bond ID and optional brand profile from
 * the launching intent, then unlocks the device with the entered PIN, fetches and syncs its
 * shadow, and asks whether a firmware upgrade is due. On success it opens the firmware update
 * screen when an upgrade is needed and a target is known, and otherwise the next setup screen. On
 * failure it posts an error message. setupWithIntent must run first, because every screen launch
 * reads the bondID and profile it stores.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.confirmdevice

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddDeviceType
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.authconnection.AuthConnectionActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.multideviceresume.SBBMultiDeviceSetupResumeActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.testdevice.TestDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondsdk.BondSDK

class ConfirmDeviceViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Posted only when the intent carries a profile, so observers receive nothing otherwise.
     */
    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()

    private var brandAssetsProfile: EmbeddedBrandAssetsProfile? = null
    private var bondID: String? = null
    /**
     * Assigned inside the setPINCode chain before its success callback runs, which is the only
     * path into startNextStep.
     */
    private lateinit var bondShadow: BondShadow

    fun setupWithIntent(intent: Intent) {
        // These keys match the extras written by PBBDeviceSetupStartActivity.buildIntent; a
        // missing extra leaves the field null.
        brandAssetsProfile = intent.getParcelableExtra("embedded_brand_assets_profile")
        bondID = intent.getStringExtra("bond_id")

        brandAssetsProfile?.run {
            brandAssetsProfileLiveData.value = this
        }
    }

    /**
     * bondID may still be null here and is handed on unchanged.
     */
    fun showAuthScreen(activity: Activity) {
        val intent = AuthConnectionActivity.buildIntent(
            context = activity,
            bondID = bondID,
            brandAssetsProfile = brandAssetsProfile
        )
        activity.startActivityForResult(intent, 0)
    }

    private fun showUpgradeScreen(activity: Activity, target: String) {
        activity.run {
            // Without a bond ID no upgrade screen opens and the method returns silently.
            val bondID = this@ConfirmDeviceViewModel.bondID ?: return
            val intent = LocalFirmwareUpdateActivity.buildIntent(
                context = this,
                flowData = DeviceAddFlowData(bondID),
                firmwareVersion = null,
                firmwareTarget = target,
                fwTargetBondID = bondID,
                isMotorPairingFlow = false
            )
            startActivityForResult(intent, 0)
        }
    }

    fun setPINCode(pinCode: String, activity: Activity) {
        // With no bond ID nothing happens, and the loading flag is never raised.
        val bondID = bondID ?: return
        baseLoadingLiveData.value = true
        // Unlock, shadow sync and upgrade check run in sequence on the io scheduler, and results
        // come back on the main thread so LiveData values can be set directly.
        val disposable = BondSDK.communication.unlock(bondID = bondID, pin = pinCode)
            .flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
            .flatMap { bondShadow ->
                this.bondShadow = bondShadow
                // A failed upgrade check becomes false, so setup moves on as if no upgrade were
                // needed. A shadow without version info is checked too: it has no target, so setup
                // goes on to the next step.
                BondSetupHelper.checkIfNeedsUpgrade(activity, bondShadow.version?.firmwareVersion, bondShadow.version?.firmwareTarget, bondShadow.bondID)
                    .doOnError { BondLogger.logError(it) }
                    .onErrorReturn { false }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ shouldUpgrade ->
                AnalyticsHelper.logConfirmPin(true, bondID)

                baseLoadingLiveData.value = false
                // If shouldUpgrade is true but the shadow has no firmware target, the else branch
                // runs and setup continues without an upgrade.
                val targetFirmware = bondShadow.version?.firmwareTarget
                if (shouldUpgrade && targetFirmware != null) {
                    showUpgradeScreen(activity, targetFirmware)
                } else {
                    startNextStep(activity, bondID)
                }
            }, {
                BondLogger.logError(it)
                AnalyticsHelper.logConfirmPin(false, bondID)

                baseLoadingLiveData.value = false
                (it as? BondResponseException).run {
                    snackbarErrorLiveData.value = if (this == null) app.getString(R.string.failed_to_set_pin_code) else reason
                }
            })
        // Kept in the composite so the subscription can be disposed together with the view model's
        // others.
        compositeDisposable.add(disposable)
    }

    private fun startNextStep(activity: Activity, bondID: String) {
        // For example, an SBB bond whose shadow lists 3 devices resumes multi-device setup, while
        // an SBB bond with 1 device, or any non-SBB bond, goes to the test device screen.
        val shouldSetupSBB = AddDeviceType.fromBondID(bondID) == AddDeviceType.SBB &&
                bondShadow.devices.size > 1
        val intent = if (shouldSetupSBB) {
            SBBMultiDeviceSetupResumeActivity.buildIntent(activity, bondID, brandAssetsProfile, null)
        } else {
            TestDeviceActivity.buildIntent(activity, bondID, brandAssetsProfile, null)
        }
        activity.startActivityForResult(intent, 0)
    }
}
