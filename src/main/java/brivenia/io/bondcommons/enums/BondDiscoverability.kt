/*
 * Maps integer discoverability codes to states; from returns null for null or unlisted codes.
 */
package brivenia.io.bondcommons.enums

enum class BondDiscoverability(val value: Int) {
    NOT_DISCOVERABLE(0),
    SETUP_MODE(1),
    SOS_MODE(2);

    companion object {
        fun from(value: Int?): BondDiscoverability? {
            return values().find { it.value == value }
        }
    }
}
