/*
 * Enumerates whether Bluetooth is ready or which precondition is missing.
 */
package io.brivenia.bondble

enum class BleState {
    READY,
    BLUETOOTH_NOT_AVAILABLE,
    PERMISSION_NOT_GRANTED,
    BLUETOOTH_NOT_ENABLED,
    LOCATION_SERVICES_NOT_ENABLED
}
