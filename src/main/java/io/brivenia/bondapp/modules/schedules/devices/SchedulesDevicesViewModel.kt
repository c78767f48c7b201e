/*
 * Builds the list of schedulable items (scenes, groups, sidekicks and devices) for a schedules
 * screen and turns taps on them into a schedule details screen. refreshData loads the actors on an
 * IO thread, converts them to dashboard items, merges them into a list that is kept between
 * refreshes, and publishes it through dashboardItemsLiveData while loadingLiveData tracks
 * progress. Taps build a BondSchedule.Owner. An owner with a heater bond is held in selectedOwner
 * until onSafetyWarningConfirmed opens it. A sidekick goes through a channel picker first, so
 * onChannelSelected only acts after onSidekickTapped has stored the sidekick.
 */
package io.brivenia.bondapp.modules.schedules.devices

import android.app.Activity
import android.app.Application

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addsidekick.channeltechnologies.ChannelTechnologiesActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.SidekickCellData
import io.brivenia.bondapp.modules.dashboard.DashboardItem
import io.brivenia.bondapp.modules.dashboard.groups.GroupCellData
import io.brivenia.bondapp.modules.dashboard.scenes.SceneCellData
import io.brivenia.bondapp.modules.schedules.details.SchedulesDetailsActivity
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.ChannelActorShadow
import io.brivenia.bondapp.shared.pokos.DeviceActorShadow
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.GroupActorShadow
import io.brivenia.bondapp.shared.pokos.SceneActorShadow
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy
import brivenia.io.bondcommons.extensions.toArrayList
import io.brivenia.bondapp.shared.constants.RequestCodes

class SchedulesDevicesViewModel(app: Application) : BaseViewModel(app) {

  val dashboardItemsLiveData = MutableLiveData<List<DashboardItem>>()
  val loadingLiveData = MutableLiveData<Boolean>()
  /**
   * Kept across refreshes so existing item objects are refreshed in place; this same list instance
   * is what gets published.
   */
  private var dashboardItems = ArrayList<DashboardItem>()

  /**
   * Set only when a heater owner is waiting for the safety warning to be confirmed.
   */
  private var selectedOwner: BondSchedule.Owner? = null
  /**
   * Written by onSidekickTapped and read by onChannelSelected once the channel picker returns.
   */
  private var selectedSidekick: SidekickShadow? = null

  override fun onSafetyWarningConfirmed(activity: Activity) {
    super.onSafetyWarningConfirmed(activity)
    // If no owner was held, for example on a confirmation without an earlier heater tap, the error
    // is reported and a generic snackbar is shown instead of the details.
    selectedOwner?.let { owner ->
      showScheduleDetails(activity, owner)

    } ?: run {
      // The first frame of a fresh Throwable is this method, so the report carries this file name
      // and line.
      val element = Throwable().stackTrace[0]
      BondLogger.reportError("Selected owner is null",
          LoggerFakeException("Selected owner is null"),
          "${element.fileName}:${element.lineNumber}")
      snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
    }
  }

  /**
   * Load the screen
   */
  fun refreshData(fullSync: Boolean = false) {
    // The flag is cleared by both the success handler and doAfterTerminate, so a failed load does
    // not leave it stuck.
    loadingLiveData.value = true
    loadData(fullSync)
  }

