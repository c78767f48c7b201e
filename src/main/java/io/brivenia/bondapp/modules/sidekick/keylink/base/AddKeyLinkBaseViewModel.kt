/*
 * Drives a screen where the user picks one item, then links Sidekick key actors and confirms the
 * link by syncing. setupWithIntent must run first: it reads the KeyLinkData and loads the
 * subclass's items into a State, which is pushed through stateLiveData. Taps update the selection
 * and either reveal the continue button or go straight to showNextScreen. Subclasses call
 * addKeyLink, which chains the link request, a lookup of the bonds the cached shadow lacks and a
 * resync, then checks the expected actors before opening the success screen; every subscription is
 * held in compositeDisposable.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.base

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.getParcelable
import io.brivenia.bondapp.shared.extensions.getStringForType
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.BondAction
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.SidekickKeyEvent
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

// Shared logic for selecting an item and adding Sidekick key links; subclasses provide the items and the next screen.

abstract class AddKeyLinkBaseViewModel<T : Any>(app: Application) : BaseViewModel(app) {

    /**
     * Set only by setupWithIntent when the intent carries link data; addKeyLink and isSuccess read
     * it, so calling them before a successful setup throws.
     */
    lateinit var keyLinkData: KeyLinkData

    /**
     * Assigned asynchronously in setupInitialState; onItemTapped and onContinueButtonTapped read
     * it, so they must not run before the items have loaded.
     */
    lateinit var state: State<T>
    val stateLiveData = MutableLiveData<State<T>>()

    /**
     * When a subclass overrides this to false, a tap both selects the item and continues at once.
     */
    open val showContinueButton: Boolean = true

    fun setupWithIntent(intent: Intent?) {
        // The key must match the one the launching screen used to put the KeyLinkData in the
        // intent.
        val linkData = intent?.getParcelable("key_link_data", KeyLinkData::class.java)

        // Without link data nothing can load, so the screen closes and an error is reported
        // instead of going on.
        if (linkData == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(throwable = LoggerFakeException("SidekickLinkData is null"))

            return
        }

        keyLinkData = linkData
        setupInitialState()
    }

    open fun onItemTapped(tappedItem: T, activity: Activity? = null) {

        // Single selection: items equal to the tapped one become selected and all others are
        // cleared; if several items compare equal, they are all selected.
        state.items.forEach { item -> item.isSelected = item.item == tappedItem }

        if (showContinueButton) {
            // Tapping an item that is in the list shows the button; tapping a value not in the
            // list clears every selection and hides it.
            state.showContinueButton = state.items.any { it.isSelected }
        } else {
            state.showContinueButton = false

            // Without an activity the tap only updates the selection and the screen does not move
            // on.
            if (activity != null) {
                onContinueButtonTapped(activity)
            }
        }

        // The same State object, changed in place, is posted again so observers redraw.
        stateLiveData.value = state
    }

    open fun onContinueButtonTapped(activity: Activity) {

        // Takes the first selected item; onItemTapped leaves at most one selected unless items
        // compare equal.
        val selectedItem = state.items.firstOrNull { it.isSelected }?.item

        if (selectedItem == null) {
            BondLogger.reportError(throwable = LoggerFakeException("Selected actor type is null"))
            return
        }

        showNextScreen(selectedItem, activity)
    }

    abstract fun getInitialItems(): Maybe<List<SelectableItem<T>>>

    abstract fun showNextScreen(item: T, activity: Activity)

    private fun setupInitialState() {

        // Items load on the io scheduler, and state is assigned on the main thread, where setting
        // LiveData.value is allowed.
        val disposable = getInitialItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    state = State(
                            key = keyLinkData.key,
                            items = it
                    )

                    stateLiveData.value = state
                }, {
                    // On a load failure observers still get a State, with no items, so the screen
                    // shows an empty list.
                    state = State(
                            key = keyLinkData.key,
                            items = emptyList()
                    )

                    stateLiveData.value = state
                })

        compositeDisposable.add(disposable)
    }

    protected fun addKeyLink(activity: Activity, bondAction: BondAction?) {
        baseLoadingLiveData.value = true

        // The link request runs against the cached shadow, then the bonds for actor bondIDs
        // missing from that shadow are fetched, then the shadow is resynced, falling back to the
        // cached copy if the sync fails.
        val disposable = BondHelper.getCachedSidekickShadow(keyLinkData.sidekickID)
                .flatMapMaybe { sidekickShadow ->
                    keyLinkData.actors?.let { actors ->
                        BondSDK.communication
                                .addSidekickShadowKeyLinks(
                                        sidekickShadow = sidekickShadow,
                                        key = keyLinkData.key,
                                        linkActors = actors,
                                        event = keyLinkData.keyEvent ?: SidekickKeyEvent.TAP,
                                        action = bondAction?.action,
                                        argument = bondAction?.argument
                                )
                                .map { sidekickShadow }
                    } ?: run {
                        // With no actors an error is shown and nothing is emitted, so the later
                        // steps do not run.
                        BondLogger.reportError(throwable = LoggerFakeException("No actors to link!"))
                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)

                        return@flatMapMaybe Maybe.empty<SidekickShadow>()
                    }
                }
                .flatMapMaybe { sidekickShadow ->
                    keyLinkData.actors?.let { actors ->

                        val bondIDs = arrayListOf<String>()
                        actors.forEach { actor -> bondIDs.addAll(actor.bondIDs) }

                        // Example: actors with bondIDs [A, B] and [B, C] and a shadow holding bond
                        // B give [A, B, B, C], of which A and C are fetched.
                        val bondIDsToSync = bondIDs.filterNot { bondID ->
                            sidekickShadow.bondShadows.any { bond -> bond.bondID == bondID }
                        }

                        BondHelper.getBondsByID(bondIDsToSync)
                    } ?: Maybe.error(Throwable("No bondIDs to sync"))
                }
                .flatMapSingle {

                    // The fetched bonds are not used; only the resynced shadow goes on, and
                    // lastOrError keeps the last one emitted.
                    BondHelper.getAndSyncSidekickShadow(keyLinkData.sidekickID)
                            .onErrorResumeNext(BondHelper.getCachedSidekickShadow(keyLinkData.sidekickID))
                            .lastOrError()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sidekickShadow ->
                    baseLoadingLiveData.value = false

                    // Success is judged from the returned shadow, not from the link call alone.
                    if (isSuccess(sidekickShadow)) {
                        // KEYSTREAM supplies the screen texts when the shadow has no type.
                        val sidekickType = sidekickShadow.type ?: SidekickType.KEYSTREAM
                        showSuccessScreen(activity, sidekickType)
                    } else {
                        BondLogger.reportError(throwable = LoggerFakeException("Synced Sidekick doesn't have the new linked devices!"))
                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    }
                },
                        { throwable ->
                            BondLogger.logError(throwable)

                            baseLoadingLiveData.value = false
                            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                        })

        compositeDisposable.add(disposable)
    }

    private fun isSuccess(sidekickShadow: SidekickShadow): Boolean {
        val actorIDs = ArrayList<String>()

        // Gathers the unique actor IDs linked to this key for this sidekick across every bond
        // shadow; a bond without the sidekick or the key adds nothing.
        sidekickShadow.bondShadows.forEach { bondShadow ->

            val linkedActorIDs = bondShadow.sidekicks[keyLinkData.sidekickID]
                    ?.keyLinks
                    ?.get(keyLinkData.key)
                    ?.map { it.actor.actorID.uniqueID }
                    ?: emptyList()

            actorIDs.addAll(linkedActorIDs)
        }

        val expectedIDs = keyLinkData.actors?.map { it.actorID.uniqueID } ?: emptyList()
        val commonIds = actorIDs.intersect(expectedIDs.toSet())

        // Example: two actors whose IDs both appear give two common IDs and true; one missing
        // gives false, and null actors always give false.
        return keyLinkData.actors != null && commonIds.size == keyLinkData.actors!!.size
    }

    private fun showSuccessScreen(activity: Activity, sidekickType: SidekickType) {
        val linkText = sidekickType.getStringForType(app.baseContext, R.string.link_x)
        val successText = sidekickType.getStringForType(app.baseContext, R.string.x_linked)
        val description = app.getString(R.string.your_trigger_was_successfully_linked)
        val intent = SuccessActivity.buildIntent(activity, linkText, successText, description, true, Screens.LINK_SIDEKICK_SUCCESS)

        // Pending subscriptions are cleared before leaving so no later callback touches this
        // screen; clear keeps the composite usable.
        compositeDisposable.clear()
        activity.startActivityForResult(intent, 0)
    }

    /**
     * showContinueButton is a var because onItemTapped changes it in place.
     */
    data class State<T>(

            val key: Int,
            val items: List<SelectableItem<T>>,
            var showContinueButton: Boolean = false
    )
}
