/*
 * Maps lowercase tap-mode strings to constants; from is case-sensitive, so "PLC" gives null.
 */
package brivenia.io.bondcommons.enums

enum class TapMode (val value: String) {
    LEGACY("legacy"),
    PLC("plc");

    companion object {
        fun from(value: String) = TapMode.entries.associateBy(TapMode::value)[value]
    }
}
