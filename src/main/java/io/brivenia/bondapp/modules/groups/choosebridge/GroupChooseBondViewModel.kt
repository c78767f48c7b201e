/*
 * Loads the user's bonds through BondHelper and publishes those that support groups as dashboard
 * items to pick from, then syncs the picked bond before opening group type selection. loadData
 * subscribes on the io scheduler, observes on the main thread and merges each emitted BondCellData
 * into the bonds map keyed by bondID. refreshDisplayedDevices then rebuilds itemsLiveData from the
 * whole map. loadCachedData clears the map before reading without syncing, while refreshData keeps
 * existing entries so that re-emitted bonds replace them by ID. Every subscription is added to
 * compositeDisposable from BaseViewModel.
 */
package io.brivenia.bondapp.modules.groups.choosebridge

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.modules.dashboard.DashboardItem
import io.brivenia.bondapp.modules.groups.grouptype.SelectGroupTypeActivity
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class GroupChooseBondViewModel(app: Application) : BaseViewModel(app) {

    val itemsLiveData: MutableLiveData<List<DashboardItem>> = MutableLiveData()
    val loadingLiveData: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Keyed by bondID, so a bond appears at most once however many loads emit it;
     * refreshDisplayedDevices reads only this map.
     */
    var bonds: MutableMap<String, BondCellData> = mutableMapOf()

    fun loadCachedData() {
        // Clearing first drops bonds from an earlier load, so the cached read shows only what it
        // emits itself.
        bonds = mutableMapOf()
        loadData(BondHelper.SyncType.DONT_SYNC)
    }

    fun refreshData(fullSync: Boolean) {
        // For example fullSync true gives FULL_SYNC, which also passes true as the first argument
        // to getAllBondsInParallel; false gives SYNC_WITH_HASHES and passes false.
        loadData(if (fullSync) BondHelper.SyncType.FULL_SYNC else BondHelper.SyncType.SYNC_WITH_HASHES)
    }

    private fun loadData(syncType: BondHelper.SyncType) {
        val bondsSingle = BondHelper.getAllBondsInParallel(
            syncType == BondHelper.SyncType.FULL_SYNC,
            syncType
        )

        val singarr = bondsSingle.map {
            // The two boolean flags are always opposite: a cached read (DONT_SYNC) gives false
            // then true, and any syncing read gives true then false. Every cell starts as
            // UpToDate.
            BondCellData(
                it.bondID,
                it,
                UpgradableStatus.UpToDate,
                syncType != BondHelper.SyncType.DONT_SYNC,
                syncType == BondHelper.SyncType.DONT_SYNC
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val disposable = singarr.subscribe({
            bonds[it.bondID] = it
            loadingLiveData.value = false
            // The list is rebuilt from all stored bonds on each emission, not only from the one
            // just received.
            refreshDisplayedDevices()
        }, {
            BondLogger.logError(it)
            loadingLiveData.value = false
            // Stop the loading indicator of bonds that are not online
            bonds.forEach {
                if (!it.value.isOnline) it.value.isLoading = false
            }
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        })
        compositeDisposable.addAll(disposable)
    }

    private fun refreshDisplayedDevices() {

        val dashboardItems = bonds.values
            .filter {
                // Only a true value passes, so bonds with a null shadow or a null or false
                // supportsGroups are left out.
                it.bondShadow?.supportsGroups == true
            }
            .map {
                DashboardItem.BondDashboardItem(it)
            }

        itemsLiveData.value = dashboardItems
    }

    fun onBondTapped(activity: Activity, bond: BondShadow) {
        baseLoadingLiveData.value = true
        val disposable = BondHelper.getAndSyncShadow(bond.bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    baseLoadingLiveData.value = false
                    // Started with request code 0, so any result is delivered back to the passed
                    // activity.
                    activity.startActivityForResult(SelectGroupTypeActivity.buildIntent(activity), 0)
                },
                {
                    // The reported location comes from a Throwable created here, so it points into
                    // this error handler rather than to where the sync failed.
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "Could not sync BondShadow",
                        LoggerFakeException("Could not sync BondShadow"),
                        "${element.fileName}:${element.lineNumber}"
                    )

                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value =
                        app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)

                    // A failed sync triggers a full reload of all bonds; refreshData keeps the
                    // current map and overwrites entries as they are emitted again.
                    refreshData(fullSync = true)
                }
            )

        compositeDisposable.add(disposable)
    }
}
