/*
 * Supplies the candidate actions for the key-link picker and handles the selection and final save.
 * getInitialItems loads the actions from ActorHelper, and showNextScreen writes the chosen action
 * into keyLinkData before adding the key link. onItemTapped puts the tapped action into the shared
 * state before it calls the base handler.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.selectactions

import android.app.Activity
import android.app.Application
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.pokos.BondAction
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectActionsToKeyLinkViewModel(app: Application) :
    AddKeyLinkBaseViewModel<BondAction>(app) {

    override fun getInitialItems(): Maybe<List<SelectableItem<BondAction>>> {
        // If actors is null, the result is an immediate error, and no snackbar is shown because
        // doOnError sits only on the inner chain.
        return keyLinkData.actors?.let { actors ->
            ActorHelper.getAllPossibleSidekickActions(
                sidekickID = keyLinkData.sidekickID,
                index = keyLinkData.key,
                actors = actors,
                deviceTypes = keyLinkData.deviceType?.let { listOf(it) }
            ).map { checkableActions -> checkableActions.map { SelectableItem(it.bondAction, it.isSelected) } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    BondLogger.reportError(
                        "Error getting SelectWhatToKeyLink initial items",
                        LoggerFakeException("Error getting SelectWhatToKeyLink initial items")
                    )
                    // doOnError comes after observeOn, so it runs on the main thread, where
                    // LiveData.value may be set.
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }
        } ?: Maybe.error(Throwable("Actors are null"))
    }

    override fun showNextScreen(item: BondAction, activity: Activity) {
        keyLinkData.action = item.action.value
        AnalyticsHelper.logContinueTapped(item.toString())
        addKeyLink(activity, item)
    }

    override fun onItemTapped(tappedItem: BondAction, activity: Activity?) {
        // first throws NoSuchElementException if no state item has the tapped action; otherwise
        // the matching item is replaced by the tapped instance.
        state.items.first { it.item.action == tappedItem.action }.item = tappedItem
        super.onItemTapped(tappedItem, null)
    }

}
