/*
 * Maps uppercase modulation strings to constants; from is case-sensitive, returning null
 * otherwise.
 */
package brivenia.io.bondcommons.enums

enum class RFModulation(val value: String) {
    OOK ("OOK"),
    GFSK("GFSK");

    companion object {
        fun from(value: String): RFModulation? = values().associateBy(RFModulation::value)[value]
    }
}
