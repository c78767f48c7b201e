/*
 * Callback contract notifying an implementer when a SelectableControl is selected or cleared.
 */
package io.brivenia.bondapp.widget.controls.list

import io.brivenia.bondapp.widget.controls.list.pokos.SelectableControl

interface SelectableControlClickListener {
    fun onControlSelected(control: SelectableControl)

    fun onControlCleared(control: SelectableControl)
}
