/*
 * Names for persisted preferences: SHARED_PREFERENCES_KEY names the store and the rest name
 * entries in it. Since values persist across runs, changing a key string leaves saved data under
 * the old key, where lookups by the new one miss it.
 */
package io.brivenia.bondapp.shared.constants

object SharedPreferencesConstants {
    const val ACTIVE_HOME_ID = "active_home_id"
    const val SHARED_PREFERENCES_KEY = "bondapp_shared_preferences"
    /**
     * Stored in camelCase, unlike the snake_case keys around it; the key is the exact string, so
     * its casing must be kept.
     */
    const val FIRMWARE_CHANNEL = "firmwareChannel"
    const val SHOW_BATTERY_STATUS_BADGE = "show_battery_status_badge"
    const val HAS_DISMISSED_BOTTOM_BANNER = "has_dismissed_bottom_banner"
    const val FIRST_BATTERY_SEEN_DATE = "first_battery_seen_date"
    const val RECORDING_ATTEMPT_COUNT = "recording_attempt_count"
    const val HAS_ASKED_NOTIFICATION_PERMISSION = "has_asked_notification_permission"
    const val MISSING_REVIEWS = "missing_reviews"
    const val IS_MANAGE_INTEGRATIONS_BADGE_REQUIRED = "is_manage_integrations_badge_required"

    // Feature availability flags
    const val HAS_BOND_WITH_GROUPS_FEATURE = "hasBondWithGroupsFeature"
    const val HAS_BOND_WITH_SCENES_FEATURE = "hasBondWithScenesFeature"
    const val HAS_BOND_WITH_SCHEDULES_FEATURE = "hasBondWithSchedulesFeature"
}
