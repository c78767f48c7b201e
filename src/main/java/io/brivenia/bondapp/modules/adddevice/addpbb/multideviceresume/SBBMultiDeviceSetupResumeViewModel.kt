/*
 * Runs the screen for resuming a multi-device add flow on one bond. setupWithIntent reads the bond
 * ID and an optional brand assets profile from the intent. refreshData loads and syncs the bond's
 * shadow off the main thread and publishes it. Continue checks the shadow's device names for
 * duplicates within the bond, then against names stored for other bonds, before opening Wi-Fi
 * setup. Call setupWithIntent first and let a refresh finish before continue, since both lateinit
 * fields are read later.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.multideviceresume

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.multideviceinfo.SBBMultiDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addpbb.sbbbondinfo.SBBSetupBondInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class SBBMultiDeviceSetupResumeViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Stays unassigned when the intent has no bond ID, so any later read throws.
     */
    private lateinit var bondID: String
    private var brandAssetsProfile: EmbeddedBrandAssetsProfile? = null
    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()

    var loadingLiveData = MutableLiveData<Boolean>()

    // Data
    private lateinit var bondShadow: BondShadow
    var bondLiveData = MutableLiveData<BondShadow>()

    // Data Set Up

    fun setupWithIntent(intent: Intent?) {
        // A missing profile stays null and is passed on to later screens as is.
        brandAssetsProfile = intent?.getParcelableExtra("embedded_brand_assets_profile")

        val bondID = intent?.getStringExtra("bond_id")
            ?: run {
                closeScreenLiveData.value = true

                // Frame 0 is this method, so the report carries this file and line.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "BondID is null",
                    LoggerFakeException("BondID is null"),
                    element.fileName + ":" + element.lineNumber
                )

                // Returning here skips assigning bondID and publishing the profile.
                return
            }

        this.bondID = bondID

        brandAssetsProfile?.also {
            brandAssetsProfileLiveData.value = it
        }
    }

    fun refreshData() {
        fetchCurrentDeviceInfo()
    }

    // User Interactions

    fun onContinueButtonClicked(activity: AddDeviceActivity) {
        validateDeviceNames(activity)
    }

    fun onBridgeCellTapped(context: Context) {
        context.startActivity(
            SBBSetupBondInfoActivity.buildIntent(
                context,
                bondID,
                brandAssetsProfile
            )
        )
    }

    fun onDeviceTapped(context: Context, deviceID: String) {
        context.startActivity(
            SBBMultiDeviceSetupInfoActivity.buildIntent(
                context,
                bondID,
                brandAssetsProfile,
                deviceID
            )
        )
    }

    /**
     * Trimmed names are compared case-sensitively within the bond, so "Fan " and "Fan" clash,
     * while the cross-bond check ignores case. Two devices with null names also count as
     * duplicates, because distinct treats the nulls as equal.
     */
    private fun validateDeviceNames(activity: AddDeviceActivity) {
        // Clean new device names
        val newDevicesNames = bondShadow.devices.values.map { it.name?.trim() }

        // Check duplicates based on given data
        if (newDevicesNames.size != newDevicesNames.distinct().size) {
            snackbarErrorLiveData.value = app.getString(R.string.device_names_must_be_unique)
            return
        }

        // Check the new names against the device names on the other bonds
        compositeDisposable.clear()

        // The clear just above cancels a check still pending from an earlier tap, and also a
        // refresh still in flight.
        val disposable = BondSDK.database.fetchAll()
            .map { bonds ->
                val otherBonds = bonds
                    .filter { it.bondID != bondID }

                // Devices with null names are dropped, and the rest are lowercased and then
                // trimmed.
                val otherBondsDeviceNames = otherBonds.map {
                    it.devices.values.mapNotNull { device ->
                        // Important to trim the name before comparing
                        device.name?.lowercase(Locale.ROOT)?.trim()
                    }
                }.flatten()

                // If another bond has "Living Room" and this bond has "living room", the result is
                // true. A null new name never matches, since the other list holds no nulls.
                otherBondsDeviceNames.intersect(newDevicesNames.map { it?.lowercase(Locale.ROOT) }).isNotEmpty()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The flag goes false again after success or error through doAfterTerminate.
                loadingLiveData.value = true
            }
            .doAfterTerminate {
                loadingLiveData.value = false
            }
            .subscribe({
                if (it) {
                    snackbarErrorLiveData.value = app.getString(R.string.device_name_exists)
                } else {
                    startNextActivity(activity)
                }
            }, {
                // On failure only a log entry is made, and the user stays on this screen.
                BondLogger.logError(it)
            })

        compositeDisposable.add(disposable)
    }

    private fun startNextActivity(activity: AddDeviceActivity) {
        val intent = SetupWifiActivity.buildIntent(
            activity, DeviceAddFlowData(bondID = bondID, embeddedBrandAssetsProfile = brandAssetsProfile)
        )
        // The flow and profile travel in DeviceAddFlowData, with request code 0.
        activity.startActivityForResult(intent, 0)

        // Drops any subscriptions left after navigating away.
        compositeDisposable.clear()
    }

    // Fetching

    private fun fetchCurrentDeviceInfo() {
        // If this fails, bondShadow stays unassigned and a later continue tap throws.
        val disposable = BondHelper.getAndSyncShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Replaces the shadow that the name checks read.
                bondShadow = it
                bondLiveData.value = bondShadow
            }, {
                BondLogger.logError(it)
            })

        compositeDisposable.add(disposable)
    }
}
