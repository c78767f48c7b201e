/*
 * Names the two limit kinds and parses them from their lowercase string values.
 */
package io.brivenia.bondapp.shared.enums

enum class LimitsType(val value: String) {
    DIGITAL("digital"),
    MECHANICAL("mechanical");
    companion object {
        fun fromValue(value: String): LimitsType? {
            // Returns null for any unmatched string; matching is case-sensitive, so "Digital"
            // gives null.
            return entries.firstOrNull { it.value == value }
        }
    }
}
