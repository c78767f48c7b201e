package io.brivenia.bondapp.modules.commons.lists.recordableCommands.pokos

import io.brivenia.bondapp.modules.commons.lists.recordableCommands.enums.RecordableCellType
import io.brivenia.bondcommons.pokos.RecordableCommand

// A Plain Old Kotlin Object for a cell in the recordable command list
data class RecordableCommandCell(
    val cellType: RecordableCellType,
    val title: String? = null,
    val recordableCommand: RecordableCommand? = null,
)
