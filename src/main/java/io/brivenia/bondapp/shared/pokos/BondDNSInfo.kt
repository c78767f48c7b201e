/*
 * Mutable record of a Bond connection's DNS setup: its connection type, whether manual DNS is set,
 * and both servers.
 */
package io.brivenia.bondapp.shared.pokos

import androidx.annotation.Keep

import io.brivenia.bondapp.shared.enums.BondConnectionType

@Keep
data class BondDNSInfo(
    var connectionType: BondConnectionType?,
    var isManualDNSSet: Boolean,
    var primaryDNS: String?,
    var secondaryDNS: String?,
)
