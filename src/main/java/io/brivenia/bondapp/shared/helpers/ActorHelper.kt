/*
 * Turns bond shadows into actor shadows for devices, groups and scenes, and builds the checkable
 * actor and action lists used when editing scenes, weather sensor links and sidekick links. It
 * also runs actions and reads state for a single actor, choosing the SDK call by actor type. The
 * list builders all take the same path: a BondHelper observable emits the bond shadows,
 * mapToActorShadow flattens them by the requested actor types and a bond filter, and
 * getCheckableActors merges the result with the actors already linked and the non-hidden actions
 * from remote config. No mutable state is kept between calls. Errors go through logAndThrowError,
 * which logs and throws IllegalArgumentException.
 */
package io.brivenia.bondapp.shared.helpers

import com.google.gson.JsonObject

import io.brivenia.bondapp.shared.extensions.supportsSchedule
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.brivenia.bondapp.shared.pokos.BondAction
import io.brivenia.bondapp.shared.pokos.CheckableBondAction
import io.brivenia.bondapp.shared.pokos.CheckableBondActor
import io.brivenia.bondapp.shared.pokos.DeviceActorShadow
import io.brivenia.bondapp.shared.pokos.GroupActorShadow
import io.brivenia.bondapp.shared.pokos.SceneActorShadow
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.reactivex.Maybe
import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.dataclasses.WeatherSensor
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.ThresholdType
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK

/**
 * Stateless singleton, so every function builds its result from the shadows passed in or emitted
 * by BondHelper.
 */
object ActorHelper {
    /**
     * Emits a new ActorShadow each time the underlying shadow emits, and each source is wrapped
     * with retryAfter(15, TimeUnit.SECONDS, 3). Scene and channel actors throw at call time,
     * before any Observable exists, because unsupportedActorType runs while the when is evaluated.
     */
    fun getAndObserveActorShadow(actor: BondActor, syncFirst: Boolean = true): Observable<ActorShadow> {
        return when (actor.type) {
            BondActor.Type.DEVICE -> {
                // Devices are read only from their first bond ID, so bondIDs must be non-empty or
                // first() throws NoSuchElementException.
                BondHelper.getAndObserveShadow(actor.bondIDs.first(), syncFirst)
                    .retryAfter(15, TimeUnit.SECONDS, 3)
                    .map { bondShadow ->
                        bondShadow.devices[actor.actorID.id]?.let {
                            // A device missing from the emitted shadow throws inside map, which
                            // ends the stream with an error rather than skipping that emission.
                            DeviceActorShadow(it, bondShadow)
                        } ?: logAndThrowError("Device not found in cache: ${actor.actorID.uniqueID}")
                    }
            }

            BondActor.Type.GROUP -> {
                BondHelper.getAndObserveGroupShadow(actor.actorID.id, syncFirst)
                    .retryAfter(15, TimeUnit.SECONDS, 3)
                    .map { GroupActorShadow(it) }
            }

            else -> unsupportedActorType(actor)
        }
    }

    /**
     * Syncs the actor's bonds and returns the one actor whose uniqueID matches. Each emitted bond
     * shadow list is rebuilt into actor shadows of the actor's own type only.
     */
    fun getAndSyncActorShadow(
        bondActor: BondActor, syncType: BondHelper.SyncType = BondHelper.SyncType.SYNC_WITH_HASHES,
        cachedSync: BondHelper.SyncType = BondHelper.SyncType.DONT_SYNC
    ): Observable<ActorShadow> {
        // The first argument is true only for FULL_SYNC. cachedSync and syncType are passed
        // through unchanged, and the request is limited to this actor's bondIDs.
        return BondHelper.getCachedAndSyncBondsInParallel(syncType == BondHelper.SyncType.FULL_SYNC, cachedSync, syncType, bondActor.bondIDs)
            .map { bondShadows ->
                mapToActorShadow(bondShadows, listOf(bondActor.type)) {
                    // Only the actor's own bonds pass this filter, so a group or scene is kept
                    // only if every one of its bonds belongs to this actor.
                    bondActor.bondIDs.contains(it.bondID)
                }.firstOrNull { it.bondActor.actorID.uniqueID == bondActor.actorID.uniqueID }
            }
    }

