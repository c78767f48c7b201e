/*
 * Pairs a list of firmware versions with the timestamp stored alongside them.
 */
package io.brivenia.bondapp.shared.pokos

import brivenia.io.bondcommons.dataclasses.FirmwareVersion

data class CachedFirmwareVersions(
    val timestamp: Long,
    val versions: List<FirmwareVersion>,
)
