/*
 * Bundles action names and device types with optional device properties as one immutable value.
 */
package io.brivenia.bondapp.shared.helpers

import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.enums.DeviceType

data class MateChannelActions(
    val actions: List<String>,
    val types: List<DeviceType>,
    val properties: DeviceProperties?,
)
