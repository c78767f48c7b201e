/*
 * Ties each notification channel ID to its display-name resource and optional description
 * resource. It also resolves incoming IDs to a channel.
 */
package io.brivenia.bondapp.shared.notifications

import io.brivenia.bondapp.R

enum class BondNotificationChannel(val channelID: String) {
    GENERAL("general"),
    BOND_SUPPORT("bond_support"),
    BATTERY_STATUS("battery_status"),
    OTHER("other");

    val channelNameResourceID: Int
        get() = when(this) {
            GENERAL -> R.string.general
            BOND_SUPPORT -> R.string.bond_support
            BATTERY_STATUS -> R.string.battery_status
            OTHER -> R.string.other
        }

    /**
     * Only BATTERY_STATUS has a description, so callers must handle null for the others.
     */
    val channelDescriptionResourceID: Int?
        get() = when(this) {
            BATTERY_STATUS -> R.string.battery_status_description
            else -> null
        }

    companion object {
        fun fromChannelID(channelID: String?): BondNotificationChannel {
            // An unknown or null ID falls back to OTHER. For example, "promo" or null both yield
            // OTHER.
            return entries.firstOrNull { it.channelID == channelID } ?: OTHER
        }
    }
}