  private fun loadData(fullSync: Boolean) {
    // A full sync maps to FULL_SYNC, otherwise SYNC_WITH_HASHES; both the flag and the type are
    // passed to the actor query.
    val syncType = if(fullSync) BondHelper.SyncType.FULL_SYNC else BondHelper.SyncType.SYNC_WITH_HASHES
    val dataObservable = ActorHelper.getAllPossibleSchedulesActors(fullSync, syncType)
      .map<ArrayList<DashboardItem>> { actors ->
      val sortedActorsList = actors.sortedNaturalOrderBy { actor -> actor.name }

      // Each kind is filtered from the one name-sorted list, so every section keeps name order.
      // Devices are always marked UpToDate here.
      val deviceItems = sortedActorsList.filterIsInstance<DeviceActorShadow>()
        .map { deviceCell ->
          DeviceCellData.createFromDeviceShadow(
            deviceCell.deviceShadow,
            UpgradableStatus.UpToDate,
            deviceCell.bondShadow.onlineStatus.isOnline,
            deviceCell.bondShadow.isLoading)
        }.map { DashboardItem.DeviceDashboardItem(it) }

      val groupItems = sortedActorsList.filterIsInstance<GroupActorShadow>()
        .map { GroupCellData(it.groupShadow, it.groupShadow.isLoading) }
        .map { DashboardItem.GroupDashboardItem(it) }

      val sceneItems = sortedActorsList.filterIsInstance<SceneActorShadow>()
        .map {
          SceneCellData(it.sceneShadow, it.sceneShadow.isLoading, it.sceneShadow.onlineStatus)
        }.map { DashboardItem.SceneDashboardItem(it) }

      // Several channel actors can share a sidekick; distinctBy keeps the first per sidekick id so
      // each sidekick is listed once.
      val sidekickItems = sortedActorsList.filterIsInstance<ChannelActorShadow>()
        .distinctBy { it.sidekickShadow.id }
        .map {
          SidekickCellData(it.sidekickShadow, it.sidekickShadow.isLoading,
            it.sidekickShadow.onlineStatus)
        }.map { DashboardItem.SidekickDashboardItem(it) }

      // Scenes, then groups, sidekicks and devices. This order holds on the first load; later
      // merges append new items at the end.
      val newItems = sceneItems + groupItems + sidekickItems + deviceItems

      // The first load takes the new list as it is; later loads merge into it.
      if (dashboardItems.isEmpty()) {
        dashboardItems = newItems.toArrayList()
      } else {
        updateDashboardItems(newItems)
      }
      // This runs on the IO thread, so dashboardItems is changed off the main thread.
      return@map dashboardItems
    }.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate {
        loadingLiveData.value = false
        // Runs after success or error, so the list is republished even when the load fails; on
        // success it repeats the value set below.
        dashboardItemsLiveData.postValue(dashboardItems)
      }
      .subscribe({
        loadingLiveData.value = false
        dashboardItemsLiveData.value = it
      }, {
        // Only logs and shows a snackbar; the loading flag is reset by doAfterTerminate.
        BondLogger.logError(it)
        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
      })

    // Registered so that clear() before navigating away cancels a load still in flight.
    compositeDisposable.add(dataObservable)
  }

  /**
   * Merges by identifier. For example, old [A, B] and new [B, C] gives: A removed, B refreshed in
   * place, C appended, leaving [B, C].
   */
  private fun updateDashboardItems(newItems: List<DashboardItem>) {
    /* Remove items that are no longer present */
    dashboardItems.removeAll { oldItem -> newItems.none { newItem -> newItem.identifier == oldItem.identifier } }

    /* Refresh the existing items and add the new ones */
    newItems.forEach { newItem ->
      dashboardItems.firstOrNull { old -> old.identifier == newItem.identifier }
        ?.refreshData(newItem)
        ?: dashboardItems.add(newItem)
    }
  }

  fun onDeviceTapped(activity: Activity, device: DeviceShadow) {
    onActorTapped(activity, BondSchedule.Owner.Device(device.id, device.bondId))
  }

  fun onGroupTapped(activity: Activity, groupShadow: GroupShadow) {
    onActorTapped(activity, BondSchedule.Owner.Group(groupShadow.id, groupShadow.bondIDs))
  }

  fun onSceneTapped(activity: Activity, sceneShadow: SceneShadow) {
    onActorTapped(activity, BondSchedule.Owner.Scene(sceneShadow.id, sceneShadow.bondIDs))
  }

  fun onSidekickTapped(activity: Activity, sidekickShadow: SidekickShadow) {
    // Drops pending loads before leaving for the channel picker.
    compositeDisposable.clear()

    selectedSidekick = sidekickShadow

    val intent = ChannelTechnologiesActivity.buildIntent(
        activity,
        DeviceAddFlowData(sidekickShadow.id),
        R.string.select_channel)

    // The picker's result returns under SELECT_CHANNEL, and onChannelSelected is expected to
    // follow.
    activity.startActivityForResult(intent, RequestCodes.SELECT_CHANNEL)
  }

  fun onChannelSelected(activity: Activity, channelID: Int) {
    // Does nothing when no sidekick was stored. The channel id is passed as a string, with the
    // sidekick id beside it.
    selectedSidekick?.id?.let { sidekickID ->
      onActorTapped(activity, BondSchedule.Owner.Channel(channelID.toString(), sidekickID))
    }
  }

  private fun onActorTapped(activity: Activity, owner: BondSchedule.Owner) {
    // A single heater bond is enough; a group with one heater among several bonds still gets the
    // warning.
    val isSafetyHeater = owner.bondIDs.any { bondId ->
      BondType.fromSerial(bondId) == BondType.SBB_HEATER
    }
    if (isSafetyHeater) {
      selectedOwner = owner
      safetyWarningLiveData.value = true
    } else {
      showScheduleDetails(activity, owner)
    }
  }

  private fun showScheduleDetails(activity: Activity, owner: BondSchedule.Owner) {
    val intent = SchedulesDetailsActivity.buildIntent(activity, owner, null)

    // Cancels any running load before the details screen opens under ADD_SCHEDULE.
    compositeDisposable.clear()
    activity.startActivityForResult(intent, RequestCodes.ADD_SCHEDULE)
  }
}
