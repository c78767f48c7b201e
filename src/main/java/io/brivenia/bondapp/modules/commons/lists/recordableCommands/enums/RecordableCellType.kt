/*
 * Maps each adapter cell kind to the integer view type the adapter reports, with a reverse lookup.
 */
package io.brivenia.bondapp.modules.commons.lists.recordableCommands.enums

enum class RecordableCellType(val value: Int) {
    HEADER(0),
    SECTION(1),
    COMMAND_BUTTON(2),
    CONTINUE_BUTTON(3),
    RELOAD_BUTTON(4);

    companion object {
        /**
         * Throws NoSuchElementException when no constant matches, for example for -1.
         */
        fun from(value: Int): RecordableCellType = values().first { it.value == value }
    }
}
