/*
 * Backs a scene detail screen: it reads a scene ID from the launching intent, subscribes to
 * updates of that scene's shadow and turns each update into a State posted through stateLiveData.
 * Each user action (play, rename, remove actor, delete scene, delete or toggle a schedule) starts
 * an RxJava call on the io scheduler and observes it on the main thread. Results are reported
 * through the inherited loading and snackbar LiveData. The cached sceneShadow is the shared input
 * for most actions, and those actions stop early while it is still null. Before opening another
 * screen, the code clears compositeDisposable, so the scene subscription stays stopped until
 * getAndObserveScene runs again.
 */
package io.brivenia.bondapp.modules.scenes.details

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.scenes.actions.SceneDeviceActionsActivity
import io.brivenia.bondapp.modules.scenes.base.BaseSceneViewModel
import io.brivenia.bondapp.modules.scenes.devices.SceneDevicesActivity
import io.brivenia.bondapp.modules.schedules.details.SchedulesDetailsActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.exceptions.BondNameAlreadyExistsException
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.IntegrationsHelper
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondapp.shared.pokos.SceneFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.exceptions.PartiallySuccessfulException
import brivenia.io.bondsdk.BondSDK

class SceneDetailsViewModel(app: Application) : BaseSceneViewModel(app) {
    /**
     * Assigned only in onSceneShadowUpdated; onSceneNameChanged touches it only after its
     * null-shadow check passes, and sceneShadow is set just before state, so state is initialised
     * by then.
     */
    private lateinit var state: State
    /**
     * Set only by setupWithIntent; any method reading it before that, or after a missing
     * "scene_id", throws UninitializedPropertyAccessException as Kotlin lateinit does.
     */
    private lateinit var sceneID: String
    val stateLiveData = MutableLiveData<State>()
    /**
     * Latest emission of the observed shadow stream; null until the first one arrives.
     */
    private var sceneShadow: SceneShadow? = null

    fun setupWithIntent(intent: Intent?) {
        // A null intent and an intent without the "scene_id" extra both give null and take the
        // closing branch.
        val sceneID = intent?.getStringExtra("scene_id")

        if (sceneID != null) {
            this.sceneID = sceneID
            getAndObserveScene(sceneID)
        } else {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("sceneID is null", LoggerFakeException("sceneID is null"))
        }
    }

    fun onPlaySceneTapped() {
        AnalyticsHelper.logDetailsPlaySceneTapped(sceneID)
        // Loading is switched on before the null check, so the null branch has to switch it off
        // again.
        baseLoadingLiveData.value = true

        val sceneShadow = this.sceneShadow

        if (sceneShadow == null) {
            baseLoadingLiveData.value = false
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)

            return
        }

