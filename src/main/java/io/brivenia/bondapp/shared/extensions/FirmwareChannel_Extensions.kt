/*
 * Maps each firmware channel to the string resource shown for it; the when is exhaustive, so a new
 * channel needs a branch here.
 */
package io.brivenia.bondapp.shared.extensions

import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.FirmwareChannel

/**
 * Get display name for a firmware channel
 */
val FirmwareChannel.localizedNameRes: Int
    @StringRes
    get() = when(this) {
        FirmwareChannel.STABLE -> R.string.stable
        FirmwareChannel.BETA -> R.string.beta
        FirmwareChannel.ALPHA -> R.string.alpha
        FirmwareChannel.TRUNK -> R.string.trunk
    }
