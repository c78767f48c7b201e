/*
 * Declares what a group must expose for deleteGroup and renameGroup, with id, name, actions and
 * state writable and the rest read-only.
 */
package brivenia.io.bondcommons

import com.google.gson.JsonObject

import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.UniqueDeviceID
import brivenia.io.bondcommons.enums.DeviceType

/**
 * Generic contract for Group of devices and groups.
 */
interface DeviceGroup {
    /**
     * Unique UI identifier
     */
    val identifier: String

    /**
     * Writable, unlike identifier, so the two can diverge.
     */
    var id: String

    val deviceIDs: List<UniqueDeviceID>?

    val locations: List<String>?

    var name: String?

    val types: List<DeviceType>?

    var actions: List<String>

    val schedules: List<BondSchedule>?

    val properties: DeviceProperties?

    var state: JsonObject?
}
