/*
 * Backs a cloud device settings screen: it reads a bond ID and a serialized CloudDevice from the
 * launching intent, exposes name, location and removal state as LiveData, and sends edits to the
 * backend through BondSDK. setupWithIntent must run first, because each action returns early while
 * cloudDevice, its deviceID or bondID is null. Renaming first checks for duplicate names across
 * the active home bonds, while location changes and removal call the backend directly.
 * Subscriptions go into the inherited compositeDisposable, and progress and failures are reported
 * through the base class's loading and snackbar LiveData.
 */
package io.brivenia.bondapp.modules.remote.clouddevicesettings

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class CloudDeviceSettingsViewModel(app: Application): BaseViewModel(app) {

    private var cloudDevice: CloudDevice? = null
    private var bondID: String? = null

    var bondIDLiveData = MutableLiveData<String>()
    var deviceNameLiveData = MutableLiveData<String>()
    var deviceLocationLiveData = MutableLiveData<String>()
    var deviceRemovedFromAccount = MutableLiveData<Boolean>()

    private fun setBondID(bondID: String?) {
        this.bondID = bondID
        // Only a non-null ID reaches the LiveData, so a missing extra clears the field but leaves
        // any earlier LiveData value in place.
        bondID?.let { bondIDLiveData.value = it}
    }

    fun setupWithIntent(intent: Intent?) {
        setBondID(intent?.getStringExtra("bond_id"))
        cloudDevice = intent?.let {
            // API 33 added the typed getSerializableExtra. Older versions use the untyped call
            // with a safe cast, so an extra of the wrong type yields null instead of throwing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializableExtra("cloud_device", CloudDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializableExtra("cloud_device") as? CloudDevice
            }
        }

        // With no device, both name and location LiveData receive null.
        deviceNameLiveData.value = cloudDevice?.name

        deviceLocationLiveData.value = cloudDevice?.location
    }

    fun onNameEntered(newName: String) {
        val device = cloudDevice ?: return
        val deviceID = device.deviceID ?: return
        val bondID = bondID ?: return


        // The comparison ignores case and surrounding spaces, so entering "  Fan " matches an
        // existing "fan". The device being edited is excluded by matching both bondId and id, so
        // re-entering its own name, even with different case, is not treated as a duplicate.
        compositeDisposable.add(
            // check if name already exists on another device
            BondHelper.fetchActiveHomeBondsFromDB()
                .map { bonds ->
                    bonds.asSequence()
                        .map { it.devices.values }
                        .flatten()
                        .filterNot { it.bondId == bondID && it.id == deviceID }
                        .mapNotNull { it.name?.lowercase()?.trim() }
                }
                .map { newName.lowercase().trim() in it }
                .flatMapCompletable { exists ->
                    if (exists) {
                        val errorMsg = app.getString(R.string.device_name_exists)
                        snackbarErrorLiveData.postValue(errorMsg)
                        // Emitting an error skips the backend call and lands in the subscribe
                        // error handler, which logs a failed rename. doAfterTerminate then clears
                        // the loading flag.
                        Completable.error(Throwable(errorMsg))
                    } else {
                        // update device name
                        BondSDK.backend.changeCloudDeviceInfo(bondID = bondID, deviceID = deviceID, name = newName, location = null)
                            .doOnError { error ->
                                BondLogger.logError(error)

                                // doOnError only shows the message, and the error still propagates
                                // to the subscribe error handler for analytics and logging.
                                val errorMsg = app.getString(R.string.failed_to_update_device_name)
                                snackbarErrorLiveData.postValue(errorMsg)
                            }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { baseLoadingLiveData.value = true }
                .doAfterTerminate { baseLoadingLiveData.value = false }
                .subscribe({
                    // The completion callback runs only when the name was unique and the backend
                    // accepted it.
                    AnalyticsHelper.logChangeName(successful = true, deviceID = deviceID, bondID = bondID)
                    deviceNameLiveData.value = newName
                    baseLoadingLiveData.value = false
                }, {
                    AnalyticsHelper.logChangeName(successful = false, deviceID = deviceID, bondID = bondID)
                    BondLogger.logError(it)
                })
        )

    }

    fun onLocationChosen(newLocation: String?) {
        val device = cloudDevice ?: return
        val deviceID = device.deviceID ?: return
        val bondID = bondID ?: return

        baseLoadingLiveData.value = true

        // A null location sends nothing to the backend.
        newLocation?.let {
            compositeDisposable.add(
                BondSDK.backend.changeCloudDeviceInfo(bondID = bondID, deviceID = deviceID, name = null, location = it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        AnalyticsHelper.logChangeLocation(successful = true, deviceID = deviceID, bondID = bondID)
                        // Here it is the chosen location from the enclosing let, because the
                        // completion callback takes no argument.
                        deviceLocationLiveData.value = it
                        baseLoadingLiveData.value = false
                    }, {
                        AnalyticsHelper.logChangeLocation(successful = false, deviceID = deviceID, bondID = bondID)
                        baseLoadingLiveData.value = false
                        val errorMsg = app.getString(R.string.failed_to_update_device_location)
                        snackbarErrorLiveData.value = errorMsg
                        BondLogger.logError(it)
                    })
            )
        }
    }

    fun onLocationFieldClicked(activity: Activity) {
        val intent = LocationSelectorActivity.buildIntent(context =  activity, location = deviceLocationLiveData.value)
        // Clearing disposes every pending subscription before the selector opens, so an in-flight
        // rename or location update is cancelled and its callbacks never run.
        compositeDisposable.clear()
        // The chosen location comes back to the activity's result handling under this request
        // code.
        activity.startActivityForResult(intent, RequestCodes.SELECT_LOCATION)
    }


    fun removeFromAccount() {
        val bondID = bondID ?: return
        val device = cloudDevice ?: return
        val deviceID = device.deviceID ?: return
        baseLoadingLiveData.value = true
        val disposable = BondSDK.backend.removeCloudDevice(bondID = bondID, deviceID = deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AnalyticsHelper.logRemoveDevice(successful = true, deviceID = deviceID, bondID = bondID)
                baseLoadingLiveData.value = false
                // Set only on success, so observers can react once the backend has removed the
                // device.
                deviceRemovedFromAccount.value = true
            }, {
                AnalyticsHelper.logRemoveDevice(successful = false, deviceID = deviceID, bondID = bondID)
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = app.getString(R.string.failed_to_remove_device)
                BondLogger.logError(it)
            })

        // Adding the subscription ties the removal request to the same disposal as the other
        // requests.
        compositeDisposable.add(disposable)
    }

}
