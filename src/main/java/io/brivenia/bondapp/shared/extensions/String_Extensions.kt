package io.brivenia.bondapp.shared.extensions

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import io.brivenia.bondapp.shared.enums.PasswordInvalidType
import java.util.Locale
import java.util.regex.Pattern

/**
 * Calculates a checksum by adding up the hex values of all characters and
 * using the lowest byte of the result. Then appends the result to the
 * original string. The result is then grouped for better readability.
 *
 * @receiver The hex string to process, i.e., "06BEE2FBEF29BD6FDF0C"
 * @return The hex string with its checksum, i.e., "06BEE2FBEF29BD6FDF0C" + "C6"
 * -> "06BE E2FB EF29 BD6F DF0C C6"
 */
fun String.withCodeChecksum(): String {
    // Non-hex characters such as spaces count as zero, because Character.digit returns -1 for
    // them. For example, "06BE" sums to 0+6+11+14 = 31.
    val checksum = foldIndexed(0) { _, acc, char ->
        acc + Character.digit(char, 16).coerceAtLeast(0)
    }
    // Only the lowest byte is kept, as two uppercase hex digits (31 gives "1F"). Groups of four
    // start from the left, so "06BE1F" becomes "06BE 1F".
    return "%02X".format(checksum and 0xFF).let { this + it }.chunked(4).joinToString(" ")
}

/**
 * Validates the password: it must be at least eight characters long and
 * must not start or end with whitespace.
 */
fun String.validatePassword(): PasswordInvalidType? {
    return when {
        // Length is checked first, so a short password reports SHORTER_THAN_EIGHT even if it also
        // has edge whitespace.
        length < 8 -> PasswordInvalidType.SHORTER_THAN_EIGHT
        // With at least eight characters, this only requires the first and last character to be
        // non-whitespace.
        !matches(Regex("^[\\S]+.*[\\S]+\$")) -> PasswordInvalidType.STARTS_OR_ENDS_WITH_WHITESPACE
        else -> null
    }
}

/**
 * Validates login password, which needs to be only IS NOT EMPTY.
 */
fun String.validateLoginPassword(): PasswordInvalidType? {
    return when {
        this.isEmpty() -> PasswordInvalidType.MUST_NOT_BE_EMPTY
        else -> null
    }
}

/**
 * Validates if a string contains a valid IP-Address.
 * If [incomplete] is set to true, an incomplete address can be validated.
 */
fun String.isValidIPAddress(incomplete: Boolean = false): Boolean =
    Pattern.matches(
        "^((25[0-5]|(2[0-4]|1[0-9]|[1-9]|)[0-9])(\\.(?!$)|\$)){${if (incomplete) "1,4" else "4"}}\$",
        this
    )

/**
 * The version is usually prefixed with something like v and / or suffixed with something like "-ubnt10"
 * We are only interested in the major versions.
 *
 * @return The major version number of a version string or null, if it cannot be determined.
 */
val String.majorVersionNumber: Int?
    get() {
    // Only a lowercase "v" is stripped, so "V1.2" and "x1.2" return null.
    return this
        .split("-") // Returns ["v1.2.3", "ubnt10"]
        .firstOrNull() // Returns "v1.2.3"
        ?.removePrefix("v") // Returns "1.2.3"
        ?.split(".") // Returns ["1", "2", "3"]
        ?.firstOrNull() // Returns "1"
        ?.toIntOrNull() // Returns 1
}

/**
 * Returns a spannable of this string with a specific color.
 * Which can for example be used in a TextView.
 */
fun String.withTextColor(@ColorInt color: Int): Spannable {
    return SpannableString.valueOf(this).apply {
        setSpan(
            ForegroundColorSpan(color),
            0, this@withTextColor.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
}

/**
 * The name is returned unchanged unless an exact match exists. If one does, " N" is appended with
 * the lowest N from 1 that is not taken. For example, "Fan" with ["Fan", "Fan 1"] becomes "Fan 2".
 */
fun String.checkForSimilarAndAddSuffix(names: List<String>): String {
    val listOfSimilarNames = names.filter { it.startsWith(this) }
    return if (listOfSimilarNames.isEmpty()) {
        // found no similar names
        this
    } else {
        // Found at least 1 and maybe more, similar names. Check if the exact match is present.
        val exactNameIsPresent = listOfSimilarNames.find { it == this }
        if (exactNameIsPresent != null) {
            var counter = 1
            val newName = run {
                var newNameTest = this
                while (true) {
                    newNameTest = "$this $counter"
                    if (listOfSimilarNames.none { it == newNameTest }) {
                        break
                    } else {
                        if (counter == listOfSimilarNames.size + 1) {
                            return this
                        }
                    }
                    counter++
                }
                newNameTest
            }
            newName
        } else {
            this
        }
    }
}

fun String.getFloatOrNull(): Float? {
    return try {
        // Every comma becomes a dot, so "1,5" gives 1.5, while "1,000.5" becomes "1.000.5" and
        // gives null.
        this.replace(',', '.').toFloatOrNull()
    } catch (e: NumberFormatException) {
        null
    }
}

/**
 * Returns the raw version number of a string.
 * Strips away a leading "v" and any suffix starting with a dash.
 * For example "v1.2.3-ubnt2" -> "1.2.3"
 */
fun String.getRawVersion(): String {
    return split("-").firstOrNull()?.removePrefix("v") ?: this
}

/**
 * Converts any string to title case.
 */
fun String.toTitleCase(locale: Locale = Locale.getDefault()): String {
    // Runs of whitespace collapse to one space and the rest of each word is lowercased. For
    // example, " hELLO   wORLD" becomes "Hello World".
    return trim()
        .lowercase(locale)
        .split(Regex("\\s+"))
        .joinToString(" ") { word ->
            word.replaceFirstChar { char ->
                char.titlecase(locale)
            }
        }
}
