/*
 * Maps two-letter device codes to device types. `from` returns null, not UNKNOWN, for codes that
 * are not listed.
 */
package brivenia.io.bondcommons.enums

enum class DeviceType(val value: String) {
    CEILING_FAN("CF"),
    FIREPLACE("FP"),
    HEATER("HT"),
    AIR_CONDITIONER("AC"),
    GARAGE_DOOR("GD"),
    SHADES("MS"),
    BIDET("BD"),
    GENERIC("GX"),

    SMART_SWITCH("SW"),
    LIGHT("LT"),
    CANDLE("CD"),

    UNKNOWN("XX");

    companion object {
        fun from(value: String): DeviceType? {
            return DeviceType.entries.find { it.value == value }
        }

        /**
         * Classifies the serial with BondType.fromSerial and maps only the four sbb_ kinds. For
         * example, "K12" becomes SBB_CEILING_FAN and then CEILING_FAN, while firefly, bridge or
         * unmatched serials give null.
         */
        fun fromSBBBondID(bondID: String): DeviceType? {
            return when (BondType.fromSerial(bondID)) {
                BondType.SBB_CEILING_FAN -> CEILING_FAN
                BondType.SBB_LIGHTS -> LIGHT
                BondType.SBB_HEATER -> HEATER
                BondType.SBB_PLUG -> SMART_SWITCH
                else -> null
            }
        }
    }

}
