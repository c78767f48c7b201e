/*
 * Formats a millisecond duration as space-separated day, hour, minute, second and millisecond
 * parts, leaving out zero parts. Each unit is subtracted before the next smaller one is read, so
 * 90061001 gives "1d 1h 1m 1s 1ms". Zero or negative input gives "".
 */
package brivenia.io.bondcommons.extensions

import java.util.concurrent.TimeUnit

fun Long.millisToString(): String {
    var millis = this
    val days = TimeUnit.MILLISECONDS.toDays(millis)
    var string = ""
    if (days > 0) {
        millis -= TimeUnit.DAYS.toMillis(days)
        string += " " + days + "d"
    }
    val hours = TimeUnit.MILLISECONDS.toHours(millis)
    if (hours > 0) {
        millis -= TimeUnit.HOURS.toMillis(hours)
        string += " " + hours + "h"
    }
    val mins = TimeUnit.MILLISECONDS.toMinutes(millis)
    if (mins > 0) {
        millis -= TimeUnit.MINUTES.toMillis(mins)
        string += " " + mins + "m"
    }
    val secs = TimeUnit.MILLISECONDS.toSeconds(millis)
    if (secs > 0) {
        millis -= TimeUnit.SECONDS.toMillis(secs)
        string += " " + secs + "s"
    }
    if (millis > 0) {
        string += " " + millis + "ms"
    }
    return string.trim()
}
