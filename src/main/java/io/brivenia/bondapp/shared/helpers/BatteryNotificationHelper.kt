/*
 * Decides when to show a banner asking the user to enable notifications, and drives the
 * notification permission request. Persistent state (asked before, banner dismissed, first battery
 * seen time) lives in SharedPreferencesHelper, while isAskingPermissions is in memory only.
 * askNotificationPermission sets that flag before any prompt, and wereNotificationsActivated reads
 * and clears it once the user returns.
 */
package io.brivenia.bondapp.shared.helpers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import java.util.Calendar

object BatteryNotificationHelper {

    /**
     * Lives only in memory, so it is lost if the process restarts while the prompt is open.
     */
    private var isAskingPermissions = false
    private var hasAskedPermission:Boolean
        get() = SharedPreferencesHelper.hasAskedNotificationPermission
        set(value) {
            SharedPreferencesHelper.hasAskedNotificationPermission = value
        }
    private var hasDismissedBottomBanner:Boolean
        get() = SharedPreferencesHelper.hasDismissedBottomBanner
        set(value) {
            SharedPreferencesHelper.hasDismissedBottomBanner = value
        }
    private var firstBatterySeenDate:Long?
        get() = SharedPreferencesHelper.firstBatterySeenDate
        set(value) {
            SharedPreferencesHelper.firstBatterySeenDate = value
        }

    fun setBatteryBannerTimerIfNeeded() {
        // Only the first call stores a time, so the banner's wait counts from the first sighting.
        if (firstBatterySeenDate == null) {
            firstBatterySeenDate = Calendar.getInstance().timeInMillis
        }
    }

    fun batteryBannerDismissed() {
        hasDismissedBottomBanner = true
    }

    fun shouldShowBatteryBanner(activity: Activity): Boolean {

        // All three must hold: notifications off, banner not dismissed, and the wait after the
        // first battery sighting has passed.
        return !areNotificationsEnabled(activity) &&
                !hasDismissedBottomBanner &&
                batteryInfoAddedTimeConditionMet()
    }

    fun askNotificationPermission(
        activity: Activity,
        successCallback: (() -> Unit)? = null
    ) {
        isAskingPermissions = true
        // If notifications are already on, the callback runs at once; otherwise this object never
        // invokes it.
        if (areNotificationsEnabled(activity)) {
            isAskingPermissions = false
            successCallback?.invoke()
            return
        } else {
            showNotificationRequest(activity)
        }
    }

    fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun wereNotificationsActivated(activity: Activity): Boolean {
        // True only while a request is pending and notifications are now on; any later call
        // returns false until askNotificationPermission runs again.
        val notificationsWereActivated = isAskingPermissions && areNotificationsEnabled(activity)

        // Reset so only the pending request is reported
        isAskingPermissions = false
        return notificationsWereActivated
    }

    private fun batteryInfoAddedTimeConditionMet(): Boolean {
        //minimum 2 minute wait
        val triggerWaitInMillis = 120000

        var initialTime: Long = 0
        SharedPreferencesHelper.firstBatterySeenDate?.let { initialTime = it }

        // A null date leaves initialTime at 0, but the null check returns false first. Example:
        // first seen at 1,000,000 ms, true only after 1,120,000 ms.
        return firstBatterySeenDate != null && Calendar.getInstance().timeInMillis > (initialTime + triggerWaitInMillis)
    }

    fun shouldAskForNotificationPermission(activity: Activity):Boolean {
        return !areNotificationsEnabled(activity) && !hasAskedPermission
    }

    private fun showNotificationRequest(activity: Activity) {
        // Request in-app only on Android 13+ when the system dialog can still be shown; otherwise open settings
        val shouldAskForSet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                (!hasAskedPermission || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.POST_NOTIFICATIONS))
        // Marked before branching, so after a denial with no rationale the next request opens
        // settings instead.
        hasAskedPermission =  true
        if (shouldAskForSet) {
            AnalyticsHelper.logRequestPermissionTapped()
            // The result comes back to the activity under this request code.
            ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                5114)
        } else {
            openNotificationsSettings(activity)
        }
    }

    private fun openNotificationsSettings(activity: Activity) {
        AnalyticsHelper.logOpenSettingsTapped()
        val intent: Intent = Intent()
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"

        // The package extra is only added on Android 8.0 and up; the other two extras are sent on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.packageName);
        }
        intent.putExtra("app_package", activity.packageName);
        intent.putExtra("app_uid", activity.applicationInfo.uid);
        activity.startActivity(intent)
    }

}
