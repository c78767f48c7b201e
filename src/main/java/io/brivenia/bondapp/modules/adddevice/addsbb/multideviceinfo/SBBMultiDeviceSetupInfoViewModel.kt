/*
 * Backs a device setup screen: it reads add-flow data from an Intent, runs remote button actions
 * on one device, renames that device and loads its current name, location and state into LiveData
 * for the view. setupWithIntent must run first, because it assigns the lateinit flowData and
 * bondID that every other method reads. If either is missing, it calls onCleared and sets
 * closeScreenLiveData. Network calls subscribe on the io scheduler and deliver on the main thread,
 * and their subscriptions share compositeDisposable.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.multideviceinfo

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
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondsdk.BondSDK
import java.util.Locale
import io.brivenia.bondapp.shared.constants.RequestCodes

class SBBMultiDeviceSetupInfoViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var flowData: DeviceAddFlowData

    private lateinit var bondID: String
    private var bondShadow: BondShadow? = null
    private var deviceID: String? = null

    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()
    var deviceStateLiveData = MutableLiveData<HashMap<String, Any>>()
    var loadingLiveData = MutableLiveData<Boolean>()
    var currentNameLiveData = MutableLiveData<String>()
    var currentLocationLiveData = MutableLiveData<String>()

    fun setupWithIntent(intent: Intent?) {
        // If the extra is absent or fromJsonString yields null, the run block reports the error
        // and returns, so bondID stays uninitialized.
        flowData = intent?.getStringExtra("device_add_flow_data")?.let { DeviceAddFlowData.fromJsonString(it) } ?: run {
            onCleared()
            closeScreenLiveData.value = true

            // Element 0 of a freshly built Throwable's trace is the setupWithIntent frame, which
            // gives the "file:line" passed to the report.
            val currentStackTraceElement = Throwable().stackTrace[0]
            val fileAndLineNumber = currentStackTraceElement.fileName + ":" + currentStackTraceElement.lineNumber
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), fileAndLineNumber)
            return
        }

        // Only bondID is required here; a null deviceID makes the button, rename and fetch methods
        // return early instead.
        bondID = flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.logError("Attempt to start shade slider setup without a bondID")
            return
        }
        deviceID = flowData.deviceID
        flowData.embeddedBrandAssetsProfile?.let {
            brandAssetsProfileLiveData.value = it
        }
    }

    fun onButtonClicked(remoteButton: RemoteButton) {
        val bondID = bondID
        // The local copy of the mutable property lets the lambdas below use a non-null value that
        // later writes to deviceID cannot change.
        val deviceID = deviceID ?: return
        val action = remoteButton.action ?: return
        BondSDK.communication.executeAction(bondID = bondID, deviceId = deviceID, action = action, argument = null)
                .flatMap {
                    BondHelper.getAndSyncShadow(bondID)
                            .toMaybe()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // isLoading is cleared on dispose as well as on success and error. If
                    // setDeviceName clears compositeDisposable mid-request, the button is not left
                    // loading.
                    remoteButton.isLoading = true
                }
                .doOnDispose {
                    remoteButton.isLoading = false
                }
                .subscribe({ shadow: BondShadow ->
                    remoteButton.isLoading = false
                    this.bondShadow = shadow
                    // Only this device's entry of the synced shadow is used; when it or its state
                    // is missing, deviceStateLiveData keeps its previous value.
                    shadow.devices[deviceID]?.state?.toAnyHashMap()?.let {
                        deviceStateLiveData.value = it
                    }
                }, { e ->
                    remoteButton.isLoading = false
                    BondLogger.logError(e)
                })
                .addTo(compositeDisposable)
    }

    fun onLocationFieldClicked(activity: Activity) {
        // Passes the location cached by fetchCurrentDeviceInfo, or "" before any fetch. The chosen
        // value comes back through the activity's result for RequestCodes.SELECT_LOCATION.
        activity.startActivityForResult(LocationSelectorActivity.buildIntent(context = activity, location = location, actuallySave = true, bondID = bondID, deviceID = deviceID), RequestCodes.SELECT_LOCATION)
    }

    fun onDeviceNameChange(name: String) {
        setDeviceName(name)
    }

    /**
     * Written only by fetchCurrentDeviceInfo and read only when opening the location selector.
     */
    private var location: String? = ""

    private fun setDeviceName(name: String) {
        val bondID = bondID
        val deviceID = deviceID ?: return

        // Disposes every pending subscription, including in-flight button actions and fetches, so
        // only the latest rename is running.
        compositeDisposable.clear()
        BondHelper.fetchActiveHomeBondsFromDB()
                // Whether the name is already used by a device on one of the other bonds
                .map { bondShadows ->
                    bondShadows.filter { it.bondID != bondID }
                            .map { bondShadow ->
                                bondShadow.devices.values.mapNotNull {
                                    // Both sides are lowercased with Locale.ROOT and trimmed, so "
                                    // Fan " on another bond matches "fan". Unnamed devices are
                                    // skipped, and devices on the same bond are never compared.
                                    it.name?.lowercase(Locale.ROOT)?.trim()
                                }
                            }
                            .flatten()
                            .contains(name.lowercase(Locale.ROOT).trim())
                }
                .flatMap { isDuplicate ->
                    if (isDuplicate) {
                        val error = app.getString(R.string.device_name_exists)
                        // postValue is used because this step may run on the io thread rather than
                        // the main thread.
                        snackbarErrorLiveData.postValue(error)
                        // Erroring the stream skips changeDeviceInfo and routes a duplicate to the
                        // failure branch, which logs the analytics event with successful = false.
                        Maybe.error(Throwable(error))
                    } else {
                        // A null location asks the SDK to change only the name.
                        BondSDK.communication.changeDeviceInfo(bondID = bondID,
                                deviceId = deviceID,
                                name = name,
                                location = null)
                                .doOnError {
                                    BondLogger.logError(it)
                                }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // loadingLiveData brackets the whole chain, including the duplicate check, and
                    // is reset whether it succeeds or fails.
                    loadingLiveData.value = true
                }
                .doAfterTerminate {
                    loadingLiveData.value = false
                }
                .subscribe({
                    AnalyticsHelper.logSetBondInfo(successful = true, bondID = bondID, name = name, location = null)
                }, {
                    AnalyticsHelper.logSetBondInfo(successful = false, bondID = bondID, name = name, location = null)
                    BondLogger.logError(it)
                })
                .addTo(compositeDisposable)
    }

    /**
     * Copies each non-null field from the device's basic info into its LiveData, while null fields
     * leave earlier values in place.
     */
    private fun fetchCurrentDeviceInfo() {
        val bondID = bondID
        val deviceID = deviceID ?: return
        BondSDK.communication.getDeviceBasicInfo(bondID = bondID, deviceId = deviceID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ deviceShadow: DeviceShadow ->
                    deviceShadow.name?.let {
                        currentNameLiveData.value = it
                    }
                    deviceShadow.location?.let {
                        currentLocationLiveData.value = it
                        // Cached so onLocationFieldClicked can pass the current location to the
                        // selector.
                        this.location = it
                    }
                    val state = deviceShadow.state?.toAnyHashMap()
                    state?.let {
                        deviceStateLiveData.value = it
                    }
                }, {
                    BondLogger.logError(it)
                })
                .addTo(compositeDisposable)
    }

    fun refreshData() {
        fetchCurrentDeviceInfo()
    }
}
