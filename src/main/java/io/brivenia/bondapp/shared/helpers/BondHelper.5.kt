package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondapp.shared.exceptions.BondNameAlreadyExistsException
import io.reactivex.Flowable
import io.reactivex.Observable
import brivenia.io.bondcommons.DeviceGroup
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.extensions.addToSet
import brivenia.io.bondsdk.BondSDK

object BondHelper {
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

    // Method will attempt to fetch all group shadows in parallel from all devices
    fun getGroupShadowsInParallel(
        getFromBackend: Boolean,
        sync: SyncType
    ): Flowable<List<GroupShadow>> {
        val bondsObservable = if (getFromBackend) {
            // Get latest device list from backend
            getBondsFromBackend()
        } else {
            // Only get device list from db. Shadow updates will be fetched in parallel
            fetchActiveHomeBondsFromDB()
        }

        // Emits the cached groups once, with no loading mask and no per-bond sync.
        if (sync == SyncType.DONT_SYNC) {
            return bondsObservable
                .flatMap { getCachedGroupShadows() } // Fetch groups linked to these bonds
                .toFlowable()
        }

        // This is filled in doOnSuccess before the flatMap below reads it. Keying by bondID keeps
        // only the last shadow for a repeated ID.
        val deviceIDsForParallel = HashMap<String, BondShadow>()
        return bondsObservable
            .doOnSuccess { bonds -> // Prepare for parallel
                for (bond in bonds) {
                    deviceIDsForParallel[bond.bondID] = bond.useCachedOnlineStatus()
                }
            }
            .toFlowable()
            .flatMap { _ ->
                getCachedGroupShadows().toFlowable().flatMap { groups ->
                    // Show loading mask
                    groups.forEach { group ->
                        group.bondShadows.forEach { shadow -> shadow.loading = true }
                    }

                    // Build a map of groupID to GroupShadow
                    val cachedMap = mutableMapOf<String, GroupShadow>()
                    groups.forEach { group -> cachedMap[group.id] = group }

                    // Make sure deviceIDsForParallel fetches shadows from those linked to a group
                    val bondIDsFromGroups = groups.flatMap { it.bondShadows }.map { it.bondID }
                    // A bond is synced only if it is both in the fetched list and linked to a
                    // group. A group's bond that is missing from the list keeps its loading flag.
                    val filteredDeviceIDsForParallel = deviceIDsForParallel
                        .filter { bondIDsFromGroups.contains(it.key) }

                    // Build a map of bondID to set of groupIds
                    val bondIDToGroupIDs = mutableMapOf<String, MutableSet<String>>()
                    filteredDeviceIDsForParallel.keys.forEach { bondID ->
                         groups.forEach { group ->
                            if (group.bondShadows.any { it.bondID == bondID }) {
                                bondIDToGroupIDs.addToSet(key = bondID, item = group.id)
                            }
                        }
                    }

                    // Each bond is synced on its own rail, so one slow bond doesn't hold up the
                    // others. sequentialDelayError lets every bond finish before an error is
                    // passed on. The map below runs on the merged sequential stream, so cachedMap
                    // is changed by one emission at a time. Each emission is the whole group list
                    // with the updates gathered so far.
                    Flowable.fromIterable(filteredDeviceIDsForParallel.values)
                        .parallel()
                        .flatMap { bond ->
                            syncIfNeeded(sync, bond)
                        }
                        .sequentialDelayError()
                        .map { it ->
                            val groupIDs = bondIDToGroupIDs[it.bondID]?.mapNotNull { groupID ->
                                cachedMap[groupID]
                            } ?: listOf()

                            // Update the group shadows
                            groupIDs.forEach { groupShadow ->
                                cachedMap[groupShadow.id]?.updateBondShadow(updatedBondShadow = it)
                            }

                            // Return only the groups that still have devices
                            cachedMap.values.filter { !it.deviceIDs.isNullOrEmpty() }.toList()
                        }
                }
            }
    }

    fun renameGroup(group: DeviceGroup, groupName: String): Observable<GroupShadow> {
        return fetchActiveHomeBondsFromDB()
            .map { bonds -> GroupShadow.fromBondShadows(bonds = bonds) }
            .map { groups ->
                val groupNames = groups.filter { it.id != group.id } // Ignore current name
                    .mapNotNull { it.name?.lowercase()?.trim() }
                // Names are matched without regard to case or outer spaces, so "Kitchen " clashes
                // with "kitchen". Unnamed groups and the group being renamed are skipped, so
                // changing only the case of its own name is allowed.
                groupNames.contains(groupName.lowercase().trim()) // Activate error flow
            }
            .toObservable()
            .flatMap { isDuplicate ->
                if (isDuplicate) {
                    // Fails before any rename request is sent.
                    Observable.error(BondNameAlreadyExistsException())
                } else {
                    BondSDK.communication.renameGroup(group = group, newGroupName = groupName)
                }
            }
            .flatMap { getAndSyncGroupShadow(group.id) }
    }

    /**
     * Each emission is one scene, refreshed with one bond's shadow. A scene spanning two bonds is
     * emitted again on each bond's update.
     */
    fun getAndObserveSceneShadows(
        sceneIDs: List<String>,
        syncFirst: Boolean = true
    ): Observable<SceneShadow> {
        // Requested IDs that are not in the cache are dropped. If none match, the merge has no
        // sources and completes at once.
        return getCachedSceneShadows()
            .flatMapObservable { scenes ->
                // Build a map of sceneID to Scene
                val cachedMap = scenes
                    .filter { sceneIDs.contains(it.id) }
                    .associateBy { it.id }

                // Figure out the bonds for these scenes
                val bonds = cachedMap.values
                    .flatMap { sceneShadow -> sceneShadow.bondShadows.map { it.bondID } }
                    .distinct()

                // Build a map of BondId to set of sceneIds
                val bondIDToSceneIDs = HashMap<String, MutableSet<String>>()
                bonds.forEach { bondID ->
                    for ((sceneID, scene) in cachedMap) {
                        if (scene.bondShadows.any { it.bondID == bondID }) {
                            bondIDToSceneIDs.addToSet(key = bondID, item = sceneID)
                        }
                    }
                }

                // Fetch all bonds in parallel
                val observables = bonds.map { bondID ->
                    getAndObserveShadow(
                        id = bondID,
                        syncFirst = syncFirst
                    ).flatMapIterable { bondShadow ->
                        val toReturn = bondIDToSceneIDs[bondID]?.mapNotNull { cachedMap[it] } ?: listOf()

                        // Update the scene shadow with the latest bond shadow
                        toReturn.forEach { sceneShadow ->
                            sceneShadow.updateBondShadow(bondShadow)
                        }

                        // Emit the updated scene shadows
                        toReturn
                    }
                }

                // Wait for any of the above observable to give an update!
                Observable.mergeDelayError(observables)
            }
    }

}
