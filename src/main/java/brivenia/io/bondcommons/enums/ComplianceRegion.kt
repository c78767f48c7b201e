/*
 * Maps two-letter region codes to compliance regions. `from` returns null for unknown codes.
 * `defaultRegion` is fixed to UNITED_STATES.
 */
package brivenia.io.bondcommons.enums

enum class ComplianceRegion (val value: String) {
    UNITED_STATES("us"),
    AUSTRALIA("au"),
    EUROPEAN_UNION("eu"),
    ISRAEL("il");

    companion object {
        val defaultRegion: ComplianceRegion = UNITED_STATES

        fun from(value: String): ComplianceRegion? {
            return entries.find { it.value == value }
        }
    }
}
