package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.enums.DeviceSubtype

/**
 * Filter and transform a list of bond shadows to return a list of DeviceSubtype corresponding to the
 * device chosen in a shadow group.*/
val GroupShadow.subtypes: List<DeviceSubtype>
    get() {
        val groupShadowSubtypes = mutableListOf<DeviceSubtype>()
        for (bondShadow in this.bondShadows) {
            // A null deviceIDs matches no device. distinct applies per bond shadow, so subtypes
            // can still repeat across shadows.
            val groupAndBondShadowSubtypes = bondShadow.devices.values
                .filter { this.deviceIDs?.contains(it.uniqueDeviceID) == true }
                .mapNotNull { it.subtype }.distinct()
            groupShadowSubtypes.addAll(groupAndBondShadowSubtypes)
        }
        return groupShadowSubtypes
    }
