/*
 * Carries the data for a transmitter list screen: the BondShadow entries, all supported
 * transmitters, an optional featured subset, an optional brand logo and a mutable showOther flag.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist

import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BrandLogo

data class TransmitterListData(
    val bondShadows: List<BondShadow>,
    val allTechnologies: List<SupportedDeviceTransmitter> = emptyList(),
    val featuredTechnologies: List<SupportedDeviceTransmitter>? = null,
    val brandLogo: BrandLogo? = null,
    var showOther: Boolean = true
)
