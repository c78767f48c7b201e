/*
 * Pairs a tap number with an optional mode for that tap.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.tapsettings

import brivenia.io.bondcommons.enums.TapMode

data class TapSetting(
    val tapNumber: Int,
    val mode: TapMode?,
)
