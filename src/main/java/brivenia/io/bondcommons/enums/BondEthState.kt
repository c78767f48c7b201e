/*
 * Maps integer state codes to BondEthState; from returns null for codes not listed, so only -99
 * yields UNKNOWN.
 */
package brivenia.io.bondcommons.enums

enum class BondEthState(val value: Int) {
    UNKNOWN(-99),
    WIFI_PREFERRED(-3),
    ATTEMPTING_TO_CONNECT(0),
    CONNECTED_NO_IP(1),
    CONNECTED_WITH_IP(2),
    CONNECTED_TO_CLOUD(3);

    companion object {
        fun from(value: Int): BondEthState? {
            return values().associateBy(BondEthState::value)[value]
        }
    }
}