        // The local sceneShadow captured here keeps both callbacks on this shadow even if a newer
        // emission replaces the field meanwhile; a false result is handled like a failure.
        compositeDisposable += BondSDK.communication.executeScene(
            sceneShadow.id,
            sceneShadow.bondIDs
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                if (it) {
                    AnalyticsHelper.logSceneExecuted(sceneShadow.id, true, true)
                } else {
                    onExecuteError(sceneShadow.id)
                }
            }, {
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                // A partial execution is logged as executed but not fully and gets its own
                // message; every other error shares the false-result path.
                if (it is PartiallySuccessfulException) {
                    AnalyticsHelper.logSceneExecuted(sceneShadow.id, true, false)
                    snackbarErrorLiveData.value =
                        app.getString(R.string.scene_partially_executed)
                } else {
                    onExecuteError(sceneShadow.id)
                }
            })
    }

    fun onRefresh() {
        // With syncFirst true, getAndObserveScene also sets loading to false instead of true.
        getAndObserveScene(sceneID, true)
    }

    override fun onAddDeviceOrGroupTapped(activity: Activity) {
        val sceneShadow = this.sceneShadow

        // With no shadow yet, the next screen gets an empty action list rather than nothing.
        val sceneActions = sceneShadow?.sceneActionsWithShadows ?: listOf()

        // Stops the scene observation and any pending request in the same composite while the
        // other screen is open.
        compositeDisposable.clear()
        activity.startActivityForResult(
            SceneDevicesActivity.buildIntent(
                activity,
                SceneFlowData(sceneID, actions = sceneActions)
            ), 0
        )
    }

    override fun onSceneNameChanged(name: String) {
        val sceneShadow = this.sceneShadow

        if (sceneShadow == null) {
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)

            return
        }

        baseLoadingLiveData.value = true

        compositeDisposable += BondHelper.renameScene(sceneShadow, name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                if (it) {
                    // Patches the cached state and re-posts it, so the new name shows without
                    // waiting for the next shadow emission.
                    state.name = name
                    stateLiveData.value = state
                } else {
                    snackbarErrorLiveData.value =
                        app.getString(R.string.rename_scene_error)
                }
            }, {
                baseLoadingLiveData.value = false
                // Name clashes, partial saves and other errors each get a different message and
                // analytics event.
                if (it is BondNameAlreadyExistsException) {
                    AnalyticsHelper.logSceneNameCheckError(it.message ?: it.toString(), name)
                    snackbarErrorLiveData.value =
                        app.getString(R.string.scene_name_already_exists)
                } else if (it is PartiallySuccessfulException) {
                    AnalyticsHelper.logSceneSaved(sceneID, true, false)
                    snackbarErrorLiveData.value =
                        app.getString(R.string.scene_partially_saved)
                } else {
                    BondLogger.reportError(it)
                    AnalyticsHelper.logSceneSaved(null, false, false)
                    snackbarErrorLiveData.value =
                        app.getString(R.string.failed_to_update_scene_name)
                }
                // Runs for every error type, after the branch-specific handling above.
                AnalyticsHelper.logSceneRenameError(
                    it.localizedMessage ?: "Unknown error",
                    sceneShadow.id
                )

                BondLogger.logError(it)
            })
    }

    override fun onActorTapped(actor: BondActor, activity: Activity) {
        AnalyticsHelper.logSceneActorTapped(actor.actorID, sceneID)

        val sceneShadow = this.sceneShadow

        val sceneActions = sceneShadow?.sceneActionsWithShadows ?: listOf()

        compositeDisposable.clear()
        activity.startActivityForResult(
            SceneDeviceActionsActivity.buildIntent(
                activity,
                SceneFlowData(sceneID, selectedActorID = actor.actorID, actions = sceneActions)
            ),
            0
        )
    }

    override fun onRemoveActorTapped(activity: Activity, actor: BondActor) {
        val sceneShadow = this.sceneShadow ?: return

        baseLoadingLiveData.value = true

        // groupBy on actor ID counts distinct actors; for example, three actions all on one actor
        // give one group, so this is true, and deleting that actor leaves the scene empty.
        val removingLastAction =
            sceneShadow.sceneActions.groupBy { it.actor.actorID }.size == 1

        compositeDisposable += BondHelper.deleteSceneActor(sceneID, actor)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                if (it) {
                    AnalyticsHelper.logSceneActorDeleted(actor.actorID, true, true, sceneID)
                    // With no actors left, the screen finishes instead of showing an empty scene.
                    if (removingLastAction) {
                        compositeDisposable.clear()
                        activity.finish()
                    }
                } else {
                    snackbarErrorLiveData.value =
                        app.getString(R.string.scene_actor_delete_error)
                    // A false result counts as a failure, and the last-action finish is skipped.
                    AnalyticsHelper.logSceneActorDeleted(actor.actorID, false, true, sceneID)
                }
            }, {
                baseLoadingLiveData.value = false
                if (it is PartiallySuccessfulException) {
                    snackbarErrorLiveData.value =
                        app.getString(R.string.scene_actor_partially_deleted)
                    AnalyticsHelper.logSceneActorDeleted(actor.actorID, true, false, sceneID)
                } else {
                    snackbarErrorLiveData.value =
                        app.getString(R.string.scene_actor_delete_error)
                    AnalyticsHelper.logSceneActorDeleted(actor.actorID, false, false, sceneID)

                    BondLogger.logError(it)
                }
            })
    }

    override fun onAddScheduleTapped(activity: Activity) {
        openScheduleDetails(activity)
    }

    override fun onScheduleTapped(schedule: BondSchedule, activity: Activity) {
        openScheduleDetails(activity, schedule)
    }

    override fun onScheduleDeleteTapped(activity: Activity, schedule: BondSchedule) {
        // lazy runs the snackbar assignment only on the first read of .value, so both guards below
        // share it and it fires at most once.
        val showError = lazy {
            snackbarErrorLiveData.value =
                app.getString(R.string.default_error_message)
        }

        val owner = schedule.owner
        if (owner == null) {
            showError.value

            return
        }

        val scheduleId = schedule.id
        if (scheduleId == null) {
            showError.value

            return
        }

        baseLoadingLiveData.value = true
        // doAfterTerminate calls onRefresh on success and on error alike; its syncFirst path sets
        // loading back to false, which is why no callback here clears it.
        compositeDisposable += BondSDK.communication.deleteSchedule(
            owner,
            scheduleId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { onRefresh() }
            .subscribe({
                BondLogger.logDebug("Schedule changed successfully")
            }, {
                BondLogger.logError(it)
                snackbarErrorLiveData.value =
                    app.getString(R.string.error_communicating_with_device)
            })
    }

    override fun onScheduleSwitchToggled(schedule: BondSchedule, value: Boolean) {
        // The caller's schedule object is changed before the request; the refresh afterwards
        // replaces the shown schedules with fetched ones whatever the outcome.
        schedule.isEnabled = value

        baseLoadingLiveData.value = true
        compositeDisposable += BondSDK.communication.changeSchedule(schedule)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { onRefresh() }
            .subscribe({
                BondLogger.logDebug("Schedule changed successfully")
            }, {
                BondLogger.logError(it)
                snackbarErrorLiveData.value =
                    app.getString(R.string.error_communicating_with_device)
            })
    }


    fun onSceneDelete(activity: Activity) {
        val sceneShadow = this.sceneShadow

        if (sceneShadow == null) {
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)

            return
        }

        AnalyticsHelper.logSceneDeleteTapped(sceneShadow.id)

        baseLoadingLiveData.value = true
        // The screen closes only on a true result; a partial delete keeps it open with its own
        // message.
        compositeDisposable += BondSDK.communication.deleteScene(
            sceneShadow.id, sceneShadow.bondIDs
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                if (it) {
                    AnalyticsHelper.logSceneDeleted(sceneShadow.id, true, true)
                    compositeDisposable.clear()
                    activity.finish()
                } else {
                    onDeleteError(sceneShadow.id)
                }
            }, {
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                if (it is PartiallySuccessfulException) {
                    AnalyticsHelper.logSceneDeleted(sceneShadow.id, true, false)
                    snackbarErrorLiveData.value =
                        app.getString(R.string.scene_partially_deleted)
                } else {
                    onDeleteError(sceneShadow.id)
                }
            })
    }

    /**
     * Shared by the false-result and generic-error paths of onPlaySceneTapped.
     */
    private fun onExecuteError(sceneID: String) {
        AnalyticsHelper.logSceneExecuted(sceneID, false, true)
        snackbarErrorLiveData.value =
            app.getString(R.string.default_error_message)
    }

    /**
     * Shared by the false-result and generic-error paths of onSceneDelete.
     */
    private fun onDeleteError(sceneID: String) {
        AnalyticsHelper.logSceneDeleted(sceneID, false, true)
        snackbarErrorLiveData.value =
            app.getString(R.string.scene_delete_error)
    }

    private fun getAndObserveScene(sceneID: String, syncFirst: Boolean = false) {
        // Clearing first means a refresh replaces the scene subscription rather than adding a
        // second one; it also cancels any other pending request held in the composite.
        compositeDisposable.clear()
        // A first load shows the loading indicator (true); a refresh with syncFirst shows none
        // (false).
        baseLoadingLiveData.value = !syncFirst

        compositeDisposable += BondHelper.getAndObserveSceneShadows(
            listOf(sceneID),
            syncFirst
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The field is set before the state is rebuilt, so action handlers and the UI work
                // from the same shadow.
                this.sceneShadow = it

                onSceneShadowUpdated(it)
                baseLoadingLiveData.value = false
            }, {
                baseLoadingLiveData.value = false

                BondLogger.logError(it)

                snackbarErrorLiveData.value = app.getString(R.string.unknown_error)
            })
    }

    private fun onSceneShadowUpdated(sceneShadow: SceneShadow) {
        // The matching integration is the cached one whose URL equals importedFrom; if no list is
        // cached or nothing matches, importedFrom and imageSource stay null.
        val integration = IntegrationsHelper.cachedTechnologyIntegrations
            ?.firstOrNull { it.userIntegration.url == sceneShadow.importedFrom }

        state = State(
            id = sceneShadow.id,
            onlineStatus = sceneShadow.onlineStatus,
            name = sceneShadow.name ?: app.getString(
                R.string.scene_x,
                sceneShadow.id
            ),
            sceneActions = sceneShadow.sceneActionsWithShadows,
            schedules = sceneShadow.schedules,
            importedFrom = integration?.userIntegration?.name,
            imageSource = integration?.imageSource
        )
        stateLiveData.value = state
    }

    /** Does nothing while the scene shadow or its bond IDs are not known. */
    private fun openScheduleDetails(activity: Activity, schedule: BondSchedule? = null) {
        sceneShadow?.bondIDs?.let { sceneBondIDs ->
            val owner = BondSchedule.Owner.Scene(
                sceneID, bondIDs = sceneBondIDs
            )

            // Stops the scene stream before the schedule screen opens, as the other navigation
            // handlers do.
            compositeDisposable.clear()
            activity.startActivityForResult(
                SchedulesDetailsActivity.buildIntent(
                    activity,
                    owner,
                    schedule
                ),
                0
            )
        }
    }

    /**
     * Snapshot rendered by the screen; name is mutable so onSceneNameChanged can patch it in
     * place.
     */
    data class State(
        val id: String,
        var name: String,
        var onlineStatus: OnlineStatus,
        var isLoading: Boolean = false,
        var sceneActions: List<SceneAction>,
        var schedules: List<BondSchedule>? = null,
        var showErrorMessage: String? = null,
        var importedFrom: String? = null,
        var imageSource: ImageSource? = null,
    )
}
