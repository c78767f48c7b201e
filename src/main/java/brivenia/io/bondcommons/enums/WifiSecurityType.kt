/*
 * Maps integer Wi-Fi security codes to constants.
 */
package brivenia.io.bondcommons.enums

enum class WifiSecurityType(val value: Int) {
    NONE(0),
    WEP(1),
    WPA_PSK(2),
    WPA2_PSK(3),
    WPA_WPA2_PSK(4),
    WPA2_ENTERPRISE(5),
    WPA3(6),
    MORE_SECURE(7);

    companion object {
        /**
         * Any code of 7 or above becomes MORE_SECURE, e.g. 9; a negative code gives null.
         */
        fun from(value: Int):WifiSecurityType? =
            if (value >= MORE_SECURE.value)
                MORE_SECURE
            else
                WifiSecurityType.entries.associateBy(WifiSecurityType::value)[value]
    }
}
