package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondapp.shared.exceptions.HomesError
import io.brivenia.bondapp.shared.pokos.homes.OwnerSelfRole
import brivenia.io.bondcommons.dataclasses.RoleAfterTransfer
import brivenia.io.bondcommons.exceptions.BondResponseException

// Maps invite-related backend rejections (404, and 400/409/410 by their reason text)
// onto HomesError. Every other error is returned unchanged.
fun mapInviteError(error: Throwable): Throwable {
    if (error is BondResponseException) {
        // A 404 maps to InviteNotFound whatever the reason says.
        if (error.statusCode == 404) {
            return HomesError.InviteNotFound
        }
        // For 400, 409 and 410 the outcome depends on the reason text. An empty reason maps to
        // InviteNoLongerValid(""), and any other unlisted text becomes UnmappedBackendDetail.
        if (error.statusCode in listOf(400, 409, 410)) {
            return when (error.reason) {
                "You are already a member of this home." -> HomesError.AlreadyHomeMember
                "Invite has expired." -> HomesError.InviteExpired
                "Invite is no longer acceptable." ->
                    HomesError.InviteNoLongerValid(error.reason)
                "" -> HomesError.InviteNoLongerValid("")
                else -> HomesError.UnmappedBackendDetail(error.reason)
            }
        }
    }
    // Non-BondResponseException errors and other status codes pass through unchanged.
    return error
}

// Maps the owner's own role ([OwnerSelfRole]) onto the matching [RoleAfterTransfer].
internal fun OwnerSelfRole.toRoleAfterTransfer(): RoleAfterTransfer = when (this) {
    OwnerSelfRole.MEMBER -> RoleAfterTransfer.MEMBER
    OwnerSelfRole.DEALER -> RoleAfterTransfer.DEALER
    OwnerSelfRole.NONE -> RoleAfterTransfer.NONE
}
