/*
 * Builds the list of actor types a user can pick when key-linking a sidekick, then moves on to
 * choosing actors. getInitialItems combines the cached bonds with the sidekick's cached shadow. It
 * offers the supported device types plus group, scene and channel, and enables each only when some
 * bond or accessory actually has a matching actor. showNextScreen writes the choice into the
 * shared keyLinkData and opens the actor selection screen.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.selecttype

import android.app.Activity
import android.app.Application
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.TypeItem
import io.brivenia.bondapp.modules.sidekick.keylink.selectactor.SelectActorsToKeyLinkActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.supportsBondConnect
import io.brivenia.bondapp.shared.extensions.supportsChannelKeyLink
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectTypeToKeyLinkViewModel(app: Application
) : AddKeyLinkBaseViewModel<TypeItem>(app) {

  companion object {
    /**
     * Used when the sidekick shadow does not support Bond Connect; the Bond Connect list below
     * also offers FIREPLACE.
     */
    val SIDEKICKS_SUPPORTED_DEVICE_TYPES: List<DeviceType> = listOf(
        DeviceType.SHADES,
        DeviceType.CEILING_FAN,
        DeviceType.LIGHT,
        DeviceType.HEATER,
        DeviceType.GENERIC
    )

    val BOND_CONNECT_SUPPORTED_DEVICE_TYPES: List<DeviceType> = listOf(
        DeviceType.SHADES,
        DeviceType.LIGHT,
        DeviceType.CEILING_FAN,
        DeviceType.FIREPLACE,
        DeviceType.HEATER,
        DeviceType.GENERIC
    )
  }

  override val showContinueButton: Boolean = false

  override fun getInitialItems(): Maybe<List<SelectableItem<TypeItem>>> {
    // zip emits only when both sources emit; if either completes empty, no items are produced.
    // firstElement takes only the first cached shadow.
    return Maybe.zip(BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC), BondHelper.getCachedSidekickShadow(
        sidekickID = keyLinkData.sidekickID).firstElement(),
        BiFunction<List<BondShadow>, SidekickShadow, List<SelectableItem<TypeItem>>> { bonds, sidekickShadow ->
          // Device
          val deviceTypes = bonds.filter { it.supportsBondSidekicks }
              .flatMap {
                // Device types come only from bonds that support sidekicks, and only from devices
                // with at least one action; devices without a type are dropped.
                it.devices.values
              }.filter { it.actions.isNotEmpty() }
              .mapNotNull { it.type }.toMutableSet()

          // Every type in the chosen list is shown, but is enabled only if a matching device
          // exists. For example, LIGHT stays disabled when no bond has a light with actions.
          // Device types missing from the list are never shown.
          val deviceItems: MutableSet<SelectableItem<TypeItem>> =
              (if (sidekickShadow.supportsBondConnect) BOND_CONNECT_SUPPORTED_DEVICE_TYPES
              else SIDEKICKS_SUPPORTED_DEVICE_TYPES).map {
                TypeItem(BondActor.Type.DEVICE, it)
              }.map { typeItem ->
                SelectableItem(item = typeItem,
                    isEnabled = deviceTypes.contains(typeItem.type))
              }.toMutableSet()

          // Group
          deviceItems.add(SelectableItem(item = TypeItem(BondActor.Type.GROUP),
              isEnabled = bonds.any { bond -> bond.supportsGroups && bond.groups.isNotEmpty() }))

          // Scene
          deviceItems.add(SelectableItem(item = TypeItem(BondActor.Type.SCENE),
              isEnabled = bonds.any { bond -> bond.supportsScenes && bond.scenes.isNotEmpty() }))

          // Channel
          deviceItems.add(
              SelectableItem(item = TypeItem(BondActor.Type.CHANNEL),
                  isEnabled = sidekickShadow.supportsChannelKeyLink
                      && sidekickShadow.accessoryBondShadow?.channels?.isNotEmpty() == true))

          // toMutableSet keeps insertion order, so the list shows device types in list order,
          // followed by group, scene and channel.
          deviceItems.toList()
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError {
          // Logs the error and shows a snackbar; the error still reaches the subscriber.
          BondLogger.reportError("Error getting SelectDeviceType initial items",
              throwable = LoggerFakeException("Error getting SelectDeviceType initial items"))
          snackbarErrorLiveData.value =
              app.getString(R.string.default_error_message)
        }
  }

  override fun showNextScreen(item: TypeItem, activity: Activity) {
    AnalyticsHelper.logContinueTapped(item.analyticsName)
    keyLinkData.actorType = item.actorType
    // Null for group, scene and channel items, since their TypeItem is built without a device
    // type.
    keyLinkData.deviceType = item.type //may be null
    val intent = SelectActorsToKeyLinkActivity.buildIntent(activity, keyLinkData)
    // Disposes this screen's pending subscriptions before leaving it.
    compositeDisposable.clear()
    activity.startActivityForResult(intent, 0)
  }

}
