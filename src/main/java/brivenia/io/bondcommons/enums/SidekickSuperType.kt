/*
 * Maps super-type strings to three constants; from returns null for any inexact match.
 */
package brivenia.io.bondcommons.enums

enum class SidekickSuperType(val value: String) {
    REMOTE("remote"),
    WEATHER_SENSOR("weather_sensor"),
    REMOTE_BLUE("remote_blue");

    companion object {
        fun from(value: String): SidekickSuperType? = entries.firstOrNull { it.value == value }
    }
}
