/*
 * One adapter row: a state, or null for the header.
 */
package io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos

data class CommandStateCell(
    val state: CommandState?,
    val type: CommandStateCellType
)
