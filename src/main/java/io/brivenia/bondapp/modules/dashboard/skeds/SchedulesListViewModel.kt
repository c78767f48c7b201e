/*
 * Backs the schedules list screen. It loads bond shadows through BondHelper into a map keyed by
 * bond ID and flattens every device's schedules into a sorted list of DeviceScheduleItem published
 * on schedulesLiveData. A long press enters edit mode, and selected schedules are collected in
 * selectedForEdit, which refreshUIData reads to mark items. Toggling a schedule sends the change
 * and then resyncs, while a batch delete merges one delete-and-resync stream per schedule into the
 * map. Every subscription goes into compositeDisposable, and both stopLoading and
 * onDeleteBatchTapped clear it, cancelling whatever is still in flight.
 */
package io.brivenia.bondapp.modules.dashboard.skeds

import android.app.Application
import android.content.Context

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.skeds.DeviceScheduleItem
import io.brivenia.bondapp.modules.schedules.details.SchedulesDetailsActivity
import io.brivenia.bondapp.modules.schedules.devices.SchedulesDevicesActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.isSameAs
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondHelper.SyncType
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceSchedule
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class SchedulesListViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Keyed by bondID, so a later shadow for the same bond replaces the earlier one. Entries are
     * never removed, so a bond missing from a later load stays listed.
     */
    private val bondShadowsMap = HashMap<String, BondShadow>()

    /**
     * Only read while isEditMode is true. It is cleared on entering and leaving edit mode and
     * after a batch delete.
     */
    private val selectedForEdit = ArrayList<DeviceSchedule>()
    private var isEditMode = false

    var schedulesLiveData = MutableLiveData<List<DeviceScheduleItem>>()

    var refreshLiveData = MutableLiveData<Boolean>()

    var editModeLiveData = MutableLiveData<Boolean>()

    /**
     * With DONT_SYNC the list is drawn once, on completion, rather than once per bond.
     */
    fun loadCachedData() = loadData(SyncType.DONT_SYNC)

    /**
     * fullSync true selects FULL_SYNC; false selects SYNC_WITH_HASHES.
     */
    fun refreshData(fullSync: Boolean) =
        loadData(if (fullSync) SyncType.FULL_SYNC else SyncType.SYNC_WITH_HASHES)

    fun stopLoading() {
        refreshLiveData.value = false
        onStopEditTapped()
        // Clearing disposes pending loads, enable toggles and deletes, so none of their callbacks
        // run afterwards.
        compositeDisposable.clear()
    }

    private fun loadData(syncType: SyncType) {
        // The pull-to-refresh indicator is shown only while the full-screen loading indicator is
        // not.
        if (baseLoadingLiveData.value != true)
            refreshLiveData.value = true

        val startTime = Date().time

        // The first argument is true only for FULL_SYNC.
        val allReadingsSubscription = BondHelper.getAllBondsInParallel(
            syncType == SyncType.FULL_SYNC,
            syncType
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bondShadow ->
                bondShadowsMap[bondShadow.bondID] = bondShadow
                // For syncing loads the list is redrawn as each bond arrives, so partial results
                // appear early.
                if (syncType != SyncType.DONT_SYNC)
                    refreshUIData()
            }, {
                // Error
                BondLogger.logError(it)
                // Shadows received before the error stay in the map. On the DONT_SYNC path they
                // are not drawn, because that path redraws only on completion.
                refreshLiveData.value = false
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = app.getString(R.string.failed_to_load_bonds)
            }, {
                // Complete
                val refreshedTime = Date().time - startTime
                // Logs the elapsed milliseconds together with the sync type.
                AnalyticsHelper.logRefreshedSchedulesList(syncType, refreshedTime)
                refreshLiveData.value = false
                baseLoadingLiveData.value = false
                if (syncType == SyncType.DONT_SYNC) {
                    refreshUIData()
                }
            })
        compositeDisposable.add(allReadingsSubscription)
    }

    private fun refreshUIData() {
        // Example: two bonds, each with one device holding 2 and 1 schedules, give 3 items.
        // Devices whose schedules are null are dropped by mapNotNull. selected is null outside
        // edit mode, so an item can tell "no checkbox" apart from "unchecked".
        schedulesLiveData.value = bondShadowsMap
            .values
            .map { bondShadow -> bondShadow.devices.values }
            .flatten()
            .mapNotNull {
                it.schedules?.map { schedule ->
                    DeviceScheduleItem(
                        it.name,
                        it.type?.let { type -> DeviceType.from(type) },
                        schedule,
                        selected = if (isEditMode) selectedForEdit.contains(schedule) else null
                    )
                }
            }
            .flatten()
            .sorted()
    }

    fun addNewScheduleTapped(context: Context) {
        showSelectDeviceForNewSchedule(context)
    }

    private fun showSelectDeviceForNewSchedule(context: Context) {
        context.startActivity(SchedulesDevicesActivity.buildIntent(context))
    }

    /**
     * In edit mode a click toggles selection. Otherwise it opens details, returning silently if
     * the bond is not in the map or the schedule's bondID or deviceID is null.
     */
    fun onScheduleClicked(context: Context, schedule: DeviceSchedule) {
        if (isEditMode) {
            // Edit functionality
            if (selectedForEdit.any { it.isSameAs(schedule) }) { // schedule already selected
                // removeAll with isSameAs drops every matching entry, not just the first.
                selectedForEdit.removeAll { it.isSameAs(schedule) } // so let's remove it from the list
            } else
                selectedForEdit.add(schedule)
            refreshUIData()
        } else {
            // Normal mode
            // so go to details screen
            val bondShadow = bondShadowsMap[schedule.bondID] ?: return
            context.startActivity(
                SchedulesDetailsActivity.buildIntent(
                    context,
                    schedule.bondID ?: return,
                    schedule.deviceID ?: return,
                    bondShadow,
                    schedule
                )
            )
        }
    }

    /**
     * The schedule object is changed in place before the device answers. On error only the
     * indicator and the snackbar change.
     */
    fun onScheduleEnableToggle(schedule: DeviceSchedule, checked: Boolean) {
        // Disable/Enable that device's schedule
        schedule.enabled = checked
        // and propagate the change to the device
        refreshLiveData.value = true
        // Success triggers a hash sync so the list shows what the device now holds.
        val subscription = BondSDK
            .communication
            .changeDeviceSchedule(schedule)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Change was accepted, so let's sync..
                loadData(SyncType.SYNC_WITH_HASHES)
            }, {
                // Error
                BondLogger.logError(it)
                refreshLiveData.value = false
                snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
            })
        compositeDisposable.add(subscription)
    }

    /**
     * A long press is ignored while already editing. Otherwise it starts edit mode with the
     * pressed schedule as the only selection.
     */
    fun onScheduleItemLongPress(schedule: DeviceSchedule) {
        if (isEditMode) return
        isEditMode = true
        editModeLiveData.value = true
        selectedForEdit.clear()
        selectedForEdit.add(schedule)
        refreshUIData()

    }

    fun onStopEditTapped() {
        isEditMode = false
        editModeLiveData.value = false
        selectedForEdit.clear()
        refreshUIData()
    }

    fun onDeleteBatchTapped() {
        if (selectedForEdit.isEmpty()) {
            // Frame 0 is this method, so its file and line are attached to the report.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "onDeleteBatchTapped - no skeds selected!",
                LoggerFakeException("onDeleteBatchTapped - no skeds selected!"),
                "${element.fileName}:${element.lineNumber}"
            )
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            return
        }

        // Cancels any running load so its emissions cannot overwrite the map during the deletes.
        compositeDisposable.clear()

        refreshLiveData.value = false
        baseLoadingLiveData.value = true

        // All deletes run concurrently, and any failure is deferred until every stream ends, so
        // successful deletions still reach the map. A null bondID, deviceID or id throws while the
        // list is being built, before any request is sent.
        val deleteSubscription = Flowable.mergeDelayError(
            selectedForEdit.map { schedule ->
                BondSDK
                    .communication
                    .deleteDeviceSchedule(
                        schedule.bondID!!,
                        schedule.deviceID!!,
                        schedule.id!!
                    )
                    .flatMap {
                        // Reload the bond's shadow after the deletion
                        BondHelper.getAndSyncShadow(schedule.bondID!!)
                    }
                    .toFlowable()
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BondLogger.logDebug("Schedule deleted")
                // Each emission is the resynced shadow of one bond. With two schedules on the same
                // bond it is stored twice, and the latest one wins.
                bondShadowsMap[it.bondID] = it
            }, {
                // Error
                BondLogger.logError(it)
                // After any failure a hash sync reloads all bonds. The selection is cleared while
                // edit mode stays on.
                loadData(SyncType.SYNC_WITH_HASHES)
                baseLoadingLiveData.value = false
                selectedForEdit.clear()
                refreshUIData()
                snackbarErrorLiveData.value = app.getString(R.string.some_schedules_could_not_be_deleted)
            }, {
                // Complete
                isEditMode = false
                editModeLiveData.value = false
                baseLoadingLiveData.value = false
                selectedForEdit.clear()
                refreshUIData()
            })

        compositeDisposable.add(deleteSubscription)
    }
}
