package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.extensions.intersectToJsonObject
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy
import brivenia.io.bondcommons.extensions.toArrayList

class SceneShadow(val id: String, bondShadows: List<BondShadow>) {
    /**
     * Kept sorted by bondID so ties in the max-timestamp lookups go to the lowest bondID;
     * updateBondShadow re-sorts after every change to hold this.
     */
    var bondShadows = bondShadows.sortedBy { it.bondID }

    companion object {
        fun fromBondShadows(bondShadows: List<BondShadow>): List<SceneShadow> {
            // collect the scene ids found in all scenes of the given bondShadows
            val sceneIds = bondShadows.flatMap { it.scenes.keys }.distinct()
            // create one SceneShadow per scene id with every bondShadow carrying that scene
            return sceneIds.map {
                // A bondShadow carrying several scenes ends up in several SceneShadows.
                SceneShadow(it, bondShadows.filter { bondShadow ->
                    bondShadow.scenes.keys.toList().contains(it)
                })
            }
        }
    }

    /**
     * An empty bondShadows list yields ONLINE, because all() is true on an empty list.
     */
    val onlineStatus: OnlineStatus get() {
        val onlineStatuses = bondShadows.map { it.onlineStatus }.distinct()
        return if (onlineStatuses.all { it == OnlineStatus.ONLINE }) {
            OnlineStatus.ONLINE
        } else if (onlineStatuses.any { it == OnlineStatus.ONLINE } &&
            onlineStatuses.any { it == OnlineStatus.OFFLINE || it == OnlineStatus.UNDEFINED }
        ) {
            // For example, [ONLINE, UNDEFINED] or [ONLINE, OFFLINE] gives PARTIALLY_ONLINE.
            OnlineStatus.PARTIALLY_ONLINE
        } else if (onlineStatuses.any { it != OnlineStatus.UNDEFINED }) {
            // Reached with no ONLINE entry, so [OFFLINE, UNDEFINED] gives OFFLINE; only a list of
            // nothing but UNDEFINED falls through.
            OnlineStatus.OFFLINE
        } else {
            // Return undefined if anything else occurs
            OnlineStatus.UNDEFINED
        }
    }

    /**
     * Reads true if any bondShadow is loading, while setting writes the value to every bondShadow.
     */
    var isLoading: Boolean
        get() = bondShadows.any { it.isLoading }
        set(value) {
            bondShadows.forEach { it.isLoading = value }
        }

    val properties: DeviceProperties get() {
        // Get properties from devices
        val devicesProperties = devices.mapNotNull { it.deviceShadow.properties?.values }

        // Get properties from groups
        val groupsProperties = groups.mapNotNull { it.groupShadow.properties?.values }

        // Create new grouped properties
        return DeviceProperties(
            (devicesProperties + groupsProperties).intersectToJsonObject() ?: JsonObject(),
            "scenes/$id"
        )
    }

    val name: String? get() {
        return getMostUpdatedScene()?.name
    }

    val importedFrom: String? get() {
        return getMostUpdatedScene()?.importedFrom
    }

    private fun getScenesShards(): List<SceneShard> {
        return bondShadows.mapNotNull { it.scenes[id] }
    }

    val sceneActions: List<SceneAction> get() {
        // get scene actions from shards
        val sceneActions = getScenesShards().flatMap { it.sceneActions }

        // Actions sharing a uniqueID across bonds collapse into one, and the first one in bondID
        // order wins.
        return sceneActions.groupBy { it.uniqueID }.values.map {
            val actorID = it.first().actor.actorID.id
            val actor = if (it.first().actor.isGroup()) {
                // Merge the bondIDs of all grouped actions into one group actor
                val groupBondIDs = it.flatMap { sceneAction -> sceneAction.actor.bondIDs }.distinct()
                BondActor(BondActor.Type.GROUP, ActorID.Group(actorID, groupBondIDs))
            } else {
                // Devices use the first bondID of the first action
                BondActor(BondActor.Type.DEVICE, ActorID.Device(actorID, it.first().actor.bondIDs.first()))
            }

            // Action and argument are taken from the first action
            SceneAction(actor, it.first().action, it.first().argument)
        }
    }

    fun getLocations(): List<String> {
        val locations = getScenesShards().flatMap { it.locations }
        return locations.distinct()
    }

    val types: List<DeviceType> get() {
        val typess = getScenesShards().flatMap { it.types }
        return typess.distinct()
    }

    val actions: List<String> get() {
        val actions = getScenesShards().flatMap { it.actions }
        return actions.distinct()
    }

