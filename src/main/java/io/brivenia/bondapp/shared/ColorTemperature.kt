/*
 * Maps a color temperature in kelvin to an opaque ARGB color by linear interpolation between
 * neighbors in a fixed, ascending table of RGB anchors, clamping below the first anchor and above
 * the last.
 */
package io.brivenia.bondapp.shared

object ColorTemperature {
    fun colorForKelvin(kelvin: Int): Int {
        val t = kelvin.toFloat()
        if (t <= anchors.first().kelvin) return anchors.first().toArgb()

        // Linearly interpolate between the two anchors surrounding the requested temperature
        anchors.zipWithNext().forEach { (a, b) ->
            if (t <= b.kelvin) {
                // Fraction of the way from a to b; e.g. 3000 K lies between 2700 and 3500, so f is
                // 0.375 and green becomes 167 + 26 * 0.375 = 176.75.
                val f = (t - a.kelvin) / (b.kelvin - a.kelvin)
                return Anchor(
                    kelvin = t,
                    red = a.red + (b.red - a.red) * f,
                    green = a.green + (b.green - a.green) * f,
                    blue = a.blue + (b.blue - a.blue) * f,
                ).toArgb()

            }
        }

        return anchors.last().toArgb()
    }

    /**
     * Must stay sorted by ascending kelvin, because the search stops at the first anchor at or
     * above the request.
     */
    private val anchors = listOf(
        Anchor(2000f, 255f, 137f, 14f),
        Anchor(2700f, 255f, 167f, 87f),
        Anchor(3500f, 255f, 193f, 141f),
        Anchor(4500f, 255f, 255f, 255f),
        Anchor(5500f, 201f, 226f, 255f),
        Anchor(6500f, 160f, 200f, 255f),
        Anchor(7500f, 135f, 185f, 255f),
    )

    private data class Anchor(
        val kelvin: Float,
        val red: Float,
        val green: Float,
        val blue: Float,
    )

    private fun Anchor.toArgb(): Int {
        val red = red.toInt()
        val green = green.toInt()
        val blue = blue.toInt()
        // Channels are truncated toward zero and stay within 0..255, so each fits its own byte;
        // 3000 K gives 0xFFFFB06B.
        return (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
    }

}
