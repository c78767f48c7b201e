/*
 * Maps tap modes to short title resources and collapses a list of modes into the one mode they all
 * share.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.TapMode

fun TapMode.getTitleRes(): Int = when (this) {
    TapMode.PLC -> R.string.smart_mode_short
    TapMode.LEGACY -> R.string.legacy_mode_short
}

/**
 * Returns tap mode if unified or null otherwise
 */
fun List<TapMode>.toUnifiedMode(): TapMode? {
    if (isEmpty()) {
        return null
    }
    for (mode in this) {
        // Each entry is compared with the first, so [PLC, PLC] yields PLC while [PLC, LEGACY]
        // returns null at the second entry.
        if (mode != first()) {
            return null
        }
    }
    return first()
}
