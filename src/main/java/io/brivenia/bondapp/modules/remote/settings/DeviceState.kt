/*
 * Holds one device's mutable settings state: its shadow, ID, upgrade status and assets profile,
 * plus flags and a firmware version that default to false or null when not given.
 */
package io.brivenia.bondapp.modules.remote.settings

import io.brivenia.bondapp.shared.enums.UpgradableStatus

import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile

data class DeviceState(
    var bondShadow: BondShadow,
    var deviceID: String,
    var upgradableStatus: UpgradableStatus?,
    var assetsProfile: DeviceAssetsProfile?,
    var isSBB: Boolean = false,
    var isMultipleDevicesSBB: Boolean = false,
    var isFixture: Boolean = false,
    var fwVersion: String? = null,
    var isFirefly: Boolean = false,
    var requiresFccDisclosure: Boolean = false,
)
