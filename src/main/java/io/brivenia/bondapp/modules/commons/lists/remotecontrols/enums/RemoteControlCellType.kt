/*
 * Gives each remote-control cell kind the integer that the list code compares against adapter view
 * types, and maps such integers back.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums

enum class RemoteControlCellType (val value: Int) {
    SECTION(1),
    BUTTON(2),
    MOMENTARY_BUTTON(3),
    BUTTON_SLIDER(4),
    FULL_CHIP_BUTTON(5),
    HALF_CHIP_BUTTON(6),
    BUTTON_ARC_SLIDER(7),
    SHADE_SLIDER(8),
    COLOR_TEMPERATURE_SLIDER(9),
    BIG_BUTTON(10),
    COLOR_PICKER(11),
    MIN_SHADE_SLIDER(12),
    RANGE_SLIDER(13),
    TILT_ARC_SLIDER(14),
    STATE_CHIP_BUTTON(15);

    companion object {
        fun fromInt(value: Int): RemoteControlCellType? {
            // A linear search over entries, returning null for any value not listed.
            return entries.find { it.value == value }
        }
    }
}
