/*
 * Drives the dashboard's group list. It first builds cells from bonds fetched without syncing,
 * then syncs bonds and group shadows and merges each result into one mutable cell list, which it
 * republishes through groupsLiveData. Live shadow changes, whether from the group observer or from
 * button actions, go out through groupShadowsSubject. onFragmentActive starts this cycle, and
 * stopLoading or navigation ends it. The sync and observer disposables sit outside
 * compositeDisposable so each can be replaced on its own.
 */
package io.brivenia.bondapp.modules.dashboard.groups

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.groups.grouptype.SelectGroupTypeActivity
import io.brivenia.bondapp.modules.groups.selectdevices.SelectGroupDevicesActivity
import io.brivenia.bondapp.modules.remote.actions.RemoteActionsActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.GroupBondActor
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondsdk.BondSDK

class GroupsViewModel(app: Application) : BaseViewModel(app) {

    val groupsLiveData = MutableLiveData<GroupsData>()
    val loadingLiveData = MutableLiveData<Boolean>()
    /**
     * Carries shadows of every group on one stream; as a BehaviorSubject it replays the latest one
     * to a new subscriber.
     */
    val groupShadowsSubject = BehaviorSubject.create<GroupShadow>()

    /**
     * Mutated in place by updateGroupsCells, so each GroupsData published holds a reference to
     * this same list.
     */
    private val groupsCellsData = mutableListOf<GroupCellData>()
    /**
     * Sorted ids of the groups being observed; observeGroupShadows compares against this set to
     * avoid restarting the observer.
     */
    private var observingGroups: MutableSet<String> = LinkedHashSet()
    private var groupsObserverDisposable: Disposable? = null
    private var syncDisposable: Disposable? = null
    private var shouldSync = false
    /**
     * While true, stopLoading only cancels the sync and leaves the spinner, compositeDisposable
     * and observer alone; a finished or failed sync, or a group tap, clears it.
     */
    private var isFirstLoad = true
    private var hasCompatibleBonds = false

    /**
     * Everything from the previous round is disposed before a new load, so stale streams cannot
     * emit into the fresh cell list.
     */
    fun onFragmentActive() {
        syncDisposable?.dispose()
        groupsObserverDisposable?.dispose()
        compositeDisposable.clear()
        shouldSync = true
        loadCachedBonds()
    }

    fun stopLoading() {
        shouldSync = false
        syncDisposable?.dispose()

        if (!isFirstLoad) {
            loadingLiveData.value = false
            compositeDisposable.clear()
            groupsObserverDisposable?.dispose()
        }
    }

    override fun onCleared() {
        syncDisposable?.dispose()
        groupsObserverDisposable?.dispose()
        super.onCleared()
    }

