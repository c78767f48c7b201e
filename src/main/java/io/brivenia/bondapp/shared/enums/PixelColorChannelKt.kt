@file:JvmName("PixelColorChannelKt")

package io.brivenia.bondapp.shared.enums

/** Joins the channels' order letters, e.g. "rgbw". */
fun List<PixelColorChannel>.toColorOrderString(): String =
    joinToString(separator = "") { it.orderLetter.toString() }
