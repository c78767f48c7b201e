/*
 * Receives a toggled command state together with the boolean value reported for it.
 */
package io.brivenia.bondapp.modules.commons.lists.commandsstate

import io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos.CommandState

interface CommandStateClickListener {
    fun onStateToggled(commandState: CommandState, value: Boolean)
}
