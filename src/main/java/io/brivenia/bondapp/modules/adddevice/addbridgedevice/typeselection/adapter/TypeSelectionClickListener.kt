/*
 * Callback through which a tapped device-type card reports its DeviceType.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.typeselection.adapter

import brivenia.io.bondcommons.enums.DeviceType

interface TypeSelectionClickListener {
    fun onDeviceTypeTapped(deviceType: DeviceType)
}
