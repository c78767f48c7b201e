package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.ComplianceRegion

/**
 * Gets the localized name resource for the compliance region.
 */
val ComplianceRegion.localizedNameResource: Int
    get() = when (this) {
        // The when has no else branch, so every new region needs a name resource here.
        ComplianceRegion.AUSTRALIA -> R.string.australia
        ComplianceRegion.UNITED_STATES -> R.string.united_states
        ComplianceRegion.EUROPEAN_UNION -> R.string.european_union
        ComplianceRegion.ISRAEL -> R.string.israel
    }

/**
 * Returns the compliance region for the given country code.
 * If there is no local compliance region loaded, this function
 * returns `null`.
 */
fun ComplianceRegion.Companion.fromCountryCode(countryCode: String): ComplianceRegion? {
    // Only the input is lowercased, so "AU" and "au" match alike, but a region whose value has
    // uppercase letters can never match. Returns null when nothing matches.
    val countryCodeLower = countryCode.lowercase()
    return ComplianceRegion.values().find { it.value == countryCodeLower }
}

/**
 * Regions that are available by default on the server.
 */
val ComplianceRegion.Companion.DEFAULT_AVAILABLE_REGIONS: List<ComplianceRegion> get() = listOf(
    ComplianceRegion.AUSTRALIA,
    ComplianceRegion.UNITED_STATES
)
