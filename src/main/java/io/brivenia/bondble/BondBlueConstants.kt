/*
 * Holds the numeric constants used when decoding advertisement IDs and firmware versions.
 */
package io.brivenia.bondble

object BondBlueConstants {
    const val IDENTIFIER = 0xB07D

    const val SYNC_VERSION_STAGE_MASTER: Byte = 0
    const val SYNC_VERSION_STAGE_BETA: Byte = 1
    const val SYNC_VERSION_STAGE_ALPHA: Byte = 2
    const val SYNC_VERSION_STAGE_DEVELOP: Byte = 3

    const val SYNC_SK_ID_PREFIX_DIGITS_MAX = 5
    const val SYNC_SK_ID_PREFIX_BASE = 27
    /**
     * This gives 145 values: 144 letter pairs for the date code plus SYNC_SK_ID_DATE_SAMPLE (144),
     * which renders as "XX".
     */
    const val SYNC_SK_ID_DATE_BASE = 12 * 12 + 1

    const val SYNC_SK_ID_DATE_SAMPLE = SYNC_SK_ID_DATE_BASE - 1
    const val SYNC_SK_ID_INDEX_BASE = 10
    const val SYNC_SK_ID_INDEX_DIGITS = 5

    const val OLD_MANUFACTURER_ID = 0x8601
    const val NEW_MANUFACTURER_ID = 0x0f03

    /**
     * Added to the 2-bit major field, so decoded major numbers run from 3 to 6.
     */
    const val MAJOR_MIN: Byte = 3
    const val SYNC_VERSION_EXTRA_MAX: Byte = 31
}
