/*
 * Builds a localized sentence listing a bridge's supported frequency ranges, or null when none are
 * left once the IR entry is removed.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.BridgeSupportedFrequencies

fun BridgeSupportedFrequencies.getFriendlyRangeDescription(context: Context): String? {
    // Only a range whose start and end both equal irFrequency is dropped; a wider range that
    // starts or ends there is kept.
    var freqs = parsedFrequencies

    // Do not consider the single-value range of the IR frequency.
    freqs = freqs.filterNot { it.first == irFrequency && it.last == irFrequency }

    val supportedFrequencies = freqs
        .joinToString(", ") { range ->
            val min = String.format("%.3f", range.first / 1_000f)
            val max = String.format("%.3f", range.last / 1_000f)
            context.getString(R.string.from_x_mhz_to_x_mhz, min, max)
        }

    // Nothing left to describe.
    if (supportedFrequencies.isEmpty()) {
        return null
    }

    return context.getString(R.string.the_supported_range_is_x, supportedFrequencies)
}
