/*
 * Builds a pixel-strip setup from a protocol string and a string of channel letters. Letters that
 * PixelColorChannel.fromOrderLetter does not recognise are skipped. The result is null when the
 * protocol is blank or no letter is recognised.
 */
package io.brivenia.bondapp.shared.enums

data class FireflyPixelStripConfig(val proto: String, val channels: List<PixelColorChannel>) {
    /**
     * Derived on each read from the parsed channels.
     */
    val defaultPixelOrder get() = channels.toColorOrderString()

    companion object {
        fun from(proto: String, channelString: String): FireflyPixelStripConfig? {
            if (proto.isBlank()) return null
            // Recognised channels keep their input order.
            val channels = buildList { channelString.forEach { channel ->
                PixelColorChannel.fromOrderLetter(channel)?.let { add(it) }
            } }
            if (channels.isEmpty()) return null
            return FireflyPixelStripConfig(proto, channels)
        }
    }
}
