/*
 * Maps virtual key event names to constants; each value equals its constant's name, and from
 * returns null for unknown names.
 */
package brivenia.io.bondcommons.enums

enum class VirtualKeyEventType(val value: String) {
    TAP("TAP"),
    HOLD_START("HOLD_START"),
    HOLD("HOLD"),
    HOLD_END("HOLD_END");

    companion object {
        fun from(value: String) = VirtualKeyEventType.values().associateBy(VirtualKeyEventType::value)[value]
        }
}
