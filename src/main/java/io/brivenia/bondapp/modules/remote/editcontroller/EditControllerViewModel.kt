/*
 * Loads one device's editable properties from a bridge, keeps the user's edits and writes them
 * back. setupWithIntent must run first: it reads the bridge and device IDs, closes the screen if
 * either is missing, and otherwise loads the shadow. controllerProperties is the working copy.
 * Loading replaces it, each edit changes one key and emits it again, and saving sends it to the
 * bridge. After a save the shadow is synced again and the screen closes. The base class's loading,
 * snackbar and close live data report each step.
 */
package io.brivenia.bondapp.modules.remote.editcontroller

import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ControllerPropertiesHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class EditControllerViewModel(app: Application): BaseViewModel(app) {

    /**
     * Both IDs are set only by setupWithIntent; reading them before that, or after an early return
     * for a missing ID, throws.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String

    /**
     * Working copy of the properties: loading replaces it, and edits change it in place.
     */
    private var controllerProperties = hashMapOf<DeviceProperties.Keys,Any>()
    /**
     * Emits the same map object each time, so observers see later edits through any reference they
     * keep.
     */
    var controllerPropertiesLiveData: MutableLiveData<Map<DeviceProperties.Keys,Any>> = MutableLiveData()

    /**
     * View Setup
     */
    fun setupWithIntent(intent: Intent?) {
        val bondID = intent?.getStringExtra("bond_id")
        // A missing ID closes the screen and reports the error instead of throwing, so the network
        // calls below never run with an unset ID.
        if (bondID == null) {
            onCleared()
            closeScreenLiveData.value = true
            // Location of the caller as "file:line"
            val location = Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            BondLogger.reportError("BondID is null on BridgeDeviceSetController",LoggerFakeException("BondID is null on BridgeDeviceSetController"), location)
            return
        }
        this.bondID = bondID
        // Safe to use without a null check here, because a non-null bondID means intent was not
        // null.
        val deviceID = intent.getStringExtra("device_id")
        if (deviceID == null) {
            onCleared()
            closeScreenLiveData.value = true
            // Location of the caller as "file:line"
            val location = Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            BondLogger.reportError("DeviceID is null on BridgeDeviceSetController",LoggerFakeException("DeviceID is null on BridgeDeviceSetController"), location)
            return
        }
        this.deviceID = deviceID
        loadDeviceShadow()
    }

    /**
     * On Events
     */
    fun onPropertyChanged(property: DeviceProperties.Keys, value: Any) {
        // A repeated key overwrites the old value, so only the latest edit per property is kept
        // and saved.
        controllerProperties[property] = value
        // Setting value must happen on the main thread; this is called from the list's cell
        // callbacks.
        controllerPropertiesLiveData.value = controllerProperties
    }

    fun onSaveButtonTapped(activity: AppCompatActivity) {
        setControllerProperties(activity)
    }

    /**
     * Communication
     */
    private fun loadDeviceShadow() {
        // Both the success and the error branch turn the loading state off again.
        baseLoadingLiveData.value = true
        compositeDisposable.add(BondHelper.getAndSyncShadow(this.bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { bondShadow ->
                    return@map bondShadow.devices[this.deviceID] ?: throw Exception("Device does not exist on bondshadow")
                }
                .subscribe({ deviceShadow ->
                    baseLoadingLiveData.value = false
                    loadControllerProperties(deviceShadow)
                }, { error ->
                    BondLogger.logError(error)
                    baseLoadingLiveData.value = false
                    // Falls back to the generic communication-failure text when the error has no
                    // bond description.
                    snackbarErrorLiveData.value = error.bondErrorDescriptionOrNull ?: app.getString(R.string.bridge_communication_failure)
                }))
    }

    private fun loadControllerProperties(deviceShadow: DeviceShadow) {
        // Replaces the working copy with a fresh map from the shadow, discarding any earlier
        // edits.
        controllerProperties = ControllerPropertiesHelper.getEditableProperties(deviceShadow)
        controllerPropertiesLiveData.value = controllerProperties
    }

    private fun setControllerProperties(activity: AppCompatActivity) {
        baseLoadingLiveData.value = true
        // PAIRING_ASSETS_KEY is never written back; the other keys are sent under their string
        // key.
        val propertiesToSet = controllerProperties.filterKeys { it != DeviceProperties.Keys.PAIRING_ASSETS_KEY }
        compositeDisposable.add(BondSDK.communication.updateDeviceProperties(bondID, deviceID, propertiesToSet.mapKeys { it.key.key })
                .flatMap {
                    // After the write, the bridge shadow is fetched and synced again before
                    // success is reported.
                    return@flatMap BondHelper.getAndSyncShadow(bondID)
                            .toMaybe()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    // The screen closes only after both the write and the re-sync succeed; on
                    // error it stays open with the edits kept, so the user can save again.
                    closeScreenLiveData.value = true
                }, { error ->
                    baseLoadingLiveData.value = false
                    BondLogger.logError(error)
                    snackbarErrorLiveData.value = error.bondErrorDescriptionOrNull ?: app.getString(R.string.bridge_communication_failure)
                }))
    }
}
