/*
 * Maps lowercase button-type strings to entries. `from` returns null when no value matches
 * exactly, including case.
 */
package brivenia.io.bondcommons.enums

enum class CommandButtonType(val value: String) {
    TAP("tap"),
    MOMENTARY("momentary");

    companion object {
        fun from(value: String): CommandButtonType? {
            return entries.find { it.value == value }
        }
    }
}
