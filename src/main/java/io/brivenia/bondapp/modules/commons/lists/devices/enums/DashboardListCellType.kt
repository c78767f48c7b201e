/*
 * Assigns each dashboard list cell kind a distinct integer from 201 to 210.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.enums

enum class DashboardListCellType(val value: Int) {
    LIST_HEADER(201),
    LOCATION_SECTION(202),
    DEVICE(203),
    SUB_HEADER(204),
    BOND(205),
    REVIEW_CARD(206),
    WARNING_BANNER(207),
    GROUP(208),
    SIDEKICK(209),
    SCENE(210);

    companion object {
        /**
         * A linear search over all constants, returning null for any unknown value.
         */
        fun fromInt(value: Int): DashboardListCellType? {
            return values().firstOrNull { it.value == value }
        }
    }
}
