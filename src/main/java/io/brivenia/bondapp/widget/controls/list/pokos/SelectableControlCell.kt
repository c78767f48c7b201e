/*
 * One list row: its cellType plus an optional section title and an optional selectable control,
 * both null unless given.
 */
package io.brivenia.bondapp.widget.controls.list.pokos

import io.brivenia.bondapp.widget.controls.list.enum_.SelectableCellType

data class SelectableControlCell(val cellType: SelectableCellType,
                                 val sectionTitle:String? = null,
                                 val selectableControl: SelectableControl? = null
)
