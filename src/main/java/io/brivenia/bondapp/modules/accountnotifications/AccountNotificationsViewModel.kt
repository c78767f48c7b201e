/*
 * Holds the notification toggles and keeps them in step with the backend account settings through
 * BondSDK. Every assignment to notifications, even of the same list, is pushed to
 * notificationsLiveData, which the activity redraws from. Lists come from the intent extra, from
 * fetches run on the io scheduler and delivered on the main thread, and from the settings map
 * returned after an update. Loading and error state go out through the base class LiveData, and
 * each subscription is added to compositeDisposable.
 */
package io.brivenia.bondapp.modules.accountnotifications

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BatteryNotificationHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.UserAccountSettings
import brivenia.io.bondsdk.BondSDK

class AccountNotificationsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * The setter emits on each write, and the failure paths rely on this by assigning the list to
     * itself.
     */
    private var notifications: List<NotificationItem> = emptyList()
        set(value) {
            field = value

            notificationsLiveData.value = value
        }
    val notificationsLiveData = MutableLiveData<List<NotificationItem>>()

    /**
     * A missing or non-HashMap extra yields an empty list. Values are assumed to be Boolean, since
     * fromUserAccountSettings casts each matching one.
     */
    fun setupWithIntent(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val userAccountSettings = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                "user_account_settings",
                HashMap::class.java
            )
        } else {
            intent.getSerializableExtra("user_account_settings") as? HashMap<*, *>
        }
        @Suppress("UNCHECKED_CAST")
        val notifications = userAccountSettings?.let {
            NotificationItem.fromUserAccountSettings(UserAccountSettings(it as HashMap<String, Boolean>))
        } ?: emptyList()
        // Qualified because the local val shadows the property; assigning the property goes
        // through the emitting setter.
        this@AccountNotificationsViewModel.notifications = notifications
    }

    fun refreshData(activity: Activity) {
        checkNotifications(activity)
    }

    // region Notifications
    fun checkNotifications(activity: Activity) {
        val notificationsEnabled = BatteryNotificationHelper.areNotificationsEnabled(activity)
        if (BatteryNotificationHelper.wereNotificationsActivated(activity)) {
            AnalyticsHelper.logPushNotificationAuthorization(notificationsEnabled)
        }

        if (notificationsEnabled) {
            getUserAccountSettings()

        } else {
            notifications = emptyList()
        }
    }

    fun allowNotifications(activity: Activity) {
        BatteryNotificationHelper.askNotificationPermission(activity)
    }

    fun updateNotification(notificationID: String, newValue: Boolean) {
        baseLoadingLiveData.value = true
        val disposable = BondSDK.backend.updateUserAccountSettings(notificationID, newValue)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { baseLoadingLiveData.value = false }
            .subscribe({
                // The response is the whole settings map, so success means the returned value for
                // this key matches the request. Example: sending
                // notifications_battery_enabled=false and getting back false rebuilds the list,
                // while getting true or no such key counts as a failure.
                if (it[notificationID] == newValue) {
                    notifications = NotificationItem.fromUserAccountSettings(it)
                } else {
                    BondLogger.logError("Failed to update User Account Settings - Value the same")
                    updateNotificationFailed()
                }
            }, {
                BondLogger.logError(it)
                updateNotificationFailed()
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Shared by both failure branches of updateNotification, which always run on the main thread.
     */
    private fun updateNotificationFailed() {
        // Show Snackbar for failed update
        snackbarErrorLiveData.value = app.getString(R.string.internet_connection_error)

        // Reset notifications to set UI to normal state of toggle
        notifications = notifications
    }

    private fun getUserAccountSettings() {
        // Show loader on first fetch of Data
        if (notifications.isEmpty()) {
            baseLoadingLiveData.value = true
        }

        // A failed fetch keeps the previous list, emits it again and shows a snackbar.
        val disposable = BondSDK.backend.fetchUserAccountSettings()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { baseLoadingLiveData.value = false }
            .subscribe({
                notifications = NotificationItem.fromUserAccountSettings(it)

            }, {
                BondLogger.logError(it)
                snackbarErrorLiveData.value = app.getString(R.string.internet_connection_error)

                // Emit the current list again so the UI leaves its refreshing state
                notifications = notifications
            })

        compositeDisposable.add(disposable)
    }
    // endregion
}
