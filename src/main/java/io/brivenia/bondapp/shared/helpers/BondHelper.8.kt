package io.brivenia.bondapp.shared.helpers

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.WeatherSensorState
import brivenia.io.bondcommons.dataclasses.WeatherSensorStatus
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.extensions.addToSet
import brivenia.io.bondcommons.extensions.getBondErrors
import brivenia.io.bondsdk.BondSDK

object BondHelper {
    private var syncingLocks: HashMap<String, MutableSet<String>> = HashMap()
    private var locksSubject: BehaviorSubject<HashMap<String, MutableSet<String>>> =
            BehaviorSubject.createDefault(syncingLocks)
    private var cachedOnlineStatus: HashMap<String, Pair<OnlineStatus, Long>> = HashMap()

    enum class SyncType {
        DONT_SYNC,
        SYNC_WITH_HASHES,
        FULL_SYNC;

        val analyticsName: String by lazy {
            when (this) {
                DONT_SYNC -> "dont_sync"
                SYNC_WITH_HASHES -> "sync_with_hashes"
                FULL_SYNC -> "full_sync"
            }
        }
    }

    /*
     *
     * Create an auxiliary device using a Sidekick Weather Module
     *
     * bondID:      The Bond we are attempting to add the device to
     * sidekickID:  The ID of the Sidekick Weather Module to add as an auxiliary device
     * name:        The name of the device we will create on the Bond app
     * location:    The location of the device (e.g.: "Back Porch")
     *
     */
    fun createWeatherSensor(bondID: String, sidekickID: String, name: String?, location: String?): Maybe<BondShadow> {
        return BondSDK.communication.addSidekick(bondID, sidekickID, name, location)
                // After adding the sidekick, we will poll its status once a second up to 15 times
                // to verify if it was successfully added
                // If attempted 15 times and status doesn't change to `IDLE`, will fail
                .flatMap {
                    // Polls once a second from one second after subscribing. Only an IDLE reading
                    // emits true, so first(false) ends the polling on the first IDLE.
                    Observable.interval(1L, TimeUnit.SECONDS)
                            .flatMapMaybe {
                                BondSDK.communication.getSidekickState(bondID, sidekickID)
                                        .map { WeatherSensorState.fromJson(it)?.status }
                                        .filter { status -> status == WeatherSensorStatus.IDLE }
                                        .map { true }
                            }
                            .timeout(15L, TimeUnit.SECONDS)
                            .onErrorReturn { false }
                            .first(false)
                            .toMaybe()
                }
                // If it has successfully added, we can simply return the updated shadow
                // Otherwise we will try removing any attempt to register the sensor, then return the updated shadow
                .flatMap { success ->
                    if (success) {
                        getAndSyncShadow(bondID).toMaybe()
                    }
                    else {
                        // On failure the sidekick is removed before the shadow is refetched, so
                        // the returned shadow reflects the removal.
                        BondSDK.communication.removeSidekick(bondID, sidekickID)
                                .flatMap { getAndSyncShadow(bondID).toMaybe() }
                    }
                }
    }
    /*
     *
     * Remove a mate completely from the app
     *
     * mateID: The ID of the Bond we wish to remove from the app
     *
     */
    fun removeMate(mateID: String): Maybe<Boolean> {
        // Disconnects first. The account and DB deletions only run once the disconnect emits.
        return BondSDK.communication.disconnect(mateID)
                .flatMap { fetchActiveHomeBondsFromDB()
                    // We ensure that the bond we're attempting to remove is part of our local
                    // mates, if not, then there's nothing to be done
                    .flatMap { localMates -> localMates.firstOrNull { it.bondID == mateID }?.let {
                        // If it is part of our local mates, we try and delete it from our account,
                        // using its home when one contains it
                        val deleteFromAccount = HomesHelper.homeContainingBond(mateID)?.id
                            ?.let { BondSDK.backend.removeBondFromAccount(it, mateID) }
                            ?: BondSDK.backend.removeBondFromAccount(mateID)
                        // A 401 counts as success, so the local DB row is still deleted.
                        deleteFromAccount
                            .onErrorResumeNext {
                                // A HTTP 401 from `deleteFromAccount` is treated as a success
                                if (it.getBondErrors().any { error -> error.statusCode == 401 }) {
                                    Completable.complete()
                                } else {
                                    Completable.error(it)
                                }
                            }
                            // Then we delete it from our local DB
                            .andThen(BondSDK.database.delete(mateID))
                            .map { deletedRows -> deletedRows != 0 }
                        // If our bond did not exist in our local DB, then there's nothing to do
                        // Therefore, we return `true`, implying a successful operation outcome
                    } ?: Maybe.just(true) }
                }
    }

    /*
     *
     * Fetch our account bonds from the Bond Micro Cloud. Falls back to the local DB on failure
     *
     */
    private fun getBondsFromBackend(): Maybe<List<BondShadow>> =
        HomesHelper.fetchActiveHome()
            .flatMapMaybe { home -> saveDiffInDB(home.bonds.values.toList(), home.id) }
            .doOnError { BondLogger.logError("Failed to get bonds from backend. Fallback to DB", it) }
            .onErrorResumeNext(fetchActiveHomeBondsFromDB())

    /**
     *
     * Attempts to fetch the last shadow saved into the Bond Micro Cloud. Only applies
     * when not in config mode
     *
     */
    private fun getShadowFromBackend(bondID: String): Maybe<BondShadow> {
        // In config mode the backend is never queried. Outside it, a backend error also yields
        // empty rather than an error.
        return if (BondSDK.isInConfigNetwork()) {
            Maybe.empty()
        } else {
            HomesHelper.fetchActiveHomeBonds().flatMapMaybe {
                it[bondID]?.let { bond -> Maybe.just(bond) }
                        ?: Maybe.empty() //We don't want to fail request
                                        // when bond is missing on backend
            }.onErrorResumeNext(Maybe.empty())
        }
    }

