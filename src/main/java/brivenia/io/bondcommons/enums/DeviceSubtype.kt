/*
 * Names subtypes for shades and lights and offers the list valid for a given DeviceType. Shade
 * subtypes store their own name as `value`, while light subtypes store two-letter codes. Both
 * `from` and the per-type list draw on these same entries.
 */
package brivenia.io.bondcommons.enums

enum class DeviceSubtype(var value: String) {
    ROLLER_SHADE("ROLLER_SHADE"),
    DRAPE("DRAPE"),
    ROMAN("ROMAN"),
    VENETIAN("VENETIAN"),
    PLEAT("PLEAT"),
    VERTICAL_BLIND("VERTICAL_BLIND"),
    CURTAIN("CURTAIN"),
    SHUTTER("SHUTTER"),
    SHEER("SHEER"),
    BLACKOUT("BLACKOUT"),
    ZEBRA("ZEBRA"),
    OUTDOOR_SCREEN("OUTDOOR_SCREEN"),
    AWNING("AWNING"),
    PERGOLA("PERGOLA"),

    GENERAL("GE"),
    MEDIUM_ACCENT("MD"),
    LARGE_ACCENT("LG"),
    WALL_WASH("WL"),
    PATH_LIGHT("PT");

    companion object {
        /**
         * Because the two groups store different kinds of value, from("GE") gives GENERAL while
         * from("GENERAL") gives null. Lookup compares the current `value` of each entry, and that
         * property is declared `var`.
         */
        fun from(value: String): DeviceSubtype? {
            return DeviceSubtype.entries.find { it.value == value }
        }

        /**
         * Only SHADES and LIGHT have subtypes, and each list follows declaration order. Every
         * other DeviceType, including UNKNOWN, returns an empty list. For example, CEILING_FAN
         * gives an empty list.
         */
        fun availableForDeviceType(deviceType: DeviceType): List<DeviceSubtype> {
            return when (deviceType) {
                DeviceType.SHADES -> listOf(
                    DeviceSubtype.ROLLER_SHADE,
                    DeviceSubtype.DRAPE,
                    DeviceSubtype.ROMAN,
                    DeviceSubtype.VENETIAN,
                    DeviceSubtype.PLEAT,
                    DeviceSubtype.VERTICAL_BLIND,
                    DeviceSubtype.CURTAIN,
                    DeviceSubtype.SHUTTER,
                    DeviceSubtype.SHEER,
                    DeviceSubtype.BLACKOUT,
                    DeviceSubtype.ZEBRA,
                    DeviceSubtype.OUTDOOR_SCREEN,
                    DeviceSubtype.AWNING,
                    DeviceSubtype.PERGOLA,
                )
                DeviceType.LIGHT -> listOf(
                    DeviceSubtype.GENERAL,
                    DeviceSubtype.MEDIUM_ACCENT,
                    DeviceSubtype.LARGE_ACCENT,
                    DeviceSubtype.WALL_WASH,
                    DeviceSubtype.PATH_LIGHT
                )
                else -> listOf()
            }
        }
    }
}
