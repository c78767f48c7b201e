package io.brivenia.bondapp.shared.pokos.homes

import brivenia.io.bondcommons.dataclasses.DealerInfo
import brivenia.io.bondcommons.dataclasses.HomeRole

/**
 * Details about the inviter and the role offered by an invite.
 */
data class InviteContext(
    val label: String,
    val role: HomeRole,
    val sharerIsDealer: Boolean,
    val dealerInfo: DealerInfo?,
    /**
     * Configured self-role of the invite owner, if any.
     */
    val selfRole: OwnerSelfRole? = null,
)
