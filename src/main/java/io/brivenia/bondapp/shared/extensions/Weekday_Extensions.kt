/*
 * Turns Weekday values into localized full or short day names through string resources, and offers
 * a list of the five days Monday through Friday in that order.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.Weekday
import brivenia.io.bondcommons.enums.Weekday.*

fun Weekday.Companion.getWeekdays(): List<Weekday> =
    listOf(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY)

fun Weekday.localizedShortDescription(context: Context): String =
    context.getString(
        when (this) {
            SUNDAY -> R.string.sunday_short
            MONDAY -> R.string.monday_short
            TUESDAY -> R.string.tuesday_short
            WEDNESDAY -> R.string.wednesday_short
            THURSDAY -> R.string.thursday_short
            FRIDAY -> R.string.friday_short
            SATURDAY -> R.string.saturday_short
        }
    )

fun Weekday.localizedDescription(context: Context): String =
    context.getString(
        when (this) {
            SUNDAY -> R.string.sunday
            MONDAY -> R.string.monday
            TUESDAY -> R.string.tuesday
            WEDNESDAY -> R.string.wednesday
            THURSDAY -> R.string.thursday
            FRIDAY -> R.string.friday
            SATURDAY -> R.string.saturday
        }
    )
