/*
 * Maps OnlineStatus values to UI resource ids for a label, a color and a warning text. Each getter
 * returns a nullable id, with null for statuses that have no entry, so callers must handle the
 * missing case.
 */
package io.brivenia.bondapp.shared.extensions

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.OnlineStatus

val OnlineStatus.statusRes
    @StringRes get() = when (this) {
        OnlineStatus.ONLINE -> R.string.online
        OnlineStatus.OFFLINE -> R.string.offline
        OnlineStatus.CRITICAL -> R.string.critical
        OnlineStatus.PARTIALLY_ONLINE -> R.string.partially_online
        OnlineStatus.UNDEFINED -> R.string.unknown
        else -> null
    }

/**
 * Only partially online and offline get a color, so online yields null here.
 */
@get:ColorRes
val OnlineStatus.colorRes
    get() = when (this) {
        OnlineStatus.PARTIALLY_ONLINE -> R.color.orangey_yellow
        OnlineStatus.OFFLINE -> R.color.gray_500
        else -> null
    }

val OnlineStatus.warningMessageRes
    @StringRes get() = when (this) {
        OnlineStatus.PARTIALLY_ONLINE -> R.string.some_of_your_bridges_seem_to_be_offline
        OnlineStatus.OFFLINE -> R.string.your_bridges_seem_to_be_offline
        else -> null
    }
