/*
 * Turns a backend settings map into notification toggles, one for each key that matches a Type
 * key, each with its title and description strings.
 */
package io.brivenia.bondapp.modules.accountnotifications

import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.UserAccountSettings

data class NotificationItem(val type: Type, var enabled: Boolean) {

    enum class Type(val key: String) {
        BATTERY("notifications_battery_enabled");
    }

    val titleRes get() = when(type) {
        Type.BATTERY -> R.string.battery_status
    }
    val descriptionRes get() = when(type) {
        Type.BATTERY -> R.string.battery_status_description
    }

    companion object {
        fun fromUserAccountSettings(userAccountSettings: UserAccountSettings): List<NotificationItem> {
            // Other keys are dropped, and a matching value that isn't Boolean makes the cast
            // throw.
            return userAccountSettings.mapNotNull { (key, value) ->
                when (key) {
                    Type.BATTERY.key -> NotificationItem(Type.BATTERY, value as Boolean)
                    else -> null
                }
            }
        }
    }
}
