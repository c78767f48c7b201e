package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile

/**
 * Helper data class to contain the device assets profile and supported device transmitter
 */
data class TransformerSetupData(
    val deviceAssetsProfile: DeviceAssetsProfile?,
    val transmitter: SupportedDeviceTransmitter?
)
