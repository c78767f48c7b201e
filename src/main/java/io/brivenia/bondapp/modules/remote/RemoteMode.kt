/*
 * Picks how a device's remote is driven: ACTIONS for SBB-type serials, or when there are actions
 * but no commands; otherwise COMMANDS.
 */
package io.brivenia.bondapp.modules.remote

import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.BondType

enum class RemoteMode {
    ACTIONS,
    COMMANDS;

    companion object {
        fun resolve(device: DeviceShadow): RemoteMode {
            val deviceType = BondType.fromSerial(device.bondId)
            val shouldApplyDeviceTypeException = deviceType != null && deviceType.isSBB
            // && binds tighter than ||, so the SBB exception wins even when the device has
            // commands.
            val shouldResolveToActions =
                shouldApplyDeviceTypeException || device.commands.isNullOrEmpty() && device.actions.isNotEmpty()
            return if (shouldResolveToActions) ACTIONS else COMMANDS
        }
    }
}
