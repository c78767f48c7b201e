/*
 * Backs a screen where the user picks one device type to build a group from. It loads the saved
 * bonds without syncing on an IO thread, collects the device types that qualify, and publishes
 * them on the main thread as selectable rows. Loading and error state go through the base class's
 * live data. Tapping a type updates the rows in place and publishes the list again. Continuing
 * needs a selection and then opens the device picker for that type.
 */
package io.brivenia.bondapp.modules.groups.grouptype

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.groups.logGroupTypeSelected
import io.brivenia.bondapp.modules.groups.selectdevices.SelectGroupDevicesActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectGroupTypeViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Stays null until onTypeSelected runs, and it is kept across reloads, so setupWithIntent
     * marks the earlier choice as selected again.
     */
    var selectedType: DeviceType? = null

    var deviceTypesLiveData = MutableLiveData<List<SelectableType>>()

    fun setupWithIntent(intent: Intent?) {
        baseLoadingLiveData.value = true
        BondHelper
                .getAllBonds(
                        false,
                        BondHelper.SyncType.DONT_SYNC
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bonds ->
                    // Types of devices with at least one action on bonds that support groups
                    val availableTypes = bonds
                            .filter { it.supportsGroups }
                            .flatMap { it.devices.values }
                            .filter { it.actions.isNotEmpty() }
                            .mapNotNull { it.type }
                            .toSet()
                    // Keeps the order of ORDERED_DEVICE_TYPES, not the order of the bonds, and
                    // drops any available type missing from that list; for example, available
                    // {LIGHT, SHADES} gives [SHADES, LIGHT].
                    val deviceTypes = ORDERED_DEVICE_TYPES.filter { availableTypes.contains(it) }
                    deviceTypesLiveData.value = deviceTypes.map {
                        SelectableType(
                                deviceType = it,
                                isSelected = selectedType == it
                        )
                    }
                    baseLoadingLiveData.value = false
                }, {
                    BondLogger.logError(
                            throwable = it
                    )
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.bond_communication_failure)
                }).also { compositeDisposable.add(it) }
    }


    fun onTypeSelected(type: DeviceType) {
        selectedType = type
        // The rows are changed in place, so the LiveData value is still the same list and
        // observers are not told yet.
        deviceTypesLiveData.value?.forEach {
            it.isSelected = it.deviceType == selectedType
        }
        // Setting the same list again makes observers redraw with the new flags, and it does
        // nothing when no list has loaded.
        deviceTypesLiveData.value?.let { deviceTypesLiveData.value = it }
        AnalyticsHelper.logGroupTypeSelected(
                type = type
        )
    }

    fun onContinueButtonTapped(activity: Activity) {
        val selectedType = this.selectedType
        // Reached if continue is tapped before any type is picked; this reports the error and
        // shows a snackbar instead of navigating.
        if (selectedType == null) {
            BondLogger.reportError(
                    msg = "Null selected type!",
                    throwable = LoggerFakeException("Null selected type!")
            )
            snackbarErrorLiveData.value = activity.getString(R.string.default_error_message)
            return
        }
        val intent = SelectGroupDevicesActivity.buildIntent(
                context = activity,
                deviceType = selectedType
        )
        activity.startActivityForResult(intent, 0)
    }

    /**
     * isSelected is mutable so onTypeSelected can flip each row without building a new list.
     */
    inner class SelectableType(
            val deviceType: DeviceType,
            var isSelected: Boolean
    )

    companion object {
        /**
         * Sets the display order, and a type is only offered if it appears here.
         */
        val ORDERED_DEVICE_TYPES = listOf(
                DeviceType.SHADES,
                DeviceType.CEILING_FAN,
                DeviceType.LIGHT,
                DeviceType.FIREPLACE,
                DeviceType.HEATER,
                DeviceType.AIR_CONDITIONER,
                DeviceType.GARAGE_DOOR,
                DeviceType.BIDET,
                DeviceType.CANDLE,
                DeviceType.GENERIC
        )
    }


}
