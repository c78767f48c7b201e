package io.brivenia.bondapp.shared.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import brivenia.io.bondcommons.dataclasses.UsageHistoryItem

/**
 * The date represented by the timestamp of this resource, or null if it has no [UsageHistoryItem.timestamp].
 */
val UsageHistoryItem.date: Date?
    get() = this.timestamp?.let {
    Date(it)
}

/**
 * A nicely formatted representation for [UsageHistoryItem.date] with the following format:
 * - Month day, hour:time AM/PM - i.e. Jul 12, 1:04 PM
 * - Year Month day, hour:time AM/PM - i.e. 2020 Jul 12, 1:04 PM
 */
val UsageHistoryItem.dateString: String?
    get() = this.date?.let {
    // The year prefix is dropped only when isCurrentYear holds; a null check result also falls
    // back to the pattern with the year.
    val datePattern = if (this.date?.isCurrentYear == true) "MMM dd, h:mm a" else "yyyy MMM dd, h:mm a"
    // Locale.US keeps month names and AM/PM in English whatever the device locale is.
    SimpleDateFormat(datePattern, Locale.US).format(it)
}

/**
 * Check if this resource has the same information on the inner content when compared to the given [other].
 */
fun UsageHistoryItem.isContentSameAs(other: UsageHistoryItem): Boolean {
    // Only these fields are compared, so a field not listed here never makes two items differ.
    return actionID == other.actionID &&
        argument == other.argument &&
        bondID == other.bondID &&
        client == other.client &&
        device == other.device &&
        deviceID == other.deviceID &&
        group == other.group &&
        identifier == other.identifier &&
        scene == other.scene &&
        timestamp == other.timestamp
}
