/*
 * Mutable record of a Bond connection's IP setup: its connection type, whether a static IP is set,
 * and its address, gateway and netmask.
 */
package io.brivenia.bondapp.shared.pokos

import androidx.annotation.Keep

import io.brivenia.bondapp.shared.enums.BondConnectionType

@Keep
data class BondIPInfo(
    var connectionType: BondConnectionType?,
    var isStaticIPSet: Boolean,
    var ipAddress: String?,
    var gatewayAddress: String?,
    var netmask: String?,
)
