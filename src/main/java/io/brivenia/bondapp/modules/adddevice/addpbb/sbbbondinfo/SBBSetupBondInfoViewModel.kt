/*
 * Holds the state for the Bond name and location screen and talks to the Bond through RxJava
 * streams that run on the IO scheduler and are observed on the main thread. setupWithIntent reads
 * the bond ID and brand assets profile, and until it has set a bond ID both the fetch and the
 * rename return without doing anything. A fetch publishes the name and location through LiveData.
 * A rename sets loadingLiveData around its request and refetches on failure, so the screen again
 * shows what the device holds.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.sbbbondinfo

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class SBBSetupBondInfoViewModel(app: Application) : BaseViewModel(app) {

    private var brandAssetsProfile: EmbeddedBrandAssetsProfile? = null

    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()

    var loadingLiveData = MutableLiveData<Boolean>()

    var currentNameLiveData = MutableLiveData<String>()

    var currentLocationLiveData = MutableLiveData<String>()

    /**
     * This is the last location read from the shadow, passed to the selector as its starting
     * value. It stays empty until a fetch succeeds.
     */
    private var location: String = ""

    private var bondID: String? = null

    fun setupWithIntent(intent: Intent?) {
        // A null intent leaves both the profile and the bond ID null.
        brandAssetsProfile = intent?.getParcelableExtra("embedded_brand_assets_profile")
        bondID = intent?.getStringExtra("bond_id")
        // Only a non-null profile is posted, so the banner observer never receives null from this
        // method.
        brandAssetsProfile?.also {
            brandAssetsProfileLiveData.value = it
        }
    }

    fun refreshData() {
        fetchCurrentDeviceInfo()
    }

    fun onLocationFieldClicked(activity: Activity) {
        val intent = LocationSelectorActivity.buildIntent(
            context = activity,
            location = location,
            actuallySave = true,
            bondID = bondID,
            null
        )
        // The selected location comes back in the activity's onActivityResult
        activity.startActivityForResult(intent, RequestCodes.SELECT_LOCATION)
    }

    fun onDeviceNameChange(name: String) {

        setBondName(name = name)
    }

    private fun setBondName(name: String) {
        val id = this.bondID ?: return
        // Clearing disposes any earlier rename and any fetch still running in the same composite,
        // so only the latest name is sent.
        compositeDisposable.clear()
        compositeDisposable.add(
            BondSDK.communication.changeBridgeInfo(bondID = id, name = name, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    this.loadingLiveData.value = true
                }
                .doAfterTerminate {
                    // This runs after both success and error, which closes the dialog the activity
                    // opened when loading became true.
                    this.loadingLiveData.value = false
                }
                .subscribe({ response ->
                    AnalyticsHelper.logSetBondInfo(
                        successful = true,
                        bondID = id,
                        name = name,
                        null
                    )
                }, { error: Throwable ->
                    AnalyticsHelper.logSetBondInfo(
                        successful = false,
                        bondID = id,
                        name = name,
                        null
                    )
                    BondLogger.logError(error)
                    this.snackbarErrorLiveData.value =
                        app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                    // Refetching the shadow puts the stored name back into currentNameLiveData,
                    // replacing the rejected name the activity had already shown.
                    refreshData()
                })
        )
    }

    private fun fetchCurrentDeviceInfo() {
        // Nothing is fetched until setupWithIntent has supplied a bond ID.
        val id = this.bondID ?: return
        compositeDisposable.add(
            BondHelper.getAndSyncShadow(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val bridgeInfo = it.bridgeInfo
                    // A missing bridge info, name or location becomes an empty string rather than
                    // keeping the previous value.
                    currentNameLiveData.value = bridgeInfo?.name ?: ""
                    location = bridgeInfo?.location ?: ""
                    currentLocationLiveData.value = location
                }, {
                    // Errors are only logged, so the displayed name and location keep their
                    // previous values.
                    BondLogger.logError(it)
                })
        )
    }
}
