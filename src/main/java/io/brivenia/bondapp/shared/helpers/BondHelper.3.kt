package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.extensions.majorVersionNumber
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.extensions.compareVersionWith
import brivenia.io.bondsdk.BondSDK

object BondHelper {

    private fun createOtaState(currentVersion: String, targetVersion: FirmwareVersion?): OtaState {
        // With no target, the current version is compared with itself, giving NoNeedToUpdate.
        val actualTargetVersion = targetVersion?.version ?: currentVersion
        val needToUpdate = currentVersion.compareVersionWith(actualTargetVersion) < 0
        val needToDowngrade = currentVersion.compareVersionWith(actualTargetVersion) > 0
        // A downgrade is only offered within the same major version, or from major 4 back to 3
        val verifiedDowngrade =
            currentVersion.majorVersionNumber == actualTargetVersion.majorVersionNumber || (currentVersion.majorVersionNumber == 4 && actualTargetVersion.majorVersionNumber == 3)
        // An upgrade within the same version fails both checks, so a downgrade across other majors
        // (for example 3.x to 2.x) falls through to NoNeedToUpdate.
        return when {
            needToDowngrade && verifiedDowngrade -> {
                OtaState.DowngradeAvailable(currentVersion, actualTargetVersion)
            }
            needToUpdate -> {
                OtaState.UpgradeAvailable(currentVersion, actualTargetVersion)
            }
            else -> {
                OtaState.NoNeedToUpdate(currentVersion)
            }
        }
    }

    /**
     * Maps a bondID to a set. An absent or empty set is treated as no sync running for that bond.
     */
    private var syncingLocks = HashMap<String, Set<String>>()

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

    fun getAndSyncShadow(bondID: String, fullSync: Boolean = false): Single<BondShadow> =
        if (fullSync) {
            fullSyncWithLock(bondID).saveToDatabase()
        } else {
            getCachedBondShadow(bondID)
                .map { useCachedOnlineStatus(it) }
                .flatMap { syncWithLock(it).saveToDatabase() }
        }

    fun getAndObserveShadow(bondID: String, syncFirst: Boolean = true): Observable<BondShadow> {
        return getCachedBondShadow(bondID)
                .flatMap { cachedShadow ->
                    if (syncFirst) {
                        syncWithLock(cachedShadow).saveToDatabase()
                    }
                    else {
                        Single.just(useCachedOnlineStatus(cachedShadow))
                    }
                }
                .flatMapObservable { cachedShadow ->
                    safeObserveBondShadow(cachedShadow).saveToDatabase()
                }
    }

    fun safeObserveBondShadow(bondShadow: BondShadow): Observable<BondShadow> {
        val bondID = bondShadow.bondID
        var lastObservedBondShadow = bondShadow
        var lastReceivedPackageAt: Long? = 0
        var observedBondShadowRecently = false
        // Every second, re-sync once updates have arrived and then gone quiet for over 1500 ms.
        // Nothing fires before the first update, because the flag starts false.
        val syncingTimerEmitter = PublishSubject.interval(1, TimeUnit.SECONDS)
            .filter { observedBondShadowRecently && (lastReceivedPackageAt != null && (Date().time - lastReceivedPackageAt!!) > TimeUnit.MILLISECONDS.toMillis(1500)) }
            .filter { syncingLocks[bondID]?.isEmpty() != false }
            .flatMap { _ ->
                BondLogger.logInfo("Syncing BondShadow $bondID that was being observed...")
                // Cleared before the sync starts so later ticks don't start another sync for the
                // same quiet period.
                observedBondShadowRecently = false
                // A failed sync emits the last observed shadow instead of ending the merged
                // stream.
                syncWithLock(lastObservedBondShadow)
                    .doOnSuccess {
                        observedBondShadowRecently = false
                        lastReceivedPackageAt = Date().time
                    }
                    .onErrorReturnItem(lastObservedBondShadow)
                    .toObservable()
            }

        // Updates are dropped while this bond has a non-empty sync lock set. A missing entry
        // counts as unlocked.
        val observeBondEmitter = BondSDK.communication.observeBondShadow(bondShadow)
            .doOnError { saveToOnlineStatusCache(bondShadow) }
            .filter { syncingLocks[bondID]?.isEmpty() != false }
            .doOnNext {
                lastReceivedPackageAt = Date().time
                lastObservedBondShadow = it
                saveToOnlineStatusCache(lastObservedBondShadow)
                observedBondShadowRecently = true
            }
        return Observable.merge(observeBondEmitter, syncingTimerEmitter)
    }

