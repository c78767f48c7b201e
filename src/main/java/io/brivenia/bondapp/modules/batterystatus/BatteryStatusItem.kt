/*
 * Holds one device's name, icon, optional location and optional battery level, and derives the
 * battery icon and text the battery status list shows for it.
 */
package io.brivenia.bondapp.modules.batterystatus

import android.content.Context

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.extensions.asBatteryLevelIconRes
import io.brivenia.bondapp.shared.extensions.asBatteryLevelText
import io.brivenia.bondapp.shared.pokos.ImageSource

/**
 * Model for Battery Status Item
 */
data class BatteryStatusItem(
    val title: String,
    val imageSource: ImageSource,
    val location: String?,
    val batteryLevel: Int?
) {

    /**
     * Uses the unknown-battery drawable whenever the extension returns no icon for the level.
     */
    val batteryIcon: Int
        get() = batteryLevel.asBatteryLevelIconRes() ?: R.drawable.ic_battery_unknown

    // MARK: - Utility

    /**
     * Get the battery level String
     */
    fun batteryLevelString(context: Context): CharSequence? {
        return batteryLevel.asBatteryLevelText(context, false)
    }
}
