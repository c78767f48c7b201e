package io.brivenia.bondapp.shared.helpers

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.exceptions.PartiallySuccessfulException
import brivenia.io.bondcommons.extensions.addToSet
import brivenia.io.bondsdk.BondSDK

object BondHelper {

    enum class SyncType {
        DONT_SYNC,
        SYNC_WITH_HASHES,
        FULL_SYNC;

        val analyticsName by lazy {
            when (this) {
                DONT_SYNC -> "dont_sync"
                SYNC_WITH_HASHES -> "sync_with_hashes"
                FULL_SYNC -> "full_sync"
            }
        }
    }

    /**
     * Get the scene shadows of the active home bonds. The bond shadows of all scenes are synced at once (in
     * parallel). There are three modes to this function, which help you handle different use-cases, see param sync.
     *
     * @param getFromBackend (if true, the bonds are fetched from the backend, otherwise from the database)
     * @param sync (determines the sync strategy for all the resulting bonds/scenes)
     */
    fun getSceneShadowsInParallel(getFromBackend: Boolean, sync: SyncType): Flowable<List<SceneShadow>> {
        val bondsSource = if (getFromBackend) {
            getBondsFromBackend()
        } else {
            fetchActiveHomeBondsFromDB()
        }

        // The fetched bonds are not used here. The fetch only has to succeed before the scenes are
        // read from the database. If it completes empty, nothing is emitted.
        if (sync == SyncType.DONT_SYNC) {
            return bondsSource.flatMap {
                getCachedSceneShadows()
            }.toFlowable()
        } else {
            // Filled by doOnSuccess before the flatMap below runs, so the sync sees every fetched
            // bond. The map is created once per call, so a second subscription to the returned
            // Flowable reuses it and overwrites entries by bond ID.
            val bondShadows: HashMap<String, BondShadow> = HashMap()

            return bondsSource
                .doOnSuccess { onlineBonds ->
                    onlineBonds.forEach { onlineBond ->
                        bondShadows[onlineBond.bondID] = onlineBond.useCachedOnlineStatus()
                    }
                }
                .toFlowable()
                .flatMap { // wait for bond shadows to be retrieved
                    // Cached bond shadows are flagged as loading until a synced shadow replaces
                    // them through updateBondShadow.
                    getCachedSceneShadows()
                            .toFlowable()
                            .flatMap { cachedScenes ->
                                cachedScenes.forEach { scene ->
                                    scene.bondShadows.forEach { bond ->
                                        bond.loading = true
                                    }
                                }

                                // If two cached scenes share an ID, associateBy keeps the last
                                // one.
                                val combinedSceneShadows: Map<String, SceneShadow> = cachedScenes.associateBy { it.id }
                                val sharedSceneIDs: HashMap<String, MutableSet<String>> = HashMap()

                                // all bonds from cached scenes
                                val allBondsOfCachedScenes = cachedScenes.flatMap { sceneShadow ->
                                    sceneShadow.bondShadows.map { bond -> bond.bondID }
                                }

                                // find all bond shadows that we need to do the sync
                                val combinedBondShadows: Map<String, BondShadow> =
                                        bondShadows.filterKeys { allBondsOfCachedScenes.contains(it) }

                                // add scene IDs that are bonded by this bond (every bond might exist in multiple scenes)
                                combinedBondShadows.keys.forEach { bondKey ->
                                    cachedScenes.forEach { scene ->
                                        if (scene.bondShadows.any { it.bondID == bondKey }) {
                                            // A bond can belong to several scenes. For example,
                                            // bond A in scenes S1 and S2 maps to {S1, S2}, so one
                                            // sync result updates both scenes.
                                            sharedSceneIDs.addToSet(bondKey, scene.id)
                                        }
                                    }
                                }

                                // Each bond is synced on its own rail. With sequentialDelayError,
                                // one failing bond does not cancel the others, and its error is
                                // emitted only after the rest have finished. The full scene list
                                // is emitted once per synced bond, so subscribers see the scenes
                                // fill in step by step.
                                Flowable.fromIterable(combinedBondShadows.values)
                                        .parallel()
                                        .flatMap { bondShadow -> syncIfNeeded(sync, bondShadow) }
                                        .sequentialDelayError() // map resulting bond shadow to the correct scene
                                        .map { resultingBond ->
                                            val sceneShadows = sharedSceneIDs[resultingBond.bondID]?.mapNotNull {
                                                combinedSceneShadows[it]
                                            } ?: emptyList()
                                            sceneShadows.forEach {
                                                combinedSceneShadows[it.id]?.updateBondShadow(resultingBond)
                                            }

                                            // Scenes whose bond ID list is empty are left out of
                                            // every emission.
                                            combinedSceneShadows.values.filter { it.bondIDs.isNotEmpty() }.toList()
                                        }
                            }
                }
        }
    }

    /**
     * Get shadows of the active home scenes from the cache. The online statuses of the bonds are taken from the
     * cache and are not synced.
     */
    fun getCachedSceneShadows(): Maybe<List<SceneShadow>> {
        return fetchActiveHomeBondsFromDB()
            .map { bonds ->
                SceneShadow.fromBondShadows(bonds)
            }
            .map { list ->
                // set the online status of the bonds of all scenes to the cached version
                list.forEach { sceneShadow ->
                    sceneShadow.bondShadows.forEach { bondShadow ->
                        bondShadow.useCachedOnlineStatus()
                    }
                }
                list
            }
    }

