/*
 * Parses a colon-separated address of id, channel and mode into typed fields and keeps the
 * original text in rawAddress.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.enums.SidekickControlMode

data class SidekickAddress(
    val id: String,
    val channel: String,
    val mode: SidekickControlMode,
    val rawAddress: String
) {
    companion object {
        fun fromStringAddress(address: String): SidekickAddress? {
            val list = address.split(":")
            // Any other part count, such as "a:b" or "a:b:c:d", gives null, and so does a third
            // part that SidekickControlMode.from does not match.
            if (list.size != 3) return null
            val mode = SidekickControlMode.from(list[2]) ?: return null
            return SidekickAddress(list[0], list[1], mode, address)
        }
    }
}
