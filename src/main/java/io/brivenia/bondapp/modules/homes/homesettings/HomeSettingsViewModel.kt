/*
 * Backs the settings screen for one home. setup stores the home ID and subscribes to the helper's
 * home list, from which the home and its active-member count are picked on the main thread. Each
 * resume refetches the members and triggers a homes refresh only while the home has not yet been
 * found. Rename, address change, delete and leave each raise the shared loading flag and run the
 * helper call off the main thread; on failure they log the error, show a localized snackbar and
 * send the English text to analytics. Delete and leave both end by setting homeRemovedLiveData.
 */
package io.brivenia.bondapp.modules.homes.homesettings

import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.extensions.isMe
import io.brivenia.bondapp.shared.helpers.AddressAutocompleteHelper
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.Home
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondsdk.BondSDK

class HomeSettingsViewModel(app: Application) : BaseViewModel(app) {

    val homeLiveData = MutableLiveData<Home?>()
    val memberCountLiveData = MutableLiveData(0)

    /**
     * These are one-shot prompts for the screen; this class only ever sets them to true.
     */
    val showCannotDeleteLiveData = MutableLiveData<Boolean>()
    val showOnlyHomeLiveData = MutableLiveData<Boolean>()
    val confirmDeleteLiveData = MutableLiveData<Boolean>()
    val confirmLeaveLiveData = MutableLiveData<Boolean>()
    val homeRemovedLiveData = MutableLiveData<Boolean>()

    /**
     * Empty until setup runs; every helper call and the home lookup read this field.
     */
    private var homeID = ""

    /**
     * Read from the SDK on each access, not cached.
     */
    private val currentUserEmail: String?
        get() = BondSDK.backend.userEmail

    /**
     * False while the home is not yet loaded.
     */
    fun isCurrentUserOwner(): Boolean =
        homeLiveData.value?.role == HomeRole.OWNER

    fun setup(homeID: String) {
        // Repeated setup with the same ID returns early, so the list subscription is not added
        // twice.
        if (this.homeID == homeID) return
        this.homeID = homeID
        bindHelper()
    }

    fun onResume() {
        fetchMembers()
        // Only refreshes while the home is missing from the list. Errors are just logged, and
        // there is no switch to the main thread because the callbacks touch no LiveData.
        if (homeLiveData.value == null) {
            val disposable = HomesHelper.refreshHomes().subscribeOn(Schedulers.io())
                .subscribe(
                    {},
                    { BondLogger.logError(it) }
                )
            compositeDisposable.add(disposable)
        }
    }

    private fun bindHelper() {
        compositeDisposable.add(
            HomesHelper.getAllHomesObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { homes ->
                    val home = homes.firstOrNull { it.id == homeID }
                    homeLiveData.value = home
                    // The count is overwritten only when the home has a non-empty member list, so
                    // a missing or empty list keeps the value from fetchMembers or the initial 0.
                    // Example: three members, two of them ACTIVE, gives 2.
                    home?.members?.takeIf { it.isNotEmpty() }?.let { members ->
                        memberCountLiveData.value =
                            members.count { it.status == HomeMember.Status.ACTIVE }
                    }
                }
        )
    }

    private fun fetchMembers() {
        // Runs independently of the home-list subscription, and whichever of the two writes last
        // sets the count.
        val disposable = HomesHelper.fetchHomeMembers(homeID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { members -> memberCountLiveData.value = members.count { it.status == HomeMember.Status.ACTIVE } },
                { BondLogger.logError(it) }
            )
        compositeDisposable.add(disposable)
    }

