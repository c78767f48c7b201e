/*
 * Builds the list of actors a sidekick key can be linked to, lets the user toggle them one at a
 * time or all at once, and passes the chosen actors on to the next key-link step. The inherited
 * `state` holds the items and the continue-button flag. Every change to it is pushed through
 * `stateLiveData`. `keyLinkData` supplies the query filters on the way in and receives the
 * selected actors on the way out.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.selectactor

import android.app.Activity
import android.app.Application

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.how.SelectHowToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.SelectableActor
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.pokos.ChannelActorShadow
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.ChannelBondActor
import brivenia.io.bondcommons.dataclasses.CurrentChannelBondActor
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectActorsToKeyLinkViewModel(app : Application) : AddKeyLinkBaseViewModel<SelectableActor>(app) {
    override fun getInitialItems(): Maybe<List<SelectableItem<SelectableActor>>> {
        // Device type and actor type narrow the query only when set, each as a one-element list.
        // Only the first emission is used. Work runs on the io scheduler and results arrive on the
        // main thread, so the LiveData writes below happen on the main thread.
        return ActorHelper.getAllPossibleSidekickActors(
                keyLinkData.sidekickID,
                keyLinkData.key,
                false,
                keyLinkData.deviceType?.let { listOf(it) },
                keyLinkData.actorType?.let { listOf(it) }
        )
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { checkableActors ->
                    val currentChannelActors: List<SelectableItem<SelectableActor>> = if (checkableActors.any { checkableActor -> checkableActor.actorShadow.bondActor is ChannelBondActor }) {
                        // The sidekick shadow comes from the first `ChannelActorShadow` found. If
                        // there is none, or it has no key links for this key, the current channel
                        // counts as not linked.
                        val sidekickShadow = checkableActors.map { checkableActor -> checkableActor.actorShadow }
                                .filterIsInstance<ChannelActorShadow>()
                                .firstOrNull()?.sidekickShadow
                        // "-1" is the actor id used for the sidekick's current channel
                        val isCurrentChannelLinked = sidekickShadow?.keyLinks?.get(keyLinkData.key)?.any { keyLink ->
                            keyLink.actor.actorID.id == "-1"
                        } ?: false
                        // The current-channel row goes first and starts selected exactly when it
                        // is already linked. Device rows, by contrast, always start unselected.
                        listOf(SelectableItem(SelectableActor(CurrentChannelBondActor("-1", keyLinkData.sidekickID), isCurrentChannelLinked), isCurrentChannelLinked))
                    }
                    else emptyList()

                    // For example, three channel actors give four rows: the current channel at
                    // index 0 and the three devices after it.
                    val devices: List<SelectableItem<SelectableActor>> = checkableActors.map { checkableActor -> SelectableItem(SelectableActor(checkableActor.actorShadow.bondActor, checkableActor.isAlreadyLinked), false) }
                    currentChannelActors.plus(devices)
                }
                .doOnError() { throwable ->
                    BondLogger.reportError("Error getting SelectDevices initial items", LoggerFakeException("Error getting SelectDevices initial items"))
                    // `doOnError` only reports the error and shows the message. The error still
                    // reaches the subscriber.
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }
    }

    override fun onItemTapped(tappedItem: SelectableActor, activity: Activity?) {
        // Items are matched by `uniqueID`. A tap on an actor not in the list changes nothing and
        // emits no new state.
        state.items.find { item -> item.item.actor.actorID.uniqueID == tappedItem.actor.actorID.uniqueID }?.apply {
            isSelected = !isSelected
            // The continue button shows while at least one item is selected.
            state.showContinueButton = state.items.any { it.isSelected }
            stateLiveData.value = state
        }
    }

    override fun showNextScreen(item: SelectableActor, activity: Activity) {
        // The selected actors keep their list order, and `keyLinkData` carries them into the
        // intent built below.
        keyLinkData.actors = state.items.filter { item -> item.isSelected }.map { item -> item.item.actor }
        AnalyticsHelper.logContinueTapped(keyLinkData.actors?.joinToString(","))
        val intent = SelectHowToKeyLinkActivity.buildIntent(activity, keyLinkData)
        // Subscriptions held by this view model are disposed before the next screen is launched.
        compositeDisposable.clear()
        activity.startActivityForResult(intent, 0)
    }

    fun onSelectAllOrNoneClicked(devices: List<SelectableItem<SelectableActor>>, allSelected: Boolean) {
        // Membership uses item equality, and already-linked items are skipped. For example,
        // selecting all of 5 devices where 2 are linked changes only 3 items.
        state.items.filter { item -> item in devices && !item.item.isAlreadyLinked }.forEach { item -> item.isSelected = allSelected }

        state.showContinueButton = state.items.any { it.isSelected }

        stateLiveData.value = state
    }
}
