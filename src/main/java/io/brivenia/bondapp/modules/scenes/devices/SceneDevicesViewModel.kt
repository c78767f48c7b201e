/*
 * Holds the actor-selection state for one scene flow. setupWithIntent takes SceneFlowData from the
 * launching intent and again from each returned result, snapshots the first action list, and
 * reloads the actors on an io thread, publishing them on the main thread. Picking an actor stores
 * its id in the flow data and opens the actions screen. Done returns the flow data with the last
 * received result code. The bottom button shows only when the current actions differ from the
 * first snapshot.
 */
package io.brivenia.bondapp.modules.scenes.devices

import android.app.Activity
import android.app.Application
import android.content.Intent

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.selectdevice.BaseSelectActorViewModel
import io.brivenia.bondapp.modules.scenes.actions.SceneDeviceActionsActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.getParcelable
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.pokos.CheckableBondActor
import io.brivenia.bondapp.shared.pokos.SceneFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.ResultCodes

class SceneDevicesViewModel(app: Application) : BaseSelectActorViewModel(app) {
    /**
     * lateinit: onActorSelected, onDoneTapped or refreshActors would throw if called before a
     * successful setupWithIntent. The value is replaced on every successful call.
     */
    private lateinit var sceneFlowData: SceneFlowData
    /**
     * Holds the latest code passed to setupWithIntent. It is null after the first setup, so Done
     * then reports RESULT_OK.
     */
    private var resultCode: Int? = null
    /**
     * Set once and never replaced, so the comparison in updateActors is always against the state
     * at the first visit.
     */
    private var initialActions: List<SceneAction>? = null

    init {
        // isEmpty starts false, so the empty state is not shown before the first load.
        state = State(app.getText(R.string.select_the_items_message), emptyList(), isEmpty = false)
        stateLiveData.value = state
    }

    // Called from onCreate() and again from the activity's onActivityResult()
    fun setupWithIntent(intent: Intent?, activity: Activity? = null, resultCode: Int? = null) {
        // A null intent or a missing extra clears the subscriptions, closes the screen and reports
        // the error with this frame's file and line. return run exits early with Unit.
        sceneFlowData = intent?.getParcelable("scene_data", SceneFlowData::class.java) ?: return run {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "sceneFlowData is null",
                LoggerFakeException("sceneFlowData is null"),
                "${element.fileName}:${element.lineNumber}"
            )
        }

        this.resultCode = resultCode
        // A 7125 result coming back from the actions screen finishes this screen directly
        if (activity != null && resultCode != null && resultCode == ResultCodes.SCENE_DELETED) {
            return onDoneTapped(activity)
        }

        // Later results keep the first snapshot, so returning several times still compares against
        // the starting actions.
        if (initialActions == null) {
            // This is defensive copy, to make sure that the initial actions are not modified
            initialActions = sceneFlowData.actions.toList()
        }

        return refreshActors()
    }

    override fun onActorSelected(activity: Activity, actor: BondActor) {
        AnalyticsHelper.logSceneActorTapped(actor.actorID, sceneFlowData.sceneID)
        sceneFlowData.selectedActorID = actor.actorID
        val intent = SceneDeviceActionsActivity.buildIntent(activity, sceneFlowData)
        // Clearing before leaving cancels an in-flight load, so it cannot update the list while
        // the actions screen is open.
        compositeDisposable.clear()
        // The list is refreshed again once the activity result comes back
        activity.startActivityForResult(intent, 0)
    }

    override fun onDoneTapped(activity: Activity) {
        compositeDisposable.clear()

        val results = Intent().putExtra("scene_data", sceneFlowData)
        // For example, after a SCENE_PARTIALLY_SAVED result, Done passes that code up instead of
        // RESULT_OK.
        activity.setResult(resultCode ?: Activity.RESULT_OK, results)
        activity.finish()
    }

    private fun refreshActors() {
        val hubID = sceneFlowData.sceneID
        val sceneActions = sceneFlowData.actions

        // doOnTerminate turns the spinner off on both success and error. The subscription is added
        // to compositeDisposable, so clear() cancels it.
        isRefreshingLiveData.value = true
        ActorHelper
            .getAllPossibleSceneActors(hubID, sceneActions)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { isRefreshingLiveData.value = false }
            .subscribe({ actorsWithActions ->
                updateActors(actorsWithActions)
            }, { error ->
                isRefreshingLiveData.value = false
                BondLogger.reportError(error)
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            }).also {
                compositeDisposable.add(it)
            }
    }

    private fun updateActors(actorsWithActions: List<CheckableBondActor>) {
        // Subtitles are filled in on the actor objects before the state is published.
        actorsWithActions.forEach { it.subtitle = it.buildActorsSubtitle(app) }

        state?.apply {
            this.actorsWithActions = actorsWithActions
            isEmpty = actorsWithActions.isEmpty()
            // List equality compares elements in order, so adding and then removing the same
            // action makes the lists equal again and hides the button.
            showBottomButton = initialActions != sceneFlowData.actions
        }
        stateLiveData.value = state
    }
}
