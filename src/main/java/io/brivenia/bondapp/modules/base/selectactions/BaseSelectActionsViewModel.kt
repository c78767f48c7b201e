/*
 * Holds the select-actions screen state and publishes it to the activity through stateLiveData.
 * Subclasses must fill state, bondActions and savedActions in setupWithIntent, because state is
 * lateinit and both onActionSelected and updateState read it. A toggle changes the matching
 * CheckableBondAction in place and then recomputes whether saving is allowed.
 */
package io.brivenia.bondapp.modules.base.selectactions

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.pokos.BondAction
import io.brivenia.bondapp.shared.pokos.CheckableBondAction

abstract class BaseSelectActionsViewModel(app: Application) : BaseViewModel(app) {

    val stateLiveData: MutableLiveData<State> = MutableLiveData()
    protected lateinit var state: State
    protected var savedActions = emptyList<CheckableBondAction>()
    protected var bondActions = emptyList<CheckableBondAction>()

    abstract fun onSaveClicked(activity: Activity)

    abstract fun setupWithIntent(intent: Intent)

    open fun onActionSelected(action: BondAction) {
        // Matches by BondAction equality, taking the first hit. An unknown action changes nothing.
        val checkableAction = bondActions.firstOrNull { it.bondAction == action }
        checkableAction?.let {
            // Deselecting drops the argument before the action is stored back.
            if (it.isSelected) action.argument = null
            it.bondAction = action
            it.isSelected = !it.isSelected
            updateState(it)
        }
    }

    open fun updateState(checkedAction: CheckableBondAction) {
        // Save is enabled only while the current list differs from savedActions under list
        // equality.
        state.isSaveEnabled = state.actions != savedActions
        // The same State object is posted again after being mutated.
        stateLiveData.value = state
    }

    data class State(
        val message: CharSequence,
        val actions: List<CheckableBondAction>,
        var isSaveEnabled: Boolean = false
    )
}
