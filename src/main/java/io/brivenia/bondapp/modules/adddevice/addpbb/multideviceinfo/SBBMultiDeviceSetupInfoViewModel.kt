/*
 * Drives a device setup screen for one device under one bridge. setupWithIntent reads the bridge
 * ID, device ID and brand profile from the launching intent. refreshData then loads the device's
 * name, location and state into LiveData. A button tap runs the device action and re-syncs the
 * bridge shadow to refresh state, and a name edit is checked against devices on other bridges
 * before it is sent. Work runs on the io scheduler with results on the main thread, and each
 * subscription joins the shared compositeDisposable.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.multideviceinfo

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class SBBMultiDeviceSetupInfoViewModel(app: Application) : BaseViewModel(app) {

    private var brandAssetsProfile: EmbeddedBrandAssetsProfile? = null
    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()

    var deviceStateLiveData = MutableLiveData<HashMap<String, Any>>()
    var loadingLiveData = MutableLiveData<Boolean>()

    var currentNameLiveData = MutableLiveData<String>()
    var currentLocationLiveData = MutableLiveData<String>()

    private var bondID: String? = null
    private var deviceID: String? = null
    private var bondShadow: BondShadow? = null

    /**
     * Last location fetched from the device; it starts empty and is handed to the location
     * selector as the current choice.
     */
    private var location = ""

    fun setupWithIntent(intent: Intent?) {
        // With a null intent all three values become null, so refreshData, onButtonClicked and
        // name changes then return without doing anything.
        brandAssetsProfile = intent?.getParcelableExtra("embedded_brand_assets_profile")
        bondID = intent?.getStringExtra("bond_id")
        deviceID = intent?.getStringExtra("device_id")

        // The LiveData is only set when a profile was passed, so observers see nothing otherwise.
        brandAssetsProfile?.let { brandAssetsProfileLiveData.value = it }
    }

    fun refreshData() {
        fetchCurrentDeviceInfo()
    }

    fun onButtonClicked(remoteButton: RemoteButton) {
        val bondID = this.bondID ?: return
        val deviceID = this.deviceID ?: return

        val action = remoteButton.action ?: return

        // After the action finishes, the whole bridge shadow is fetched and synced so the shown
        // state reflects what the action changed.
        val disposable = BondSDK.communication.executeAction(bondID, deviceID, action, null)
            .flatMap { BondHelper.getAndSyncShadow(bondID).toMaybe() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { remoteButton.isLoading = true }
            .doOnDispose { remoteButton.isLoading = false }
            .subscribe({
                remoteButton.isLoading = false
                bondShadow = it
                // Only this device's entry is published; if it is missing or its state cannot be
                // converted, observers keep the previous state.
                it.devices[deviceID]?.state?.let { state -> state.toAnyHashMap()?.let { hashmap -> deviceStateLiveData.value = hashmap } }
            }) {
                remoteButton.isLoading = false
                BondLogger.logError(it)
            }
        compositeDisposable.add(disposable)
    }

    fun onLocationFieldClicked(activity: Activity) {
        activity.startActivityForResult(
            LocationSelectorActivity.buildIntent(activity, location, true, bondID, deviceID),
            RequestCodes.SELECT_LOCATION
        )
    }

    fun onDeviceNameChange(name: String) {
        setDeviceName(name)
    }

    private fun setDeviceName(name: String) {
        val bondID = this.bondID ?: return
        val deviceID = this.deviceID ?: return

        // Disposes every pending subscription in the shared container, including an earlier
        // rename, button action or fetch, so only the newest rename keeps running.
        compositeDisposable.clear()
        val disposable = BondSDK.database.fetchAll()
            // Checks whether the name is already used by a device on another bridge
            .map { bondShadowList ->
                bondShadowList.filter { it.bondID != bondID }
                    .map { data ->
                        data.devices.values.mapNotNull { shadow -> shadow.name?.lowercase()?.trim() }
                    }.flatten().contains(name.lowercase().trim())
            }
            .flatMap {
                // The comparison ignores case and outer spaces, so "Kitchen Fan " matches "kitchen
                // fan" on another bridge. Devices on this bridge are filtered out, so its own
                // current name never blocks a change.
                return@flatMap if (it) {
                    val errorMessage = app.getString(R.string.device_name_exists)
                    // The message is shown, then the error flows on so the error branch logs a
                    // failed rename.
                    snackbarErrorLiveData.postValue(errorMessage)
                    Maybe.error<Boolean>(Throwable(errorMessage))
                } else {
                    BondSDK.communication.changeDeviceInfo(bondID, deviceID, name, null)
                        .doOnError { BondLogger.logError(it) }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loadingLiveData.value = true }
            .doAfterTerminate { loadingLiveData.value = false }
            .subscribe({
                // Logged only after the bridge accepted the new name.
                AnalyticsHelper.logSetBondInfo(true, bondID, name, null)
            }) {
                AnalyticsHelper.logSetBondInfo(false, bondID, name, null)
                BondLogger.logError(it)
            }
        compositeDisposable.add(disposable)
    }

    private fun fetchCurrentDeviceInfo() {
        val bondID = this.bondID ?: return
        val deviceID = this.deviceID ?: return

        val disposable = BondSDK.communication.getDeviceBasicInfo(bondID, deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                it.name?.let { currentName -> currentNameLiveData.value = currentName }
                it.location?.let { currentLocation ->
                    currentLocationLiveData.value = currentLocation
                    // Stored so the next location selector opens on the device's current location.
                    this.location = currentLocation
                }
                // The state is converted to a map the same way as after a button action, so both
                // paths feed deviceStateLiveData alike.
                it.state?.let { state ->
                    state.toAnyHashMap()?.let { hashmap -> deviceStateLiveData.value = hashmap } }
            }) { BondLogger.logError(it) }
        compositeDisposable.add(disposable)
    }
}
