package io.brivenia.bondapp.shared.pokos.homes

/** Result of creating a home invite. */
data class InviteResult(
    val token: String,
    val shareUrl: String,
    val qrPayload: String,
    /**
     * Time at which the invite expires.
     */
    val expiresAt: Long,
    /**
     * Optional short invite code.
     */
    val inviteID: String? = null,
)
