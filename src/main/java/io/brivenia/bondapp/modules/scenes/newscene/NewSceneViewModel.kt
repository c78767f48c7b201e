/*
 * ViewModel for the new-scene screen. It keeps one mutable State (name, actions and a create flag)
 * and publishes that object through stateLiveData whenever updateState runs. At startup it reads
 * the scene names from every bond so the default name can be given a suffix. Actions come back
 * from the child screens through onSceneActionSaved and are rebuilt against the current actor
 * shadows. Creation runs BondHelper.createScene on the io scheduler and handles results on the
 * main thread. Every subscription goes into compositeDisposable, which is cleared before another
 * screen opens or this one finishes.
 */
package io.brivenia.bondapp.modules.scenes.newscene

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.scenes.actions.SceneDeviceActionsActivity
import io.brivenia.bondapp.modules.scenes.base.BaseSceneViewModel
import io.brivenia.bondapp.modules.scenes.devices.SceneDevicesActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.exceptions.BondNameAlreadyExistsException
import io.brivenia.bondapp.shared.extensions.checkForSimilarAndAddSuffix
import io.brivenia.bondapp.shared.extensions.getParcelable
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.SceneFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.exceptions.PartiallySuccessfulException

class NewSceneViewModel(app: Application) : BaseSceneViewModel(app) {

    /**
     * The same State instance is changed in place and posted again, so observers get the same
     * object each time; createEnabled is recomputed only in updateState.
     */
    data class State(
        var name: String,
        var sceneActions: List<SceneAction>,
        var createEnabled: Boolean
    )

    val stateLiveData = MutableLiveData<State>()
    private var state: State = State(app.getString(R.string.my_scene), listOf(), false)
    private var sceneFlowData =
        SceneFlowData() // contains actions to start the sceneFlow with - it works as a temp data holder

    init {
        /**
         * stateLiveData has no value until this lookup ends, because doAfterTerminate publishes
         * the state on both success and error.
         */
        getNameSuggestion()
    }

    /**
     * A null intent or a missing "scene_data" parcel is ignored, and the previous actions stay in
     * place.
     */
    fun onSceneActionSaved(intent: Intent?) {
        if (intent != null) {
            val sceneFlowData: SceneFlowData? = intent.getParcelable("scene_data", SceneFlowData::class.java)
            if (sceneFlowData != null) {
                this.sceneFlowData = sceneFlowData
                getActorsWithShadows()
            }
        }
    }

    fun onCreateSceneTapped(activity: Activity) {
        baseLoadingLiveData.value = true
        // The name and actions are read once here, so edits made while the request runs do not
        // change what is sent.
        val sceneActions = state.sceneActions
        val sceneName = state.name

        AnalyticsHelper.logCreateSceneTapped()
        val disposable = BondHelper.createScene(sceneName, sceneActions)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sceneId: String ->
                AnalyticsHelper.logSceneSaved(sceneId, true, true)
                baseLoadingLiveData.value = false
                // 7128 is the result code for a full save; 7127 below marks a partial save, and
                // both close the screen.
                setResultAndCloseScreen(activity, 7128)
            }, {
                baseLoadingLiveData.value = false
                // On a duplicate name the screen stays open and only a snackbar is shown.
                if (it is BondNameAlreadyExistsException) {
                    AnalyticsHelper.logSceneNameCheckError(it.message ?: it.toString(), sceneName)
                    snackbarErrorLiveData.value =
                        app.getString(R.string.scene_name_already_exists)
                } else if (it is PartiallySuccessfulException) {
                    // The cast yields null if data is not a String, and that null is then logged
                    // as the scene id.
                    val sceneId = it.data as? String // this is the sceneId
                    AnalyticsHelper.logSceneSaved(sceneId, true, false)
                    setResultAndCloseScreen(activity, 7127)
                } else {
                    BondLogger.reportError(it)
                    AnalyticsHelper.logSceneSaved(null, false, false)
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }
            })

        compositeDisposable.add(disposable)
    }

    override fun onAddDeviceOrGroupTapped(activity: Activity) {
        val intent = SceneDevicesActivity.buildIntent(
            activity,
            SceneFlowData(actions = state.sceneActions)
        )
        // Clearing disposes in-flight work such as the name lookup; the CompositeDisposable can
        // still accept later subscriptions.
        compositeDisposable.clear()
        activity.startActivityForResult(intent, 0)
    }

    override fun onSceneNameChanged(name: String) {
        state.name = name
        updateState()
    }

    override fun onActorTapped(actor: BondActor, activity: Activity) {
        AnalyticsHelper.logSceneActorTapped(actor.actorID)
        val intent = SceneDeviceActionsActivity.buildIntent(
            activity,
            SceneFlowData(selectedActorID = actor.actorID, actions = state.sceneActions)
        )
        compositeDisposable.clear()
        activity.startActivityForResult(intent, 0)
    }

    override fun onRemoveActorTapped(activity: Activity, actor: BondActor) {
        // Removes every action for this actor, matched by uniqueID, so two actions on one device
        // both disappear.
        state.sceneActions = state.sceneActions.filter { it.actor.actorID.uniqueID != actor.actorID.uniqueID }
        updateState()
    }

    fun onCloseConfirmed(activity: Activity) {
        compositeDisposable.clear()
        activity.finish()
    }

    private fun getNameSuggestion() {
        val disposable = BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { updateState() }
            .subscribe({ bondShadows ->
                val sceneNames = bondShadows.flatMap { it.scenes.map { entry -> entry.value.name }.filterNotNull() }
                // The suggested name is compared with all existing scene names, and null names are
                // dropped just above.
                state.name = state.name.checkForSimilarAndAddSuffix(sceneNames)
            }, {
                BondLogger.logError(it)
            })
        compositeDisposable.add(disposable)
    }

    private fun updateState() {
        // For example, the state shows zero actions after the last removal, so create is disabled
        // again.
        state.createEnabled = state.sceneActions.isNotEmpty()
        stateLiveData.value = state
    }

    private fun getActorsWithShadows() {
        val actorsIds = this.sceneFlowData.actions.map { it.actor.actorID }.distinctBy { it.uniqueID }

        // If the returned flow has no actions, no request is made and state.sceneActions keeps its
        // earlier value.
        if (actorsIds.isNotEmpty()) {
            val disposable = ActorHelper.getAllPossibleSceneActors(newSceneActions = this.sceneFlowData.actions)
                .map {
                    // Only the actors that the returned actions refer to are kept, matched by
                    // actorID.
                    it.filter {
                        actorsIds.contains(it.actorShadow.bondActor.actorID)
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ actors ->
                    state.sceneActions = this.sceneFlowData.actions.mapNotNull {
                        // Each action is rebuilt with the actor from its fresh shadow and keeps
                        // its order. An action whose actor was not found is dropped by mapNotNull.
                        actors
                            .firstOrNull { actor -> actor.actorShadow.bondActor.actorID.uniqueID == it.actor.actorID.uniqueID }
                            ?.let { actor -> SceneAction(actor.actorShadow.bondActor, it.action, it.argument) }
                    }
                    updateState()
                }, {
                    BondLogger.logError(it)
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                })
            compositeDisposable.add(disposable)
        }
    }

    private fun setResultAndCloseScreen(activity: Activity, resultCode: Int) {
        // Pending subscriptions are disposed before the result is set and the activity finishes.
        compositeDisposable.clear()
        activity.setResult(resultCode)
        activity.finish()
    }

}