    val schedules: List<BondSchedule> get() {
        // get schedules from shards
        val schedules = getScenesShards().flatMap { it.schedules }
        // merge schedules from all bonds into scenes
        return schedules.mergedByIdKeepingLatest {
            BondSchedule.Owner.Scene(id, it)
        }.sortedBy { it.time?.secondsFromMark }
    }

    // Get scene actions with actors resolved from internal bondShadows
    val sceneActionsWithShadows: List<SceneAction> get() {
        return sceneActions.map { sceneAction ->
            val actorID = sceneAction.actor.actorID.id
            val bondIDs = sceneAction.actor.bondIDs
            val shadowsToMergeFrom = bondShadows.filter { bondIDs.contains(it.bondID) }
            val actor = if (sceneAction.actor.isGroup()) {
                GroupBondActor(GroupShadow(actorID, shadowsToMergeFrom))
            } else {
                val deviceFromShadow =
                    shadowsToMergeFrom.maxByOrNull { it.scenes[id]?.modifiedTimestamp ?: 0L }
                val shadowDevice = deviceFromShadow?.devices?.get(actorID)

                // Falls back to the unresolved actor when that bond has no matching device.
                shadowDevice?.let { DeviceBondActor(it) } ?: sceneAction.actor
            }
            return@map SceneAction(actor, sceneAction.action, sceneAction.argument)
        }
    }

    // Get distinct device actors from the scene actions
    val devices: List<DeviceBondActor> get() {
        return sceneActionsWithShadows.filter { it.actor.isDevice() }.distinctBy { it.actor.actorID.uniqueID }.map { it.actor }
            .filterIsInstance<DeviceBondActor>()
    }

    // Get distinct group actors from the scene actions
    val groups: List<GroupBondActor> get() {
        return sceneActionsWithShadows.filter { it.actor.isGroup() }.distinctBy { it.actor.actorID.uniqueID }.map { it.actor }
            .filterIsInstance<GroupBondActor>()
    }

    // Get unique BondIDs from internally stored bondShadows
    val bondIDs: List<String> get() {
        return bondShadows.map { it.bondID }.distinct()
    }

    // Update the sceneShadow's bondShadows with the given bondShadow
    fun updateBondShadow(bondShadow: BondShadow): Boolean {
        BondLogger.logDebug("Updating sceneShadow with id: ${bondShadow.bondID}")
        val newBondShadows = bondShadows.toArrayList()
        // A bondShadow that no longer carries this scene is dropped, so the list keeps only bonds
        // that hold the scene's shard.
        if (bondShadow.scenes.containsKey(id)) {
            // Replace if it exists in arrayList, add new entry if it's a newly added bondShadow
            val index = newBondShadows.indexOfFirst { it.bondID == bondShadow.bondID }
            if (index >= 0) {
                newBondShadows[index] = bondShadow
            } else {
                newBondShadows.add(bondShadow)
            }
        } else {
            // remove it if it no longer carries the sceneShard
            val bondShadowToRemove = newBondShadows.find { it.bondID == bondShadow.bondID }
            bondShadowToRemove?.let {
                newBondShadows.remove(it)
            }
        }
        bondShadows = newBondShadows.sortedBy { it.bondID }

        // Return true if all bondShadows have the scene
        return bondShadows.all { it.scenes.containsKey(id) }
    }

    // Update the bridges with the bridges from inside the given sceneShadow
    fun updateSceneShadow(sceneShadow: SceneShadow): Boolean {
        sceneShadow.bondShadows.forEach { bondShadow ->
            updateBondShadow(bondShadow)
        }
        // remove any bridge that is not present in the incoming object
        val incomingBondIds = sceneShadow.bondShadows.map { it.bondID }
        // Runs after the updates so that bonds missing from the incoming scene are removed; filter
        // keeps the bondID order.
        bondShadows = bondShadows.filter { incomingBondIds.contains(it.bondID) }

        // return true if all bridges contain the scene else return false
        return bondShadows.all { it.scenes.containsKey(id) }
    }

    // Get the most updated scene
    private fun getMostUpdatedScene(): SceneShard? {
        return getScenesShards().maxByOrNull {
            // An undated shard loses to any dated one, and among equal timestamps maxByOrNull
            // keeps the first, i.e. the lowest bondID.
            it.modifiedTimestamp ?: 0L
        }
    }

    override fun toString(): String {
        val name = this.name
        val locations = getLocations()
        val types = this.types
        val properties = this.properties
        val actions = this.actions
        // Shards are listed by bridge name in natural order, with one entry per bondID.
        val shards = bondShadows.sortedNaturalOrderBy { it.bridgeInfo?.name }.associateBy { it.bondID }.values.mapNotNull { it.scenes[id]?.toString() }
        return "SceneShadow(id='$id', name=$name, locations=$locations, types=$types, properties=$properties, actions=$actions, shards=$shards)"
    }
}
