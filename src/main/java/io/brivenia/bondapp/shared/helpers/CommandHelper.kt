/*
 * Orders a device's commands by the sequence in a remote command list, appends device commands the
 * remote list does not cover, and groups the result by category. orderDeviceCommandsFirebase
 * fetches the remote list for a device type, orders through orderCommandRemote and then drops
 * hidden commands. createCommandsFromActionsFirebase instead builds commands straight from the
 * remote list, filtered by action names and a maximum speed.
 */
package io.brivenia.bondapp.shared.helpers

import com.google.gson.JsonElement
import io.brivenia.bondapp.shared.extensions.isSameCommand
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy
import brivenia.io.bondcommons.extensions.asIntOrNull

object CommandHelper {
    fun orderCommandRemote(
        deviceType: DeviceType?,
        deviceCommands: List<DeviceCommand>,
        firebaseCommands: List<DeviceCommand>
    ): List<DeviceCommand> {
        // Walks the remote commands in order and collects every device command matching each one,
        // so a device command matching two remote entries is added twice.
        val orderedCommands =
            firebaseCommands.flatMap { firebaseCommand -> deviceCommands.filter { deviceCommand -> firebaseCommand.isSameCommand(deviceCommand) } }
                .toMutableList()

        // Device commands that match nothing collected above, kept in their input order until
        // sorted below.
        val missingDeviceCommands =
            deviceCommands.filter { deviceCommand -> orderedCommands.none { orderedCommand -> deviceCommand.isSameCommand(orderedCommand) } }

        // Preset commands of shades get their own category.
        if (deviceType == DeviceType.SHADES) {
            // This changes the command objects themselves, so the caller's device command list
            // sees the new category too.
            missingDeviceCommands.forEach { command ->
                if (command.action == DeviceActionType.PRESET.value) {
                    command.categoryName = "Shades"
                }
            }
        }

        if (missingDeviceCommands.isNotEmpty()) {
            val commandsCategories = firebaseCommands.mapNotNull { command -> command.categoryName }.distinct()
            // Unmatched commands go after the matched ones, sorted in natural order by name.
            orderedCommands += missingDeviceCommands.sortedNaturalOrderBy { command -> command.name }
            if (orderedCommands.size > 1) {
                // Sort all commands according to their categories.
                // Categories that are not found in the firebase list come first.
                orderedCommands.sortBy { command -> commandsCategories.indexOf(command.categoryName) }
            }
        }

        // The size differs, for example, when one device command matched more than one remote
        // entry; the list is still returned and only an error is reported.
        if (orderedCommands.size != deviceCommands.size) {
            BondLogger.reportError(
                msg = "Ordered commands has a different size from device commands!",
                throwable = LoggerFakeException("Ordered commands has a different size from device commands!")
            )
        }

        return orderedCommands
    }

    fun orderDeviceCommandsFirebase(deviceType: DeviceType? = null, deviceCommands: List<DeviceCommand>): List<DeviceCommand> {
        // Without a device type the remote list is empty, so every command counts as unmatched and
        // stays in name order, since all categories map to -1.
        val firebaseCommands = deviceType?.let { RemoteConfigsHelper.getDeviceCommands(it) } ?: emptyList()

        // Hidden commands are removed only after ordering, so the size check above still counts
        // them.
        return orderCommandRemote(deviceType, deviceCommands, firebaseCommands).filter { !it.hidden }
    }

    fun createCommandsFromActionsFirebase(actions: List<String>, deviceType: DeviceType, maxSpeed: Int): List<DeviceCommand> {
        val deviceCommands = RemoteConfigsHelper.getDeviceCommands(deviceType)

        // Keeps remote commands whose action is listed, in remote order, then removes speed
        // commands above maxSpeed.
        return deviceCommands.filter { actions.contains(it.action) }.let { filterSpeedCommands(maxSpeed, it) }
    }

    private fun filterSpeedCommands(maxSpeed: Int, commands: List<DeviceCommand>): List<DeviceCommand> {
        // Non-speed commands always pass; a speed command passes when its argument is not read as
        // an int or is at most maxSpeed, e.g. maxSpeed 3 keeps speed 3 and drops speed 4.
        return commands.filter { command ->
            (command.action == DeviceActionType.SET_SPEED.value).not() || (command.argument as? JsonElement)?.asIntOrNull().let { it == null || it <= maxSpeed }
        }
    }
}
