/*
 * Holds mutable, nullable details collected while setting up a device to add.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo

import io.brivenia.bondapp.shared.enums.AddDeviceType
import brivenia.io.bondcommons.dataclasses.BondLocale

/**
 * Only deviceDisplayNameRes defaults to null; the other four arguments are required.
 */
data class SetupDeviceInfo(
    var addDeviceType: AddDeviceType?,
    var name: String?,
    var location: String?,
    var locale: BondLocale?,
    var deviceDisplayNameRes: Int? = null
)
