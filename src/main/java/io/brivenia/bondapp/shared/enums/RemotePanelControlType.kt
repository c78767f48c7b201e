/*
 * Panel control kinds with two encodings: a string value matched by fromString and an integer
 * code, 1 or 2, via toInt and fromInt; unknown input, including a null string, returns null.
 */
package io.brivenia.bondapp.shared.enums

enum class RemotePanelControlType(val value: String) {
    BUTTON("button"),
    MOMENTARY_BUTTON("momentary_button");

    fun toInt(): Int = when (this) {
        BUTTON -> 1
        MOMENTARY_BUTTON -> 2
    }

    companion object {
        fun fromString(value: String?): RemotePanelControlType? {
            return entries.find { it.value == value }
        }

        fun fromInt(value: Int): RemotePanelControlType? = when (value) {
            1 -> BUTTON
            2 -> MOMENTARY_BUTTON
            else -> null
        }
    }
}
