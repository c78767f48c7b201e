/*
 * Turns a schedule's repeat days into readable text: run once, every day, weekdays, or a list of
 * short day names.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.ScheduleRepeat
import brivenia.io.bondcommons.enums.Weekday

fun ScheduleRepeat.localizedDescription(context: Context): String {
    return if (daysOfWeek.isEmpty()) {
        context.getString(R.string.run_once)
    } else if (daysOfWeek.containsAll(Weekday.everyday)) {
        context.getString(R.string.every_day)
    } else if (daysOfWeek.sortedBy { it.value } == Weekday.getWeekdays()) {
        context.getString(R.string.weekdays)
    } else {
        // Days are listed in value order, separated by spaces.
        daysOfWeek.sortedBy { it.value }.joinToString(" ") { it.localizedShortDescription(context) }
    }
}
