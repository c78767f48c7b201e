/*
 * Decides whether a transmitter can be used with a bond, returning at most one error. The checks
 * run in a fixed order: bridge-pro-only, firmware version, then Graber pairing. Each error carries
 * a long message and colour, a priority, and short text with its own colour.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.enums

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter

import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.extensions.compareVersionWith

enum class BondSupportError(
        val msgRes: Int,
        val colorRes: Int,
        val priority: Int,
        @StringRes val shorTextRes: Int,
        @ColorRes val shortTextColorRes: Int
) {
    FIRMWARE_UPDATE_REQUIRED(R.string.firmware_update_required, R.color.orangey_yellow, 1, R.string.bridge_update_required, R.color.orangey_yellow),
    NOT_SUPPORTED(R.string.not_compatible_with_device, R.color.orangey_red, 2, R.string.bond_bridge_pro_only, R.color.grey_600);

    companion object {
        fun from(transmitter: SupportedDeviceTransmitter, bondShadow: BondShadow?): BondSupportError? {
            // With no shadow the type is null.
            val type = bondShadow?.let { BondType.fromSerial(it.bondID) }
            // A null type is not in the list, so a bbpOnly transmitter with no bond shadow is
            // always NOT_SUPPORTED.
            if (transmitter.bbpOnly && !listOf(BondType.BRIDGE_PRO, BondType.MATE).contains(type)) {
                return NOT_SUPPORTED
            }

            val isRequiredSideKick = type == BondType.MATE
            // A MATE is checked against the sidekick minimum. Every other type uses the general
            // minimum.
            val requiredVersion = if (isRequiredSideKick) transmitter.sidekickMinFwVer else transmitter.minFwVer

            val sidekickVersion = bondShadow?.version?.firmwareVersion
            // Without a minimum version only a sidekick needs an update
            if ((requiredVersion == null && isRequiredSideKick) || (requiredVersion != null && (sidekickVersion == null || requiredVersion.compareVersionWith(sidekickVersion) > 0))) {
                // A known minimum with no reported firmware version also counts as needing an
                // update. A positive comparison is treated as meaning the required version is
                // ahead of the installed one.
                return FIRMWARE_UPDATE_REQUIRED
            }

            // This runs only after the version checks pass, so a firmware error always outranks a
            // Graber incompatibility.
            if (isGraberUnsupported(transmitter, bondShadow)) {
                return NOT_SUPPORTED
            }

            return null
        }

        /**
         * It returns true only for transmitters using the Graber pairing flow. For those, a
         * missing shadow is treated the same as a bond without Graber support.
         */
        fun isGraberUnsupported(transmitter: SupportedDeviceTransmitter, bondShadow: BondShadow?): Boolean {
            return transmitter.customPairingFlow == SupportedDeviceTransmitter.CustomPairingFlow.GRABER.value
                    && (bondShadow == null || !bondShadow.supportsGraber)
        }
    }
}
