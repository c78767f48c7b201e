/*
 * Turns one aggregate JSON object into a single flat list of HomeMember rows. Entries under
 * "members" become ACTIVE rows and entries under "invites" become PENDING rows, with all members
 * listed before all invites. Missing or malformed fields fall back to an empty id, null values or
 * the MEMBER role instead of failing.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toEpochMillisOrNull

/**
 * One row in the home’s unified member list. Accepted members (status = ACTIVE) and
 * pending invites (status = PENDING) are merged into one list, so a single [Status]
 * on the model tells the UI whether to render an accepted member or a pending invite.
 */
data class HomeMember(
    val id: String,
    val name: String?,
    val email: String?,
    val role: HomeRole,
    val status: Status,
    val joinedAt: Long?,
    val expiresAt: Long?,
    val businessContact: DealerInfo?,
    val roleAfterTransfer: RoleAfterTransfer? = null,
) {

    /**
     * Neither parser below assigns SUSPENDED.
     */
    enum class Status { ACTIVE, PENDING, SUSPENDED }

    companion object {

        /**
         * A missing or non-array "members" or "invites" key adds nothing, and mapNotNull drops
         * elements that are not objects. For example, two members plus one invite give three rows:
         * ACTIVE, ACTIVE, PENDING.
         */
        fun fromAggregate(aggregate: JsonObject): List<HomeMember> {
            val active = aggregate.get("members")?.asJsonArrayOrNull()
                ?.mapNotNull { it.asJsonObjectOrNull()?.let(::fromMember) } ?: emptyList()
            val pending = aggregate.get("invites")?.asJsonArrayOrNull()
                ?.mapNotNull { it.asJsonObjectOrNull()?.let(::fromInvite) } ?: emptyList()
            return active + pending
        }

        /**
         * The id comes from "user_id" and is an empty string if that field is absent. An unknown
         * or missing role becomes MEMBER, and expiresAt and roleAfterTransfer are always null for
         * accepted members.
         */
        private fun fromMember(json: JsonObject): HomeMember = HomeMember(
            id = json.get("user_id")?.asStringOrNull().orEmpty(),
            name = json.get("name")?.asStringOrNull(),
            email = json.get("email")?.asStringOrNull(),
            role = HomeRole.fromValue(json.get("role")?.asStringOrNull()) ?: HomeRole.MEMBER,
            status = Status.ACTIVE,
            joinedAt = json.get("joined_at")?.toEpochMillisOrNull(false),
            expiresAt = null,
            businessContact = DealerInfo.fromJson(json.get("business_contact")?.asJsonObjectOrNull()),
            roleAfterTransfer = null,
        )

        private fun fromInvite(json: JsonObject): HomeMember {
            // An invite has only an identifier, so it fills both name and email. The joinedAt
            // field holds the invitation time taken from "invited_at".
            val identifier = json.get("identifier")?.asStringOrNull()
            return HomeMember(
                id = json.get("id")?.asStringOrNull().orEmpty(),
                name = identifier,
                email = identifier,
                role = HomeRole.fromValue(json.get("role")?.asStringOrNull()) ?: HomeRole.MEMBER,
                status = Status.PENDING,
                joinedAt = json.get("invited_at")?.toEpochMillisOrNull(true),
                expiresAt = json.get("expires_at")?.toEpochMillisOrNull(true),
                businessContact = DealerInfo.fromJson(json.get("business_contact")?.asJsonObjectOrNull()),
                // Stays null when the invite has no `role_after_transfer` field.
                roleAfterTransfer = RoleAfterTransfer.fromValue(
                    json.get("role_after_transfer")?.asStringOrNull()
                ),
            )
        }
    }
}
