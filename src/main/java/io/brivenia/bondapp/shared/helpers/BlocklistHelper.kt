package io.brivenia.bondapp.shared.helpers

import brivenia.io.bondcommons.enums.BondType

object BlocklistHelper {

    /**
     * A null ID is never blocked.
     */
    fun isSidekickOnBlocklist(sidekickID: String?): Boolean {
        // NOTE: sidekickID starting with "WEAHE" is what will be blocked
        return sidekickID?.startsWith("WEAHE") == true
    }

    fun isSBBOnBlocklist(bondID: String): Boolean {
        // Only perform check for SBB
        if (BondType.SBB_CEILING_FAN != BondType.fromSerial(bondID)) {
            return false
        }

        // NOTE: Bond IDs checked here are a 7-character prefix followed by a 5-digit serial number
        val prefixLength = 7

        // NOTE: Each prefix maps to one or more inclusive ranges of the serial number that follows it.
        //       The ranges do not have to be contiguous.
        val blocklistedSerials = mapOf(
            // Prefix: (serial-num-lower-limit to serial-num-upper-limit)
            "KNZSNHJ" to listOf(87980 to 88390),
            "KNVPOHK" to listOf(6935 to 6947, 12923 to 13873),
            "KNZSNHK" to listOf(10031 to 10051),
            "KNVSOHL" to listOf(20789 to 21739, 22979 to 23379, 25834 to 26434),
            "KNVSPHL" to listOf(25409 to 25834)
        )

        // RegEx pattern to capture all bond IDs with a prefix equal to any listed in the blocklistedSerials map
        val pattern = "^(${blocklistedSerials.keys.joinToString("|")})\\d{${5}}\$"
        // The pattern is anchored and requires a listed prefix followed by exactly five digits.
        // For example, "KNVPOHK12923" matches, while a longer or lowercase ID does not.
        if (!pattern.toRegex().matches(bondID)) {
            return false
        }

        // All bondIDs reaching this point are formatted correctly, so we can simplify here
        val leadingDigits = bondID.take(prefixLength)
        // Five digits always parse, and leading zeros drop: "06935" becomes 6935.
        val remainingDigits = bondID.takeLast(5).toIntOrNull() ?: return false

        // Both range ends are inclusive. KNVPOHK12923 and KNVPOHK13873 are blocked, but
        // KNVPOHK13874 is not.
        blocklistedSerials[leadingDigits]?.let { blockedRanges ->
            blockedRanges.forEach { (rangeLowerLimit, rangeUpperLimit) ->
                if (remainingDigits in rangeLowerLimit..rangeUpperLimit) return true
            }
        }
        return false
    }
}
