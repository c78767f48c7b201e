/*
 * Extension functions on String for inserting spaces at case and letter boundaries, building
 * regexes from slash-separated topic patterns, ordering version strings, and parsing JSON through
 * Gson, plus helpers for quotes, MAC checks, natural ordering and Base64. compareVersionWith
 * parses both strings, compares the numeric parts through compareVersionParts, and then breaks
 * ties with the numeric dash suffix and, after that, the detected firmware channel. The JSON
 * helpers return null on blank or failed input, except parseJsonOrError, which lets Gson's
 * exception reach the caller. The functions share no state.
 */
package brivenia.io.bondcommons.extensions

import android.util.Base64

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import java.util.regex.Pattern

import kotlin.math.min

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.FirmwareChannel
import brivenia.io.bondcommons.helpers.GsonHelper

/**
 * Inserts a space at zero-width boundaries without removing any characters, e.g.
 * "HTTPServerError2" becomes "HTTP Server Error 2": the first alternative splits "P|S", the second
 * "r|E" and the third "r|2".
 */
fun String.splitCamelCase(): String {
    return this.replace(
        "%s|%s|%s".format(
            "(?<=[A-Z])(?=[A-Z][a-z])",
            "(?<=[^A-Z])(?=[A-Z])",
            "(?<=[A-Za-z])(?=[^A-Za-z])"
        ).toRegex(), " "
    )
}

/**
 * Each '/' level becomes one regex piece: "#" matches one or more characters, including further
 * slashes, "+" matches exactly one level, and any other text is quoted literally, so
 * "home/+/state" matches "home/kitchen/state" but not "home/a/b/state".
 */
fun String.topicToRegex(): Regex {
    val parts = split('/').map {
        when (it) {
            "#" -> ".+\\b"
            "+" -> "[^\\/]+\\b"
            else -> Pattern.quote(it)
        }
    }
    // A '+' never matches an empty level
    return "^${parts.joinToString("\\/")}$".toRegex()
}

// return 1 if this version is greater than otherVersion, -1 if this version is less than otherVersion
fun String.compareVersionWith(otherVersion: String): Int {
    // Splits on '-' and takes the first piece without a leading 'v' as dotted numbers, dropping
    // parts that are not integers, so "v1.2.3-4-beta" gives [1, 2, 3] with pieces ["v1.2.3", "4",
    // "beta"].
    val parseVersion = { s: String ->
        val splitItems = s.split("-")
        val versionString = splitItems.firstOrNull()
        val version = versionString?.removePrefix("v")?.split(".")?.mapNotNull { it.toIntOrNull() }?.toMutableList()
            ?: mutableListOf()
        Pair(splitItems, version)
    }

    val (split, thisVersionParts) = parseVersion(this)
    val (otherSplit, otherVersionParts) = parseVersion(otherVersion)

    val firstNonEqual = compareVersionParts(thisVersionParts, otherVersionParts)
    if (firstNonEqual == 0) {
        // The suffix is only checked when the numbers tie; a missing or non-numeric second piece
        // counts as 0, so "1.2.3-5" against "1.2.3" gives 1.
        val thisSuffix = split.getOrNull(1)?.toIntOrNull() ?: 0
        val otherSuffix = otherSplit.getOrNull(1)?.toIntOrNull() ?: 0
        if (thisSuffix != otherSuffix) {
            return if (thisSuffix < otherSuffix) {
                -1
            } else {
                1
            }
        }
    }

    // The channel is the first FirmwareChannel, in declaration order, whose branchName occurs
    // anywhere in the string; with no match, "dirty" means TRUNK and anything else STABLE.
    val thisBranch = FirmwareChannel.values().firstOrNull { branchName -> contains(branchName.branchName) }
        ?: if (contains("dirty")) {
            FirmwareChannel.TRUNK
        } else {
            FirmwareChannel.STABLE
        }

    val otherBranch = FirmwareChannel.values().firstOrNull { branchName -> otherVersion.contains(branchName.branchName) }
        ?: if (otherVersion.contains("dirty")) {
            FirmwareChannel.TRUNK
        } else {
            FirmwareChannel.STABLE
        }

    // This is reached with equal numbers only when the suffixes also tie; two different channels
    // that are both non-TRUNK still compare as 0.
    if (thisBranch != otherBranch && listOf(thisBranch, otherBranch).contains(FirmwareChannel.TRUNK) && firstNonEqual == 0) {
        // With equal version numbers, the TRUNK build sorts before the other channel
        return if (thisBranch == FirmwareChannel.TRUNK) {
            -1
        } else {
            1
        }
    }

    return firstNonEqual
}

/**
 * Pads the shorter list with zeros in place, so "1.2" and "1.2.0" compare equal, then returns the
 * sign of the first differing pair.
 */
