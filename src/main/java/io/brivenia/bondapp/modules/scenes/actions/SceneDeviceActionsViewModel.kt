/*
 * Lets the user choose which actions one actor performs in a scene being edited, then saves them
 * back into the scene flow data. setupWithIntent reads SceneFlowData from the intent and starts
 * loadActor, which fetches the actor off the main thread and publishes the actor's actions and a
 * prompt message. On save, the selected actions replace this actor's earlier actions in
 * sceneFlowData. If the scene has an ID they are also sent through BondHelper, and the activity
 * then finishes with a result code and the updated data. If nothing is selected and no other actor
 * has actions, a delete confirmation is requested instead of saving.
 */
package io.brivenia.bondapp.modules.scenes.actions

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.selectactions.BaseSelectActionsViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.getActionString
import io.brivenia.bondapp.shared.extensions.name
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.extensions.getParcelable
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.BondAction
import io.brivenia.bondapp.shared.pokos.SceneFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.exceptions.PartiallySuccessfulException

class SceneDeviceActionsViewModel(app: Application) : BaseSelectActionsViewModel(app) {

    /**
     * Carries the actor and scene ID when saving would leave the scene with no actions, so the
     * observer can offer deletion.
     */
    val showDeleteConfirmationLiveData = MutableLiveData<Pair<BondActor, String?>>()
    /**
     * Assigned only in setupWithIntent when the intent holds the data. Any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sceneFlowData: SceneFlowData
    /**
     * Assigned only when loadActor succeeds, so onActionSelected or onSaveClicked before then
     * throws.
     */
    private lateinit var bondActor: BondActor

    override fun setupWithIntent(intent: Intent) {
        val parcelable = intent.getParcelable("scene_data", SceneFlowData::class.java)
        if (parcelable == null) {
            onCleared()

            closeScreenLiveData.value = true
            // The first stack frame is this method, so the report names this file and line.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("sceneFlowData is null", LoggerFakeException("sceneFlowData is null"), "${element.fileName}:${element.lineNumber}")
        } else {
            sceneFlowData = parcelable
            sceneFlowData.apply {
                if (selectedActorID != null) {
                    loadActor(selectedActorID!!)
                } else {
                    onCleared()

                    closeScreenLiveData.value = true
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError("actorID is null", LoggerFakeException("actorID is null"), "${element.fileName}:${element.lineNumber}")
                }
            }
        }
    }

    override fun onActionSelected(action: BondAction) {
        AnalyticsHelper.logSceneActorActionTapped(bondActor.actorID, action.getActionString(app.applicationContext).toString())
        super.onActionSelected(action)
    }

    override fun onSaveClicked(activity: Activity) {
        // Example: nothing selected, and the scene holds only this actor's actions. The filter
        // leaves an empty list, so the delete confirmation is shown. If another actor also has
        // actions, saving goes ahead and drops this actor's actions.
        if (bondActions.any { it.isSelected }) { //some actions are selected, save them
            onSaveConfirmation(activity)
        } else {
            val actions = sceneFlowData.actions.filter { it.actor.actorID.uniqueID != bondActor.actorID.uniqueID } //filter out bondActions with the current actor, if that's the only ones left then offer delete action
            if (actions.isEmpty()) {
                showDeleteConfirmationLiveData.value = bondActor to sceneFlowData.sceneID
            } else {
                onSaveConfirmation(activity)
            }
        }
    }

    /**
     * The actor defaults to the loaded one. A caller, such as the delete-confirmation handler, may
     * pass another actor.
     */
    fun onSaveConfirmation(activity: Activity, bondActor: BondActor = this.bondActor) {
        AnalyticsHelper.logSaveSceneActionTapped(sceneFlowData.sceneID, sceneFlowData)
        val selectedBondActions = bondActions.filter { it.isSelected }
        val sceneActions = selectedBondActions.map { SceneAction(bondActor, it.bondAction.action.value, it.bondAction.argument) }

        // Example: actions [X1 for actor X, Y1 for actor Y] with X2 selected for X become [Y1,
        // X2].
        sceneFlowData.actions = sceneFlowData.actions.filter { it.actor.actorID.uniqueID != bondActor.actorID.uniqueID } + sceneActions //filter out other bondActions with same actor, otherwise you will have duplications
        // distinctBy keeps the first action for each uniqueID and drops any later ones.
        sceneFlowData.actions = sceneFlowData.actions.distinctBy { it.uniqueID } //drop actions with the same uniqueID

        val sceneID = sceneFlowData.sceneID
        // With no scene ID, nothing is sent. Only the edited data is returned, with code 7126.
        if (sceneID != null) {
            baseLoadingLiveData.value = true

            val disposable = BondHelper.updateActorSceneActions(sceneID, bondActor, sceneActions)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    AnalyticsHelper.logSceneSaved(sceneID, true, true)

                    baseLoadingLiveData.value = false

                    // Returns 7125 when the scene has no actions left and 7128 otherwise.
                    setResultAndCloseScreen(activity, if (sceneFlowData.actions.isEmpty()) 7125 else 7128)
                }, { e ->
                    baseLoadingLiveData.value = false
                    // A PartiallySuccessfulException still closes the screen with 7127. Any other
                    // error keeps the screen open and shows a snackbar.
                    when (e) {
                        is PartiallySuccessfulException -> { // the update only partly succeeded, still treated as saved
                            AnalyticsHelper.logSceneSaved(sceneID, true, false)
                            setResultAndCloseScreen(activity, 7127)
                        }
                        else -> {
                            BondLogger.reportError(e)
                            AnalyticsHelper.logSceneSaved(sceneID, false, false)
                            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                        }
                    }
                })

            // Adding the subscription lets clearing compositeDisposable dispose of it.
            compositeDisposable.add(disposable)
        } else {
            setResultAndCloseScreen(activity, 7126)
        }
    }

    private fun setResultAndCloseScreen(activity: Activity, resultCode: Int) {
        // Disposes of any pending subscriptions before the activity finishes, so no callback runs
        // after it.
        compositeDisposable.clear()

        val intent = Intent().apply {
            // Uses the same key that setupWithIntent reads, so the caller receives the updated
            // scene data.
            putExtra("scene_data", sceneFlowData)
        }
        activity.setResult(resultCode, intent)
        activity.finish()
    }

    private fun loadActor(actorID: ActorID) {
        baseLoadingLiveData.value = true

        val disposable = ActorHelper.getSceneActor(actorID, sceneFlowData.sceneID, sceneFlowData.actions)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ actor ->
                baseLoadingLiveData.value = false
                // Each action is copied, so later changes to items in bondActions leave
                // savedActions unchanged.
                savedActions = actor.actions.map { it.copy() } //make copy for POKO to be able to detect changes
                bondActions = actor.actions

                bondActor = actor.actorShadow.bondActor

                // Falls back to a generic device label when the actor has no name.
                val name = bondActor.name ?: app.getString(R.string.device)
                val message = app.getText(R.string.define_device_actions_message, name)
                // The state is kept on the view model and also posted to stateLiveData for the
                // screen to render.
                state = State(message, actor.actions)
                stateLiveData.value = state
            }, { e ->
                baseLoadingLiveData.value = false

                BondLogger.reportError(e)
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            })

        compositeDisposable.add(disposable)
    }
}
