package brivenia.io.bondcommons.enums

/**
 * Enum to represent the type of transport with which a request has been sent to Bridge.
 * Currently supported formats are HTTP, MQTT and BLE
 */
enum class ResponseTransport(val value: String) {
    /**
     * value is the lowercase transport name, e.g. MQTT maps to "mqtt".
     */
    HTTP("http"),
    MQTT("mqtt"),
    BLE ("ble");
}
