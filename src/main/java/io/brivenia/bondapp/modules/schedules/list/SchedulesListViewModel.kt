/*
 * Backs a screen that lists schedules, either for the single owner passed in the launching intent
 * or for every device that can hold schedules. The caller should call setupWithIntent first,
 * because it sets owner and isSingleOwner, which decide the path every later loadData call takes.
 * Both load paths store ActorShadow results in actorShadows. refreshUIData then flattens those
 * into a sorted list of BondScheduleItem for schedulesLiveData. Edit mode (isEditMode plus
 * selectedForEdit) is shared by long press, click and batch delete. Every Rx subscription goes
 * into compositeDisposable, which stopLoading and onDeleteConfirmed clear to cancel work still
 * running.
 */
package io.brivenia.bondapp.modules.schedules.list

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.skeds.BondScheduleItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.bondActor
import io.brivenia.bondapp.shared.extensions.isSameAs
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Date
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toArrayList
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondsdk.BondSDK

class SchedulesListViewModel(app: Application) : BaseViewModel(app){

    /**
     * Null means the screen lists schedules for all devices rather than one owner.
     */
    private var owner: BondSchedule.Owner? = null
    private var isSingleOwner: Boolean = false
    /**
     * Source data for refreshUIData. A full-list load replaces it outright, while a single-owner
     * result either replaces it or is merged into it (see onSingleOwnerUpdated).
     */
    private var actorShadows = ArrayList<ActorShadow>()

    private var isEditMode: Boolean = false
    /**
     * Only read while isEditMode is true. Clicks match entries with isSameAs, but refreshUIData
     * marks items with contains, which uses equals.
     */
    private var selectedForEdit = ArrayList<BondSchedule>()

    var singleDeviceScheduleLiveData = MutableLiveData<Boolean>()
    var schedulesLiveData = MutableLiveData<List<BondScheduleItem>>()
    var refreshLiveData = MutableLiveData<Boolean>()
    var editModeLiveData = MutableLiveData<Boolean>()

    /**
     * Stays true until a load callback runs. Until then stopLoading does nothing, so work started
     * during setup is not cancelled.
     */
    private var isFirstLoad = true

    override fun onSafetyWarningConfirmed(activity: Activity) {
        super.onSafetyWarningConfirmed(activity)
        createNewSchedule(activity)
    }

    /**
     * Reads the owner as JSON from the "sked_owner" extra. If the extra is absent or toJsonObject
     * yields null, owner stays null and the all-devices path is used. The first load reads only
     * cached data.
     */
    fun setupWithIntent(intent: Intent?){
        val json = intent?.getStringExtra("sked_owner")
        val jsonObj = json?.toJsonObject()
        owner = if (jsonObj != null){
            BondSchedule.Owner.fromJson(jsonObj)
        }else null
        isSingleOwner = owner != null
        singleDeviceScheduleLiveData.value = isSingleOwner

        loadData(BondHelper.SyncType.DONT_SYNC)
    }

    fun loadCachedData() {
        loadData(BondHelper.SyncType.DONT_SYNC)
    }

    /**
     * Called before opening another screen. It hides the refresh spinner, leaves edit mode and
     * cancels in-flight subscriptions; clear() keeps the composite usable for later loads.
     */
    fun stopLoading(){
        if (isFirstLoad) return

        refreshLiveData.value = false
        onStopEditTapped()

        compositeDisposable.clear()
    }

    fun refreshData(isFullSync: Boolean){
        val type = if (isFullSync) BondHelper.SyncType.FULL_SYNC
                else BondHelper.SyncType.SYNC_WITH_HASHES

        loadData(type)
    }

    private fun loadData(type: BondHelper.SyncType){

        // The pull-to-refresh indicator is skipped when the base loading indicator is already
        // true, for example while a batch delete runs.
        if (baseLoadingLiveData.value != true) refreshLiveData.value = true

        if (isSingleOwner){
            owner?.let {
                refreshSingleOwnerData(it, type)
            } ?: {
                refreshLiveData.value = false
                baseLoadingLiveData.value = false
            }()
        } else {
            refreshAllDevicesData(type)
        }
    }

