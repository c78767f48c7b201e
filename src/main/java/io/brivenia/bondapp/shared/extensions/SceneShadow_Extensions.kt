/*
 * Collects the subtypes of the scene's devices, skipping null ones, together with its groups'
 * subtypes, and keeps one copy of each in first-seen order.
 */
package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.enums.DeviceSubtype

val SceneShadow.subtypes: List<DeviceSubtype>
    get() {
        return (devices.mapNotNull { it.deviceShadow.subtype } +
                groups.flatMap { it.groupShadow.subtypes }).distinct()
    }
