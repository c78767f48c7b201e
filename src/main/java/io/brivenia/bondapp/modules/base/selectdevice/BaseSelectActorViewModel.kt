/*
 * Holds the state of an actor-selection list (message, checkable actors, empty flag and
 * bottom-button flag), publishes it and a refreshing flag through LiveData, and leaves the tap
 * handling to subclasses.
 */
package io.brivenia.bondapp.modules.base.selectdevice

import android.app.Activity
import android.app.Application

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.pokos.CheckableBondActor

import brivenia.io.bondcommons.dataclasses.BondActor

abstract class BaseSelectActorViewModel(app: Application) : BaseViewModel(app) {
    var state: State? = null

    val stateLiveData = MutableLiveData<State>()

    /**
     * All fields are var, so a State can be changed in place; showBottomButton is false unless
     * given.
     */
    data class State constructor(
        var message: CharSequence,
        var actorsWithActions: List<CheckableBondActor>,
        var isEmpty: Boolean,
        var showBottomButton: Boolean = false
    )


    /** ------------------------- Refreshing ----------------------------------*/
    val isRefreshingLiveData = MutableLiveData<Boolean>()

    /** ------------------------- Interactions ----------------------------------*/
    open fun onSelectAllOrNoneClicked(selectedActors: List<CheckableBondActor>, allSelected: Boolean) {}
    /**
     * Does nothing by default, so subclasses override it only when needed.
     */
    open fun onDoneTapped(activity: Activity) { }
    /**
     * Abstract, so every concrete subclass must handle a single actor being picked.
     */
    abstract fun onActorSelected(activity: Activity, actor: BondActor)
}