    /**
     * Type has exactly these four values, so this when needs no else. Group actions keep only
     * their last emitted result. A scene's boolean result is wrapped as a JSON object with a
     * single "success" property.
     */
    fun executeActorAction(actor: BondActor, action: String, argument: Any?): Maybe<JsonObject> {
        return when (actor.type) {
            BondActor.Type.DEVICE -> BondSDK.communication.executeAction(actor.bondIDs.first(), actor.actorID.id, action, argument)
            BondActor.Type.GROUP -> BondSDK.communication.executeGroupAction(actor.actorID.id, actor.bondIDs, action, argument)
                .lastElement()
            BondActor.Type.SCENE -> BondSDK.communication.executeScene(actor.actorID.id, actor.bondIDs)
                .map { JsonObject().apply { addProperty("success", it) } }
                .toMaybe()
            BondActor.Type.CHANNEL -> unsupportedActorType(actor)
        }
    }

    /**
     * Group state also keeps only the last emitted value. Scenes and channels throw at call time.
     */
    fun getActorState(actor: BondActor): Maybe<JsonObject> {
        return when (actor.type) {
            BondActor.Type.DEVICE -> BondSDK.communication.getDeviceState(actor.bondIDs.first(), actor.actorID.id)
            BondActor.Type.GROUP -> BondSDK.communication.getGroupState(actor.actorID.id, actor.bondIDs)
                .lastElement()
            else -> unsupportedActorType(actor)
        }
    }

    /**
     * Uses only the first list emitted by getAllPossibleSceneActors, then picks the entry whose
     * uniqueID matches actorID.
     */
    fun getSceneActor(
        actorID: ActorID, sceneID: String? = null,
        newSceneActions: List<SceneAction>? = null
    ): Maybe<CheckableBondActor> {
        return getAllPossibleSceneActors(sceneID, newSceneActions).firstElement().map { actors ->
            actors.firstOrNull { it.actorShadow.bondActor.actorID.uniqueID == actorID.uniqueID }
        }
    }

    /**
     * Current links come from the scene when sceneID matches a cached scene. Otherwise they come
     * from newSceneActions, and otherwise the list is empty. A scene that is found wins over
     * newSceneActions, and an unknown sceneID falls back to newSceneActions.
     */
    fun getAllPossibleSceneActors(
        sceneID: String? = null,
        newSceneActions: List<SceneAction>? = null
    ): Observable<List<CheckableBondActor>> {
        return BondHelper.getCachedAndSyncBondsInParallel().map { bondShadows ->
            val scene = sceneID?.let { id -> SceneShadow.fromBondShadows(bondShadows).firstOrNull { it.id == id } }
            val actorTypes = listOf(BondActor.Type.DEVICE, BondActor.Type.GROUP)
            // For a found scene the linked actors are its devices followed by its groups. For
            // newSceneActions they are each action's actor, in order.
            val originalActors = scene?.run { devices + groups }
                ?: newSceneActions?.map { it.actor } ?: emptyList()
            val originalActions = scene?.sceneActions ?: newSceneActions ?: emptyList()
            val originalActorsWithActions = originalActors.map { actor ->
                val actions = originalActions
                    .filter { it.actor.actorID.uniqueID == actor.actorID.uniqueID }
                    .mapNotNull {
                        // Action strings that DeviceActionType cannot parse are dropped, so an
                        // actor may end up linked with no actions.
                        BondAction(DeviceActionType.fromString(it.action) ?: return@mapNotNull null, null, it.argument)
                    }
                ActorWithActions(actor, actions)
            }
            // Only bonds with supportsScenes contribute devices. A group spanning two bonds is
            // dropped if either bond lacks scene support.
            val actors = mapToActorShadow(bondShadows, actorTypes) { it.supportsScenes }
            getCheckableActors(actors, originalActorsWithActions)
        }
    }

    /**
     * first() throws inside map when no actor matches actorID, which turns into an error on the
     * returned Maybe.
     */
    fun getWeatherSensorActor(sidekickID: String, thresholdType: ThresholdType, actorID: ActorID): Maybe<CheckableBondActor> {
        return getAllPossibleWeatherSensorActors(sidekickID, thresholdType, actorID).firstElement()
            .map { it.first() }
    }

