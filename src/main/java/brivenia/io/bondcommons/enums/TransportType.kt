/*
 * Lists the message transports, each with two flags that say whether it needs internet access and
 * whether it works only on the local network.
 */
package brivenia.io.bondcommons.enums

enum class TransportType {
    MQTT {
        override val onlyOnLocalNetwork: Boolean = false
        override val requiresInternet: Boolean = true
    },
    HTTP {
        override val onlyOnLocalNetwork: Boolean = true
        override val requiresInternet: Boolean = false
    },
    /**
     * BLE is the only transport with both flags false.
     */
    BLE {
        override val onlyOnLocalNetwork: Boolean = false
        override val requiresInternet: Boolean = false
    }
    ;

    abstract val onlyOnLocalNetwork: Boolean
    abstract val requiresInternet: Boolean
}
