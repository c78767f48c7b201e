/*
 * Maps template identifier strings to the two known templates. `from` is case-sensitive and
 * returns null otherwise.
 */
package brivenia.io.bondcommons.enums

enum class DeviceTemplate(val value: String) {
    RMS12("RMS12"),
    RMS42("RMS42");

    companion object {
        fun from(value: String): DeviceTemplate? {
            return DeviceTemplate.entries.find { it.value == value }
        }
    }
}
