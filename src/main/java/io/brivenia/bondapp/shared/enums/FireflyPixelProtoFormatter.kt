/*
 * Formats a Firefly Pixel protocol string and channel string into a display title and a subtitle
 * that names each channel.
 */
package io.brivenia.bondapp.shared.enums

object FireflyPixelProtoFormatter {
    /**
     * Drops a single trailing lowercase b from proto before uppercasing, so title("abcb", "rgbw")
     * gives "ABC - RGBW".
     */
    fun title(proto: String, channels: String): String {
        val protoName = clean(proto).uppercase()
        val channelName = channels.uppercase()

        return "$protoName - $channelName"
    }

    fun subtitle(channels: String): String {
        return channels.map { channelName(it) }.joinToString(", ")
    }

    private fun clean(proto: String): String {
        return if (proto.endsWith('b')) proto.dropLast(1) else proto
    }

    /**
     * Letters other than r, g, b and w are shown uppercased, so subtitle("rx") gives "Red, X". An
     * empty string gives an empty subtitle.
     */
    private fun channelName(letter: Char): String {
        return when (letter) {
            'r' -> "Red"
            'g' -> "Green"
            'b' -> "Blue"
            'w' -> "White"
            else -> letter.uppercaseChar().toString()
        }
    }
}
