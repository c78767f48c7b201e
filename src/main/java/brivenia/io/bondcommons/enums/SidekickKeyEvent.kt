/*
 * Lists key events whose values equal their constant names; from matches exactly, so "tap" returns
 * null.
 */
package brivenia.io.bondcommons.enums

enum class SidekickKeyEvent(val value: String) {
    TAP        ("TAP"),
    DOUBLE_TAP ("DOUBLE_TAP"),
    HOLD_START ("HOLD_START"),
    HOLD       ("HOLD"),
    HOLD_END   ("HOLD_END");

    companion object {
        fun from(value: String): SidekickKeyEvent? = values().associateBy(SidekickKeyEvent::value)[value]
    }
}
