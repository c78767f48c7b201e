/*
 * Decides which device types can be linked to a key and moves the flow on once a type is chosen.
 * getInitialItems loads all bonds off the main thread without syncing. It then turns them into one
 * SelectableItem for each supported type and marks a type enabled only when a matching device with
 * actions exists. showNextScreen writes the chosen type into the shared keyLinkData before it
 * opens the devices screen, so that screen sees the choice.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.actortypes.device.type

import android.app.Activity
import android.app.Application

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.sidekick.keylink.actortypes.device.devices.SelectDevicesToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.analyticsName
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectDeviceTypeToKeyLinkViewModel(
    app: Application
) : AddKeyLinkBaseViewModel<DeviceType>(app) {
    
    companion object {
        /**
         * The order of this list is the order of the rows, and any type not listed never appears,
         * even if bonds contain it.
         */
        val SIDEKICKS_SUPPORTED_DEVICE_TYPES = listOf(
            DeviceType.SHADES,
            DeviceType.CEILING_FAN,
            DeviceType.LIGHT,
            DeviceType.GENERIC,
        )
    }
    
    override fun showNextScreen(item: DeviceType, activity: Activity) {
        AnalyticsHelper.logContinueTapped(item.analyticsName)
        // This must happen before the intent is built, because the intent carries keyLinkData.
        keyLinkData.deviceType = item
        activity.startActivityForResult(
            SelectDevicesToKeyLinkActivity.buildIntent(activity, keyLinkData),
            0
        )
    }
    
    /**
     * Results are observed on the main thread, so the emitter and snackbarErrorLiveData are
     * updated there.
     */
    override fun getInitialItems(): Maybe<List<SelectableItem<DeviceType>>> {
        return Maybe.create { emitter ->
            BondHelper.getAllBonds(
                false, BondHelper.SyncType.DONT_SYNC
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A type is enabled only if a Sidekick-capable bond has a device of it with actions
                    val deviceTypesWhereActionsAreAvailable = it.filter {
                        it.supportsBondSidekicks
                    }.flatMap { it.devices.values }.filter {
                        it.actions.isNotEmpty()
                    }.mapNotNull {
                        // Devices without a type, or whose value DeviceType.from maps to null, are
                        // dropped.
                        it.type?.let { type ->
                            DeviceType.from(
                                type.value
                            )
                        }
                    }.toSet()
                    // For example, if the only Sidekick-capable bond holds lights with actions,
                    // the rows are SHADES, CEILING_FAN, LIGHT and GENERIC, and only LIGHT is
                    // enabled.
                    emitter.onSuccess(SIDEKICKS_SUPPORTED_DEVICE_TYPES.map { deviceType ->
                        SelectableItem(
                            item = deviceType,
                            isEnabled = deviceTypesWhereActionsAreAvailable.contains(deviceType),
                        )
                    })
                }, {
                    // Frame zero of a fresh Throwable gives the file and line of this error
                    // handler, which are sent as the location string.
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "Error getting SelectDeviceType initial items",
                        LoggerFakeException("Error getting SelectDeviceType initial items"),
                        "${element.fileName}:${element.lineNumber}"
                    )
                    // Sets the generic error message for the snackbar, and the subscription is
                    // added to compositeDisposable so that it is disposed with the others held
                    // there.
                    snackbarErrorLiveData.value =
                        app.getString(R.string.default_error_message)
                }).let { compositeDisposable.add(it) }
        }
    }
}
