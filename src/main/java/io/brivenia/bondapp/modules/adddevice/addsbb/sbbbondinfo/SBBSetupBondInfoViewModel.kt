/*
 * Drives the bond name-and-location step of the device-add flow. setupWithIntent parses the flow
 * data JSON from the intent extra and closes the screen when that data or its bond ID is missing,
 * so it must run before any other method uses the lateinit bondID. refreshData reads the bond's
 * shadow and publishes its name and location through LiveData. onDeviceNameChange pushes a new
 * name to the device and toggles loadingLiveData around the call. All Rx work runs on the IO
 * scheduler, delivers on the main thread and is tracked in compositeDisposable.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.sbbbondinfo

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.changeBridgeBoxInfo
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import android.app.Activity

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.RequestCodes

class SBBSetupBondInfoViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Both are set only by setupWithIntent; reading either before a successful setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String

    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()
    var loadingLiveData = MutableLiveData<Boolean>()
    var currentNameLiveData = MutableLiveData<String>()
    var currentLocationLiveData = MutableLiveData<String>()

    private var location: String = ""

    fun setupWithIntent(intent: Intent?) {
        // A null intent or an absent extra leaves flowData null and takes the error branch below.
        val flowData = intent?.getStringExtra("device_add_flow_data")?.let {
            DeviceAddFlowData.fromJsonString(it)
        }
        if (flowData != null) {
            this.flowData = flowData
        } else {
            onCleared()
            closeScreenLiveData.value = true

            val errorMsg = "Flow data is null"
            // Reports the file and line where the error was detected
            val stackTraceElement = Throwable().stackTrace[0]
            BondLogger.reportError(
                errorMsg,
                LoggerFakeException(errorMsg),
                "${stackTraceElement.fileName}:${stackTraceElement.lineNumber}"
            )
            return
        }

        // The return inside run leaves setupWithIntent entirely, so when bondID is missing the
        // brand assets are never published.
        bondID = flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.logError("Attempt to start shade slider setup without a bondID")
            return

        }
        flowData.embeddedBrandAssetsProfile?.let { brandAssetsProfileLiveData.value = it }
    }

    fun refreshData(){
        fetchCurrentDeviceInfo()
    }

    fun onLocationFieldClicked(activity: Activity) {
        // The chosen location comes back through the activity's result handling under
        // RequestCodes.SELECT_LOCATION, for this bondID.
        activity.startActivityForResult(
            LocationSelectorActivity.buildIntent(
                activity,
                location,
                true,
                bondID,
                null
            ), RequestCodes.SELECT_LOCATION
        )
    }

    fun onDeviceNameChange(name: String) {
        setBondName(name)
    }


    private fun setBondName(name: String) {
        // Clearing first cancels an earlier rename still in flight, so rapid edits send only the
        // latest name; it also drops any pending shadow fetch.
        compositeDisposable.clear()
        compositeDisposable.add(
            changeBridgeBoxInfo(bondID, name, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingLiveData.value = true }
                .doAfterTerminate { loadingLiveData.value = false }
                .subscribe({
                    AnalyticsHelper.logSetBondInfo(true, bondID, name, null)
                },
                    {
                        AnalyticsHelper.logSetBondInfo(false, bondID, name, null)
                        BondLogger.logError(it)
                        snackbarErrorLiveData.value = app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                        // Re-reading the shadow after a failure puts the name the device still
                        // holds back into currentNameLiveData.
                        refreshData()
                    }
                )
        )
    }

    private fun fetchCurrentDeviceInfo() {
        compositeDisposable.add(
            BondHelper.getAndSyncShadow(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { bondShadow ->
                        val name =
                            bondShadow.bondInfo?.name ?: bondShadow.bridgeInfo?.name ?: ""
                        // The name above prefers bondInfo over bridgeInfo: with bondInfo.name null
                        // and bridgeInfo.name "Den" it becomes "Den", and with both null it
                        // becomes an empty string; location follows the same order.
                        currentNameLiveData.value = name

                        val currentLocation =
                            bondShadow.bondInfo?.location ?: bondShadow.bridgeInfo?.location ?: ""
                        currentLocationLiveData.value = currentLocation
                    },
                    {
                        // Fetch errors are only logged, so the name and location LiveData keep
                        // their previous values.
                        BondLogger.logError(it)
                    }
                )
        )
    }
}
