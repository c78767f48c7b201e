/*
 * Drives a screen where the user picks one action for a weather sensor threshold event and saves
 * it as an event link on a sidekick shadow. setupWithIntent reads the sidekick id, actor id and
 * event from the intent and closes the screen if any of them is missing. Otherwise
 * loadDeviceActions fetches the actor and its actions, and setupWithActor publishes them as state.
 * Tapping an action clears the others, so at most one stays selected. onSaveClicked replaces this
 * actor's link under the event's key, resyncs the shadow and closes on success; it relies on setup
 * and loading having filled the lateinit fields first.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.selectactions

import android.app.Activity
import android.app.Application
import android.content.Intent
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.selectactions.BaseSelectActionsViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.nameOrId
import io.brivenia.bondapp.shared.extensions.getNameDetectionRes
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.extensions.getParcelable
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.BondAction
import io.brivenia.bondapp.shared.pokos.CheckableBondAction
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.SidekickEventLink
import brivenia.io.bondcommons.dataclasses.WeatherSensor
import brivenia.io.bondcommons.enums.ThresholdType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class SelectWeatherSensorActionsViewModel(app: Application) : BaseSelectActionsViewModel(app) {
    private lateinit var sidekickID: String
    private lateinit var actorID: ActorID
    private lateinit var thresholdType: ThresholdType
    private lateinit var actor: BondActor

    /**
     * The checks run in order and each failure returns at once, so later fields stay uninitialised
     * and loadDeviceActions runs only when all three values were read. Each failure calls
     * onCleared, raises the close flag and reports an error.
     */
    override fun setupWithIntent(intent: Intent) {
        val sidekickID = intent.getStringExtra("sidekick_id")
        if (sidekickID == null) {
            onCleared()
            closeScreenLiveData.value = true
            val exception = LoggerFakeException("SidekickID is NULL!")
            // The top frame of a Throwable created here is this method, so the report's location
            // is this file and line.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("SidekickID is NULL!", exception, "${element.fileName}:${element.lineNumber}")
            return
        }

        this.sidekickID = sidekickID

        val actorID = intent.getParcelable("actor_id", ActorID::class.java)
        if (actorID == null) {
            onCleared()
            closeScreenLiveData.value = true
            val exception = LoggerFakeException("actorID is null")
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("actorID is null", exception, "${element.fileName}:${element.lineNumber}")
            return
        }

        this.actorID = actorID

        val event = intent.getStringExtra("event")
        // An absent event and one that ThresholdType.fromEvent maps to null both fall into the
        // same close-and-report path.
        val thresholdType = if (event != null) ThresholdType.fromEvent(event) else null
        if (thresholdType == null) {
            onCleared()
            closeScreenLiveData.value = true
            val exception = LoggerFakeException("Weather Sensor Event is NULL!")
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Weather Sensor Event is NULL!", exception, "${element.fileName}:${element.lineNumber}")
            return
        }

        this.thresholdType = thresholdType

        loadDeviceActions()
    }

    override fun onActionSelected(action: BondAction) {
        AnalyticsHelper.logWeatherSensorSaveActionTapped(thresholdType, actorID, action)
        super.onActionSelected(action)
    }

    override fun updateState(checkableAction: CheckableBondAction) {
        // map is used only for its side effect: every other action gets isSelected = false before
        // the base class updates state.
        state.actions
            .filter { it != checkableAction }
            .map { it.isSelected = false }

        super.updateState(checkableAction)
    }

    override fun onSaveClicked(activity: Activity) {
        // Only the first selected action is saved; with none selected nothing happens and the
        // loading flag is not raised.
        val actionWithArgument = this.state.actions.firstOrNull { it.isSelected }?.bondAction
        actionWithArgument?.let {
            baseLoadingLiveData.value = true

            BondHelper
                .getCachedSidekickShadow(sidekickID)
                .firstOrError()
                .flatMap { sidekick ->
                    val weatherSensor = WeatherSensor(sidekick)

                    // If the sensor has no key for this threshold type, the chain emits
                    // Triple(false, null, null), which ends in the error snackbar.
                    weatherSensor.getKeyForThresholdType(thresholdType)?.let { eventTypeKey ->
                        // An existing link for this actor is removed before the new one is added
                        val sidekickEventLinks = sidekick.eventLinks[eventTypeKey] ?: emptyList()
                        // Links are matched by the actor's uniqueID, so a link for the same actor
                        // under this key is replaced instead of duplicated.
                        val eventLink = sidekickEventLinks.find { it.actor.actorID.uniqueID == actorID.uniqueID }
                        if (eventLink != null) {
                            BondSDK.communication
                                .removeSidekickShadowEventLink(sidekick, eventTypeKey, eventLink)
                                .flatMap {
                                    // After removal the shadow is fetched again and its last
                                    // emission is used, so the add applies to the updated shadow,
                                    // not the stale one.
                                    BondHelper
                                        .getAndSyncSidekickShadow(sidekickID)
                                        .lastOrError()
                                }
                        } else {
                            Single.just(sidekick)
                        }
                            .flatMap { upToDateSidekickShadow ->
                                val newEventLink = SidekickEventLink(actor, action = it.action.value, argument = it.argument)
                                BondSDK.communication
                                    .addSidekickShadowEventLink(
                                        upToDateSidekickShadow,
                                        key = eventTypeKey,
                                        eventLink = newEventLink
                                    )
                                    .map { wasSuccess ->
                                        Triple(wasSuccess, eventTypeKey, newEventLink)
                                    }
                            }
                    } ?: Single.just(Triple(false, null, null))
                }.flatMap { result ->
                    BondHelper
                        .getAndSyncSidekickShadow(sidekickID)
                        .lastOrError()
                        .map { result }
                        .onErrorReturn { result }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (wasSuccess, eventType, eventLink) ->
                    if (wasSuccess == true) {
                        closeScreen(activity)
                    } else {
                        // When no key was found, both the event type and the link in this message
                        // are null.
                        val throwable = Throwable("Error: $eventType was not updated with $eventLink.")
                        BondLogger.reportError(throwable)
                        snackbarErrorLiveData.value = app.getString(R.string.unlink_error_message)
                    }
                    baseLoadingLiveData.value = false
                }, {
                    BondLogger.reportError(it)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.error_saving_action)
                })
                .also { compositeDisposable.add(it) }
        }
    }

    private fun loadDeviceActions() {
        baseLoadingLiveData.value = true

        ActorHelper
            .getWeatherSensorActor(sidekickID, thresholdType, actorID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // actor must be set before setupWithActor, because the message text uses
                // actor.nameOrId.
                actor = it.actorShadow.bondActor
                setupWithActor(dataset = it.actions)
            }, {
                baseLoadingLiveData.value = false
                BondLogger.reportError(it)
                snackbarErrorLiveData.value = app.getString(R.string.error_loading_actions)
            })
            .also { compositeDisposable.add(it) }
    }

    private fun setupWithActor(dataset: List<CheckableBondAction>) {
        baseLoadingLiveData.value = false
        // savedActions gets copy() of each item, while bondActions and state refer to the same
        // dataset list.
        savedActions = dataset.map { it.copy() }
        bondActions = dataset
        val actionText = app.getText(
            R.string.select_action_triggered_message,
            app.getString(thresholdType.getNameDetectionRes()),
            actor.nameOrId
        )
        state = State(message = actionText, actions = dataset)

        stateLiveData.value = state
    }

    private fun closeScreen(activity: Activity){
        // Clearing first disposes any subscription still running, so none posts to this ViewModel
        // after the activity finishes.
        compositeDisposable.clear()

        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
