/*
 * Pairs a required target firmware version with an optional fallback, each holding its OTA state,
 * firmware source and a possibly absent firmware version.
 */
package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondapp.shared.enums.OtaState
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.enums.FirmwareSource

data class ChosenVersions(
    val targetVersion: Version,
    val fallbackVersion: Version?
) {

    data class Version(
        val otaState: OtaState,
        val source: FirmwareSource,
        val firmwareVersion: FirmwareVersion?
    )
}
