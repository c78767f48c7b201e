/*
 * Backs the scenes list screen. It first shows scenes built from locally cached bonds, then syncs
 * scene shadows through BondHelper and keeps them current with a live observer. The flow is
 * onFragmentActive → loadCachedScenes → loadAllScenes, and each sync emission runs
 * updateScenesItems and observeScenesShadows. scenesShadows is the shared source that scenesItems
 * and scenesLiveData are rebuilt from. stopLoading and the navigation handlers cancel the sync,
 * and they drop the observer only once the first load has ended.
 */
package io.brivenia.bondapp.modules.dashboard.scenes

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.dashboard.scenes.adapter.ScenesItem
import io.brivenia.bondapp.modules.scenes.details.SceneDetailsActivity
import io.brivenia.bondapp.modules.scenes.newscene.NewSceneActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.IntegrationsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.exceptions.PartiallySuccessfulException
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class ScenesViewModel(
    app: Application
) : BaseViewModel(app) {

    val loadingLiveData = MutableLiveData<Boolean>()
    val scenesLiveData = MutableLiveData<List<ScenesItem>>()

    /**
     * Holds the running sync chain. Each load disposes it first, so only one sync runs at a time.
     */
    private var syncDisposable: Disposable? = null
    private var scenesObserverDisposable: Disposable? = null
    /**
     * Set true when any loaded bond reports supportsScenes. Both loaders update it.
     */
    private var hasCompatibleBonds: Boolean = false
    /**
     * Set true by onFragmentActive and false by stopLoading. It is read as the default syncAfter
     * of loadCachedScenes.
     */
    private var shouldSync: Boolean = false

    private var scenesShadows: MutableSet<SceneShadow> = mutableSetOf()
    /**
     * Scene IDs watched by the current observer. observeScenesShadows compares against them to
     * avoid restarting an identical subscription.
     */
    private var observingScenes: MutableSet<String> = mutableSetOf()
    private var scenesItems: List<ScenesItem> = listOf()
    /**
     * Becomes false only when a sync errors or completes. Until then stopLoading keeps the
     * observer and the loading indicator untouched.
     */
    private var isFirstLoad = true

    /**
     * Everything is disposed first so that returning to the screen does not stack subscriptions.
     * shouldSync must be set before loadCachedScenes, because its default argument reads it.
     */
    fun onFragmentActive() {
        syncDisposable?.dispose()
        scenesObserverDisposable?.dispose()
        compositeDisposable.clear()
        shouldSync = true
        loadCachedScenes()
    }

    fun stopLoading() {
        shouldSync = false
        syncDisposable?.dispose()
        if (!isFirstLoad) {
            loadingLiveData.value = false
            compositeDisposable.clear()
            scenesObserverDisposable?.dispose()
        }
    }

    /**
     * Full refresh: bonds and scene shadows come from the backend, and the sync type is FULL_SYNC.
     */
    fun loadScenes() {
        loadAllScenes(true)
    }

    /**
     * Loading is stopped before leaving so the sync does not keep updating the list while another
     * screen is open. The result returns under RequestCodes.NEW_SCENE.
     */
    fun onAddSceneTapped(activity: Activity) {
        stopLoading()
        val intent = NewSceneActivity.buildIntent(activity)
        compositeDisposable.clear()
        activity.startActivityForResult(intent, RequestCodes.NEW_SCENE)
    }

    fun onSceneTapped(scene: ScenesItem, activity: Activity) {
        stopLoading()
        val intent = SceneDetailsActivity.buildIntent(activity, scene.id)
        compositeDisposable.clear()
        activity.startActivityForResult(intent, RequestCodes.SCENE_DETAILS)
    }

    /**
     * A true result logs a complete success. A false result, or any error other than
     * PartiallySuccessfulException, goes to onExecuteError. A partial failure is logged as
     * successful but incomplete and shows its own snackbar.
     */
    fun onPlaySceneTapped(scenesItem: ScenesItem) {
        if (scenesItem.isLoading) return

        scenesItem.playButton.isLoading = true

        // The matching shadow supplies the bondIDs that executeScene needs.
        val scene = scenesShadows.firstOrNull { it.id == scenesItem.id }
        if (scene == null) {
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            return
        }

        BondSDK.communication.executeScene(scene.id, scene.bondIDs)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    scenesItem.playButton.isLoading = false
                    if (it) {
                        AnalyticsHelper.logSceneExecuted(scenesItem.id, successful = true, complete = true)
                    } else {
                        onExecuteError(scene.id)
                    }
                },
                {
                    BondLogger.logError(it)
                    scenesItem.playButton.isLoading = false
                    if (it is PartiallySuccessfulException) {
                        AnalyticsHelper.logSceneExecuted(scene.id, successful = true, complete = false)
                        snackbarErrorLiveData.value = app.getString(R.string.scene_partially_executed)
                    } else {
                        onExecuteError(scene.id)
                    }
                }
            ).let {
                compositeDisposable.add(it)
            }
    }

    private fun onExecuteError(sceneID: String) {
        AnalyticsHelper.logSceneExecuted(sceneID, successful = false, complete = false)
        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
    }

    /**
     * Incremental by default: with fullRefresh false, bonds come from cache and shadows sync with
     * SYNC_WITH_HASHES. With true, both come from the backend and use FULL_SYNC.
     */
    private fun loadAllScenes(fullRefresh: Boolean = false) {
        // copy builds new item instances with isLoading true instead of mutating the ones already
        // posted.
        scenesItems = scenesItems.map { it.copy(isLoading = true) }
        scenesLiveData.postValue(scenesItems)

        val type = if (fullRefresh) {
            BondHelper.SyncType.FULL_SYNC
        } else {
            BondHelper.SyncType.SYNC_WITH_HASHES
        }

        syncDisposable?.dispose()

        syncDisposable = IntegrationsHelper.getCachedTechnologyIntegrations(app.applicationContext).flatMapMaybe {
            BondHelper.getAllBonds(getFromBackend = fullRefresh, sync = BondHelper.SyncType.DONT_SYNC)
        }.doOnSuccess {
            hasCompatibleBonds = it.any { it.supportsScenes }
            // The spinner hides once bonds are known, before any scene shadows arrive.
            loadingLiveData.postValue(false)
        }.toFlowable().flatMap {
            BondHelper.getSceneShadowsInParallel(getFromBackend = fullRefresh, sync = type)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { scenes ->
                    scenesShadows = scenes.toMutableSet()
                    updateScenesItems()
                    observeScenesShadows()
                },
                {
                    // An error ends the first load, so later stopLoading calls can tear everything
                    // down.
                    isFirstLoad = false
                    BondLogger.logError(it)
                    loadingLiveData.value = false
                },
                {
                    // On completion, items whose status is still UNDEFINED are shown as OFFLINE.
                    // For example, a scene whose bonds never answered would otherwise stay
                    // UNDEFINED.
                    isFirstLoad = false
                    scenesItems.forEach {
                        it.isLoading = false
                        if (it.status == OnlineStatus.UNDEFINED) {
                            it.status = OnlineStatus.OFFLINE
                        }
                    }

                    scenesLiveData.value = scenesItems
                    loadingLiveData.value = false
                }
            )

    }

    /**
     * Rebuilds the whole list from scenesShadows on every call. importedFrom is the name of the
     * cached integration whose URL equals the scene's importedFrom. It is null when nothing is
     * cached or nothing matches, and a null scene name becomes "". Items are sorted by name.
     */
    private fun updateScenesItems() {
        scenesItems = scenesShadows
            .map { scene ->
                val association = IntegrationsHelper.cachedTechnologyIntegrations?.firstOrNull { it.userIntegration.url == scene.importedFrom }
                ScenesItem(
                    id = scene.id,
                    name = scene.name ?: "",
                    devicesNumber = scene.devices.size,
                    groupsNumber = scene.groups.size,
                    schedules = scene.schedules,
                    isLoading = scene.isLoading,
                    status = scene.onlineStatus,
                    playButton = RemoteButton.playButton(),
                    importedFrom = association?.userIntegration?.name
                )
            }
            .sortedBy { it.name }

        // setValue needs the main thread. Every caller reaches here through observeOn(mainThread).
        scenesLiveData.value = scenesItems
    }

    private fun observeScenesShadows() {
        // The IDs are sorted, though set equality ignores order. For example, {b,a} equals a
        // running {a,b}, so no restart happens.
        val scenes = scenesShadows.map { it.id }.sorted().toMutableSet()
        // Keep the running observer if it already watches the same scene IDs
        if (observingScenes == scenes && scenesObserverDisposable?.isDisposed == false) return
        scenesObserverDisposable?.dispose()
        observingScenes = scenes

        scenesObserverDisposable = BondHelper.getAndObserveSceneShadows(scenesShadows.map { it.id })
            .retryAfter(2, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The old copy of the updated scene is removed, along with any shadow without
                // bonds. The update is re-added only if it still has bonds, so a scene that loses
                // all its bonds leaves the list.
                scenesShadows.removeIf { scene -> scene.id == it.id || scene.bondIDs.isEmpty() }
                if (it.bondIDs.isNotEmpty()) {
                    scenesShadows.add(it)
                }
                updateScenesItems()
            }, {
                BondLogger.reportError("Shouldn't get here!", it)
                // Clearing the IDs makes the next observeScenesShadows call unable to treat this
                // set as already watched.
                observingScenes.clear()
            })
    }

    /**
     * Builds shadows from cached bonds only, with no backend call or sync. syncAfter takes
     * shouldSync at call time. On success it either starts an incremental loadAllScenes or hides
     * the spinner. On error it still falls through to loadAllScenes.
     */
    private fun loadCachedScenes(syncAfter: Boolean = shouldSync) {
        syncDisposable?.dispose()

        if (syncAfter) {
            loadingLiveData.value = true
        }

        BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC)
            .map {
                hasCompatibleBonds = it.any { it.supportsScenes }
                SceneShadow.fromBondShadows(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { scenes ->
                    scenesShadows = scenes.toMutableSet()
                    updateScenesItems()
                    if (syncAfter) {
                        loadAllScenes()
                    } else {
                        loadingLiveData.value = false
                    }
                },
                {
                    BondLogger.logError(it)
                    loadAllScenes()
                }
            ).let {
                compositeDisposable.add(it)
            }
    }
}
