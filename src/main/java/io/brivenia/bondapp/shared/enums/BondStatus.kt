/*
 * Names the reachability states shown for a bridge, each with a string resource for its status
 * text.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R

enum class BondStatus {
    ONLINE,
    UNREACHABLE,
    SYNCING;

    val text: Int
        get() = when (this) {
            ONLINE -> R.string.online
            UNREACHABLE -> R.string.unreachable
            SYNCING -> R.string.syncing
        }
}
