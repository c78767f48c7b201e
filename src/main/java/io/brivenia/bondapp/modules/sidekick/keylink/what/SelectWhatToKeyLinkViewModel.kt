/*
 * Builds the list of actions a sidekick key can be linked to, then performs the link.
 * getInitialItems reads cached bonds, gathers the actions and property values of the selected
 * devices or groups, keeps only what they all share and turns each shared action into a selectable
 * KeyLinkAction with an argument. When an item is chosen, showNextScreen writes the key link to
 * the sidekick shadow, fetches bonds missing from that shadow and resyncs it. It then checks that
 * every selected actor now appears under the key before opening the success screen. Loading and
 * error state are reported through the base class's LiveData, and the subscription is kept in its
 * compositeDisposable.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.what

import android.app.Activity
import android.app.Application
import com.google.gson.JsonElement
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.ActionsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.SidekickKeyEvent
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK

class SelectWhatToKeyLinkViewModel(app: Application) : AddKeyLinkBaseViewModel<KeyLinkAction>(app) {
    override fun getInitialItems() = BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { shadows ->
                val actors: Pair<List<List<String>>, List<HashMap<String, JsonElement>?>> = if (keyLinkData.actorType == BondActor.Type.DEVICE) {
                    val devices = keyLinkData.actors?.map { it.actorID }
                    // Only bonds reporting supportsBondSidekicks are searched, and a device
                    // matches when an actor's uniqueID equals the device's uniqueDeviceID
                    // description.
                    val keyLinkBondShadows = shadows.filter { it.supportsBondSidekicks }
                    val devicesSupportedActions = keyLinkBondShadows.map { shadow ->
                        shadow.devices.values.filter { device -> devices?.any { it.uniqueID == device.uniqueDeviceID.description } == true }
                    }.flatten()
                    devicesSupportedActions.map { it.actions } to devicesSupportedActions.map { it.properties?.values }
                } else {
                    val shardsKeyLinkBondShadows = shadows.filter { it.supportsBondSidekicks }
                    // In the group branch a group matches when its id equals some actor's
                    // actorID.id.
                    val shardsSupportedAction = shardsKeyLinkBondShadows.map { bondShadow ->
                        bondShadow.groups.values.filter { shard ->
                            keyLinkData.actors?.map { it.actorID.id }?.contains(shard.id) == true
                        }
                    }.flatten()
                    shardsSupportedAction.map { it.actions } to shardsSupportedAction.map { it.properties?.values }
                }

                // Hidden remote-config actions are dropped here, so any shared action missing from
                // this list is discarded by the mapNotNull below.
                val allActions = RemoteConfigsHelper.getSupportedActions().filter { it.isHidden != true }

                // Only actions supported by every selected actor are offered
                val intersectionActions = actors.first.reduce { acc, list -> acc.intersect(list.toSet()).toList() }.mapNotNull { action ->
                    allActions.firstOrNull { it.action == DeviceActionType.fromString(action) }
                }

                // Keep only the property values shared by every selected actor
                val mergedProperties = actors.second.reduce { acc, deviceProperties ->
                    acc?.filter { deviceProperties?.get(it.key) == it.value }?.toHashMap()
                }?.let { DeviceProperties.fromValues(it) }

                // Remote-config entries whose action is null are skipped rather than shown.
                return@map intersectionActions.mapNotNull {
                    SelectableItem(
                            KeyLinkAction(
                                    it.action ?: return@mapNotNull null,
                                    ActionsHelper.getArgumentForAction(it, mergedProperties)
                            )
                    )
                }
            }.doOnError {
                // A fresh Throwable's top stack frame gives the file and line where the report is
                // made.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError("Error getting SelectWhatToKeyLink initial items",
                        LoggerFakeException("Error getting SelectWhatToKeyLink initial items"),
                        "${element.fileName}:${element.lineNumber}")
                // doOnError only shows the snackbar; the error still propagates to the subscriber.
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            }


    override fun onItemTapped(tappedItem: KeyLinkAction, activity: Activity?) {
        // The stored item with the same action is replaced by the tapped one, so its argument is
        // kept before the base class handles the tap. first throws if no item has that action.
        state.items.first { it.item.action == tappedItem.action }.let {
            it.item = tappedItem
            super.onItemTapped(tappedItem, activity)
        }
    }

    override fun showNextScreen(item: KeyLinkAction, activity: Activity) {
        // The chosen action's value is stored in keyLinkData before anything else runs.
        keyLinkData.action = item.action.value
        AnalyticsHelper.logContinueTapped(item.toString())
        baseLoadingLiveData.value = true

        val disposable = BondHelper.getCachedSidekickShadow(keyLinkData.sidekickID)
                .flatMapMaybe { sidekickShadow ->
                    val actors = keyLinkData.actors
                    if (actors == null) {
                        val element = Throwable().stackTrace[0]
                        BondLogger.reportError("No actors to link!", LoggerFakeException("No actors to link!"),
                                "${element.fileName}:${element.lineNumber}")
                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                        // Returning empty stops the chain here, after the error has already been
                        // reported and shown.
                        Maybe.empty()
                    } else {
                        // The key event defaults to TAP. The result is replaced with the shadow
                        // read before linking, so the next step compares against that shadow's
                        // bond list.
                        BondSDK.communication.addSidekickShadowKeyLinks(sidekickShadow, keyLinkData.key, actors, keyLinkData.keyEvent
                                ?: SidekickKeyEvent.TAP, item.action, item.argument)
                                .map { sidekickShadow }
                    }
                }
                .flatMapMaybe { sidekickShadow ->
                    val keyLinkActors = keyLinkData.actors
                    // Bonds used by the selected actors but absent from the shadow are fetched.
                    // The next step ignores what this fetch emits.
                    if (keyLinkActors != null) {
                        // Bonds not yet present in the sidekick shadow
                        val bondIDs = keyLinkActors.flatMap { it.bondIDs }.filter { bondID ->
                            sidekickShadow.bondShadows.none { it.bondID == bondID }
                        }
                        BondHelper.getBondsByID(bondIDs)
                    } else {
                        Maybe.error(Throwable("No bondIDs to sync"))
                    }
                }
                .flatMapSingle {
                    // Resyncs the sidekick shadow and falls back to the cached one if the sync
                    // fails. lastOrError keeps the final emission and errors if there is none.
                    BondHelper.getAndSyncSidekickShadow(keyLinkData.sidekickID)
                            .onErrorResumeNext(BondHelper.getCachedSidekickShadow(keyLinkData.sidekickID))
                            .lastOrError()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ shadow ->

                    baseLoadingLiveData.value = false

                    // The synced shadow must list every selected actor under this key; otherwise
                    // the failure is logged and a snackbar is shown instead of the success screen.
                    if (!isSuccess(shadow)) {
                        val element = Throwable().stackTrace[0]
                        BondLogger.reportError("Synced Sidekick doesn't have the new linked devices!",
                                LoggerFakeException("Synced Sidekick doesn't have the new linked devices!"),
                                "${element.fileName}:${element.lineNumber}")

                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    } else {
                        showSuccessScreen(true, activity)
                    }

                }, {
                    // Any error from the steps above ends here, which clears loading and shows the
                    // default message.
                    BondLogger.logError(it)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                })
        // Adding the subscription to compositeDisposable lets the base class dispose it along with
        // its other subscriptions.
        compositeDisposable.add(disposable)
    }

    private fun isSuccess(sidekickShadow: SidekickShadow): Boolean {
        // Gathers actor uniqueIDs linked under this sidekick and key across every bond shadow.
        // Bonds without that sidekick or key add nothing.
        val newLinkedActors = sidekickShadow.bondShadows.flatMap { bondShadow ->
            bondShadow.sidekicks[keyLinkData.sidekickID]?.keyLinks?.get(keyLinkData.key)?.map { it.actor.actorID.uniqueID } ?: emptyList()
        }
        val actors = keyLinkData.actors?.map { it.actorID.uniqueID } ?: emptyList()
        val intersection = newLinkedActors.intersect(actors.toSet())
        // Example: with three selected actors and only two found in the shadow, the intersection
        // size 2 differs from 3, so the check returns false.
        return keyLinkData.actors != null && intersection.size == keyLinkData.actors?.size
    }

    /**
     * isSuccess picks the title, description, result flag and analytics screen passed to
     * SuccessActivity, which is started with request code 0.
     */
    private fun showSuccessScreen(isSuccess: Boolean, activity: Activity) {
        activity.startActivityForResult(SuccessActivity.buildIntent(activity, app.getString(R.string.link_sidekick),
                app.getString(if (isSuccess) R.string.sidekick_linked else R.string.link_sidekick_error_title),
                app.getString(if (isSuccess) R.string.your_trigger_was_successfully_linked else R.string.link_sidekick_error_description),
                isSuccess,
                if (isSuccess) Screens.LINK_SIDEKICK_SUCCESS else Screens.LINK_SIDEKICK_FAILURE), 0)
    }
}
