/*
 * Names sidekick device kinds and derives one from a lowercase value, from a super type plus
 * key-set mode, or from a serial through BondType.fromSerial.
 */
package brivenia.io.bondcommons.enums

enum class SidekickType(val value: String) {
    SHADES("shades"),
    KEYSTREAM("keystream"),
    WEATHER_SENSOR("weather_sensor"),
    MATE("mate");


    /**
     * This display text differs from value, so from(toString()) returns null; use value for round
     * trips.
     */
    override fun toString(): String {
        return when (this) {
            SidekickType.SHADES -> "Shades"
            SidekickType.KEYSTREAM -> "Keystream"
            SidekickType.WEATHER_SENSOR -> "Weather Sensor"
            SidekickType.MATE -> "Mate"
        }

    }


    companion object {
        fun from(value: String): SidekickType? = entries.firstOrNull { it.value == value }

        /**
         * REMOTE follows the mode, e.g. EIGHT_KEYS gives KEYSTREAM; REMOTE_BLUE ignores the mode.
         */
        fun from(superType: SidekickSuperType, mode: SidekickKeySetMode): SidekickType = when (superType) {
            SidekickSuperType.WEATHER_SENSOR -> WEATHER_SENSOR
            SidekickSuperType.REMOTE -> mode.remoteType
            SidekickSuperType.REMOTE_BLUE -> MATE
        }

        /**
         * Any other BondType yields null.
         */
        fun fromBondID(bondID: String): SidekickType? = when (BondType.fromSerial(bondID)) {
            BondType.WEATHER_SENSOR -> WEATHER_SENSOR
            BondType.MATE -> MATE
            BondType.SIDEKICK -> SHADES
            else -> null
        }
    }
}
