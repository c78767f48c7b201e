package io.brivenia.bondapp.shared.enums

import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.DeviceType

/**
 * Devices set up from a known signal instead of a recorded one: the backend looks up the remote
 * for rawPacket at frequency (kHz) and device type.
 */
enum class SpecialDeviceType(
    @StringRes val nameResource: Int,
    val rawPacket: String,
    val frequency: Int,
    val deviceType: DeviceType
) {
    // The candle remote's packet is not in the sources; the backend is asked with an empty one.
    LUDELA_CANDLE(R.string.ludela, "", 433920, DeviceType.CANDLE)
}
