/*
 * Maps a SidekickShadow's battery, signal, type, mode and link counts to drawable ids, string ids
 * and user-facing text. Battery and signal use the same 25-point bands, but only battery has
 * separate empty and unknown cases. Functions that take a Context resolve the text themselves; the
 * rest return resource ids for callers to resolve.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import androidx.annotation.DrawableRes
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondapp.shared.pokos.ImageSource.DrawableResource
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.SidekickKeySetMode
import brivenia.io.bondcommons.enums.SidekickType

val SidekickShadow.batteryIcon: Int?
    @DrawableRes get() = when (battery) {
        in 76..100 -> R.drawable.ic_battery_full
        in 51..75 -> R.drawable.ic_battery_good
        in 26..50 -> R.drawable.ic_battery_medium
        in 11..25 -> R.drawable.ic_battery_low
        in 1..10 -> R.drawable.ic_battery_critical
        in 0..0 -> R.drawable.ic_battery_empty
        else -> null
    }

/**
 * Returns CharSequence because the critical and empty branches wrap their text with withTextColor
 * and the orangey_red color; out-of-range values fall back to the unknown string.
 */
fun SidekickShadow.batteryLevelString(context: Context): CharSequence = when (battery) {
    in 76..100 -> context.getString(R.string.battery_level_full)
    in 51..75 -> context.getString(R.string.battery_level_good)
    in 26..50 -> context.getString(R.string.battery_level_medium)
    in 11..25 -> context.getString(R.string.battery_level_low)
    in 1..10 -> context.getString(R.string.battery_level_critical).withTextColor(context.getColor(R.color.orangey_red))
    in 0..0 -> context.getString(R.string.battery_level_empty).withTextColor(context.getColor(R.color.orangey_red))
    else -> context.getString(R.string.unknown)
}

val SidekickShadow.signalLevelIcon: Int
    /**
     * There is no range check, so any value of 25 or below shows the weak icon, and so does any
     * value above 100.
     */
    @DrawableRes get() = when (signal) {
        in 76..100 -> R.drawable.ic_signal_excellent
        in 51..75 -> R.drawable.ic_signal_good
        in 26..50 -> R.drawable.ic_signal_fair
        else -> R.drawable.ic_signal_weak
    }

/**
 * Returns a string resource id rather than text, so callers must resolve it; the bands match
 * signalLevelIcon.
 */
val SidekickShadow.signalLevelString: Int
    get() = when (signal) {
        in 76..100 -> R.string.signal_level_excellent
        in 51..75 -> R.string.signal_level_good
        in 26..50 -> R.string.signal_level_fair
        else -> R.string.signal_level_weak
    }

val SidekickShadow.dashboardIcon: ImageSource
    get() = dashboardIcon()

fun SidekickShadow.dashboardIcon(width: Int? = null, height: Int? = null): ImageSource {
    return when (type) {
        SidekickType.WEATHER_SENSOR -> DrawableResource(
            R.drawable.ic_weather_sensor,
            width,
            height
        )
        SidekickType.MATE -> DrawableResource(R.drawable.ic_mate, width, height)
        else -> when (mode) {
            SidekickKeySetMode.ONE_CHAN -> DrawableResource(
                R.drawable.ic_sidekick_1key,
                width,
                height
            )
            SidekickKeySetMode.THREE_KEYS -> DrawableResource(
                R.drawable.ic_sidekick_3key,
                width,
                height
            )
            SidekickKeySetMode.SIX_KEYS -> DrawableResource(
                R.drawable.ic_sidekick_6key,
                width,
                height
            )
            else -> DrawableResource(R.drawable.ic_sidekick_8key, width, height)
        }
    }
}

fun SidekickShadow.modeString(context: Context): String {
    val keys = keyLinks.size
    val shades = channelLinks.size
    val events = eventLinks.size
    val result = mutableListOf<String>()
    // Each link kind adds a pluralized phrase only when its count is positive, always in the order
    // keys, shades, events. For example, 3 key links and 1 event link give two phrases joined by "
    // + ".
    if (keys > 0) {
        result.add(context.resources.getQuantityString(R.plurals.x_scene_keys, keys, keys))
    }
    if (shades > 0) {
        result.add(context.resources.getQuantityString(R.plurals.x_shade_channels, shades, shades))
    }
    if (events > 0) {
        result.add(context.resources.getQuantityString(R.plurals.x_event_links, events, events))
    }

    // When all three counts are zero, the unknown string is returned instead of an empty result.
    return if (result.isEmpty()) {
        context.getString(R.string.unknown)
    } else {
        result.joinToString(" + ")
    }
}