    fun getAllPossibleWeatherSensorActors(
        sidekickID: String, thresholdType: ThresholdType, actorID: ActorID? = null
    ): Observable<List<CheckableBondActor>> {
        return BondHelper.getCachedSidekickShadow(sidekickID).map { sidekickShadow ->
            val sensor = WeatherSensor(sidekickShadow)
            // Only devices are offered for weather sensors, taken from every bond shadow the
            // sidekick shadow holds, with no bond filter.
            val actors = mapToActorShadow(sidekickShadow.bondShadows, listOf(BondActor.Type.DEVICE))
            // An actor qualifies if it has at least one action and, when actorID is given, has the
            // same uniqueID.
            val compatibleActors = actors.filter { actor ->
                (actor.actions.isNotEmpty()) && (actorID?.let { actor.bondActor.actorID.uniqueID == it.uniqueID } ?: true)
            }
            // A null link list for the threshold type gives no current actors. distinct() prevents
            // an actor with several links from appearing twice.
            val originalActors = sensor.getEventLinksForThresholdType(thresholdType)?.map { it.actor }?.distinct() ?: emptyList()
            val originalActorsWithActions = originalActors.map { actor ->
                val actions = sensor.getEventLinksForThresholdType(thresholdType)
                    ?.filter { it.actor.actorID.uniqueID == actor.actorID.uniqueID }
                    ?.mapNotNull { BondAction(DeviceActionType.fromString(it.action) ?: return@mapNotNull null, argument = it.argument) }
                    ?: emptyList()
                ActorWithActions(actor, actions)
            }
            getCheckableActors(compatibleActors, originalActorsWithActions)
        }
    }

    /**
     * Finds the actions that every given actor supports. For example, action sets {OPEN, CLOSE,
     * STOP} and {OPEN, CLOSE} intersect to {OPEN, CLOSE}. reduce needs at least one matching
     * actor; with none it throws inside map, and the Maybe ends with an error. Every returned
     * action starts unchecked.
     */
    fun getAllPossibleSidekickActions(
        sidekickID: String, index: Int, actors: List<BondActor>,
        deviceTypes: List<DeviceType>? = null
    ): Maybe<List<CheckableBondAction>> {
        val uniqueIDs = actors.map { it.actorID.uniqueID }
        val actorTypes = actors.map { it.type }.distinct()
        return getAllPossibleSidekickActors(sidekickID, index, false, deviceTypes, actorTypes) { actorShadow ->
            uniqueIDs.contains(actorShadow.bondActor.actorID.uniqueID)
        }.firstElement().map { actors ->
            val actions = actors.map { it.actions.map { checkable -> checkable.bondAction.action }.toSet() }
                .reduce { acc, hashSet -> acc intersect hashSet }.toList()
            // Keeps only the property entries whose value is equal on all actors. For example,
            // {a=1, b=2} and {a=1, b=3} reduce to {a=1}. Actors with no shadow or no properties
            // are left out of the reduction.
            val properties = actors.mapNotNull { it.actorShadow?.properties?.values }
                .reduce { acc, map -> acc.filter { map[it.key] == it.value }.toHashMap() }
                .let { DeviceProperties.fromValues(HashMap(it)) }
            // A common action survives only if remote config lists it. Its argument is derived
            // from the shared properties, not from any single actor.
            actions.mapNotNull { actionType ->
                RemoteConfigsHelper.getSupportedActions().firstOrNull { it.action == actionType }
                    ?.let { CheckableBondAction(BondAction(actionType, ActionsHelper.getArgumentForAction(it, properties)), false) }
            }
        }
    }

    /**
     * Builds the actor list for one key or channel link slot, given by index, on a sidekick. It
     * throws inside map if the sidekick is not in the emitted shadows. Candidates must pass both
     * the bond-level compatibility check and the default filter.
     */
    fun getAllPossibleSidekickActors(
        sidekickID: String, index: Int, isChannelLink: Boolean,
        deviceTypes: List<DeviceType>? = null, actorTypes: List<BondActor.Type>? = null,
        filterActor: ((ActorShadow) -> Boolean)? = null
    ): Observable<List<CheckableBondActor>> {
        return BondHelper.getCachedAndSyncBondsInParallel().map { bondShadows ->
            val sidekickShadow = SidekickShadow.fromBondShadows(bondShadows).firstOrNull { it.id == sidekickID }
                ?: logAndThrowError("Sidekick not found in cache: $sidekickID")
            // For a channel link, the types come from the sidekick's deviceTypes at index, falling
            // back to SHADES when that entry is missing. Otherwise they are the given deviceTypes,
            // or every DeviceType.
            val availableTypes = getSidekickAvailableTypes(sidekickShadow, index, isChannelLink, deviceTypes)
            val originalActorsWithActions = getSidekickSelectedActorsWithActions(sidekickShadow, index, isChannelLink)
            // When only lights are allowed, ceiling fans with a light feature are accepted too
            val defaultFilter: (ActorShadow) -> Boolean = { actorShadow ->
                (actorShadow.bondActor.type == BondActor.Type.SCENE || actorShadow.actions.isNotEmpty()) &&
                        (actorShadow.types.all { it in availableTypes } ||
                                availableTypes.size == 1 && availableTypes.first() == DeviceType.LIGHT &&
                                actorShadow.types.all { it == DeviceType.CEILING_FAN } && actorShadow.properties?.featureLight == true) &&
                        (filterActor?.invoke(actorShadow) ?: true)
            }
            // An explicit actorTypes overrides the default. As a worked case, with availableTypes
            // [LIGHT], a device typed [CEILING_FAN] with featureLight true passes, while one with
            // featureLight false or null is rejected. Scenes skip the non-empty actions check but
            // still need all their types in availableTypes.
            val compatibleActors = mapToActorShadow(bondShadows, actorTypes ?: getSidekickActorTypes(isChannelLink)) {
                checkSidekickCompatibility(it, sidekickShadow)
            }.filter { defaultFilter(it) }
            getCheckableActors(compatibleActors, originalActorsWithActions, defaultFilter)
        }
    }

