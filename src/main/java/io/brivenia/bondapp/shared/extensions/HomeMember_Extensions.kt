/*
 * Compares a home member with the signed-in user's email, ignoring case; a null or empty email
 * never matches.
 */
package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole

/**
 * Are you the user with the provided email?
 */
fun HomeMember.isMe(currentUserEmail: String?): Boolean {
    return !currentUserEmail.isNullOrEmpty() && email?.equals(currentUserEmail, ignoreCase = true) == true
}

fun HomeMember.canRevoke(currentUserEmail: String?): Boolean {
    // A member can never revoke themselves, and an owner can only be revoked while the status is
    // PENDING.
    return !isMe(currentUserEmail) &&
            ((role != HomeRole.OWNER) || (status == HomeMember.Status.PENDING))
}