    /**
     * Get a scene shadow with the specified ID from the cache, including all bond shadows with cached online statuses.
     */
    fun getCachedSceneShadow(sceneID: String): Maybe<SceneShadow> =
        BondSDK.database.fetchSceneShadow(sceneID)
            .map { sceneShadow ->
                sceneShadow.bondShadows.forEach {
                    it.useCachedOnlineStatus()
                }
                sceneShadow
            }

    /**
     * Fetch the scene shadow with the passed [sceneID] from the cache, then perform a sync with all contained bonds and
     * then emit the resulting scene shadow.
     *
     * @param fullSync (passed on to the sync of each bond)
     */
    fun getAndSyncSceneShadow(sceneID: String, fullSync: Boolean = false): Observable<SceneShadow> {
        return BondSDK.database.fetchSceneShadow(sceneID)
            .toObservable()
                .flatMap { shadow ->
                    shadow.syncSceneShadow(fullSync)
                }
    }

    /**
     * Create a scene with the given [name] and [actions].
     *
     * @returns the ID of the created scene if it succeeds.
     */
    fun createScene(name: String, actions: List<SceneAction>): Maybe<String> {
        // Each bond is listed once, so each bond is refreshed once.
        val bonds = actions.flatMap { it.actor.bondIDs }.distinct()
        // The create request is sent only after the name check completes without error.
        val single = checkIfSceneNameIsAvailable(name)
            .toSingle { true }
            .flatMap {
                BondSDK.communication.createScene(name, actions)
            }
        return single.handlePartialSuccess(bonds)
    }

    /**
     * Rename a scene with the given [name].
     */
    fun renameScene(sceneShadow: SceneShadow, name: String): Maybe<Boolean> {
        val bonds = sceneShadow.bondIDs
        // The rename is sent only after the name check completes without error.
        val single = checkIfSceneNameIsAvailable(name)
            .toSingle { true }
            .flatMap {
                BondSDK.communication.renameScene(sceneShadow.id, sceneShadow.bondIDs, name)
            }
        return single.handlePartialSuccess(bonds)
    }

    /**
     * Delete all actions with the given [actor] from the scene with the given [sceneID].
     *
     * @return the result of the update if it succeeds.
     */
    fun deleteSceneActor(sceneID: String, actor: BondActor): Maybe<Boolean> {
        return getCachedSceneShadow(sceneID).flatMap { sceneShadow ->
            val oldWithoutSelectedActor = sceneShadow.sceneActions.filter { it.actor.actorID.uniqueID != actor.actorID.uniqueID }
            val single = BondSDK.communication.updateSceneActions(sceneShadow, oldWithoutSelectedActor)
            single.handlePartialSuccess(actor.bondIDs)
        }
    }

    /**
     * Update all actions of the given [actor] with [newActions] of the scene with the given [sceneID].
     *
     * @return the result of the update if it succeeds.
     */
    fun updateActorSceneActions(sceneID: String, actor: BondActor, newActions: List<SceneAction>): Maybe<Boolean> {
        return getCachedSceneShadow(sceneID).flatMap { sceneShadow ->
            val oldWithoutSelectedActor = sceneShadow.sceneActions.filter { it.actor.actorID.uniqueID != actor.actorID.uniqueID }
            // The new actions are placed before the remaining actions of other actors.
            val allUpdatedActions = newActions + oldWithoutSelectedActor
            val single = BondSDK.communication.updateSceneActions(sceneShadow, allUpdatedActions)
            single.handlePartialSuccess(actor.bondIDs)
        }
    }

    /**
     * Sync all bond shadows of the current scene shadow and emit the scene shadow each time one of its bond
     * shadows was updated.
     *
     * @param fullSync (passed on to the sync of each bond)
     */
    private fun SceneShadow.syncSceneShadow(fullSync: Boolean = false): Observable<SceneShadow> {
        // Each sync writes its result into this same scene instance, which is then emitted.
        val observables = this.bondShadows.map { bond ->
            getAndSyncShadow(bond.bondID, fullSync).doOnSuccess { this.updateBondShadow(it) }.toObservable()
        }
        // mergeDelayError lets the remaining bonds finish syncing when one fails. The failure is
        // reported at the end.
        return Observable.mergeDelayError(observables).map {
            this
        }
    }

    /**
     * Refreshes the shadows of the given [bondIDs] after the request, also when it only partially succeeded.
     */
    private fun <T> Single<T>.handlePartialSuccess(bondIDs: List<String>): Maybe<T> {
        // The given bonds are refreshed before the result is passed on, so the cache matches the
        // change.
        return this.flatMapMaybe { result ->
            getBondsByID(bondIDs, false, SyncType.SYNC_WITH_HASHES)
                .map {
                    result
                }
        }.onErrorResumeNext(Function<Throwable, MaybeSource<T>> { error ->
            if (error is PartiallySuccessfulException) {
                getBondsByID(bondIDs, false, SyncType.SYNC_WITH_HASHES)
                    .flatMap {
                        Maybe.error<T>(error)
                    }
            } else {
                Maybe.error(error)
            }
        })
    }
}
