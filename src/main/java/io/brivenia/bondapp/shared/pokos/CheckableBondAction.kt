/*
 * Wraps an action with a selection flag; its subtitle is the action's own subtitle only while
 * selected.
 */
package io.brivenia.bondapp.shared.pokos

import android.content.Context

data class CheckableBondAction(
        var bondAction: BondAction,
        var isSelected: Boolean
) {
    fun buildSubtitle(context: Context) : CharSequence? {
        return if (isSelected) {
            bondAction.buildSubtitle(context)
        } else null
    }
}
