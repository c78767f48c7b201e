package io.brivenia.bondapp.shared.helpers

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.extensions.addToSet
import brivenia.io.bondsdk.BondSDK

object BondHelper {

    // region sync type enum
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

    // region get helpers
    fun getBondsByIDInParallel(
        bondIDs: List<String>, getFromBackend: Boolean,
        sync: BondHelper.SyncType
    ): Flowable<BondShadow> =
        (if (getFromBackend) getBondsFromBackend() else fetchActiveHomeBondsFromDB())
            .toFlowable()
            .flatMapIterable { it }
            .filter { bondIDs.contains(it.bondID) }
            .parallel()
            .flatMap { syncIfNeeded(sync, it) }
            .sequentialDelayError()

    fun saveDiffInDB(backendBonds: List<BondShadow>, homeID: String): Maybe<List<BondShadow>> {
        val backendIDs = backendBonds.map { it.bondID }
        // Runs as soon as this is called, before subscription, so connections to bonds missing
        // from the backend list are dropped even if the returned Maybe is never subscribed.
        BondSDK.communication.disconnectAllNotIn(backendIDs)

        return Maybe.fromCallable {
            BondSDK.database.fetchAll(homeID)
        }.flatMap { dbBonds ->
            val notInBackendBonds = dbBonds.filter { dbBond -> backendIDs.none { it == dbBond.bondID } }
            // Only bonds absent from the DB are written; bonds present in both lists are left as
            // stored.
            val notInDBBonds = backendBonds.filter { backendBond -> dbBonds.none { it.bondID == backendBond.bondID } }
            (if (notInBackendBonds.isNotEmpty()) BondSDK.database.deleteBatch(notInBackendBonds.map { it.bondID }) else Maybe.just(0))
                .flatMapCompletable { BondSDK.database.insertOrUpdateBatch(notInDBBonds, homeID) }
                .andThen(
                    Maybe.fromCallable { BondSDK.database.fetchAll(homeID) }
                        .doOnSuccess { bonds ->
                            bonds.forEach {
                                // The re-read rows carry stored state, so each one gets the cached
                                // online status before it is emitted.
                                useCachedOnlineStatus(it)
                            }
                        }
                )
        }
    }

    fun fetchActiveHomeBondsFromDB(): Maybe<List<BondShadow>> {
        return Maybe.fromCallable {
            BondSDK.database.fetchAll(HomesHelper.activeHomeID ?: "")
        }.subscribeOn(Schedulers.io())
    }

    fun getAndObserveGroupShadows(
        groupIDs: List<String>,
        syncFirst: Boolean = true
    ): Observable<GroupShadow> =
        getCachedGroupShadows()
            .flatMapObservable {
                // Requested groups keyed by group ID, and the distinct bonds they contain
                val groupsByID = it.filter { groupIDs.contains(it.id) }.associateBy { it.id }
                // Distinct so a bond shared by several groups is observed only once.
                val bondIDs = groupsByID.values
                    .flatMap { groupShadow -> groupShadow.bondShadows.map { it.bondID } }
                    .distinct()

                // Maps each bond ID to the IDs of the groups that contain it
                val bondToGroupMap = HashMap<String, MutableSet<String>>()
                bondIDs.forEach { bondID ->
                    groupsByID.forEach { (groupID, groupShadow) ->
                        if (groupShadow.bondShadows.any { it.bondID == bondID }) {
                            // A bond can belong to several groups, so each update must reach all
                            // of them.
                            addToSet(bondToGroupMap, bondID, groupID)
                        }
                    }
                }

                val groupedObservables = bondIDs.map { bondID ->
                    getAndObserveShadow(bondID, syncFirst = syncFirst)
                        .flatMapIterable { updatedBondShadow ->
                            val groups = bondToGroupMap.get(bondID)
                                ?.mapNotNull { groupsByID.get(it) } ?: emptyList()
                            groups.forEach { group ->
                                group.updateBondShadow(updatedBondShadow)
                            }
                            // One bond update yields one emission per containing group, each the
                            // same mutated GroupShadow instance.
                            groups
                        }
                }
                // A failing bond stream does not cut off the others; its error is delivered after
                // the remaining streams finish.
                Observable.mergeDelayError(groupedObservables)
            }

    fun getAndObserveGroupShadow(
        groupID: String,
        syncFirst: Boolean = true
    ): Observable<GroupShadow> =
        BondSDK.database.fetchGroupShadow(groupID)
            .flatMapObservable { groupShadow ->
                val nodesObservables = groupShadow.bondShadows.map {
                    // Every emission for a node re-emits the whole group, with that node's shadow
                    // already applied.
                    getAndObserveShadow(it.bondID, syncFirst = syncFirst)
                        .doOnNext { groupShadow.updateBondShadow(it) }
                        .map { groupShadow }
                }
                // Errors from single nodes are held until all node streams end.
                Observable.mergeDelayError(nodesObservables)
            }

    fun getCachedGroupShadows(): Maybe<List<GroupShadow>> =
        fetchActiveHomeBondsFromDB()
            .map { GroupShadow.fromBondShadows(it) }
            .map { groups ->
                groups.forEach {
                    it.bondShadows.forEach { bondShadow ->
                        useCachedOnlineStatus(
                            bondShadow
                        )
                    }
                }
                groups
            }

    fun getCachedGroupShadow(groupID: String): Observable<GroupShadow> =
        BondSDK.database.fetchGroupShadow(groupID)
            .map { it.apply { it.bondShadows.forEach { shadow -> useCachedOnlineStatus(shadow) } } }
            .toObservable()

    fun getAndSyncGroupShadow(groupID: String, fullSync: Boolean = false): Observable<GroupShadow> =
        BondSDK.database.fetchGroupShadow(groupID)
            .toObservable()
            .flatMap { syncGroupShadow(it, fullSync) }


    fun syncGroupShadow(groupShadow: GroupShadow, fullSync: Boolean = false): Observable<GroupShadow> {
        val updatedShadows = HashMap<String, BondShadow>()
        // Emits once per node that syncs successfully.
        val nodesObservables = groupShadow.bondShadows.map {
            getAndSyncShadow(it.bondID, fullSync = fullSync)
                .doOnSuccess { bondShadow -> updatedShadows[bondShadow.bondID] = bondShadow }
                .map { groupShadow }
                .toObservable()
        }
        return Observable.mergeDelayError(nodesObservables)
            .map {
                // Reapplies every shadow collected so far, so each emitted group holds all nodes
                // synced up to that point.
                updatedShadows.values.forEach {
                    groupShadow.updateBondShadow(it)
                }
                groupShadow
            }
    }
}