    /**
     * fromBackend is passed as BondHelper's first argument. A scene is kept if it supports
     * schedules. Any actor, scenes included, is also kept when ScheduleActionsHelper yields at
     * least one schedule action for its types and actions.
     */
    fun getAllPossibleSchedulesActors(fromBackend: Boolean, syncType: BondHelper.SyncType = BondHelper.SyncType.SYNC_WITH_HASHES): Observable<List<ActorShadow>> {
        return BondHelper.getCachedAndSyncBondsInParallel(fromBackend, sync = syncType).map { bondShadows ->
            mapToActorShadow(bondShadows, BondActor.Type.entries).filter { actorShadow ->
                (actorShadow.supportsSchedule && actorShadow.isScene) ||
                        ScheduleActionsHelper.prepareScheduleActionsForDevice(actorShadow.types, actorShadow.actions).isNotEmpty()
            }
        }
    }

    /**
     * Gathers the actor IDs from every channel link and key link at all indexes, then keeps the
     * actor shadows whose ActorID is in that list. The membership test uses ActorID equality.
     */
    fun mapSidekickActorShadows(sidekickShadow: SidekickShadow): List<ActorShadow> {
        val originalActorIDs = sidekickShadow.channelLinks.values.flatMap { it.map { link -> link.actor.actorID } }.plus(
            sidekickShadow.keyLinks.values.flatMap { it.map { link -> link.actor.actorID } }
        )
        return mapToActorShadow(sidekickShadow.bondShadows, BondActor.Type.entries).filter { actorShadow ->
            actorShadow.bondActor.actorID in originalActorIDs
        }
    }

    /**
     * For example, a channel link at an index with no deviceTypes entry yields [SHADES].
     */
    private fun getSidekickAvailableTypes(
        sidekickShadow: SidekickShadow, index: Int,
        isChannelLink: Boolean, deviceTypes: List<DeviceType>?
    ): List<DeviceType> =
        if (isChannelLink) sidekickShadow.deviceTypes?.get(index) ?: listOf(DeviceType.SHADES)
        else deviceTypes ?: DeviceType.entries

    private fun getSidekickActorTypes(isChannelLink: Boolean) =
        if (isChannelLink) listOf(BondActor.Type.DEVICE)
        else listOf(BondActor.Type.DEVICE, BondActor.Type.GROUP)

    private fun getSidekickSelectedActorsWithActions(sidekickShadow: SidekickShadow, index: Int, isChannelLink: Boolean)
            : List<ActorWithActions<BondActor>> {
        // Channel links carry no action selections, so each linked actor starts with an empty
        // action list.
        if (isChannelLink) {
            val channelLinks = sidekickShadow.channelLinks[index] ?: return emptyList()
            return channelLinks.map { ActorWithActions(it.actor, emptyList()) }
        }
        // A missing index gives no actors. An actor with two key links appears twice, each time
        // carrying both actions. getCheckableActors only reads the first match.
        val keyLinks = sidekickShadow.keyLinks[index]
        val originalActors = keyLinks?.map { it.actor } ?: emptyList()
        return originalActors.map { actor ->
            val actions = keyLinks?.filter { it.actor.actorID.uniqueID == actor.actorID.uniqueID }
                ?.mapNotNull { BondAction(DeviceActionType.fromString(it.action) ?: return@mapNotNull null, null, it.argument) }
                ?: emptyList()
            ActorWithActions(actor, actions)
        }
    }

