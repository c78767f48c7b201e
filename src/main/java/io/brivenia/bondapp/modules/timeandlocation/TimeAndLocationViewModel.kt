/*
 * Drives a screen that shows a bond's time information and lets the user set the bond's location
 * from the phone. setupWithIntent reads the bond id and loads the stored shadow. refreshData
 * subscribes to live shadow updates, and each shadow's timeInfo is pushed into timeInfoLiveData.
 * The "use current location" path runs in a fixed order: permission check, then the last known
 * device location, falling back to a fresh fix, then sending the coordinates to the bond, then
 * re-syncing the shadow. Every subscription is added to the shared compositeDisposable, and
 * results are handled on the main thread so LiveData values can be set directly.
 */
package io.brivenia.bondapp.modules.timeandlocation

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.timeandlocation.timezone.TimezoneActivity
import io.brivenia.bondapp.shared.enums.PermissionState
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.LocationHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.TimeInfo
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.timeoutFirstMessage
import brivenia.io.bondsdk.BondSDK

class TimeAndLocationViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Assigned only in setupWithIntent when the intent carries "bond_id". refreshData,
     * onTimezoneTapped and the location flow all read it, so calling them when it was never set
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private var bondShadow: BondShadow? = null
    /**
     * Holds the current live-shadow subscription so observeBondShadow can drop it before
     * subscribing again.
     */
    private var shadowDisposable: Disposable? = null

    var timeInfoLiveData: MutableLiveData<TimeInfo> = MutableLiveData()

    fun setupWithIntent(intent: Intent?) {
        val bondIDFromIntent = intent?.getStringExtra("bond_id")
        if (bondIDFromIntent != null) {
            bondID = bondIDFromIntent
            // The failure callback calls onCleared, asks the screen to close through
            // closeScreenLiveData, and reports the error.
            loadBondShadowFromDB(bondID, this::shadowUpdated, {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("Time and location started without bond shadow", it)
            })
        } else {
            // stackTrace[0] is the frame of this method, so callerInfo gives this file and line
            // for the report.
            val caller = Exception().stackTrace[0]
            val callerInfo = "${caller.fileName}:${caller.lineNumber}"
            BondLogger.reportError("bondID is null onCreate!!", LoggerFakeException("bondID is null onCreate!!"), callerInfo)
        }
    }

    fun refreshData() {
        observeBondShadow()
    }

    //region Fetching the bond shadow
    private fun shadowUpdated(shadow: BondShadow) {
        this.bondShadow = shadow

        // When timeInfo is missing, the error is reported and the method returns, so
        // timeInfoLiveData keeps its previous value even though bondShadow was already replaced.
        val timeInfo = shadow.timeInfo ?: run {
            val caller = Exception().stackTrace[0]
            val callerInfo = "${caller.fileName}:${caller.lineNumber}"
            BondLogger.reportError("Shadow received without timeInfo on TimeAndLocation module",
                    LoggerFakeException("Shadow received without timeInfo on TimeAndLocation module"), callerInfo)
            return
        }

        timeInfoLiveData.value = timeInfo
    }

    private fun observeBondShadow() {
        val alreadyObserving = shadowDisposable
        // CompositeDisposable.remove also disposes the old subscription, so repeated refreshData
        // calls never leave two live observers feeding shadowUpdated.
        if (alreadyObserving != null) {
            compositeDisposable.remove(alreadyObserving)
        }

        // Work is subscribed on the io scheduler and observed on the main thread, because
        // shadowUpdated sets LiveData with .value, which must run on the main thread.
        val observable = BondHelper.getAndObserveShadow(bondID)
                .timeoutFirstMessage(7, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        val disposable = observable.subscribe(this::shadowUpdated, {
            val caller = Exception().stackTrace[0]
            BondLogger.logError("Bond is unreachable", it, "${caller.fileName}:${caller.lineNumber}")

            // While a loading operation is flagged, the error is only logged, so the user does not
            // get this snackbar during the location flow.
            if (baseLoadingLiveData.value != true) {
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull ?: app.getString(R.string.bond_unreachable_message)
            }
        })

        compositeDisposable.add(disposable)
        shadowDisposable = disposable
    }
    //endregion

    //region Timezone functionality
    fun onTimezoneTapped(context: Context) {
        val intent = TimezoneActivity.buildIntent(context, bondID)
        context.startActivity(intent)
    }
    //endregion

    //region Location permission and request
    fun useCurrentLocationTapped(activity: AppCompatActivity) {
        requestLocationPermission(activity)
    }

    private fun requestLocationPermission(activity: AppCompatActivity) {
        val observable = LocationHelper.requestLocationPermission(activity)

        // GRANTED starts the location lookup. LOCATION_OFF, DENIED and NEVER_ASK_AGAIN each show a
        // snackbar. GO_TO_SETTINGS and null do nothing here.
        val disposable = observable.subscribe({ permissionState ->
            when (permissionState) {
                PermissionState.GRANTED -> requestLastDeviceLocation()
                PermissionState.LOCATION_OFF -> snackbarErrorLiveData.value = app.getString(R.string.please_enable_location)
                PermissionState.DENIED -> snackbarErrorLiveData.value = app.getString(R.string.we_need_location_permission_go_to_settings)
                PermissionState.NEVER_ASK_AGAIN -> snackbarErrorLiveData.value = app.getString(R.string.we_need_location_permission_go_to_settings)
                PermissionState.GO_TO_SETTINGS -> {}
                null -> {}
            }

            // Any state not handled above is reported. For example, GO_TO_SETTINGS shows no
            // message but is logged as "Should never get here".
            if (permissionState != PermissionState.GRANTED && permissionState != PermissionState.LOCATION_OFF &&
                    permissionState != PermissionState.DENIED && permissionState != PermissionState.NEVER_ASK_AGAIN) {
                val caller = Exception().stackTrace[0]
                BondLogger.reportError("Should never get here", LoggerFakeException("Should never get here"), "${caller.fileName}:${caller.lineNumber}")
            }
        }, {
            BondLogger.reportError(it)
        })

        compositeDisposable.add(disposable)
    }

    private fun requestLastDeviceLocation() {
        // The loading flag is set before the lookup and stays true until updateBondLocation
        // finishes or requestCurrentLocation fails.
        baseLoadingLiveData.value = true

        val single = LocationHelper.requestLastDeviceLocation(app.applicationContext)
                .subscribeOn(Schedulers.io())
                .timeout(30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())

        val disposable = single.subscribe({ location ->
            updateBondLocation(location.latitude, location.longitude)
        }, {
            BondLogger.logError(it)
            requestCurrentLocation()
        })

        compositeDisposable.add(disposable)
    }

    private fun requestCurrentLocation() {
        // The flag is already true when this is reached through the fallback. Setting it again
        // keeps this method correct when called on its own.
        baseLoadingLiveData.value = true

        val single = LocationHelper.requestCurrentDeviceLocation(app.applicationContext)
                .subscribeOn(Schedulers.io())
                .timeout(30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())

        val disposable = single.subscribe({ location ->
            updateBondLocation(location.latitude, location.longitude)
        }, {
            BondLogger.logError(it)
            // This is the end of the location chain on failure, so the loading flag is cleared
            // here before the message is shown.
            baseLoadingLiveData.value = false
            snackbarErrorLiveData.value = app.getString(R.string.failed_to_retrieve_current_location)
        })

        compositeDisposable.add(disposable)
    }

    private fun updateBondLocation(latitude: Double, longitude: Double) {
        val single = BondSDK.communication.setGridLocation(bondID, latitude, longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // The flag is cleared before loadLocationInfo runs, which clears it again when the shadow
        // arrives.
        val disposable = single.subscribe({
            baseLoadingLiveData.value = false
            loadLocationInfo()
        }, {
            baseLoadingLiveData.value = false
            val caller = Exception().stackTrace[0]
            BondLogger.logError("Bond is unreachable", it, "${caller.fileName}:${caller.lineNumber}")
            snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull ?: app.getString(R.string.bond_unreachable_message)
        })

        compositeDisposable.add(disposable)
    }

    private fun loadLocationInfo() {
        // The synced shadow is passed to shadowUpdated so timeInfoLiveData reflects any time
        // information that changed with the new location.
        val single = BondHelper.getAndSyncShadow(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        val disposable = single.subscribe({ bondShadow ->
            this.shadowUpdated(bondShadow)
            baseLoadingLiveData.value = false
        }, {
            baseLoadingLiveData.value = false
            val caller = Exception().stackTrace[0]
            BondLogger.logError("Bond is unreachable", it, "${caller.fileName}:${caller.lineNumber}")
            snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull ?: app.getString(R.string.bond_unreachable_message)
        })

        compositeDisposable.add(disposable)
    }
    //endregion
}
