/*
 * Shows the devices that can be key-linked to one sidekick key and records which of them the user
 * picks. Bonds are read on an IO thread. They are turned into selectable device items, and each
 * item is flagged if it is already linked to this key. The tap handlers and the select-all handler
 * change `isSelected` on the shared `state.items`, recompute `showContinueButton` and push the
 * same `state` object through `stateLiveData`. Continue stores the selected devices as actors on
 * `keyLinkData` and starts the next activity with it.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.actortypes.device.devices

import android.app.Activity
import android.app.Application
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.how.SelectHowToKeyLinkActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.deviceType
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceBondActor
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectDevicesToKeyLinkViewModel(app: Application) : AddKeyLinkBaseViewModel<SelectDeviceData>(app) {

    override fun getInitialItems(): Maybe<List<SelectableItem<SelectDeviceData>>> {
        // Bonds are read with no backend fetch and no sync. The read runs on the IO scheduler, but
        // the `map` and `doOnError` below run on the main thread because they come after
        // `observeOn`.
        return BondHelper.getAllBonds(getFromBackend = false, sync = BondHelper.SyncType.DONT_SYNC)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { bondShadows: List<BondShadow> ->
                // filter out Bonds that don't support Sidekicks
                val sidekickBonds = bondShadows.filter { it.supportsBondSidekicks }
                // get all devices in these Bonds
                val devices = sidekickBonds
                    .flatMap { shadow ->
                        shadow.devices.values
                            // filter out devices of the wrong type for this keyLink
                            .filter { it.type == keyLinkData.deviceType }
                            // filter out devices that don't have any actions
                            .filter { it.actions.isNotEmpty() }
                    }
                // IDs of devices already linked to this sidekick key
                val linkedDeviceIds = sidekickBonds
                    .flatMap { shadow ->
                        shadow.sidekicks[keyLinkData.sidekickID]?.keyLinks?.get(keyLinkData.key)
                            ?.filter { keyLink -> keyLink.actor.type == BondActor.Type.DEVICE }
                            ?.map { keyLink -> keyLink.actor.actorID.uniqueID }
                            ?.toList()
                            ?: emptyList()
                    }
                // A device counts as already linked when its `uniqueDeviceID.description` matches
                // the `actorID.uniqueID` of a DEVICE key link stored under this sidekick ID and
                // key. If any bond has such a link, the device's item gets `isAlreadyLinked` set
                // to true.
                devices
                    .map { deviceShadow: DeviceShadow ->
                        val isAlreadyLinked = linkedDeviceIds.contains(deviceShadow.uniqueDeviceID.description)
                        val selectDeviceData = SelectDeviceData(deviceShadow, isAlreadyLinked)
                        SelectableItem(selectDeviceData)
                    }
            }.doOnError {
                // Takes the first stack frame of a new Throwable, so the report is tagged with the
                // file and line of this handler.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Error getting SelectDevices initial items",
                    LoggerFakeException("Error getting SelectDevices initial items"),
                    "${element.fileName}:${element.lineNumber}"
                )
                // Setting `value` directly needs the main thread, which `observeOn` above ensures
                // for this handler.
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            }
    }

    /**
     * Items are matched by `uniqueDeviceID` rather than by reference. If no item matches, nothing
     * changes and no state is emitted.
     */
    override fun onItemTapped(tappedItem: SelectDeviceData, activity: Activity?) {
        // mark tapped item's selected state (true or false), and set Continue button's visibility

        state.items
            .firstOrNull { it.item.deviceShadow.uniqueDeviceID == tappedItem.deviceShadow.uniqueDeviceID }
            ?.let { // gets the actual item
                // This toggles already-linked items too, unlike `onSelectAllOrNoneClicked`.
                it.isSelected = it.isSelected.not()
                state.showContinueButton = state.items.any { item -> item.isSelected }
                // The same mutated `state` object is assigned again so that observers are
                // notified.
                stateLiveData.value = state
            }
    }

    override fun onContinueButtonTapped(activity: Activity) {
        val selectedItems = state.items.filter { it.isSelected }
        // Replaces any earlier actors with the current selection only, in list order.
        keyLinkData.actors = selectedItems.map { DeviceBondActor(it.item.deviceShadow) }

        AnalyticsHelper.logContinueTapped(keyLinkData.actors?.joinToString(","))

        val intent = SelectHowToKeyLinkActivity.buildIntent(activity, keyLinkData)
        // Starts the next activity with request code 0.
        activity.startActivityForResult(intent, 0)
    }

    override fun showNextScreen(item: SelectDeviceData, activity: Activity) {
    }

    /**
     * Only items that are both in `state.items` and equal to an entry of `devices` are changed.
     * Items that are already linked keep their current selection. The Continue button's visibility
     * is then recomputed over all items.
     */
    fun onSelectAllOrNoneClicked(devices: List<SelectableItem<SelectDeviceData>>, allSelected: Boolean) {
        state.items.filter { item -> devices.contains(item) }
            .filter { !it.item.isAlreadyLinked }
            .forEach {
                it.isSelected = allSelected
            }
        state.showContinueButton = state.items.any { item -> item.isSelected }
        stateLiveData.value = state
    }
}