    /**
     *
     * Syncs the given shadow according to the requested sync type, returning the cached
     * shadow if the sync fails
     *
     */
    private fun syncIfNeeded(sync: SyncType, shadow: BondShadow): Flowable<BondShadow> {
        // A SYNC_WITH_HASHES failure keeps the shadow's online status. A FULL_SYNC failure marks
        // it OFFLINE. In both cases the passed-in shadow is emitted instead of an error.
        return when (sync) {
            SyncType.DONT_SYNC -> {
                // DONT_SYNC makes no request, so loading is cleared right away.
                shadow.loading = false
                Flowable.just(useCachedOnlineStatus(shadow))
            }
            SyncType.SYNC_WITH_HASHES -> {
                syncWithLock(shadow).saveToDatabase()
                        .doOnError { error ->
                            shadow.loading = false
                            BondLogger.logError("Failed to sync ${shadow.bondID}, " +
                                    "returning cached shadow", error)
                        }
                        .onErrorReturnItem(shadow)
                        .toFlowable()
            }
            SyncType.FULL_SYNC -> {
                // Set before the request so the shadow reads as loading while it runs. Every error
                // path clears it again.
                shadow.loading = true
                fullSyncWithLock(shadow.bondID).saveToDatabase()
                        .doOnError { error ->
                            shadow.loading = false
                            BondLogger.logError("Failed to sync ${shadow.bondID}, " +
                                    "returning cached shadow", error)
                        }
                        .doOnError {
                            shadow.loading = false
                            shadow.onlineStatus = OnlineStatus.OFFLINE
                        }
                        .onErrorReturnItem(shadow)
                        .toFlowable()
            }
        }
    }
    /**
     * Never errors. A failed insert is logged and the same shadow is still emitted. The online
     * status cache is updated before the write, whatever its outcome.
     */
    private fun saveToDatabase(bondShadow: BondShadow): Single<BondShadow> {
        saveToOnlineStatusCache(bondShadow)
        return BondSDK.database.insertOrUpdate(bondShadow)
                .doOnError { BondLogger.reportError(
                        "Couldn't save BondShadow ${bondShadow.bondID} to database", it) }
                .doOnComplete { BondLogger.logDebug(
                        "BondShadow ${bondShadow.bondID} updated on database") }
                .andThen(Single.just(bondShadow))
                .onErrorReturnItem(bondShadow)
    }

    /**
     * Runs the database save on each emitted shadow.
     */
    private fun Single<BondShadow>.saveToDatabase(): Single<BondShadow> {
        return flatMap { saveToDatabase(it) }
    }

    private fun Observable<BondShadow>.saveToDatabase(): Observable<BondShadow> {
        return flatMap { saveToDatabase(it).toObservable() }
    }

    /**
     *
     * Attempts to syncBondShadow with the bond. Registers a sync lock while the sync runs,
     * so subscribers are notified when it is being synced.
     *
     * bondShadow   the instance bond information to syncBondShadow
     *
     */
    private fun syncWithLock(bondShadow: BondShadow): Single<BondShadow> {
        // A fresh fingerprint per call lets concurrent syncs of one bond each hold their own lock
        // entry. One finishing does not clear another's entry.
        val fingerPrint = UUID.randomUUID().toString()
        useCachedOnlineStatus(bondShadow)
        bondShadow.loading = true
        // The lock is released on terminate and on dispose. Removing an absent fingerprint from
        // the set does nothing, so running both is harmless.
        return BondSDK.communication.syncBondShadow(bondShadow)
                .doOnError { saveToOnlineStatusCache(bondShadow) }
                .doOnSuccess { saveToOnlineStatusCache(it) }
                .doOnSubscribe { addSyncLock(bondShadow.bondID, fingerPrint) }
                .doOnTerminate { removeSyncLock(bondShadow.bondID, fingerPrint) }
                .doOnDispose { removeSyncLock(bondShadow.bondID, fingerPrint) }
    }

    /**
     * Will fetch the full bond shadow from the bond, registering a sync lock while the
     * request runs.
     */
    private fun fullSyncWithLock(bondID: String): Single<BondShadow> {
        val fingerPrint = UUID.randomUUID().toString()

        // Unlike syncWithLock, a failure drops the bond's cached online status instead of
        // recording the current one.
        return BondSDK.communication.getBondShadow(bondID)
                .doOnError { cachedOnlineStatus.remove(bondID) }
                .doOnSuccess { saveToOnlineStatusCache(it) }
                .doOnSubscribe { addSyncLock(bondID, fingerPrint) }
                .doOnTerminate { removeSyncLock(bondID, fingerPrint) }
                .doOnDispose { removeSyncLock(bondID, fingerPrint) }
    }
    /**
     * Will store this sync request into a map, which we use to notify all active subscribers once
     * a sync operation starts or finishes
     */
    private fun addSyncLock(bondID: String, hash: String) {
        syncingLocks.addToSet(bondID, hash)
        // The same map instance is emitted every time. Subscribers see a live, mutable map rather
        // than a snapshot.
        locksSubject.onNext(syncingLocks)
    }

    /**
     * Will remove this sync request from the map, now that this sync operation has finished
     */
    private fun removeSyncLock(bondID: String, hash: String) {
        // Only the fingerprint is removed. A bond whose syncs have all finished keeps an empty
        // set, not a missing key.
        syncingLocks[bondID]?.remove(hash)
        locksSubject.onNext(syncingLocks)
    }



}
