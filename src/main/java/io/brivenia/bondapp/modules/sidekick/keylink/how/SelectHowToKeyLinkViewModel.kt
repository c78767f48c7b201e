/*
 * Offers the key events allowed for the Sidekick in keyLinkData as selectable items and reacts
 * when one is chosen. The choice is written into the shared keyLinkData before it is passed on, so
 * the next step sees it. For scene actors the link is added at once; any other actor type opens
 * the action selection screen.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.how

import android.app.Activity
import android.app.Application
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.selectactions.SelectActionsToKeyLinkActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.allowedEvents
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.reactivex.Maybe
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.enums.SidekickKeyEvent

class SelectHowToKeyLinkViewModel(app: Application) : AddKeyLinkBaseViewModel<SidekickKeyEvent>(app) {

    // region --- Members ---
    private var continueVisible: Boolean = false
    // endregion

    // region --- Getters / Setters ---
    
    override val showContinueButton: Boolean
        get() = continueVisible

    // endregion

    // region --- Base ---

    override fun getInitialItems(): Maybe<List<SelectableItem<SidekickKeyEvent>>> {

        // Maybe.just emits the whole list at once, so an empty list of allowed events still
        // arrives as a value, not as completion.
        return SidekickKeyEvent.allowedEvents(keyLinkData.sidekickID)
                .map { SelectableItem(it) }
                .let { Maybe.just(it) }
    }

    /**
     * The event is stored before branching, so both addKeyLink and the action screen receive it.
     */
    override fun showNextScreen(item: SidekickKeyEvent, activity: Activity) {
        // Analytics
        AnalyticsHelper.logContinueTapped(item.toString())

        // Store the selected event
        keyLinkData.keyEvent = item

        // Scenes need no action selection
        if (keyLinkData.actorType == BondActor.Type.SCENE) {
            // Add KeyLinkData
            addKeyLink(activity, null)
            // Returning here keeps a scene link from also opening action selection.
            return

        } else {
            // Open the action selection screen
            val intent = SelectActionsToKeyLinkActivity.buildIntent(activity, keyLinkData)
            // CompositeDisposable.clear disposes the current subscriptions but leaves the
            // container usable for later ones.
            compositeDisposable.clear()
            // Request code 0; any result comes back to the activity's onActivityResult.
            activity.startActivityForResult(intent, 0)
        }
    }
    // endregion
}