    /**
     * cachedSyncType defaults to DONT_SYNC. The enable toggle passes SYNC_WITH_HASHES for both
     * arguments.
     */
    private fun refreshSingleOwnerData(owner: BondSchedule.Owner,
                                       type: BondHelper.SyncType,
                                       cachedSyncType: BondHelper.SyncType = BondHelper.SyncType.DONT_SYNC){

        ActorHelper.getAndSyncActorShadow(
            bondActor = owner.bondActor,
            syncType = type,
            cachedSync = cachedSyncType
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                // Runs after either the success or the error callback, so the list is rebuilt from
                // actorShadows in both cases.
                refreshUIData()
            }
            .subscribe ({

                onSingleOwnerUpdated(it)

                isFirstLoad = false

                // A completed load always leaves edit mode. selectedForEdit is not cleared here,
                // but it is ignored while isEditMode is false.
                isEditMode = false
                editModeLiveData.value = false

                refreshLiveData.value = false

                baseLoadingLiveData.value = false

            }, {
                isFirstLoad = false
                BondLogger.logError(it)

                refreshLiveData.value = false
                baseLoadingLiveData.value = false

                isEditMode = false
                editModeLiveData.value = false

                snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)

            }).also {
                compositeDisposable.add(it)
            }
    }

    /**
     * In single-owner mode the list becomes just this shadow. Otherwise the shadow is matched by
     * actorID.uniqueID: with [A, B], an update for B replaces index 1, while an update for C is
     * appended, giving [A, B, C].
     */
    private fun onSingleOwnerUpdated(actorShadow: ActorShadow){
        if (isSingleOwner){
            actorShadows = arrayListOf(actorShadow)
            return
        }

        val idx = actorShadows.indexOfFirst { it.bondActor.actorID.uniqueID == actorShadow.bondActor.actorID.uniqueID }

        if (idx != -1){
            actorShadows[idx] = actorShadow
        } else {
            actorShadows.add(actorShadow)
        }
    }

    /**
     * FULL_SYNC also asks the backend. When syncing, the UI is rebuilt on each emission so results
     * appear progressively; a cache-only load rebuilds once, on completion.
     */
    private fun refreshAllDevicesData(type: BondHelper.SyncType){

        val isFullSync = type == BondHelper.SyncType.FULL_SYNC
        val isSyncing = type != BondHelper.SyncType.DONT_SYNC

        val startTime = Date().time

        ActorHelper.getAllPossibleSchedulesActors(
                    fromBackend = isFullSync,
                    syncType = type
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({

                    this.actorShadows = it.toArrayList()

                    if (type != BondHelper.SyncType.DONT_SYNC) {
                        refreshUIData()
                    }

                }, {
                    isFirstLoad = false

                    BondLogger.logError(it)

                    refreshLiveData.value = false
                    baseLoadingLiveData.value = false

                    snackbarErrorLiveData.value = app.getString(R.string.failed_to_load_bonds)
                }, {
                    isFirstLoad = false

                    val endTime = Date().time

                    // Duration in milliseconds from the start of the load to completion.
                    AnalyticsHelper.logRefreshedSchedulesList(type, (endTime - startTime))

                    refreshLiveData.value = false
                    baseLoadingLiveData.value = false

                    if (!isSyncing){
                        refreshUIData()
                    }

                }).also {
                    compositeDisposable.add(it)
                }

    }

    /**
     * Schedules of each shadow become one item each, and shadows with null schedules add nothing.
     * isSelected is null outside edit mode and true or false inside it. The order comes from
     * BondScheduleItem's natural ordering.
     */
    private fun refreshUIData(){

        val list = ArrayList<BondScheduleItem>()

        for (aShadow in actorShadows){
            aShadow.schedules?.map {
                val isSelected = if (isEditMode) { selectedForEdit.contains(it) } else null
                BondScheduleItem(aShadow, it, isSelected)
            }?.let {
                list.addAll(it)
            }
        }

        schedulesLiveData.value = list.sorted()
    }

    /**
     * If any bond ID of the owner is an SBB_HEATER, the safety warning is shown instead. The
     * return exits this whole method because forEach is inline. Confirming the warning reaches
     * createNewSchedule through onSafetyWarningConfirmed.
     */
    fun addNewScheduleTapped(context: Context){

        owner?.bondIDs?.forEach { bondIDSerial ->
            when(BondType.fromSerial(bondIDSerial)){
                BondType.SBB_HEATER -> {
                    safetyWarningLiveData.value = true
                    return
                }
                else -> { }
            }
        }

        createNewSchedule(context)
    }

    /**
     * With a known owner it opens the details screen with no schedule, meaning a new one;
     * otherwise it opens the device picker first.
     */
    private fun createNewSchedule(context: Context){
        owner?.let {
            showNewSchedule(context, it)
        } ?: run {
            showSelectDeviceForNewSchedule(context)
        }
    }

    private fun showNewSchedule(context: Context, owner: BondSchedule.Owner){
        val intent = io.brivenia.bondapp.modules.schedules.details.SchedulesDetailsActivity.buildIntent(context, owner, null)
        stopLoading()
        context.startActivity(intent)
    }

    private fun showSelectDeviceForNewSchedule(context: Context){
        val intent = io.brivenia.bondapp.modules.schedules.devices.SchedulesDevicesActivity.buildIntent(context)
        stopLoading()
        context.startActivity(intent)
    }

    /**
     * In edit mode a click toggles selection: every isSameAs match is removed, or the schedule is
     * added, and the list is redrawn.
     */
    fun onScheduleClicked(context: Context, schedule: BondSchedule){
        if (isEditMode){

            if (selectedForEdit.any { it.isSameAs(schedule) }){
                selectedForEdit.removeAll { it.isSameAs(schedule) }
            } else {
                selectedForEdit.add(schedule)
            }

            refreshUIData()
            return
        }

        // Schedules without an owner cannot open details, so the click is ignored.
        val owner = schedule.owner ?: return

        val intent = io.brivenia.bondapp.modules.schedules.details.SchedulesDetailsActivity.buildIntent(context, owner, schedule)
        stopLoading()
        context.startActivity(intent)
    }

    /**
     * The new state is written to the schedule object before the request is sent. After the
     * request ends, whether it succeeded or failed, only that owner is resynced, and the result is
     * merged through onSingleOwnerUpdated.
     */
    fun onScheduleEnableToggle(schedule: BondSchedule, isEnabledNew: Boolean){
        schedule.isEnabled = isEnabledNew

        refreshLiveData.value = true

        BondSDK.communication.changeSchedule(schedule)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    refreshLiveData.value = false

                    val syncType = BondHelper.SyncType.SYNC_WITH_HASHES
                    schedule.owner?.let {
                        refreshSingleOwnerData(it, syncType, syncType)
                    }
                }
                .subscribe({
                    BondLogger.logDebug("Schedule ${schedule.id} enabled: $isEnabledNew")
                }, {
                    BondLogger.logError(it)

                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                }).also {
                    compositeDisposable.add(it)
                }
    }

    /**
     * Long press enters edit mode with only the pressed schedule selected; it is ignored if
     * already editing.
     */
    fun onScheduleItemLongPress(schedule: BondSchedule){
        if (isEditMode) return

        isEditMode = true
        editModeLiveData.value = true
        selectedForEdit.clear()
        selectedForEdit.add(schedule)

        refreshUIData()
    }

    fun onStopEditTapped(){
        isEditMode = false
        editModeLiveData.value = false
        selectedForEdit.clear()

        refreshUIData()
    }

    /**
     * An empty selection is reported with the current stack frame as its location, and nothing is
     * deleted. Otherwise pending loads are cancelled so they cannot redraw mid-delete. Each
     * selected schedule is deleted and then its owner is resynced. mergeDelayError lets every
     * delete run and only reports an error after all of them finish.
     */
    fun onDeleteConfirmed(){
        if (selectedForEdit.isEmpty()){
            val stack = Throwable().stackTrace[0]
            val fileWithLine = "${stack.fileName}:${stack.lineNumber}"
            val errorMsg = "onDeleteBatchTapped - no skeds selected!"

            BondLogger.reportError(errorMsg, LoggerFakeException(errorMsg), fileWithLine)

            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            return
        }

        compositeDisposable.clear()
        refreshLiveData.value = false
        baseLoadingLiveData.value = true
        val observables = ArrayList<Flowable<Boolean>>()

        selectedForEdit.forEach { schedule ->
            val owner = schedule.owner
            val skedIDBelo = schedule.id

            // Schedules lacking an owner or an id are skipped silently.
            if (owner == null || skedIDBelo == null) return@forEach

            val observable = BondSDK.communication.deleteSchedule(owner, skedIDBelo)
                                .doOnNext {
                                    BondLogger.logDebug("Deleted schedule $schedule for owner: ${owner.toJsonMap()}")
                                }
                                .last(false)
                                .flatMap {
                                    // Each owner type resyncs its own shadow. The group and scene
                                    // streams go through lastOrError so every branch yields a
                                    // Single of true.
                                    when(owner){
                                        is BondSchedule.Owner.Channel -> {
                                            BondHelper.getAndSyncShadow(owner.sidekickID).map { true }
                                        }
                                        is BondSchedule.Owner.Device -> {
                                            BondHelper.getAndSyncShadow(owner.bondID).map { true }
                                        }
                                        is BondSchedule.Owner.Group -> {
                                            BondHelper.getAndSyncGroupShadow(owner.groupID).map { true }.lastOrError()
                                        }
                                        is BondSchedule.Owner.Scene -> {
                                            BondHelper.getAndSyncSceneShadow(owner.sceneID).map { true }.lastOrError()
                                        }
                                    }
                                }
                                .toFlowable()

            observables.add(observable)
        }

        Flowable.mergeDelayError(observables)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                // Fires once per successful delete-and-resync.
                refreshLiveData.value = true
                baseLoadingLiveData.value = false
            }, {
                // On any failure the selection is dropped and the list is reloaded with hash sync,
                // so it shows which schedules survived.
                BondLogger.logError(it)
                loadData(BondHelper.SyncType.SYNC_WITH_HASHES)
                baseLoadingLiveData.value = false
                selectedForEdit.clear()
                loadData(BondHelper.SyncType.SYNC_WITH_HASHES)
                snackbarErrorLiveData.value = app.getString(R.string.some_schedules_could_not_be_deleted)
            }, {
                // Once all deletes succeed, edit mode ends and the list is reloaded from the
                // devices.
                refreshLiveData.value = false
                onStopEditTapped()
                loadData(BondHelper.SyncType.SYNC_WITH_HASHES)
            }).also {
                compositeDisposable.add(it)
            }
    }


}
