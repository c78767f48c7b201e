/*
 * Row kinds; the adapter returns value as the view type.
 */
package io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos

enum class CommandStateCellType(val value: Int) {
    HEADER(1),
    CELL(2)
}
