/*
 * Resolves a target from a serial by regex, or from its lowercase firmware name; unmatched input
 * gives null.
 */
package brivenia.io.bondcommons.enums

import kotlin.text.Regex

enum class BondTarget(val regex: Regex) {
    ZERMATT("^^Z\\w*\$".toRegex()),
    /**
     * Exactly seven word characters starting with A, B or C, e.g. B123456.
     */
    SNOWBIRD("^[A-C]\\w{6}\$".toRegex());

    val value get() = when(this) {
        ZERMATT -> "zermatt"
        SNOWBIRD -> "snowbird"
    }

    companion object {
        fun from(serial: String): BondTarget? {
            return values().find { it.regex.matches(serial) }
        }
        fun fromFirmwareTarget(target: String): BondTarget? {
            return when(target) {
                "zermatt" -> ZERMATT
                "snowbird" -> SNOWBIRD
                else -> null
            }
        }
    }
}
