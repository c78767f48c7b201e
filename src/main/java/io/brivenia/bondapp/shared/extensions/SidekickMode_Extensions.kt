/*
 * Maps each of the two sidekick control modes to its localized label, with no fallback branch.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.SidekickControlMode

fun SidekickControlMode.toUserFacingString(context: Context): String = when (this) {
    SidekickControlMode.RELAY -> context.getString(R.string.sidekick_mode_relay)
    SidekickControlMode.DIRECT -> context.getString(R.string.sidekick_mode_direct)
}
