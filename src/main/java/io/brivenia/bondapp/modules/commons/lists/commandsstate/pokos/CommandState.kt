/*
 * One command state with a title and a mutable on flag.
 */
package io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos

data class CommandState(
        val state: String, val title: String, var isOn: Boolean
)
