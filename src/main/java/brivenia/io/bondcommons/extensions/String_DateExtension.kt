/*
 * Converts JSON values and ISO-8601 strings to epoch milliseconds, returning null instead of
 * throwing on unusable input. Numbers, and strings holding a whole number, are multiplied by 1000
 * when numberIsSeconds is set. Other strings go to the ISO parser.
 */
package brivenia.io.bondcommons.extensions

import com.google.gson.JsonElement
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import brivenia.io.bondcommons.BondLogger

fun JsonElement.toEpochMillisOrNull(numberIsSeconds: Boolean): Long? {
    if (isJsonNull || !isJsonPrimitive) return null

    val primitive = asJsonPrimitive

    if (primitive.isNumber) {
        val n = asLongOrNull() ?: return null
        // For example, 5 with numberIsSeconds gives 5000 ms.
        return if (numberIsSeconds) n * 1000 else n
    }

    if (primitive.isString) {
        val s = asStringOrNull() ?: return null

        s.toLongOrNull()?.let { n ->
            return if (numberIsSeconds) n * 1000 else n
        }

        return s.iso8601ToEpochMillisOrNull()
    }

    return null
}

fun String.iso8601ToEpochMillisOrNull(): Long? {
    val s0 = trim()
    if (s0.isEmpty()) return null
    // Fractional seconds are stripped, so "12:00:05.123Z" parses as 12:00:05Z and the milliseconds
    // are lost.
    val s = s0.replace(Regex("\\.\\d+"), "")
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss"
    )

    for (p in patterns) {
        try {
            val sdf = SimpleDateFormat(p, Locale.US).apply {
                isLenient = false
                // A timestamp without an offset is read as UTC, not the device time zone.
                if (p == "yyyy-MM-dd'T'HH:mm:ss") {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
            }
            // Non-lenient parsing rejects out-of-range fields such as month 13, which moves on to
            // the next pattern.
            return sdf.parse(s)?.time
        } catch (e: ParseException) {
            // try the next pattern
        }
    }

    BondLogger.logError("iso8601ToEpochMillisOrNull: unparseable timestamp '$this'")
    return null
}
