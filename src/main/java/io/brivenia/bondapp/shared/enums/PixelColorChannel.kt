/*
 * Four color channels, each tying a title string resource, a one-letter order code and a swatch
 * drawable; fromOrderLetter maps a letter back to its channel, and hsv gives the channel's color
 * as hue, saturation and value.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R

enum class PixelColorChannel(
    val titleRes: Int,
    val orderLetter: Char,
    val swatchRes: Int,
) {
    RED(R.string.color_red, 'r', R.drawable.ic_pixel_swatch_red),
    GREEN(R.string.color_green, 'g', R.drawable.ic_pixel_swatch_green),
    BLUE(R.string.color_blue, 'b', R.drawable.ic_pixel_swatch_blue),
    WHITE(R.string.color_white, 'w', R.drawable.ic_pixel_swatch_white);

    /** HSV triple for this channel. */
    fun hsv(): Triple<Int, Int, Int> = when (this) {
        RED -> Triple(0, 100, 100)
        GREEN -> Triple(120, 100, 100)
        BLUE -> Triple(240, 100, 100)
        // Saturation 0 makes hue irrelevant here, so white is full value with no tint.
        WHITE -> Triple(0, 0, 100)
    }

    companion object {
        /**
         * Case-sensitive first match, so 'R' or any unlisted letter yields null.
         */
        fun fromOrderLetter(letter: Char): PixelColorChannel? =
            entries.firstOrNull { it.orderLetter == letter }
    }
}
