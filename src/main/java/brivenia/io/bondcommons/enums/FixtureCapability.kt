/*
 * Maps capability strings to constants; from compares exactly and case-sensitively, so null or
 * "RGB" returns null.
 */
package brivenia.io.bondcommons.enums

enum class FixtureCapability(val value: String) {
    DIMMABLE("dimmable"),
    CCT  ("cct"),
    RGB  ("rgb"),
    RGBW ("rgbw"),
    RGBWC("rgbwc");

    companion object {
        fun from(rawValue: String?): FixtureCapability? {
            return FixtureCapability.values().firstOrNull { it.value == rawValue }
        }
    }
}
