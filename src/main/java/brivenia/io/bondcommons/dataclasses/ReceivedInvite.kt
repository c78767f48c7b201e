package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * One invitation this user has received.
 *
 *   {token, home_id, home_name, home_location (optional),
 *    role, invited_at, expires_at, seconds_remaining, status,
 *    invited_by_name (optional), identifier (optional)}
 */
data class ReceivedInvite(
    /** Token used to accept or decline this invite. */
    val token: String,
    /** ID of the Home this invite is for. */
    val homeID: String,
    /** Display name of the Home. */
    val homeName: String,
    /** Address of the home, when available; null otherwise. */
    val homeLocation: String?,
    /** Role being granted. */
    val role: HomeRole,
    /** Unix time the invite was created. */
    val invitedAt: Long,
    /** Unix time the invite expires. */
    val expiresAt: Long,
    /** Convenience: seconds until expiry. */
    val secondsRemaining: Long,
    /** Current invite status (pending / accepted / declined / expired). */
    val status: Status,
    /** Display name of whoever sent the invite. */
    val invitedByName: String?,
    /** The identifier the invite was addressed to. */
    val identifier: String?,
    /** Ownership-transfer fields, populated when the invite carries an Owner hand-off. */
    val roleAfterTransfer: RoleAfterTransfer?,
    val retainParty: RetainParty?,
) {
    enum class Status { PENDING, ACCEPTED, DECLINED, EXPIRED }

    /** Retain party for an ownership-transfer invite. */
    data class RetainParty(
        val name: String,
        val role: HomeRole,
        val businessEmail: String?,
        val phone: String?,
    )

    companion object {
        /**
         * Decode an invite preview.
         *
         * Returns `null` for entries that don't decode (missing
         * required fields or an unknown role).
         */
        fun fromPreview(
            token: String,
            json: JsonObject,
            nowSeconds: Long = System.currentTimeMillis() / 1000,
        ): ReceivedInvite? {
            // A missing or unknown role, or a missing home_name, drops the whole entry by
            // returning null; every other field falls back instead.
            val role = HomeRole.fromValue(json["role"]?.asStringOrNull()) ?: return null
            val homeName = json["home_name"]?.asStringOrNull() ?: return null
            // A missing expires_at counts as 0, so the invite is reported as already expired.
            val expiresAt = json["expires_at"]?.asLongOrNull() ?: 0L
            // Clamped so a past expiry gives 0, never a negative count; e.g. expires_at 1000 at
            // now 940 gives 60 and PENDING, at now 1030 gives 0 and EXPIRED.
            val secondsRemaining = (expiresAt - nowSeconds).coerceAtLeast(0L)
            val status = if (secondsRemaining > 0L) Status.PENDING else Status.EXPIRED
            val inviterName = json["inviter_name"]?.asStringOrNull()
            val roleAfter = RoleAfterTransfer.fromValue(
                json["role_after_transfer"]?.asStringOrNull(),
            )
            // A retain party exists only when role_after_transfer maps to a HomeRole and the
            // invite grants OWNER; its name falls back to an empty string without inviter_name.
            val retain = roleAfter?.toHomeRole()?.let { retainHomeRole ->
                if (role != HomeRole.OWNER) null
                else RetainParty(
                    name = inviterName.orEmpty(),
                    role = retainHomeRole,
                    businessEmail = null,
                    phone = null,
                )
            }
            // invitedAt and identifier are not read from the preview; a blank home_address becomes
            // null.
            return ReceivedInvite(
                token = token,
                // The preview carries no home id; left empty.
                homeID = "",
                homeName = homeName,
                homeLocation = json["home_address"]?.asStringOrNull()?.takeIf { it.isNotBlank() },
                role = role,
                invitedAt = 0L,
                expiresAt = expiresAt,
                secondsRemaining = secondsRemaining,
                status = status,
                invitedByName = inviterName,
                identifier = null,
                roleAfterTransfer = roleAfter,
                retainParty = retain,
            )
        }
    }
}
