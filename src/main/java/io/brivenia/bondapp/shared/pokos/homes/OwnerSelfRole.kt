/*
 * The set of self-roles an invite owner can have, as held by InviteContext.selfRole.
 */
package io.brivenia.bondapp.shared.pokos.homes

enum class OwnerSelfRole {
    MEMBER,
    DEALER,
    NONE;
}
