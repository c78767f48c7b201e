/*
 * Sorts device serials and type strings into product kinds and derives capability flags from each
 * kind. `fromSerial` tries each entry's pattern in declaration order and returns the first one
 * that matches the whole serial. `from` matches the stored lowercase `value` exactly. The flag
 * getters are built on each other through the `value` prefixes.
 */
package brivenia.io.bondcommons.enums

enum class BondType(val value: String) {
    BRIDGE_SNOWBIRD("bridge_snowbird"),
    BRIDGE_ZERMATT("bridge_zermatt"),
    BRIDGE_PRO("bridge_pro"),
    TRANSFORMER("transformer"),

    SIDEKICK("sidekick"),

    FIREFLY_AURA("firefly_aura"),
    FIREFLY_PIXEL("firefly_pixel"),

    SBB_LIGHTS("sbb_lights"),
    SBB_CEILING_FAN("sbb_ceiling_fan"),
    SBB_HEATER("sbb_heater"),
    SBB_PLUG("sbb_plug"),
    LUTRON_PICO("lutron_pico"),
    WEATHER_SENSOR("weather_sensor"),

    MATE("mate"),
    DONGLE("dongle");

    companion object {
        /**
         * Patterns are anchored and allow only word characters after the prefix, so a serial
         * containing a hyphen or space matches nothing and yields null. Matching is
         * case-sensitive. Example: "ZQ77" fails the Z(Z|X|A) pattern and then matches BRIDGE_PRO.
         * A new `Regex` is built for each entry on every call.
         */
        fun fromSerial(serial: String): BondType? {
            return BondType.entries.find { it.regex.matches(serial) }
        }

        fun from(value: String): BondType? {
            return BondType.entries.find { it.value == value }
        }
    }

    val requiresPinUnlock: Boolean
        get() = this != SBB_CEILING_FAN

    val regex: Regex
        get() = when (this) {
            BRIDGE_SNOWBIRD -> Regex("^[A-C]\\w*\$")
            BRIDGE_ZERMATT -> Regex("^Z(Z|X|A)\\w*\$")
            BRIDGE_PRO -> Regex("^Z(P|Q)\\w*\$")
            TRANSFORMER -> Regex("^TP\\w*\$")
            SBB_CEILING_FAN -> Regex("^K\\w*\$")

            SIDEKICK -> Regex("^SHA\\w*\$")

            FIREFLY_AURA -> Regex("^TBA\\w*\$")
            FIREFLY_PIXEL -> Regex("^TBB\\w*\$")

            // The lookahead keeps this pattern apart from the transformer and firefly prefixes.
            // For example, "TBA1" is rejected here and matches FIREFLY_AURA instead, so entry
            // order does not decide between them.
            SBB_LIGHTS -> Regex("^T(?!P|BA|BB)\\w*\$")
            SBB_HEATER -> Regex("^H\\w*\$")
            SBB_PLUG -> Regex("^P\\w*\$")

            LUTRON_PICO -> Regex("^SLA\\w*\$")

            WEATHER_SENSOR -> Regex("^WEA\\w*\$")

            MATE -> Regex("^SM\\w*\$")
            DONGLE -> Regex("^MG\\w*\$")
        }

    val isBondBridge: Boolean
        get() = value.startsWith("bridge_")

    val isBondBridgeOrTransformer: Boolean
        get() = isBondBridge || isTransformer

    /**
     * Also true for both firefly types, even though their `value` does not start with "sbb_".
     */
    val isSBB: Boolean
        get() = value.startsWith("sbb_") || this.isFirefly

    val isTransformer: Boolean
        get()  = this == TRANSFORMER

    val isFirefly: Boolean
        get() = this.value.startsWith("firefly_")

    /**
     * Covers every sbb_ and firefly_ type plus TRANSFORMER. Bridges, SIDEKICK, LUTRON_PICO,
     * WEATHER_SENSOR and the two BLE types are excluded.
     */
    val requiresForgetWifiOnRemoval: Boolean
        get() = this.isSBB || this.isTransformer

    val isBLE: Boolean
        get() = this == MATE || this == DONGLE

}
