/*
 * Keeps the app's settings in one private preferences file that setup opens, with each property
 * mapped to its own key. Getters fall back to fixed defaults when a key is missing. The review
 * list is stored as a Gson JSON string, and the firmware channel as its branch name.
 * clearPreferences wipes the file but first reads two flags and writes them back afterward, so
 * those survive a reset.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import io.brivenia.bondapp.shared.pokos.MissingReview
import brivenia.io.bondcommons.enums.FirmwareChannel
import brivenia.io.bondcommons.extensions.toJsonArray
import brivenia.io.bondcommons.helpers.GsonHelper

object SharedPreferencesHelper {

    /**
     * Null until setup runs, and every accessor uses a safe call on it. Until then getters return
     * their defaults (null, empty list, false, true or 0) and setters silently do nothing.
     */
    private var sharedPreferences: SharedPreferences? = null
    private const val PREF_KEY_FIRMWARE_CHANNEL: String = "firmwareChannel"
    private const val PREF_KEY_FIRMWARE_BOND_WITH_GROUPS_FEATURE: String = "hasBondWithGroupsFeature"
    private const val PREF_KEY_FIRMWARE_BOND_WITH_SCENES_FEATURE: String = "hasBondWithScenesFeature"
    private const val PREF_KEY_FIRMWARE_BOND_WITH_SCHEDULES_FEATURE: String = "hasBondWithSchedulesFeature"
    /**
     * Must run before any stored value can be read or kept. Calling it again just reopens the same
     * named file.
     */
    fun setup(context : Context) {
        sharedPreferences = context.getSharedPreferences("bondapp_shared_preferences", Context.MODE_PRIVATE)
    }

    /**
     * Clears all preferences, except:
     * - battery status badge and notification permission data
     */
    fun clearPreferences() {
        // Both values are read before clear wipes them, then written back through their setters in
        // two extra commits. A user who turned the badge off keeps false instead of getting the
        // default true.
        val showBatteryStatusBadge = showBatteryStatusBadge
        val hasAskedNotificationPermission = hasAskedNotificationPermission

        this.sharedPreferences?.edit {
            clear()
        }

        this.showBatteryStatusBadge = showBatteryStatusBadge
        this.hasAskedNotificationPermission = hasAskedNotificationPermission
    }


    /**
     * Setting null goes through putString with null, which SharedPreferences treats as removing
     * the key.
     */
    var activeHomeID: String?
        get() {
            return sharedPreferences?.getString("active_home_id", null)
        }
        set(value) {
            sharedPreferences?.edit {
                putString("active_home_id", value)
            }
        }


    var missingReviews: List<MissingReview>
        get() {
            // A missing key skips the block. If toJsonArray yields null, Gson receives a null
            // string and returns null, which also falls through to the empty list.
            sharedPreferences?.getString("missing_reviews", null)?.let {
                val jsonArray = it.toJsonArray()?.toString()
                val missingReviews =
                    GsonHelper.gson().fromJson<List<MissingReview>>(jsonArray,
                        object : TypeToken<List<MissingReview>>() {}.type)
                if (missingReviews != null) {
                    return missingReviews
                }
            }
            return emptyList()
        }
        set(value) {
            // The whole list is serialized and replaces the previous value; nothing is merged.
            sharedPreferences?.edit {
                putString("missing_reviews", GsonHelper.gson().toJson(value))
            }
        }

    var firmwareChannel: FirmwareChannel?
        get() {
            // An absent key reads as STABLE's branch name, so an unset channel resolves through
            // fromBranchName to STABLE rather than null.
            val channelName =
                sharedPreferences?.getString(PREF_KEY_FIRMWARE_CHANNEL, FirmwareChannel.STABLE.branchName)
            return channelName?.let { FirmwareChannel.fromBranchName(it) }
        }
        set(channel) {
            // The elvis branch runs when channel or its branchName is null. It removes the key, so
            // the next read reports STABLE again, not null.
            channel?.branchName?.let { branchName ->
                sharedPreferences?.edit { putString(PREF_KEY_FIRMWARE_CHANNEL, branchName) }
            } ?: run {
                sharedPreferences?.edit { remove(PREF_KEY_FIRMWARE_CHANNEL) }
            }
        }

    /**
     * This and the two flags below share the same pattern: each defaults to false when unset or
     * before setup.
     */
    var hasBondWithGroupsFeature: Boolean
        get() = sharedPreferences?.getBoolean(PREF_KEY_FIRMWARE_BOND_WITH_GROUPS_FEATURE, false) ?: false
        set(isGroupFeatureAvailable) {
            sharedPreferences?.edit { putBoolean(PREF_KEY_FIRMWARE_BOND_WITH_GROUPS_FEATURE, isGroupFeatureAvailable) }
        }

    var hasBondWithScenesFeature: Boolean
        get() = sharedPreferences?.getBoolean(PREF_KEY_FIRMWARE_BOND_WITH_SCENES_FEATURE, false) ?: false
        set(isSceneFeatureAvailable) {
            sharedPreferences?.edit { putBoolean(PREF_KEY_FIRMWARE_BOND_WITH_SCENES_FEATURE, isSceneFeatureAvailable) }
        }

    var hasBondWithSchedulesFeature: Boolean
        get() = sharedPreferences?.getBoolean(PREF_KEY_FIRMWARE_BOND_WITH_SCHEDULES_FEATURE, false) ?: false
        set(isScheduleFeatureAvailable) {
            sharedPreferences?.edit { putBoolean(PREF_KEY_FIRMWARE_BOND_WITH_SCHEDULES_FEATURE, isScheduleFeatureAvailable) }
        }

    // Battery ---------------------------------------------------------------------------------------------------------

    var showBatteryStatusBadge: Boolean
        get() = sharedPreferences?.getBoolean("show_battery_status_badge", true) ?: true
        set(showBatteryStatusBadge) = sharedPreferences?.edit { putBoolean("show_battery_status_badge", showBatteryStatusBadge) } ?: Unit

    /**
     * The expression-bodied setters here end with elvis Unit, so they still type-check as Unit
     * when the handle is null.
     */
    var hasAskedNotificationPermission: Boolean
        get() = sharedPreferences?.getBoolean("has_asked_notification_permission", false) ?: false
        set(hasAsked) = sharedPreferences?.edit { putBoolean("has_asked_notification_permission", hasAsked) } ?: Unit

    var firstBatterySeenDate: Long?
        get() {
            val timestamp = sharedPreferences?.getLong("first_battery_seen_date", -1L)
            // -1 is the stored marker for "no date". Setting null writes -1, and reading -1
            // returns null, so a real timestamp of -1 would read back as null.
            return if (timestamp != -1L) timestamp else null
        }
        set(timestamp) = sharedPreferences?.edit { putLong("first_battery_seen_date", timestamp ?: -1L) } ?: Unit

    var hasDismissedBottomBanner: Boolean
        get() = sharedPreferences?.getBoolean("has_dismissed_bottom_banner", false) ?: false
        set(dismissed) = sharedPreferences?.edit { putBoolean("has_dismissed_bottom_banner", dismissed) } ?: Unit

    /**
     * Unset or before setup this reads as 0, and each set overwrites the stored count.
     */
    var recordingAttemptCount: Int
        get() = sharedPreferences?.getInt("recording_attempt_count", 0) ?: 0
        set(count) = sharedPreferences?.edit { putInt("recording_attempt_count", count) } ?: Unit
}
