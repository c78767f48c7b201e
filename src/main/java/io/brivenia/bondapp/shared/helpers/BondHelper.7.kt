package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondapp.shared.exceptions.BondNameAlreadyExistsException
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondsdk.BondSDK

object BondHelper {



    /**
     * Matching is case-insensitive and trimmed, and scenes without a name are ignored.
     */
    private fun checkIfSceneNameIsAvailable(name: String): Completable {
        return fetchActiveHomeBondsFromDB()
            .map {
                // map the bond shadow list to a list of scene shadows then filter out the ones
                // without a name and normalize the name string
                SceneShadow.fromBondShadows(it).mapNotNull { shadow ->
                    shadow.name?.lowercase()?.trim()
                }.contains(name.lowercase().trim())
            }.flatMapCompletable { nameExists ->

                if (nameExists) {
                    Completable.error(BondNameAlreadyExistsException())
                } else {
                    Completable.complete()
                }
            }
    }

    // verify that all device names are unique except for excluding device
    fun validateDeviceNameIsUnique(
        name: String,
        bondID: String,
        excludingDeviceID: String?
    ): Completable {
        return fetchActiveHomeBondsFromDB()
            .flatMapCompletable {
            val devices = mutableListOf<DeviceShadow>()
            it.forEach { bondshadow ->
                devices.addAll(bondshadow.devices.values)
            }

            // A device is excluded only when both its bond ID and device ID match, so a device
            // with the same ID on another bond is still compared.
            val otherDevices =
                devices.filter { device -> !(device.bondId == bondID && device.id == excludingDeviceID) }

            val deviceNames: MutableList<String> = mutableListOf()
            otherDevices.forEach { device ->
                device.name?.let { name ->
                    deviceNames.add(name.lowercase().trim())
                }
            }

            // Names are compared case-insensitively and ignoring surrounding whitespace. Devices
            // without a name never count as a clash.
            if (deviceNames.contains(name.lowercase().trim())) {
                // name already exists
                Completable.error(BondNameAlreadyExistsException())
            } else {
                Completable.complete()
            }
        }
    }

    fun getAndObserveSidekickShadow(
        sidekickID: String,
        syncFirst: Boolean = true,
        filterBonds : (BondShadow) -> Boolean = { true  }): Observable<SidekickShadow> {
        return getCachedSidekickShadow(sidekickID)
            .flatMap { sidekickShadow ->
                // grab all sidekicks bonds and watch for changes. Each time they change
                // update the sidekick shadow and notify Changes.
                val observables = sidekickShadow.bondShadows.filter(filterBonds).map { bondShadow ->
                    getAndObserveShadow(
                        bondShadow.bondID,
                        syncFirst
                    )
                        .doOnNext { updatedBondShadow ->
                            sidekickShadow.updateBondShadow(updatedBondShadow)
                        }.map { sidekickShadow } // we map back to SidekickShadow object
                }
                // Each emission is the same mutated sidekickShadow instance. If filterBonds passes
                // no bond, this completes without emitting.
                Observable.mergeDelayError(observables) // merge multiple streams in one
            }
    }

