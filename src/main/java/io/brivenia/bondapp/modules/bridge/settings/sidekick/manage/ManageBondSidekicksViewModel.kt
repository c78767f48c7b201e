/*
 * Backs a screen that lists the sidekicks of one bond and lets the user refresh, remove, rename,
 * relocate or link them. setupWithIntent must succeed first, because every operation reads the
 * lateinit bondID it sets. Each successful load, sync or change ends in onBondShadowUpdated, which
 * copies the shadow's sidekick map into sidekicksLiveData, while loading, refreshing and error
 * state go out through the other LiveData fields. A location change takes two steps:
 * showChangeLocationScreen remembers the sidekick, and onLocationSelected later applies the chosen
 * location to it.
 */
package io.brivenia.bondapp.modules.bridge.settings.sidekick.manage

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.bridge.settings.sidekick.link.LinkBondSidekickActivity
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logChangeSidekickLocation
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logRenameSidekick
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class ManageBondSidekicksViewModel constructor(app: Application) : BaseViewModel(app) {
    /**
     * Set only by setupWithIntent when the Intent carries a bond ID; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private var bondShadow: BondShadow? = null
    private var sidekicks: List<SidekickShard> = listOf()
    /**
     * Sidekick chosen in showChangeLocationScreen that is waiting for the selector result. It is
     * cleared once onLocationSelected applies a different location, but it stays set when the same
     * location comes back.
     */
    private var pendingLocationChangeSidekick: SidekickShard? = null
    val sidekicksLiveData = MutableLiveData<List<SidekickShard>>()
    val refreshingLiveData = MutableLiveData<Boolean>()

    /**
     * Keeps the private list and the observed LiveData equal. It uses setValue, so callers must be
     * on the main thread.
     */
    private fun setSidekicks(newSidekicks: List<SidekickShard>) {
        sidekicks = newSidekicks
        sidekicksLiveData.value = newSidekicks
    }

    fun setupWithIntent(intent: Intent) {
        val bID = intent.getStringExtra("bond_id")
        // With no bond ID, the error is reported with the file and line of this Throwable's first
        // stack frame, and the screen is asked to close, leaving bondID unset.
        if (bID == null) {
            val error = Throwable()
            val where = "${error.stackTrace[0].fileName}:${error.stackTrace[0].lineNumber}"
            BondLogger.reportError("bondID is NULL!", LoggerFakeException("bondID is NULL!"), where)
            closeScreenLiveData.value = true
            return
        }
        bondID = bID
        // The stored shadow fills the list. A failure is only logged, so sidekicksLiveData keeps
        // no value until a reload succeeds.
        loadBondShadowFromDB(bondID = bondID, onDone = {
            bondShadow = it
            onBondShadowUpdated(bondShadow = it)
        }, onError = {
            BondLogger.logError(it)
        })
    }

    fun reloadSidekicks() {
        // syncBondShadow clears this flag on both success and error.
        refreshingLiveData.value = true
        syncBondShadow()
    }

    fun removeSidekick(sidekickID: String) {
        // Removes the sidekick on the bond, then fetches the shadow again with fullSync = false so
        // the list shows the removal. Unlike rename and location change, this does not clear
        // earlier subscriptions.
        baseLoadingLiveData.value = true
        val disposable = BondSDK.communication.removeSidekick(bondID = bondID, sidekickID)
            .flatMapSingle { BondHelper.getAndSyncShadow(bondID = bondID, fullSync = false) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    baseLoadingLiveData.value = false
                    onBondShadowUpdated(it)
                },
                {
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = it.localizedMessage
                    BondLogger.logError(it)
                }
            )
        compositeDisposable.add(disposable)
    }

    fun onLocationSelected(location: String) {
        // Does nothing unless showChangeLocationScreen stored a sidekick first.
        val targetSidekick = pendingLocationChangeSidekick ?: return
        if (targetSidekick.location == location) {
            return
        }
        changeSidekickLocation(location = location, sidekick = targetSidekick)
        pendingLocationChangeSidekick = null
    }

    fun onNameChanged(sidekick: SidekickShard, name: String) {
        // The comparison is exact and case-sensitive, so renaming "Lamp" to "lamp" still reaches
        // renameSidekick, whose duplicate check skips the sidekick's own name.
        if (sidekick.name == name) {
            return
        }
        renameSidekick(name = name, sidekick = sidekick)
    }

    fun showChangeLocationScreen(activity: Activity, sidekick: SidekickShard) {
        // Stored before launching the selector, so that onLocationSelected knows which sidekick to
        // change.
        pendingLocationChangeSidekick = sidekick
        val targetIntent = LocationSelectorActivity.buildIntent(activity, sidekick.location)
        activity.startActivityForResult(targetIntent, RequestCodes.SELECT_LOCATION)
    }

    /**
     * No result is awaited from the link screen.
     */
    fun showLinkBondSidekickScreen(context: Context) {
        val targetIntent = LinkBondSidekickActivity.buildIntent(context = context, bondID = bondID)
        context.startActivity(targetIntent)
    }

    private fun syncBondShadow() {
        // Updates in two stages. The cached shadow is shown first on the main thread through
        // doOnSuccess, then the chain moves back to io to fetch and sync the shadow, and that
        // result replaces the list. An error at either stage skips the rest and shows the bridge
        // communication failure message.
        val disposable = BondHelper.getCachedBondShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { onBondShadowUpdated(it) }
            .observeOn(Schedulers.io())
            .flatMap {
                BondHelper.getAndSyncShadow(bondID = bondID)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onBondShadowUpdated(it)
                    refreshingLiveData.value = false
                    baseLoadingLiveData.value = false
                },
                {
                    BondLogger.logError(it)
                    refreshingLiveData.value = false
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.bridge_communication_failure)
                })
        compositeDisposable.add(disposable)
    }

    private fun onBondShadowUpdated(bondShadow: BondShadow) {
        this.bondShadow = bondShadow
        setSidekicks(bondShadow.sidekicks.values.toList())
    }

    private fun renameSidekick(name: String, sidekick: SidekickShard) {
        // Disposes every subscription still running in compositeDisposable, such as a sync or
        // removal, so a late result cannot overwrite this one. The container stays usable for the
        // add below.
        compositeDisposable.clear()
        baseLoadingLiveData.value = true
        // The duplicate check covers all active home bonds, not only this one. Names are
        // lowercased and trimmed on both sides, so " Kitchen" is rejected if any other sidekick is
        // named "kitchen".
        val disposable = BondHelper.fetchActiveHomeBondsFromDB()
            // Normalized names of every other sidekick across the active home bonds
            .map { homeBonds ->
                homeBonds
                    .map { it.sidekicks.values }
                    .map { it.filter { sidekickToFilter -> sidekickToFilter.id != sidekick.id } }
                    .map { it.mapNotNull { bSidekick -> bSidekick.name?.lowercase()?.trim() } }
                    .flatten()
            }
            .map {
                val sidekickNames = it
                val alreadyExists = sidekickNames.contains(name.lowercase().trim())
                alreadyExists
            }
            .flatMap { alreadyExists ->
                if (alreadyExists) {
                    // This branch runs on the io scheduler, so postValue is used. Maybe.empty
                    // completes without a value, which skips the shadow sync and both subscribe
                    // handlers.
                    snackbarErrorLiveData.postValue(app.getString(R.string.sidekick_name_exists))
                    baseLoadingLiveData.postValue(false)
                    Maybe.empty<Boolean>()
                } else {
                    baseLoadingLiveData.postValue(true)
                    BondSDK.communication.changeSidekickInfo(
                        bondID = bondID,
                        sidekickID = sidekick.id,
                        name = name,
                        location = null
                    )
                }
            }
            .flatMap { BondHelper.getAndSyncShadow(bondID = bondID).toMaybe() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onBondShadowUpdated(bondShadow = it)
                    val updatedSidekick = it.sidekicks[sidekick.id]
                    // Success is judged from the synced shadow, not from the command's reply. The
                    // stored name must equal the requested name exactly, and a sidekick missing
                    // from the shadow gives null, which counts as failure and shows the default
                    // error.
                    val succeed = updatedSidekick?.name == name
                    AnalyticsHelper.logRenameSidekick(successful = succeed, bondIDs = listOf(bondID), sidekickID = sidekick.id, name = name)
                    baseLoadingLiveData.value = false
                    if (!succeed) {
                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    }
                },
                {
                    baseLoadingLiveData.value = false
                    // Any error in the chain, including a failed database read, is logged to
                    // analytics as an unsuccessful rename.
                    AnalyticsHelper.logRenameSidekick(successful = false, bondIDs = listOf(bondID), sidekickID = sidekick.id, name = name)
                    BondLogger.logError(it)
                    snackbarErrorLiveData.value = app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Follows the same steps as renameSidekick, but without a duplicate check, and only the
     * location is sent.
     */
    private fun changeSidekickLocation(location: String, sidekick: SidekickShard) {
        compositeDisposable.clear()
        baseLoadingLiveData.value = true
        val disposable = BondSDK.communication.changeSidekickInfo(
            bondID = bondID,
            sidekickID = sidekick.id,
            name = null,
            location = location
        )
            .flatMap { BondHelper.getAndSyncShadow(bondID = bondID).toMaybe() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onBondShadowUpdated(bondShadow = it)
                    val updatedSidekick = it.sidekicks[sidekick.id]
                    // Confirmed against the synced shadow. A missing sidekick yields null, which
                    // never equals the location string.
                    val succeed = updatedSidekick?.location == location
                    // Analytics is keyed by the sidekick's own bondId, whereas renameSidekick uses
                    // bondID.
                    AnalyticsHelper.logChangeSidekickLocation(successful = succeed, bondIDs = listOf(sidekick.bondId), sidekickID = sidekick.id, location = location)
                    baseLoadingLiveData.value = false
                    if (!succeed) {
                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    }
                },
                {
                    baseLoadingLiveData.value = false
                    AnalyticsHelper.logChangeSidekickLocation(successful = false, bondIDs = listOf(sidekick.bondId), sidekickID = sidekick.id, location = location)
                    BondLogger.logError(it)
                    snackbarErrorLiveData.value = app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                }
            )
        compositeDisposable.add(disposable)
    }
}
