/*
 * Callbacks for taps in the recordable command list; the continue and reload callbacks default to
 * doing nothing.
 */
package io.brivenia.bondapp.modules.commons.lists.recordableCommands

import io.brivenia.bondcommons.pokos.RecordableCommand

interface RecordableCommandClickListener {
    fun onClearCommandTapped(recordableCommand: RecordableCommand)
    fun onRecordableCommandTapped(recordableCommand: RecordableCommand)
    fun onContinueButtonTapped() {}
    fun onReloadButtonTapped() {}
}