    fun onCreateGroupTapped(context: Context) {
        baseLoadingLiveData.value = true
        compositeDisposable.add(BondHelper.fetchActiveHomeBondsFromDB()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bonds ->
                    baseLoadingLiveData.value = false
                    // Example: with two bonds of which one supports groups, size is 1 and the
                    // device-selection path is taken.
                    val compatibleBonds = bonds.filter { it.supportsGroups }

                    when (compatibleBonds.size) {
                        0 -> snackbarErrorLiveData.value = app.getString(R.string.no_compatible_bonds)
                        // No deviceType is passed, so showSelectDevices falls into its else branch
                        // and builds the group-type intent.
                        1 -> showSelectDevices(context, compatibleBonds.first().bondID)
                        else -> showSelectGroupType(context)
                    }
                }, { e ->
                    BondLogger.logError(e)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }))
    }

    fun onGroupTapped(groupShadow: GroupShadow, context: Context) {
        isFirstLoad = false
        stopLoading()
        context.startActivity(RemoteActionsActivity.buildIntent(context, GroupBondActor(groupShadow)))
    }

    fun onButtonTapped(groupShadow: GroupShadow, remoteButton: RemoteButton) {
        val action = remoteButton.action
        if (action == null) { // Should never happen
            // Frame 0 is this method, so the report carries its file and line.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Null action in group!", LoggerFakeException("Null action in group!"),
                    "${element.fileName}:${element.lineNumber}")
            return
        }

        // The flag is set before the request and reset on both success and error, so the button
        // cannot stay stuck loading.
        remoteButton.isLoading = true

        // The action goes to every bond in the group; flatMap means the shadow is re-synced only
        // after the action succeeds.
        compositeDisposable.add(BondSDK.communication.executeGroupAction(
                groupShadow.id,
                groupShadow.bondShadows.map { it.bondID },
                action,
                remoteButton.argument)
                .flatMap { BondHelper.syncGroupShadow(groupShadow) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ newShadow ->
                    groupShadowsSubject.onNext(newShadow)

                    remoteButton.isLoading = false
                    // Updates the cell in place; if the group has since left the list, the new
                    // shadow is only emitted on the subject.
                    val groupCellData = groupsCellsData.firstOrNull { it.groupShadow.id == newShadow.id }
                    groupCellData?.groupShadow = newShadow

                    // Debug trace of each device's state that can be found in the new shadow; ids
                    // with no matching bond or device are skipped.
                    newShadow.deviceIDs?.forEach { id ->
                        val deviceShadow = newShadow.bondShadows.firstOrNull { it.bondID == id.bondID }?.devices?.get(id.deviceID)
                        if (deviceShadow != null) {
                            BondLogger.logDebug("Device ${deviceShadow.name} ($id) state: ${deviceShadow.state}")
                        }
                    }

                }, { e ->
                    remoteButton.isLoading = false
                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                    BondLogger.logError(e)
                }))
    }

    fun onLearnMoreTapped(context: Context) {
        ZendeskHelper.showHelpCenter(context)
    }

    fun loadBonds(fullRefresh: Boolean = false) {
        loadingLiveData.value = true

        // A local that later stages can only turn true; it is captured by the lambdas below.
        var hasGroups = false

        syncDisposable?.dispose()
        // Existing cells show loading until the sync replaces them.
        groupsCellsData.forEach { it.isLoading = true }

        groupsObserverDisposable?.dispose()

        // Example: fullRefresh true requests FULL_SYNC for the group shadows, false requests
        // SYNC_WITH_HASHES; the bonds themselves are fetched with DONT_SYNC either way.
        val postSync = if (fullRefresh) BondHelper.SyncType.FULL_SYNC else BondHelper.SyncType.SYNC_WITH_HASHES

        // Bonds are fetched first, then a Flowable of shadow lists follows, and each emitted list
        // is merged into the cells as it arrives.
        syncDisposable = BondHelper.getAllBonds(fullRefresh, BondHelper.SyncType.DONT_SYNC).doOnSuccess {
            hasGroups = hasGroups || it.any { it.supportsGroups }
            loadingLiveData.postValue(false)
        }
                .toFlowable()
                .flatMap { BondHelper.getGroupShadowsInParallel(fullRefresh, postSync) }
                .map {
                    // True when the emitted list is non-empty.
                    hasGroups = hasGroups || it.any()

                    // Each cell's loading flag mirrors its shadow's own flag at the time of
                    // emission.
                    it.map { GroupCellData(groupShadow = it, isLoading = it.isLoading) }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ groups ->
                    updateGroupsCells(groups)
                    groupsLiveData.value = GroupsData(hasGroups, groupsCellsData)
                    // Restarts the observer only when the set of group ids has changed.
                    observeGroupShadows(groups.map { it.groupShadow })

                }, { e ->
                    isFirstLoad = false
                    loadingLiveData.postValue(false)
                    BondLogger.logError(e)
                }, {
                    // On completion, any bond whose status is still UNDEFINED is shown as OFFLINE,
                    // and every cell stops loading.
                    isFirstLoad = false
                    loadingLiveData.value = false
                    groupsCellsData.forEach {
                        it.groupShadow.apply {
                            bondShadows.forEach { bond ->
                                if (bond.onlineStatus == OnlineStatus.UNDEFINED) {
                                    bond.onlineStatus = OnlineStatus.OFFLINE
                                }
                            }

                            isLoading = false
                        }
                    }
                    updateGroupsCells(groupsCellsData)
                    groupsLiveData.value = GroupsData(hasGroups, groupsCellsData)
                })
    }

    private fun observeGroupShadows(groups: List<GroupShadow>) {
        val newGroups = groups.map { it.id }.sorted().toMutableSet()
        // Same ids and a live subscription mean there is nothing to restart.
        if (observingGroups == newGroups && groupsObserverDisposable?.isDisposed == false) {
            return
        }

        groupsObserverDisposable?.dispose()

        this.observingGroups = newGroups
        this.groupsObserverDisposable = BondHelper.getAndObserveGroupShadows(groups.map { it.id })
                .retryAfter(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ groupShadow ->
                    groupShadowsSubject.onNext(groupShadow)
                }, {
                    BondLogger.reportError("Shouldn't get here!", it)
                    // Emptying the set makes the next call's equality check fail, so the observer
                    // is recreated.
                    observingGroups.clear()
                })
    }

    private fun updateGroupsCells(newGroups: List<GroupCellData>) {
        // Drops cells whose id is absent from the new list. Example: old A,B and new B,C removes
        // A, updates B in place and appends C, which keeps list order stable.
        groupsCellsData.removeAll(groupsCellsData.filter { old -> newGroups.none { new -> new.groupShadow.id == old.groupShadow.id } }.toSet())

        newGroups.forEach { new ->
            groupsCellsData.firstOrNull { old -> old.groupShadow.id == new.groupShadow.id }?.let { match ->
                match.groupShadow = new.groupShadow
                match.isLoading = new.isLoading
            }
                    ?: groupsCellsData.add(new)
        }
    }

    /**
     * Defaults to shouldSync, which onFragmentActive sets to true and stopLoading sets to false.
     */
    private fun loadCachedBonds(syncAfter: Boolean = shouldSync) {
        syncDisposable?.dispose()

        if (syncAfter) {
            loadingLiveData.value = true
        }

        compositeDisposable.add(BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC)
                .map {
                    // Stored in a field because GroupsData is built later on the main thread.
                    hasCompatibleBonds = it.any { it.supportsGroups }
                    // Cells show loading on the first load or when a sync will follow.
                    GroupShadow.fromBondShadows(it).map { shadow -> GroupCellData(groupShadow = shadow, isLoading = isFirstLoad || syncAfter) }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ groups ->
                    updateGroupsCells(groups)
                    groupsLiveData.value = GroupsData(hasCompatibleBonds, groupsCellsData)

                    // Without a sync, the spinner is cleared at once.
                    if (syncAfter) loadBonds() else loadingLiveData.value = false
                }, { e ->
                    BondLogger.logError(e)
                    // A failed local read still falls back to a normal load.
                    loadBonds()
                }))
    }

    private fun showSelectDevices(context: Context, groupID: String? = null, deviceType: DeviceType? = null) {
        // A group-devices intent needs both a group id and a device type; otherwise the user
        // starts at group type selection.
        val intent = if (groupID != null && deviceType != null) {
            SelectGroupDevicesActivity.buildIntent(context, deviceType, groupID)
        } else {
            SelectGroupTypeActivity.buildIntent(context)
        }

        // Streams are cancelled before another screen starts.
        stopLoading()
        context.startActivity(intent)
    }

    private fun showSelectGroupType(context: Context) {
        val intent = SelectGroupTypeActivity.buildIntent(context)
        stopLoading()
        context.startActivity(intent)
    }

    /**
     * Pairs the compatibility flag with the shared cell list.
     */
    inner class GroupsData(val hasCompatibleBonds: Boolean,
                           val groups: List<GroupCellData>)
}
