/*
 * Handles the group devices screen's two edit actions: opening the device picker for the current
 * group, and removing one device from a group. The edit path reads the shared state.groupShadow,
 * while removal works on the shadow passed in. Removal runs an RxJava chain that replaces the
 * group's devices, reloads the affected bonds and, unless the group was emptied, re-syncs the
 * group to confirm the change, clearing baseLoadingLiveData on every outcome.
 */
package io.brivenia.bondapp.modules.groups.devices

import android.app.Activity
import android.app.Application
import android.content.Context
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.groups.logEditGroupDevicesTapped
import io.brivenia.bondapp.modules.groups.logGroupDevicesEditError
import io.brivenia.bondapp.modules.groups.logGroupDevicesEdited
import io.brivenia.bondapp.modules.groups.base.GroupsBaseViewModel
import io.brivenia.bondapp.modules.groups.selectdevices.SelectGroupDevicesActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

class GroupDevicesViewModel(app: Application) : GroupsBaseViewModel(app) {

  fun onEditDevicesListTapped(context: Context) {
    val groupShadow = state.groupShadow
    if (groupShadow == null) {
      // Element 0 of a fresh stack trace is this method, so the report carries the file and line
      // of the failed check.
      val element = Throwable().stackTrace[0]
      BondLogger.reportError(
        "GroupShadow is NULL!",
        LoggerFakeException("GroupShadow is NULL!"),
        "${element.fileName}:${element.lineNumber}"
      )
      snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
      return
    }

    // Only the first listed type goes to the picker; a null or empty types list is treated as an
    // error.
    val deviceType = groupShadow.types?.firstOrNull()
    if (deviceType == null) {
      val element = Throwable().stackTrace[0]
      BondLogger.reportError(
        "Should never have empty device type",
        LoggerFakeException("Should never have empty device type"),
        "${element.fileName}:${element.lineNumber}"
      )
      snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
      return
    }

    AnalyticsHelper.logEditGroupDevicesTapped(groupShadow.id)
    showSelectGroupDevices(context, groupShadow.id, deviceType)
  }

  fun onRemoveDeviceTapped(groupShadow: GroupShadow, deviceShadow: DeviceShadow, activity: Activity) {
    baseLoadingLiveData.value = true

    val groupDevices = groupShadow.deviceIDs
    // Exactly one entry means this removal empties the group, so the flow treats it as deleting
    // the whole group.
    val shouldDeleteWholeGroup = groupDevices != null && groupDevices.size == 1
    // When the last device is removed the group is not synced again, so the updated deviceIDs are only checked otherwise
    val newGroupDevices = groupDevices?.filter { it != deviceShadow.uniqueDeviceID } ?: listOf()

    // All bonds = ones with new group devices + old group bonds
    val deletedBonds = groupShadow.bondIDs
    // Example: remaining devices on bonds A, A and B with old bondIDs [A, C] give [A, B, A, C],
    // which the next line reduces to [A, B, C], so each bond touched by the edit is loaded once.
    val allBonds = newGroupDevices.map { it.bondID }.distinct() + deletedBonds
    val allBondsDistinct = allBonds.distinct()

    // Work runs on the io scheduler and results arrive on the main thread, where the callbacks
    // write LiveData and may finish the activity. A deleted group is not re-fetched; the original
    // shadow is emitted instead.
    val disposable =
      BondSDK.communication.replaceGroupDevices(groupShadow, newGroupDevices)
        .flatMapMaybe { BondHelper.getBondsByID(allBondsDistinct) }
        .flatMap {
          if (shouldDeleteWholeGroup) Observable.just(groupShadow)
          else BondHelper.getAndSyncGroupShadow(groupShadow.id)
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          onSuccessCallback@{ updatedShadow ->
            baseLoadingLiveData.value = false
            // Reports GROUP_DELETED to the calling screen and closes this one without checking the
            // device list.
            if (shouldDeleteWholeGroup) {
              activity.setResult(ResultCodes.GROUP_DELETED)
              activity.finish()
            } else {
              val groupsLatestDeviceIDs = updatedShadow?.deviceIDs
              // The edit counts as successful only if the re-synced group still lists every
              // remaining device; a null list also fails.
              if (groupsLatestDeviceIDs != null && groupsLatestDeviceIDs.containsAll(newGroupDevices)) {
                AnalyticsHelper.logGroupDevicesEdited(groupShadow.id)
              } else {
                onEditGroupError(Throwable("Failed to update group devices"))
              }
            }
          },
          { throwable ->
            onEditGroupError(throwable)
          }
        )

    // Tracked in compositeDisposable along with the view model's other subscriptions.
    compositeDisposable.add(disposable)
  }

  /**
   * Shared failure path for the Rx error callback and a failed post-sync check; the analytics
   * event falls back to a fixed message when the error has none.
   */
  private fun onEditGroupError(error: Throwable) {
    baseLoadingLiveData.value = false
    BondLogger.logError(error)
    AnalyticsHelper.logGroupDevicesEditError(error.localizedMessage ?: "Unknown Error", groupID)
    snackbarErrorLiveData.value = app.getString(R.string.bond_communication_failure)
  }

  /**
   * Opens the device picker from the given context for this group and type.
   */
  private fun showSelectGroupDevices(context: Context, groupID: String, deviceType: DeviceType) {
    val intent = SelectGroupDevicesActivity.buildIntent(
      context,
      deviceType,
      groupID
    )
    context.startActivity(intent)
  }
}
