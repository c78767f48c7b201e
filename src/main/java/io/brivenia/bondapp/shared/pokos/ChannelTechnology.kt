/*
 * Builds a channel entry from a map key and its channel info, pairing the numeric channel ID with
 * the name and enabled flag and with a transmitter technology looked up from the pairing assets
 * key and device type.
 */
package io.brivenia.bondapp.shared.pokos

import io.brivenia.bondapp.shared.helpers.PortalHelper
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import brivenia.io.bondcommons.dataclasses.ChannelInfo

data class ChannelTechnology(
    var channelID: Int,
    var channelName: String?,
    var technology: SupportedDeviceTransmitter?,
    var channelIsEnabled: Boolean?
) {
    companion object {
        fun from(key: String, channelInfo: ChannelInfo): ChannelTechnology {
            // The key must be a decimal integer string; for example "3" gives channel 3, while a
            // non-numeric key makes toInt throw NumberFormatException.
            val channelID = key.toInt()
            val pairingKey = channelInfo.properties?.pairingAssetsKey ?: ""
            val technology =
                PortalHelper.getSupportedRemoteForPairingKey(pairingKey, channelInfo.deviceType)
            return ChannelTechnology(
                channelID,
                channelInfo.name,
                technology,
                channelInfo.enabled
            )
        }
    }
}
