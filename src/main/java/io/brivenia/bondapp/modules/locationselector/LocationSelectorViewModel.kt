/*
 * Keeps the state behind a location picker: a map of existing and suggested location names plus
 * the chosen name, published to the UI through two LiveData fields. setupWithIntent must run
 * first; it reads the caller's extras, loads suggestions from a string array resource and starts
 * an asynchronous fetch of stored locations. Picks and custom entries update the same map and
 * selection. On save, the name is either written through the SDK to a device or to the bridge
 * before finishing, or handed back to the calling activity as a result extra.
 */
package io.brivenia.bondapp.modules.locationselector

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.changeBridgeBoxInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

class LocationSelectorViewModel(app: Application) : BaseViewModel(app) {
    /**
     * Each update posts the same map object that backs locations, so observers cannot compare old
     * and new values.
     */
    val locationsLiveData = MutableLiveData<HashMap<LocationType, List<String>>>()
    val selectedLocationLiveData = MutableLiveData<String>()

    private var locations = HashMap<LocationType, List<String>>()
    private var selectedLocation: String? = null

    /**
     * When false, or when no bond ID arrived, saving only returns the name to the caller.
     */
    private var actuallySave = false
    private var bondID: String? = null
    private var deviceID: String? = null

    fun setupWithIntent(intent: Intent) {
        selectedLocation = intent.getStringExtra("selected_location")
        actuallySave = intent.getBooleanExtra("actually_save", false)
        bondID = intent.getStringExtra("bond_id")
        deviceID = intent.getStringExtra("device_id")

        // Suggestions are loaded before the fetch starts so its callback can filter them against
        // stored names.
        locations[LocationType.SUGGESTED] = app.applicationContext.resources.getStringArray(R.array.location_list).asList()

        fetchExistingLocations()
    }

    fun locationChosen(location: String) {
        selectedLocation = location
        selectedLocationLiveData.value = location
    }

    fun onSaveClicked(activity: Activity) {
        AnalyticsHelper.logSaveTapped(selectedLocation)

        // Copied to locals so the null check on bondID smart-casts for the call below.
        val bondID = this.bondID
        val deviceID = this.deviceID
        if (actuallySave && bondID != null) {
            saveDataAndFinish(activity, bondID, deviceID)
        } else {
            val resultIntent = Intent()
            resultIntent.putExtra("selected_location", selectedLocation)
            activity.setResult(ResultCodes.LOCATION_SELECTED, resultIntent)
            activity.finish()
        }
    }

    private fun saveDataAndFinish(activity: Activity, bondID: String, deviceID: String?) {
        // With nothing chosen, save does nothing: no loading indicator, no finish, no result.
        val name = selectedLocation ?: return
        baseLoadingLiveData.value = true

        // Without a device the location is stored on the bridge itself
        val maybe = deviceID?.let {
            BondSDK.communication.changeDeviceInfo(bondID, deviceID, null, name)
        } ?: run {
            changeBridgeBoxInfo(bondID, null, name)
        }

        val disposable = maybe.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _ ->
                baseLoadingLiveData.value = false
                // On success the activity finishes without setting a result.
                activity.finish()
                AnalyticsHelper.logChangeLocation(
                    successful = true,
                    deviceID = deviceID ?: "",
                    bondID = bondID
                )
            }, { e ->
                baseLoadingLiveData.value = false
                AnalyticsHelper.logChangeLocation(
                    successful = false,
                    deviceID = deviceID ?: "",
                    bondID = bondID)
                BondLogger.logError(e)
                snackbarErrorLiveData.value = app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
            })

        compositeDisposable.add(disposable)
    }

    private fun fetchExistingLocations() {
        // Disposes every subscription held so far before starting the fetch.
        compositeDisposable.clear()

        // Sorting ignores case, so stored names kitchen, Attic and bedroom come out as Attic,
        // bedroom, kitchen.
        val disposable = BondSDK.database.fetchLocations()
            .subscribeOn(Schedulers.io())
            .map { it.sortedBy { loc -> loc.lowercase() } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ existing ->
                val exist = selectedLocation?.let { loca ->
                    existing.toMutableSet()
                        .apply { add(loca) }
                        .toList()
                } ?: existing
                // The chosen name is appended when missing, since the set keeps insertion order,
                // and is not re-sorted: stored [Den, Kitchen] with Porch chosen gives [Den,
                // Kitchen, Porch], while a chosen Den leaves the list unchanged.
                locations[LocationType.EXISTING] = exist
                // Suggestions equal to a name in the existing section are dropped, so each name
                // shows in one section only.
                locations[LocationType.SUGGESTED]?.let { suggested ->
                    locations[LocationType.SUGGESTED] = suggested.filter { provision ->
                        !exist.contains(provision)
                    }
                }
                locationsLiveData.value = locations
                selectedLocation?.let { location ->
                    selectedLocationLiveData.value = location
                }
            }, { e ->
                BondLogger.reportError(e)
                // On failure the map is never published, so not even the suggestions reach the UI.
                snackbarErrorLiveData.value = app.getString(R.string.count_load_existing_locations)
            })
        compositeDisposable.add(disposable)
    }

    fun onCustomLocationEntered(customLocation: String) {
        selectedLocation = customLocation
        // The typed name joins the existing section only if that section is present, which needs a
        // successful fetch; otherwise only the selection changes.
        locations[LocationType.EXISTING]?.let {
            locations[LocationType.EXISTING] = it.toMutableSet().apply {
                add(customLocation)
            }.toList()
        }
        locations[LocationType.SUGGESTED]?.let {
            locations[LocationType.SUGGESTED] = it.filter {
                // Reads the existing list already updated above, so the typed name also leaves the
                // suggestions.
                locations[LocationType.EXISTING]?.contains(it) != true
            }
        }
        locationsLiveData.value = locations
        selectedLocation?.let {
            selectedLocationLiveData.value = it
        }
    }
}
