package brivenia.io.bondcommons.dataclasses

/**
 * Unique Device Identifier
 *
 * @property bondID Bond Bridge Identifier
 * @property deviceID device identifier
 */
data class UniqueDeviceID(val bondID: String, val deviceID: String) {

    /**
     * Text description of this device
     */
    val description: String
        get() {
            // Joins with a colon: bond "B1" and device "d2" give "B1:d2".
            return "$bondID:$deviceID"
        }
}
