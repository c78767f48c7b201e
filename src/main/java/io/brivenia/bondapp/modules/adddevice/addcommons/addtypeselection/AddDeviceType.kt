/*
 * Enumerates the kinds of device a user can add, each with a stable string value, and turns a raw
 * value or a Bond serial into a kind; for each kind it supplies a display string resource, an
 * analytics label and whether it counts as a bridge.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.BondType

enum class AddDeviceType(val value: String) {

    BRIDGE("bridge"),
    BRIDGE_PRO("bridge_pro"),
    SBB("sbb"),
    REMOTE("remote");

    companion object {

        /**
         * Looks up by the stored string and rebuilds the map on every call; an unknown value gives
         * null.
         */
        fun from(value: String): AddDeviceType? =
            AddDeviceType.values().associateBy(AddDeviceType::value)[value]

        /**
         * Both bridge serial types map to BRIDGE; REMOTE is never returned, and an unmatched or
         * unknown serial gives null.
         */
        fun fromBondID(bondID: String): AddDeviceType? {
            val bondType = BondType.fromSerial(bondID)

            return when {
                bondType == BondType.BRIDGE_SNOWBIRD || bondType == BondType.BRIDGE_ZERMATT -> BRIDGE
                bondType == BondType.BRIDGE_PRO -> BRIDGE_PRO
                bondType?.isSBB == true -> SBB
                else -> null
            }
        }
    }

    val nameResource: Int
        @StringRes get() = when (this) {
            BRIDGE -> R.string.bond_bridge
            BRIDGE_PRO -> R.string.bond_bridge_pro
            SBB -> R.string.smart_by_bond
            REMOTE -> R.string.remote_control
        }

    val analyticsName: String
        get() = when (this) {
            BRIDGE -> "Bond Bridge"
            BRIDGE_PRO -> "Bond Bridge Pro"
            SBB -> "Smart by Bond"
            REMOTE -> "Remote Control"
        }

    val isBridge: Boolean
        get() = when (this) {
            BRIDGE, BRIDGE_PRO -> true
            SBB, REMOTE -> false
        }

}
