/*
 * Holds an actor shadow with its checked, linked and enabled state plus its checkable actions, and
 * turns the selected actions into one comma-separated summary.
 */
package io.brivenia.bondapp.shared.pokos

import android.content.Context
import io.brivenia.bondapp.shared.extensions.indexOfOrZero
import io.brivenia.bondapp.shared.extensions.joinToCharSequence
import io.brivenia.bondapp.shared.helpers.ActionsHelper

data class CheckableBondActor(
        var actorShadow: ActorShadow,
        var isChecked: Boolean,
        var isAlreadyLinked: Boolean,
        var subtitle: CharSequence? = null,
        var isEnabled: Boolean = true,
        var actions: List<CheckableBondAction> = emptyList()
) {
    fun buildActorsSubtitle(context: Context): CharSequence {
        val allActions = ActionsHelper.supportedActions.map { it.action }
        // Sorting by each action's index from indexOfOrZero in the supported-action list makes the
        // summary follow that list's order rather than the order actions were selected.
        val selectedActions = actions.filter { it.isSelected }.sortedBy {
            allActions.indexOfOrZero(it.bondAction.action)
        }.map { ActionsHelper.getActionWithArgument(context, it.bondAction.action, it.bondAction.argument) }
        return selectedActions.joinToCharSequence(", ")
    }

}
