/*
 * Lets the user pick devices to link to one channel of a Sidekick and saves those links.
 * setupWithIntent checks the sidekick ID and channel from the Intent, then getDevices loads
 * candidate actors into checkableActorsMap, keyed by each actor shadow's string form. The check
 * handlers change that map and republish it to itemsLiveData. onSaveButtonTapped sends the new
 * links and syncs the Sidekick again. It then checks that the synced channel links include every
 * selected actor before it opens the success screen.
 */
package io.brivenia.bondapp.modules.sidekick.channellink

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.channelTypes
import io.brivenia.bondapp.shared.extensions.getPluralForType
import io.brivenia.bondapp.shared.extensions.getStringForType
import io.brivenia.bondapp.shared.extensions.supportsBondConnect
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.CheckableBondActor
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.filterContainedIn
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK

class SelectWhatToChannelLinkViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set only after a non-null ID is found, so methods that run before setupWithIntent succeeds
     * would hit an uninitialized lateinit.
     */
    private lateinit var sidekickID: String
    /**
     * A value of zero or below means no usable channel, and setupWithIntent closes the screen.
     */
    private var channel: Int = -1
    /**
     * Holds the current device-loading subscription so a later getDevices call can cancel it
     * before starting a new one.
     */
    private var syncDisposable: Disposable? = null

    // Maps the Bond Actor's String representation to the actual Actor
    private var checkableActorsMap = hashMapOf<String, CheckableBondActor>()

    /**
     * Each update publishes a fresh list built from checkableActorsMap, so the UI sees the map's
     * current order and check states.
     */
    val itemsLiveData = MutableLiveData<List<CheckableBondActor>>()
    val refreshingLiveData = MutableLiveData(false)
    val showSaveButtonLiveData = MutableLiveData<Boolean>()

    fun setupWithIntent(intent: Intent?) {
        // Get the Sidekick's ID
        val sidekickId = intent?.getStringExtra("sidekick_id")
        // A missing ID ends setup at once: subscriptions are released, the screen is asked to
        // close, and no load starts.
        if (sidekickId == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("SidekickID is null", LoggerFakeException("SidekickID is null"))
            return
        }
        this.sidekickID = sidekickId

        // Get the Channel
        val channel = intent.getIntExtra("channel", -1)
        // The channel is stored before it is validated, so an invalid value such as -1 stays in
        // the field after the early return.
        this.channel = channel
        if (channel <= 0) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("Channel is null", LoggerFakeException("Channel is null"))
            return
        }

        // Get data
        baseLoadingLiveData.value = true
        getDevices()
    }

    /**
     * Already-linked actors are skipped, so select-all or select-none never changes their check
     * state.
     */
    fun onSelectAllOrNoneClicked(selectedItems: List<CheckableBondActor>, isSelectAll: Boolean) {
        selectedItems.filterNot { it.isAlreadyLinked }.forEach {
            it.isChecked = isSelectAll
            checkableActorsMap[it.actorShadow.toString()] = it
        }
        itemsLiveData.value = checkableActorsMap.values.toList()
        updateSaveButton()
    }

    /**
     * Flips the item's check, writes it back under its string key, then republishes the list and
     * updates the Save button.
     */
    fun onItemChecked(item: CheckableBondActor) {
        item.isChecked = !item.isChecked
        checkableActorsMap[item.actorShadow.toString()] = item

        itemsLiveData.value = checkableActorsMap.values.toList()
        updateSaveButton()
    }

    /**
     * Only actors that are checked and not already linked are sent, so existing links are never
     * added again.
     */
    fun onSaveButtonTapped(activity: Activity) {
        // Select the newly linked Actors
        val selectedActors = checkableActorsMap.values.filter { it.isChecked && !it.isAlreadyLinked }
        val bondActors = ArrayList(
            selectedActors.map { it.actorShadow.bondActor }
        )
        baseLoadingLiveData.value = true

        // Add a local linkage to verify the success after the sync
        val disposable = BondHelper.getAndSyncSidekickShadow(sidekickID)
            .flatMapMaybe { sidekickShadow ->
                BondSDK.communication.addSidekickShadowChannelLinks(sidekickShadow, channel, bondActors).map { sidekickShadow }
            }
            .flatMapMaybe { sidekickShadow ->
                // Maps all the new linked devices' IDs to devices we may not have in cache
                val bondIds = ArrayList<String>()
                // Collects every bond ID of the selected actors. IDs that the synced shadow's
                // bondShadows does not list are then fetched, so the final sync can resolve all
                // linked devices.
                bondActors.forEach { actor ->
                    bondIds.addAll(actor.bondIDs)
                }
                val notInCacheIds = bondIds.filter { bondId ->
                    sidekickShadow.bondShadows.find { it.bondID == bondId } == null
                }
                BondHelper.getBondsByID(notInCacheIds)
            }
            .flatMapSingle {
                // Syncs a second time and keeps only the last emitted shadow, which is the one the
                // result check uses.
                BondHelper.getAndSyncSidekickShadow(sidekickID).lastOrError()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { sidekickShadow ->
                    baseLoadingLiveData.value = false

                    // Verify the local linkage
                    val newLinks = sidekickShadow?.channelLinks?.get(channel)?.let { allChannelLinkedActors ->
                        val selectedActorsString = bondActors.map { it.toString() }
                        // Narrows the synced links on this channel, using filterContainedIn,
                        // against the selected actors compared by their string form.
                        allChannelLinkedActors.filterContainedIn(selectedActorsString, { it.actor.toString() })
                    } ?: emptyList()
                    // Success needs one link per sent actor. For example, if 3 actors were sent
                    // but the sync shows only 2 of them on the channel, the error path runs
                    // instead.
                    if (newLinks.size == bondActors.size) {
                        // A Sidekick with no reported type falls back to SHADES for the success
                        // screen wording.
                        val sidekickType = sidekickShadow.type ?: SidekickType.SHADES
                        val areDirect = ArrayList(newLinks.map { it.isDirect })
                        goToSuccessScreen(sidekickType, areDirect, activity)
                    } else {
                        BondLogger.reportError(
                            "Synced Sidekick doesn't have the new linked devices!",
                            LoggerFakeException("Synced Sidekick doesn't have the new linked devices!")
                        )
                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    }
                },
                { throwable ->
                    BondLogger.logError(throwable)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }
            )

        // Added to compositeDisposable, which goToSuccessScreen clears once the success screen is
        // launched.
        compositeDisposable.add(disposable)
    }

    private fun getDevices() {
        // Cancels any earlier load so two subscriptions never write to checkableActorsMap at once.
        syncDisposable?.dispose()

        val disposable = BondHelper.getCachedSidekickShadow(sidekickID)
            .flatMap { sidekickShadow ->
                ActorHelper.getAllPossibleSidekickActors(sidekickID, channel, true, resolveChannelType(sidekickShadow))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { checkableActors ->
                    checkableActorsMap = checkableActors
                        .associateBy { it.actorShadow.toString() }
                        .toHashMap()
                    // With results in hand, the full-screen loader gives way to the refresh
                    // spinner while the stream stays open. onComplete turns both off.
                    if (checkableActors.isNotEmpty()) {
                        // Remove progress bar overlay
                        baseLoadingLiveData.value = false
                        // Show refresh spinner
                        refreshingLiveData.value = true
                    }
                    // Every emission replaces the whole map, so check states made earlier are lost
                    // if the stream emits again.
                    itemsLiveData.value = checkableActors
                    updateSaveButton()
                },
                { throwable ->
                    BondLogger.logError(throwable)
                    baseLoadingLiveData.value = false
                    refreshingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)

                    // The Save button is recalculated even on failure, from whatever the map held
                    // before.
                    updateSaveButton()
                },
                {
                    // onComplete
                    baseLoadingLiveData.value = false
                    refreshingLiveData.value = false
                }
            )

        // Kept apart from the composite disposable, so it must be canceled and replaced
        syncDisposable = disposable
    }

    // Try to get the associated type of device (if any)
    // Check if Sidekick is a BondConnect, so we can get the paired device's type
    private fun resolveChannelType(sidekickShadow: SidekickShadow): List<DeviceType>? {
        // Only BondConnect Sidekicks narrow the device types. For other Sidekicks null is passed
        // to ActorHelper.
        return if (sidekickShadow.supportsBondConnect) {
            // A known type recorded for this channel gives a one-item list. For example, LIGHT on
            // channel 2 gives [LIGHT].
            sidekickShadow.channelTypes[channel]?.takeUnless { it == DeviceType.UNKNOWN }?.let {
                listOf(it)
            } ?: run {
                // With no type recorded for the channel, or an UNKNOWN type, these six types are
                // all allowed.
                listOf(
                    DeviceType.SHADES,
                    DeviceType.LIGHT,
                    DeviceType.CEILING_FAN,
                    DeviceType.FIREPLACE,
                    DeviceType.HEATER,
                    DeviceType.GENERIC
                )
            }
        } else {
            null
        }
    }

    private fun updateSaveButton() {
        // The button is shown only while at least one actor is checked and not yet linked, the
        // same rule onSaveButtonTapped uses to pick actors.
        showSaveButtonLiveData.value = checkableActorsMap.values.any { it.isChecked && !it.isAlreadyLinked }
    }

    private fun goToSuccessScreen(sidekickType: SidekickType, areDirect: List<Boolean>, activity: Activity) {
        val appContext = app.baseContext

        // The wording depends on how the links were made. For example, [true, true] uses the
        // direct plural with count 2, [false] uses the relay plural with count 1, and [true,
        // false] uses the mixed string. An empty list matches the first branch.
        val successDescription: String = when {
            areDirect.all { it } -> {
                sidekickType.getPluralForType(appContext, R.plurals.link_x_success_description_direct, areDirect.size)
            }
            areDirect.all { !it } -> {
                sidekickType.getPluralForType(appContext, R.plurals.link_x_success_description_relay, areDirect.size)
            }
            else -> { // Mixed
                sidekickType.getStringForType(appContext, R.string.link_x_success_description_mixed)
            }
        }

        val successContentTitle = sidekickType.getStringForType(appContext, R.string.link_x)
        val successSectionTitle = sidekickType.getStringForType(appContext, R.string.x_linked)

        val intent = SuccessActivity.buildIntent(
            activity,
            screenTitle = successContentTitle,
            title = successSectionTitle,
            description = successDescription,
            isSuccess = true,
            screen = Screens.LINK_SIDEKICK_SUCCESS
        )
        // Starts the success screen with request code 0, and clears compositeDisposable only after
        // the launch.
        activity.startActivityForResult(intent, 0)

        // We're done, we can dispose of everything
        compositeDisposable.clear()
    }
}