private fun compareVersionParts(parts: MutableList<Int>, otherVersionParts: MutableList<Int>): Int {
    while (parts.size < otherVersionParts.size) {
        parts.add(0)
    }
    while (otherVersionParts.size < parts.size) {
        otherVersionParts.add(0)
    }

    return parts.asSequence()
        .zip(otherVersionParts.asSequence())
        .map { (x, y) ->
            x.compareTo(y)
        }.firstOrNull { x ->
            x != 0
        } ?: 0
}

/**
 * Blank input gives null without a report; input that fails to parse is reported through
 * BondLogger and also gives null.
 */
fun String.toJsonObject(): JsonObject? {
    return if (this.isNotBlank()) {
        try {
            JsonParser.parseString(this)?.asJsonObjectOrNull()
        } catch (e: Exception) {
            BondLogger.reportError(e)
            null
        }
    } else {
        null
    }
}

fun String.toJsonArray(): JsonArray? {
    return if (this.isNotBlank()) {
        try {
            JsonParser.parseString(this)?.asJsonArrayOrNull()
        } catch (e: Exception) {
            BondLogger.reportError(e)
            null
        }
    } else {
        null
    }
}

/**
 * The reified type builds a TypeToken so generic targets such as List<Foo> keep their type
 * arguments; failures are logged, not reported, and give null, as does empty input under Gson's
 * rules.
 */
inline fun <reified T> String.parseJson(): T? {
    return try {
        GsonHelper.gson().fromJson<T?>(this, object : TypeToken<T?>() {}.type)
    } catch (e: Exception) {
        BondLogger.logError(e)
        null
    }
}

inline fun <reified T> String.parseJsonOrError(): T {
    return GsonHelper.gson().fromJson<T>(this, object : TypeToken<T>() {}.type)
}

/**
 * Each end is stripped independently, so "\"abc" becomes "abc".
 */
fun String.removeEnclosing(prefixAndSuffix: String): String {
    return this.removePrefix(prefixAndSuffix).removeSuffix(prefixAndSuffix)
}

/**
 * Existing quotes are stripped first, so "\"a\"" stays "\"a\"" rather than getting doubled, while
 * a whitespace-only string becomes "\"\"".
 */
fun String.toQuoted(): String {
    if (this.isEmpty()) {
        return ""
    }

    return "\"" + this.removeEnclosingQuotes() + "\""
}

fun String.removeEnclosingQuotes(): String {
    if (this.isEmpty()) {
        return ""
    }

    // Trimming comes after quote removal, so whitespace outside the quotes blocks it: " \"a\" "
    // ends as "\"a\"".
    return this.removeEnclosing("\"").trim()
}

fun String.isValidMacAddress(): Boolean {
    // Separators may mix, so "AA:BB-CC:DD:EE:FF" passes.
    return "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$".toRegex().matches(uppercase())
}

fun String.nullIfBlank() = takeUnless { it.isBlank() }

/**
 * Compares case-insensitively segment by segment, where segments are separated by non-alphanumeric
 * characters. Segments that are both numbers are compared by value.
 */
fun String?.compareNaturalOrder(other: String?): Int {
    // Nulls sort before any string.
    if (this === other) return 0
    if (this == null) return -1
    if (other == null) return 1

    val splitRegex = "[^a-zA-Z0-9]+".toRegex()
    val thisSegments = this.lowercase().split(splitRegex)
    val otherSegments = other.lowercase().split(splitRegex)

    val count = min(thisSegments.size, otherSegments.size)
    for (i in 0 until count) {
        val thisSegment = thisSegments[i]
        val otherSegment = otherSegments[i]

        if (thisSegment != otherSegment) {
            val numberRegex = "\\d+".toRegex()
            // Both segments being all digits, e.g. "file-10" against "file-9", compares 10 with 9;
            // a digit run too long for a Long gives -1, and "01" against "1" gives 0 at once.
            if (numberRegex.matches(thisSegment) && numberRegex.matches(otherSegment)) {
                val thisSegmentNumber = thisSegment.toLongOrNull()
                val otherSegmentNumber = otherSegment.toLongOrNull()

                return if (thisSegmentNumber != null && otherSegmentNumber != null) {
                    thisSegmentNumber.compareTo(otherSegmentNumber)
                } else {
                    -1
                }
            } else {
                return thisSegment.compareTo(otherSegment)
            }
        }
    }

    // When all shared segments match, the case-sensitive compareTo decides, so "a-b" sorts before
    // "a-b-c" and "A" before "a".
    return compareTo(other)
}

/**
 * Reads this base64 text (as the device sends an ssid) back to its UTF-8 string.
 */
fun String.decodeBase64(): String = String(Base64.decode(this, Base64.NO_WRAP), Charsets.UTF_8)

/**
 * Inverse of decodeBase64: UTF-8 bytes encoded without line breaks.
 */
fun String.encodeBase64ToString(): String = Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