    /**
     * get all bond in which the sidekick is enabled and observe for both state changes and
     * online status changes.
     */
    fun getAndObserveSidekickShadowWithUpdatedState(
        sidekickID: String,
        syncFirst: Boolean = true
    ): Observable<SidekickShadow> {
        return getCachedSidekickShadow(sidekickID)
            .flatMap { sidekickShadow ->

            // grab all sidekicks bonds and watch for changes. Each time they change
            // update the sidekick shadow and notify Changes.
            val observables = sidekickShadow.bondShadows.map { bondShadow ->
                val bondID = bondShadow.bondID
                // Live shadow updates are merged with a 4-second poll of the cached shadow, so the
                // sidekick state is re-read even when the bond shadow does not change.
                Observable.merge(
                    getAndObserveShadow(
                        bondID,
                        syncFirst
                    ),
                    Observable.interval(4, TimeUnit.SECONDS).flatMapSingle { getCachedBondShadow(bondID) }
                ).flatMapSingle { bondShadow ->
                    // for each of the updates get the SkState characteristics
                    BondSDK.communication.getSidekickState(bondID, sidekickID).doOnError {
                        // The bond is marked offline and cached before the error continues
                        // downstream. doOnError does not swallow it, so this bond's stream still
                        // ends.
                        bondShadow.onlineStatus = OnlineStatus.OFFLINE
                        saveToOnlineStatusCache(bondShadow)
                        sidekickShadow.updateBondShadow(bondShadow)
                    }.map { hsState ->
                        // when result is received, map the shadow and return it.
                        bondShadow.onlineStatus = OnlineStatus.ONLINE
                        // If the tree has no node at this path, the state is dropped, but the bond
                        // is still marked online and the tree update still runs.
                        val node = bondShadow.treeRepresentation.get("sidekick/${sidekickShadow.id}/state")
                        node?.update(hsState)
                        bondShadow.onTreeUpdated() // update the tree
                        sidekickShadow.updateBondShadow(bondShadow)
                        bondShadow
                    }
                }
                    .map {
                    // Every state read is persisted. The saved value is then replaced by the
                    // shared sidekickShadow.
                    saveToDatabase(it)
                }
                    .map { sidekickShadow } // we map back to SidekickShadow object
            }
            // One bond failing does not stop the others. The error is delivered only after every
            // other bond's stream ends.
            Observable.mergeDelayError(observables) // merge multiple streams in one
        }
    }

    fun getCachedSidekickShadows(): Maybe<List<SidekickShadow>> {
        return fetchActiveHomeBondsFromDB().map { bonds ->
            SidekickShadow.fromBondShadows(bonds)
        }.map {
            // Online status is replaced in place from the cache before the list is returned.
            it.forEach { shadow ->
                shadow.bondShadows.forEach { bond ->
                    useCachedOnlineStatus(bond)
                }
            }
            it
        }
    }

    fun getCachedSidekickShadow(sidekickID: String): Observable<SidekickShadow> {
        return BondSDK.database.fetchSidekickShadow(sidekickID)
            .map {
                it.bondShadows.forEach { bond ->
                    useCachedOnlineStatus(bond)
                }
                it
            }.toObservable()
    }

    fun getAndSyncSidekickShadow(
        sidekickID: String,
        fullSync: Boolean = false,
        bondIDsToSync: List<String>? = null
    ): Observable<SidekickShadow> {
        return getCachedSidekickShadow(sidekickID).flatMap {
            syncSidekickShadow(it, fullSync, bondIDsToSync)
        }
    }

    fun syncSidekickShadow(
        sidekickShadow: SidekickShadow,
        fullSync: Boolean = false,
        bondIDsToSync: List<String>? = null
    ): Observable<SidekickShadow> {

        // A null list syncs every bond. An empty list syncs none, and the result then completes
        // without emitting.
        val bondsToSync =  if(bondIDsToSync != null) { // if a list of bondIDs is provided, only sync these ones
            sidekickShadow.bondShadows.filter {
                bondIDsToSync.contains(it.bondID)
            }
        } else {
            sidekickShadow.bondShadows
        }

        val observables = bondsToSync.map { bondShadow ->
            // for each of the bonds we sync the sidekick.
            getAndSyncShadow(bondShadow.bondID, fullSync).flatMap { updatedBondShadow ->

                // we get the basic info for the sidekick
                BondSDK.communication.getSidekickBasicInfo(updatedBondShadow.bondID, sidekickShadow.id).map { shard ->
                    val node = updatedBondShadow.treeRepresentation.get("sidekick/${sidekickShadow.id}")
                    // A missing node drops the basic info, but the shadow is still returned and
                    // stored.
                    node?.update(shard.node.toJsonObject())
                    updatedBondShadow.onTreeUpdated() // update the tree

                    updatedBondShadow // return the updated shadow
                }.toSingle()
            }.doOnSuccess {
                // update the sidekick shadow.
                sidekickShadow.updateBondShadow(it)
            }.toObservable()
            }
        // Emits the same sidekickShadow once per synced bond. Errors are delayed until all syncs
        // finish.
        return Observable.mergeDelayError(observables).map { sidekickShadow }
    }

}
