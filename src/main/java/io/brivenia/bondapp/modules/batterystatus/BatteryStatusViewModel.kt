/*
 * Builds the state for the battery status screen. setupWithIntent reads a first-visit preference
 * and an intent extra, then loads bonds on an IO thread and turns each device and sidekick into a
 * list item. One mutable BatteryStatusState object is changed in place by every method and pushed
 * to LiveData after each change. onResume decides whether the allow-notifications prompt shows,
 * using flags set by setupWithIntent, so setup must run first.
 */
package io.brivenia.bondapp.modules.batterystatus

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.dashboardIcon
import io.brivenia.bondapp.shared.extensions.getBatteryLevel
import io.brivenia.bondapp.shared.extensions.getDeviceIcon
import io.brivenia.bondapp.shared.extensions.getDimensionInDp
import io.brivenia.bondapp.shared.helpers.BatteryNotificationHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.SidekickShadow

class BatteryStatusViewModel(app: Application) : BaseViewModel(app) {
    private val iconSize: Int = app.resources.getDimensionInDp(R.dimen.device_icon_size)
    /**
     * Set true only on a first visit and never reset here, so after a first visit the allow prompt
     * stays hidden for this view model's whole life.
     */
    private var isFirstLoad = false
    private var state = BatteryStatusState()
    val batteryStatusStateLiveData = MutableLiveData<BatteryStatusState>()

    fun setupWithIntent(intent: Intent?, activity: Activity) {
        if (SharedPreferencesHelper.showBatteryStatusBadge) {
            isFirstLoad = true
            if (!BatteryNotificationHelper.areNotificationsEnabled(activity)) {
                state.showNotificationsDialog = true    // We show notifications dialog only first time
            }
            // Clearing the preference means this first-visit branch runs only until the preference
            // is set to true again.
            SharedPreferencesHelper.showBatteryStatusBadge = false
        }
        // A null intent or a missing extra yields false, so all items are shown.
        val onlyLowBattery = intent?.getBooleanExtra("show_battery_status", false) ?: false
        state.onlyLowBattery = onlyLowBattery
        loadBatteryStatus()
    }

    fun onResume(activity: Activity) {
        val areNotificationsEnabled = BatteryNotificationHelper.areNotificationsEnabled(activity)
        if (BatteryNotificationHelper.wereNotificationsActivated(activity)) {
            AnalyticsHelper.logPushNotificationAuthorization(areNotificationsEnabled)
        }

        // Example: notifications off, dialog already dismissed and not a first visit gives true;
        // on a first visit isFirstLoad keeps it false.
        val showAllowNotification = !areNotificationsEnabled && !state.showNotificationsDialog && !isFirstLoad
        state.showAllowNotification = showAllowNotification
        batteryStatusStateLiveData.value = state
    }

    fun notificationDialogDismissed(activity: Activity) {
        state.showNotificationsDialog = false
        // Reuses onResume so the prompt is worked out again as soon as the dialog closes.
        onResume(activity)
    }

    fun allowNotifications(activity: Activity) {
        // State changes only inside the callback, after the permission flow reports back.
        BatteryNotificationHelper.askNotificationPermission(activity) {
            state.showAllowNotification = false
            batteryStatusStateLiveData.value = state
        }
    }

    fun showOnlyLowBatteryStatusToggle(enable: Boolean) {
        state.onlyLowBattery = enable
        batteryStatusStateLiveData.value = state
    }

    // **********************************************************************
    // * Data loading methods **************************************************
    // **********************************************************************

    private fun loadBatteryStatus() {
        // Published before subscribing so the screen shows refreshing at once.
        state.refreshing = true
        batteryStatusStateLiveData.value = state
        val cachedSyncBonds = BondHelper.getCachedAndSyncBondsInParallel()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate {
                state.refreshing = false
                batteryStatusStateLiveData.value = state
            }
                cachedSyncBonds.subscribe({ bondShadows ->
                    // Hub devices + Sidekicks
                    val hubItems = bondShadows.flatMap { it.devices.values }.mapNotNull { device ->
                        val batteryPercentage = device.getBatteryLevel()

                        // A null battery level makes mapNotNull drop the device, so devices
                        // without a reading never appear.
                        batteryPercentage?.let {
                            BatteryStatusItem(
                                title = device.name ?: device.id,
                                imageSource = ImageSource.DrawableResource(device.getDeviceIcon(), iconSize, iconSize),
                                location = device.location,
                                batteryLevel = batteryPercentage
                            )
                        }
                    }
                    
                    // Every sidekick is kept, whatever its battery value.
                    val sidekickItems = SidekickShadow.fromBondShadows(bondShadows)
                        .map { shadow ->
                            BatteryStatusItem(
                                title = shadow.name ?: shadow.id,
                                imageSource = shadow.dashboardIcon(iconSize, iconSize),
                                location = shadow.location,
                                batteryLevel = shadow.battery
                            )
                        }
                    
                    // Hub devices come first, then sidekicks, each in the order of bondShadows.
                    val allItems = hubItems + sidekickItems
                    state.allItems = allItems
                    batteryStatusStateLiveData.value = state
                }, { e ->
                    BondLogger.logError(e)
                    // On error allItems is left unchanged, so any earlier list stays visible.
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }).also { compositeDisposable.add(it) }
    }

    // **********************************************************************
    // * Helper classes **************************************************
    // **********************************************************************

    data class BatteryStatusState(
        var showAllowNotification: Boolean = false,
        var onlyLowBattery: Boolean = false,
        var refreshing: Boolean = false,
        var allItems: List<BatteryStatusItem> = emptyList(),
        var showNotificationsDialog: Boolean = false,
    ) {
        /**
         * Example: with onlyLowBattery on, a level of 25 is shown, 26 is hidden, and a null level
         * is hidden because the let yields null, not true.
         */
        val visibleItems: List<BatteryStatusItem>
            get() = if (onlyLowBattery) allItems.filter { it.batteryLevel?.let { level -> level <= 25 } == true } else allItems
    }

}
