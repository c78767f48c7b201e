/*
 * Decodes a key-set mode code into a constant, and remoteType turns it into a SidekickType.
 */
package brivenia.io.bondcommons.enums

enum class SidekickKeySetMode(var value: Int) {
    FIVE_CHAN(0x00),
    ONE_CHAN(0x01),
    THREE_KEYS(0x03),
    FIVE_KEYS_ONE_CHAN(0x05),
    SIX_KEYS(0x06),
    EIGHT_KEYS(0x08),
    FIVE_KEYS(0x09),
    FIFTEEN_CHAN_THREE_KEYS(0x99),
    UNKNOWN(0xFF);

    /**
     * UNKNOWN counts as SHADES along with the channel modes, and 0x99 gives MATE. The when has no
     * else branch, so any added constant needs a case here before it compiles.
     */
    val remoteType: SidekickType
        get() = when (this) {
            ONE_CHAN, FIVE_CHAN, UNKNOWN -> SidekickType.SHADES
            THREE_KEYS, SIX_KEYS, EIGHT_KEYS, FIVE_KEYS, FIVE_KEYS_ONE_CHAN -> SidekickType.KEYSTREAM
            FIFTEEN_CHAN_THREE_KEYS -> SidekickType.MATE
        }

    companion object {
        /**
         * An unmatched code, e.g. 0x42, returns UNKNOWN, whose value stays 0xFF.
         */
        fun from(value: Int): SidekickKeySetMode = entries.find { it.value == value }
            ?: UNKNOWN
    }
}