    /**
     * Lookup order is database, then backend, then a full sync. A database error is treated like a
     * cache miss.
     */
    fun getCachedBondShadow(bondID: String): Single<BondShadow> =
        BondSDK.database.fetch(bondID)
            .doOnSuccess { BondLogger.logDebug("Got $bondID from DB") }
            .doOnError { BondLogger.logDebug("No cache for $bondID. Fallback to getting from the backend") }
            .onErrorResumeNext(Maybe.empty())
            .switchIfEmpty(
                getShadowFromBackend(bondID)
                    .doOnSuccess {
                        // here we just look at the current state of the local cache, and possibly override
                        // the BondShadow values with that.
                        useCachedOnlineStatus(it)
                        BondLogger.logDebug("Got $bondID from Backend")
                    }
                    .switchIfEmpty(
                        fullSyncWithLock(bondID)
                            .also { BondLogger.logDebug("Couldn't get $bondID from Backend. Fallback to full sync") }
                            .doOnSuccess {
                                saveToOnlineStatusCache(it)
                                BondLogger.logDebug("No cache for $bondID. Had to full sync")
                            }
                            .saveToDatabase()
                    )
            )

    fun getAllBonds(
        getFromBackend: Boolean = false,
        sync: SyncType = SyncType.SYNC_WITH_HASHES
    ): Maybe<List<BondShadow>> {
        return getAllBondsInParallel(getFromBackend, sync).toList().toMaybe()
    }

    fun getCachedAndSyncBondsInParallel(
        getFromBackend: Boolean = false,
        cacheSync: SyncType = SyncType.DONT_SYNC,
        sync: SyncType = SyncType.SYNC_WITH_HASHES,
        bondIDs: List<String> = emptyList()
    ): Observable<List<BondShadow>> {
        // Shared between the cached stage and the sync callbacks, and read for snapshots while
        // syncs write to it.
        val bondsByID = ConcurrentHashMap<String, BondShadow>()
        val cachedBonds = if (bondIDs.isEmpty()) {
            getAllBonds(getFromBackend, cacheSync)
        } else {
            getBondsByID(bondIDs, getFromBackend, cacheSync)
        }
        return cachedBonds
            .map { bonds ->
                // cached bonds are emitted first, marked as loading until their sync arrives
                bonds.forEach { shadow ->
                    shadow.isLoading = true
                    bondsByID[shadow.bondID] = shadow
                }
            }
            .toFlowable()
            .flatMap {
                val syncedBonds = if (bondIDs.isEmpty()) {
                    getAllBondsInParallel(getFromBackend, sync)
                } else {
                    getBondsByIDInParallel(bondIDs, getFromBackend, sync)
                }
                // Emits the cached list first, then a fresh snapshot of every bond each time one
                // sync finishes.
                Flowable.merge(
                    Flowable.just(bondsByID.values.toList()),
                    syncedBonds.map { shadow ->
                        shadow.isLoading = false
                        bondsByID[shadow.bondID] = shadow
                        bondsByID.values.toList()
                    }
                )
            }
            .throttleLatest(500, TimeUnit.MILLISECONDS, true)
            .toObservable()
    }

    fun getAllBondsInParallel(
        getFromBackend: Boolean = false,
        sync: SyncType = SyncType.SYNC_WITH_HASHES
    ): Flowable<BondShadow> {
        return (if (getFromBackend) getBondsFromBackend() else fetchActiveHomeBondsFromDB())
            .toFlowable()
            .flatMapIterable { it }
            .parallel()
            .flatMap { syncIfNeeded(sync, it) }
            .sequentialDelayError()
    }

    fun getBondsByID(
        bondIDs: List<String>,
        getFromBackend: Boolean = false,
        sync: SyncType = SyncType.SYNC_WITH_HASHES
    ): Maybe<List<BondShadow>> {
        return getBondsByIDInParallel(bondIDs, getFromBackend, sync).toList().toMaybe()
    }
}
