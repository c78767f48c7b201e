package io.brivenia.bondapp.modules.adddevice.addbridgedevice.graber

import brivenia.io.bondcommons.dataclasses.GraberMotor

/**
 * UI model for a [GraberMotor] found during discovery.
 */
data class GraberDiscoveredMotor(
    val mac: String,
    val name: String,
    val rssi: Int,
    val battery: Int,
    val position: Int,
    val isUnassigned: Boolean,
) {
    val displayName: String get() = name

    companion object {
        fun from(motor: GraberMotor): GraberDiscoveredMotor? {
            // Motors that report no MAC are dropped.
            val mac = motor.mac ?: return null
            return GraberDiscoveredMotor(
                mac = mac,
                name = motor.name ?: mac, // falls back to the MAC when no name is reported
                rssi = motor.rssi ?: 0,
                battery = motor.battery ?: 0,
                position = motor.position ?: 0,
                isUnassigned = motor.isUnassigned,
            )
        }
    }
}
