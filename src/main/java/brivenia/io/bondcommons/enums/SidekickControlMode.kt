/*
 * Maps single-letter codes to two modes; from returns null for unknown letters, and fromBoolean
 * turns true into DIRECT.
 */
package brivenia.io.bondcommons.enums

enum class SidekickControlMode(val value: String) {
    RELAY ("r"),
    DIRECT("d");

    companion object {
        fun from(value: String): SidekickControlMode? = SidekickControlMode.values().associateBy(SidekickControlMode::value)[value]
        fun fromBoolean(isDirect: Boolean): SidekickControlMode = if (isDirect) DIRECT else RELAY
    }
}
