package io.brivenia.bondapp.shared.extensions

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import java.util.Locale

/**
 * Returns the seconds part of the integer.
 */
val Int.seconds: Int
    get() = this % 3600 % 60

/**
 * Returns the minutes part of the integer.
 */
val Int.minutes: Int
    get() = this % 3600 / 60

/**
 * Returns the hours part of the integer.
 */
val Int.hours: Int
    get() = this / 3600

/**
 * Converts DP units to pixels
 */
fun Int.dpToPx(): Float {
    // This uses the system density, not a context's. For example, 16 dp at density 2.0 gives 32f.
    return this * Resources.getSystem().displayMetrics.density
}

/**
 * Converts an integer to a string representation in the format "HH:mm:ss".
 *
 * @return A string representation of the integer in the format "HH:mm:ss".
 */
fun Int.to24HourFormatWithSeconds(): String {
    val hours = this.hours
    val minutes = this.minutes
    val seconds = this.seconds

    // 3725 gives "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00". The default
    // locale is used for the digits.
    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}

/**
 * Converts an integer to a string representation in the format "h h m min".
 *
 * @return A string representation of the integer in the format "h h m min".
 */
fun Int.to24HourFormat(): String {
    val hours = this.hours
    val minutes = this.minutes

    // 3725 gives "1 h 2 min". Seconds are dropped, not rounded.
    return String.format("%01d h %01d min", hours, minutes)
}

/** Translate the battery level value received as an integer percentage to correct icon
 */
fun Int?.asBatteryLevelIconRes(): Int? = when(this) {
    in 76..100 -> R.drawable.ic_battery_full
    in 51..75 -> R.drawable.ic_battery_good
    in 26..50 -> R.drawable.ic_battery_medium
    in 11..25 -> R.drawable.ic_battery_low
    in 1..10 -> R.drawable.ic_battery_critical
    in 0..0 -> R.drawable.ic_battery_empty
    else -> null
}

/**
 * When not detailed, levels 11..100 return null, while critical and empty always return red text,
 * uppercased. Null or out-of-range levels give null.
 */
fun Int?.asBatteryLevelText(context: Context, detailed: Boolean = true): CharSequence? = when(this) {
    in 76..100 -> context.getStringOrNull(detailed,R.string.battery_level_full)
    in 51..75 -> context.getStringOrNull(detailed, R.string.battery_level_good)
    in 26..50 -> context.getStringOrNull(detailed, R.string.battery_level_medium)
    in 11..25 -> context.getStringOrNull(detailed, R.string.battery_level_low)
    in 1..10 ->
        context.getString(R.string.battery_level_critical).run {
            if (!detailed) uppercase(Locale.ROOT) else this
        }.withTextColor(context.getColor(R.color.orangey_red))
    in 0..0 ->
        context.getString(R.string.battery_level_empty).run {
            if (!detailed) uppercase(Locale.ROOT) else this
        }.withTextColor(context.getColor(R.color.orangey_red))
    else -> null
}




fun Int.asVoltageLevelText(): String {
    // 3700 gives "3.7V", with one decimal in the default locale.
    val ans = this / 1000f
    return "%.1fV".format(ans)
}

/**
 * Return the string for the given resource only when it should be shown
 */
private fun Context.getStringOrNull(show: Boolean, @StringRes stringRes: Int) : String? {
    return if (show) {
        getString(stringRes)
    } else {
        null
    }
}

/**
 *  Helper extension to map signal quality to a vector
 */
fun Int.asSignalLevelIcon(): Int {
    return when (this) {
        in 76..100 -> R.drawable.ic_signal_excellent
        in 51..75 -> R.drawable.ic_signal_good
        in 26..50 -> R.drawable.ic_signal_fair
        else -> R.drawable.ic_signal_weak // Default to weak for 0-25 and any out of range
    }
}

/**
 * A helper method to limit the range of values to adhere between min and max
 */
fun Int.clamp(min: Int, max : Int): Int {
    // If min exceeds max, values below min return min, so the result can be above max.
    return when {
        this < min  -> min
        this > max  -> max
        else -> this
    }
}
/**
 * Return the string representation for a signal levels based on the signal level percentage.
 */
fun Int.signalLevelString(): Int =
    when {
        // Unlike asSignalLevelIcon, values outside 0..100 map to unknown rather than weak.
        this in 76..100 -> R.string.signal_level_excellent
        this in 51..75 -> R.string.signal_level_good
        this in 26..50 -> R.string.signal_level_fair
        this in 0..25 -> R.string.signal_level_weak
        else -> R.string.unknown
    }
