/*
 * Maps integer codes to colours; fromInt returns null for null or unlisted codes, not UNKNOWN.
 */
package brivenia.io.bondcommons.enums

enum class BondBlueColor(val value: Int) {
    CHARCOAL(1),
    SILVER(2),
    WHITE(3),
    UNKNOWN(4),
    SIENNA(5),
    BLACK(6);

    companion object {
        fun fromInt(value: Int?) = BondBlueColor.values().firstOrNull { it.value == value }
    }
}
