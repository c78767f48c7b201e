/*
 * Maps integer Wi-Fi status codes to named states. `from` returns null for any code not listed,
 * such as 4 or -5, rather than UNKNOWN.
 */
package brivenia.io.bondcommons.enums

enum class BondWifiState(val value: Int) {
    UNKNOWN(-99),
    NOT_SET(-4),
    ETHERNET_SELECTED(-3),
    AUTHENTICATION_FAILURE(-2),
    NETWORK_NOT_FOUND(-1),
    ATTEMPTING_TO_CONNECT(0),
    CONNECTED_NO_IP(1),
    CONNECTED_WITH_IP(2),
    CONNECTED_TO_THE_CLOUD(3);

    companion object {
        fun from(value: Int): BondWifiState? {
            return BondWifiState.entries.find { it.value == value }
        }
    }
}
