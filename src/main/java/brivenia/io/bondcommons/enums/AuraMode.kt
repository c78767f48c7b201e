/*
 * Maps mode strings to AuraMode; from builds a value map per call, null when unmatched.
 */
package brivenia.io.bondcommons.enums

enum class AuraMode(val value: String) {
    W("w"),
    WC("wc"),
    RGB("rgb"),
    RGBW("rgbw"),
    RGBWC("rgbwc");

    companion object {
        fun from(value: String): AuraMode? {
            return values().associateBy(AuraMode::value)[value]
        }
    }
}
