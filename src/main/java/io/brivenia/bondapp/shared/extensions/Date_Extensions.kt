/*
 * Date helpers that place a date relative to now, truncate it to local midnight and render a
 * localized "time ago" phrase. The Calendar work uses the default time zone and the current clock,
 * so results shift with both.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

val Date.isCurrentYear get(): Boolean {
	val cal = Calendar.getInstance()
	cal.time = Date()
	val currentYear = cal[Calendar.YEAR]

	cal.time = this
	val targetYear = cal[Calendar.YEAR]
	return currentYear == targetYear
}

/**
 * Counts whole days, truncated, from this date back to today's midnight. A date 6 days 23 hours
 * earlier gives 6 and passes, exactly 7 days fails, and later dates give a negative difference and
 * pass.
 */
val Date.isWithinPast7Days get(): Boolean {
	val diff = Date().startOfDay.time - time
	return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 7
}

val Date.startOfDay: Date
	get() {
		val calendar = Calendar.getInstance()
		calendar.time = this
		calendar[Calendar.HOUR_OF_DAY] = calendar.getMinimum(Calendar.HOUR_OF_DAY)
		calendar[Calendar.MINUTE] = calendar.getMinimum(Calendar.MINUTE)
		calendar[Calendar.SECOND] = calendar.getMinimum(Calendar.SECOND)
		calendar[Calendar.MILLISECOND] = calendar.getMinimum(Calendar.MILLISECOND)
		return calendar.time
	}

/**
 * Walks units from year (365 days) down to second and returns the first with a nonzero quotient of
 * the absolute gap. A gap of 90 minutes in either direction gives 1 hour; months count as 30 days.
 */
fun Date.timeAgo(context: Context): String {
	val durations = listOf(
		TimeUnit.DAYS.toMillis(365),
		TimeUnit.DAYS.toMillis(30),
		TimeUnit.DAYS.toMillis(1),
		TimeUnit.HOURS.toMillis(1),
		TimeUnit.MINUTES.toMillis(1),
		TimeUnit.SECONDS.toMillis(1)
	)

	val resources = listOf(
		R.plurals.x_year_ago,
		R.plurals.x_month_ago,
		R.plurals.x_day_ago,
		R.plurals.x_hour_ago,
		R.plurals.x_minute_ago,
		R.plurals.x_second_ago
	)

	for (i in durations.indices) {
		val duration = durations[i]
		val diff = Math.abs(time - Date().time)
		val res = diff / duration
		if (res > 0) {
			return context.resources.getQuantityString(resources[i], res.toInt(), res)
		}
	}

	// Reached only when the gap is under one second.
	return context.resources.getQuantityString(R.plurals.x_second_ago, 0, 0)
}

fun DateTime.formatTimeLocalized(): String = DateTimeFormat.shortTime().withLocale(Locale.getDefault()).print(this)
