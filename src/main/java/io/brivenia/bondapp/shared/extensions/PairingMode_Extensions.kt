/*
 * Chooses the string resource ids for a pairing mode: a success title and a screen title.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.R
import io.brivenia.bondcommons.pokos.PairingMode

val PairingMode.successTitleResource: Int
    get() = when (this) {
        // Both unpair modes share one success title, and any mode not named falls back to the
        // plain pair text.
        PairingMode.UNPAIR, PairingMode.BIDIRECTIONAL_UNPAIR -> R.string.unpair_device
        PairingMode.TOGGLE_PAIR -> R.string.pair_unpair_device
        else -> R.string.pair_device
    }

val PairingMode.titleRes
    get() = when (this) {
        PairingMode.UNPAIR -> R.string.unpair_your_device
        PairingMode.BIDIRECTIONAL_UNPAIR -> R.string.unpair_the_shade_with_your_bridge
        PairingMode.TOGGLE_PAIR -> R.string.pair_unpair_your_device
        // BIDIRECTIONAL_PAIR gets its own screen title here but the generic success title above.
        PairingMode.BIDIRECTIONAL_PAIR -> R.string.pair_the_shade_with_your_bridge
        else -> R.string.pair_your_device
    }