    fun renameHome(name: String) {
        // Checked before any network call, and the limit is passed as the message's format
        // argument.
        if (HomesHelper.isHomeNameTooLong(name)) {
            snackbarErrorLiveData.value = app.getString(
                R.string.home_name_length_error, HomesHelper.HOME_NAME_MAX_CODE_POINTS
            )
            return
        }
        baseLoadingLiveData.value = true
        val disposable = HomesHelper.updateHome(homeID, name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    baseLoadingLiveData.value = false
                    AnalyticsHelper.logHomeSuccess(HomeOperation.UPDATE_HOME)
                },
                { error ->
                    BondLogger.logError(error)
                    baseLoadingLiveData.value = false
                    val message = BackendErrorMessages.message(app, error, R.string.home_rename_error)
                    snackbarErrorLiveData.value = message.shown
                    AnalyticsHelper.logHomeError(HomeOperation.UPDATE_HOME, error, message.english)
                }
            )
        compositeDisposable.add(disposable)
    }

    fun updateAddress(address: String?, latitude: Double, longitude: Double) {
        // The place data is built only from the coordinates. The address string is sent as given,
        // and the name argument is null.
        val googlePlaces = AddressAutocompleteHelper.googlePlacesData(latitude, longitude)
        baseLoadingLiveData.value = true
        val disposable = HomesHelper.updateHome(homeID, null, address, googlePlaces)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    baseLoadingLiveData.value = false
                    AnalyticsHelper.logHomeSuccess(HomeOperation.UPDATE_HOME)
                },
                { error ->
                    BondLogger.logError(error)
                    baseLoadingLiveData.value = false
                    val message = BackendErrorMessages.message(app, error, R.string.home_address_error)
                    snackbarErrorLiveData.value = message.shown
                    AnalyticsHelper.logHomeError(HomeOperation.UPDATE_HOME, error, message.english)
                }
            )
        compositeDisposable.add(disposable)
    }

    fun onDeleteHomeTapped() {
        // Does nothing until the home has been loaded.
        val home = homeLiveData.value ?: return
        when {
            // Order matters here. The only-home check runs first, so a sole home that still has
            // bonds shows the only-home prompt, and a count of 0 also lands here. Only a home with
            // no bonds, among several, reaches the delete confirmation.
            HomesHelper.getHomeCount() <= 1 -> showOnlyHomeLiveData.value = true
            home.bonds.isNotEmpty() -> showCannotDeleteLiveData.value = true
            else -> confirmDeleteLiveData.value = true
        }
    }

    fun deleteHome() {
        baseLoadingLiveData.value = true
        val disposable = HomesHelper.deleteHome(homeID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    baseLoadingLiveData.value = false
                    // Same signal that leaveHome sends on success.
                    homeRemovedLiveData.value = true
                },
                { error ->
                    BondLogger.logError(error)
                    baseLoadingLiveData.value = false
                    val message = BackendErrorMessages.message(app, error, R.string.home_delete_error)
                    snackbarErrorLiveData.value = message.shown
                    AnalyticsHelper.logHomeError(HomeOperation.DELETE_HOME, error, message.english)
                }
            )
        compositeDisposable.add(disposable)
    }

    fun onLeaveHomeTapped() {
        confirmLeaveLiveData.value = true
    }

    fun leaveHome() {
        val home = homeLiveData.value ?: return
        val members = home.members ?: return
        // The current user's membership is found with isMe against the SDK email. If the home, its
        // members or that member is missing, the method returns without loading or any error.
        val memberID = members.firstOrNull { it.isMe(currentUserEmail) }?.id ?: return
        baseLoadingLiveData.value = true
        val disposable = HomesHelper.leaveHome(homeID, memberID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    baseLoadingLiveData.value = false
                    homeRemovedLiveData.value = true
                },
                { error ->
                    BondLogger.logError(error)
                    baseLoadingLiveData.value = false
                    val message = BackendErrorMessages.message(app, error, R.string.home_leave_error)
                    snackbarErrorLiveData.value = message.shown
                    AnalyticsHelper.logHomeError(HomeOperation.LEAVE_HOME, error, message.english)
                }
            )
        compositeDisposable.add(disposable)
    }
}
