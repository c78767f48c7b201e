/*
 * Maps BondType values to an analytics label, a dashboard drawable and an FCC-disclosure flag, and
 * picks a device's type from its serials.
 */
package io.brivenia.bondapp.shared.extensions

import androidx.annotation.DrawableRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

val BondType.analyticsName: String
    get() = when (this) {
        BondType.SBB_CEILING_FAN -> "Ceiling Fan"
        BondType.SBB_LIGHTS -> "Smart Lights"
        BondType.SBB_PLUG -> "Smart Plug"
        BondType.MATE -> "Mate"
        BondType.DONGLE -> "Dongle"
        BondType.TRANSFORMER -> "Transformer"
        else -> "Bond Bridge"
    }

val BondType.dashboardIcon: Int
    // Matched by the enum constant's position
    @DrawableRes get() = when (ordinal) {
        2 -> R.drawable.ic_bond_bridge_pro
        0, 1 -> R.drawable.ic_bond_bridge
        3 -> R.drawable.ic_transformer
        7 -> R.drawable.ic_light_transformer
        else -> {
            val message = "No dashboard icon for ${value} BondType!"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
            R.drawable.ic_bond_bridge
        }
    }

val BondType.requiresInAppFccDisclosure: Boolean
    get() = when (this) {
        BondType.BRIDGE_SNOWBIRD,
        BondType.BRIDGE_ZERMATT,
        BondType.BRIDGE_PRO,
        BondType.SBB_HEATER,
        BondType.FIREFLY_AURA,
        BondType.FIREFLY_PIXEL,
        BondType.SBB_CEILING_FAN,
        BondType.SBB_LIGHTS,
        BondType.SIDEKICK,
        BondType.WEATHER_SENSOR,
        BondType.SBB_PLUG,
        BondType.MATE,
        BondType.DONGLE,
        BondType.TRANSFORMER -> true
        BondType.LUTRON_PICO -> false
    }

fun BondType.Companion.forDevice(parentBondID: String, motorID: String?): BondType? {
    // The motor serial wins; if motorID is null or fromSerial returns null for it, the parent
    // bond's serial is used instead.
    return motorID?.let { BondType.fromSerial(it) } ?: BondType.fromSerial(parentBondID)
}