    /**
     * Results are ordered devices first, then groups, then scenes. A device's bond must pass
     * filterBond. Groups and scenes are built from all bond shadows but kept only if every one of
     * their bonds passes.
     */
    private fun mapToActorShadow(
        bondShadows: List<BondShadow>, actorTypes: List<BondActor.Type>,
        filterBond: (BondShadow) -> Boolean = { true }
    ): List<ActorShadow> {
        val actorsList = mutableListOf<ActorShadow>()
        if (BondActor.Type.DEVICE in actorTypes) {
            val devices = bondShadows.filter { filterBond(it) }.flatMap { bondShadow ->
                bondShadow.devices.values.map { DeviceActorShadow(it, bondShadow) }
            }
            actorsList.addAll(devices)
        }
        if (BondActor.Type.GROUP in actorTypes) {
            val groups = GroupShadow.fromBondShadows(bondShadows)
                .filter { it.bondShadows.all(filterBond) }
                .map { GroupActorShadow(it) }
            actorsList.addAll(groups)
        }
        if (BondActor.Type.SCENE in actorTypes) {
            val scenes = SceneShadow.fromBondShadows(bondShadows)
                .filter { it.bondShadows.all(filterBond) }
                .map { SceneActorShadow(it) }
            actorsList.addAll(scenes)
        }
        return actorsList
    }

    /**
     * Each actor is checked and marked as already linked when its uniqueID appears in
     * currentActors. isEnabled comes from filterActor. Action order follows remote config, not the
     * actor. An action is checked when the current link already uses it, and that link's argument
     * is carried over as the current argument.
     */
    private fun getCheckableActors(
        actors: List<ActorShadow>,
        currentActors: List<ActorWithActions<BondActor>>, filterActor: (ActorShadow) -> Boolean = { true }
    ): List<CheckableBondActor> {
        // Hidden actions are excluded, while an isHidden value of null counts as visible.
        val supportedActions = RemoteConfigsHelper.getSupportedActions().filter { it.isHidden != true }
        return actors.map { actor ->
            val validActions = actor.actions.mapNotNull { DeviceActionType.fromString(it) }
            val actorActions = supportedActions.filter { it.action in validActions }
            val hasActor = currentActors.firstOrNull { it.actor.actorID.uniqueID == actor.bondActor.actorID.uniqueID }
            CheckableBondActor(
                actor, isChecked = hasActor != null, isAlreadyLinked = hasActor != null, isEnabled = filterActor(actor),
                actions = actorActions.map {
                    val currentAction = hasActor?.actions?.firstOrNull { action -> action.action == it.action }
                    CheckableBondAction(
                        BondAction(it.action, ActionsHelper.getArgumentForAction(it, actor.properties), currentAction?.argument),
                        currentAction != null
                    )
                }
            )
        }
    }

    /**
     * A bond without sidekick support is never compatible, and when the sidekick is not in keypad
     * mode every remaining bond is. In keypad mode only SBB light or ceiling fan bonds qualify,
     * and only when their Wi-Fi subnet matches one of the sidekick's bonds. A bond with no
     * wifiStation is rejected.
     */
    private fun checkSidekickCompatibility(bondShadow: BondShadow, sidekickShadow: SidekickShadow): Boolean {
        if (!bondShadow.supportsBondSidekicks) return false
        if (!sidekickShadow.isDeviceInKeypadMode) return true
        return isSBBLightOrFan(bondShadow.bondID) &&
                bondShadow.wifiStation?.let { wifi -> sidekickShadow.bondShadows.any { it.wifiStation?.getSubnet() == wifi.getSubnet() } } ?: false
    }

    /**
     * Classifies by the bond ID's serial through BondType.fromSerial.
     */
    private fun isSBBLightOrFan(bondID: String) =
        BondType.fromSerial(bondID) in listOf(BondType.SBB_LIGHTS, BondType.SBB_CEILING_FAN)

    /**
     * Returning Nothing lets this be used as a branch value in when expressions of any result
     * type.
     */
    private fun unsupportedActorType(actor: BondActor): Nothing {
        logAndThrowError("Unsupported actor type: ${actor.type}")
    }

    /**
     * Called inside an Rx map, the exception becomes an onError signal. Called directly, it
     * propagates to the caller.
     */
    private fun logAndThrowError(errorMsg: String): Nothing {
        BondLogger.logError(errorMsg)
        throw IllegalArgumentException(errorMsg)
    }

    /**
     * Pairs an actor with the actions already configured for it in the link being edited.
     */
    class ActorWithActions<T : BondActor>(val actor: T, val actions: List<BondAction>)
}
