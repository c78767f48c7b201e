package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Maybe
import io.reactivex.Observable
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.SidekickKeyLink
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.SidekickKeyEvent
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondsdk.BondSDK

object BondCommunication: CommunicationRepository {
    override fun addSidekickChannelLinks(
        bondID: String,
        sidekick: SidekickShard,
        channel: Int,
        linkActors: List<BondActor>
    ): Maybe<Boolean> {
        val connType = BondSDK.bondFromID(bondID).connectionInfo
        val map = hashMapOf<String, Any>()
        // One empty entry per existing link on the channel
        val links = sidekick.channelLinks?.let { channelLinks ->
            val chanLinks = arrayListOf<JsonObject?>()
            // The array is matched to existing links by position, so the empty entries come first
            // and the new links appended below land after them.
            channelLinks[channel]?.forEach { _ -> chanLinks.add(JsonObject()) }
            chanLinks
        } ?: arrayListOf()
        // Include the new links, filter out existing links from sidekick object
        val newLinks = linkActors
            .filter { linkActor -> sidekick.channelLinks?.get(channel)?.none { chanLink -> chanLink.actor.toString() == linkActor.toString() } ?: true }
            .mapNotNull { actor -> hashMapOf(actor.type.value to actor.actorID.id).toJsonObject() }
        links.addAll(newLinks)

        val content = hashMapOf(channel to links)
        map["chan_links"] = content
        val command = BondCommand(
            connType,
            "sidekicks/${sidekick.id}",
            generateMessageID(),
            CommandMethod.PATCH,
            map
        )
        // The outcome depends only on the first reply that mergeAndGetFirst yields across the
        // connections.
        val response = mergeAndGetFirst(sendCommandToAll(command))
        return response.map { it.isSuccess() }.toMaybe()
    }

    override fun addSidekickShadowChannelLinks(
        sidekickShadow: SidekickShadow,
        channel: Int,
        linkActors: List<BondActor>
    ): Maybe<Boolean> {
        // Extract bond IDs from ALL link actors and remove duplicates
        val bondIDs = linkActors.flatMap { it.bondIDs }.distinct()
        // Map of link actors based on their bond IDs
        val mapBondIDLink = bondIDs.associateWith { bondID ->
            linkActors.filter { it.bondIDs.contains(bondID) }
        }
        val existingBondIDs = sidekickShadow.bondShadows.map { it.bondID }
        // Update or create by bond ID
        val responses = mapBondIDLink.map { (bondID, actors) ->
            if (existingBondIDs.contains(bondID)) {
                // The first lookup cannot fail here because existingBondIDs was built from these
                // same bond shadows.
                val sidekickToUpdate = sidekickShadow.bondShadows
                    .first { it.bondID == bondID }
                    .sidekicks[sidekickShadow.id]
                // A bond shadow that lacks this sidekick counts as a failure rather than creating
                // a new shard.
                sidekickToUpdate?.let {
                    addSidekickChannelLinks(bondID, it, channel, actors)
                }?.toObservable() ?: Observable.just(false)
            } else {
                val links: List<JsonObject?> = actors.map {
                    val map = hashMapOf(it.type.value to it.actorID.id).toJsonObject()
                    map
                }.toList()
                val link = hashMapOf(channel to links)
                val name = sidekickShadow.name ?: sidekickShadow.id
                val locationID = sidekickShadow.location ?: "Default Location"
                // Creation counts as success only when the returned shard ID matches the shadow's
                // ID.
                createSidekickShard(bondID, sidekickShadow.id, name, locationID, sidekickShadow.mode, channelLinks = link)
                    .map { it == sidekickShadow.id }
                    .toObservable()
            }
        }
        // An empty responses list (no actor carries a bond ID) makes reduce complete without a
        // value, so callers get an empty Maybe rather than false. Any false reply turns the result
        // false, and an error from one bond is raised only after the other bonds have replied.
        return Observable.mergeDelayError(responses).reduce(Boolean::and)
    }

    override fun addSidekickKeyLinks(
        bondID: String,
        sidekick: SidekickShard,
        key: Int,
        linkActors: List<BondActor>,
        event: SidekickKeyEvent,
        action: DeviceActionType?,
        argument: Any?,
    ): Maybe<Boolean> {
        val connType = BondSDK.bondFromID(bondID).connectionInfo
        val map = hashMapOf<String, Any>()
        // One empty entry per existing link on the key
        val links = sidekick.keyLinks?.let { keyLinks ->
            val keyLinkArray = arrayListOf<JsonObject?>()
            keyLinks[key]?.forEach { _ -> keyLinkArray.add(JsonObject()) }
            keyLinkArray
        } ?: arrayListOf()
        val existingLinks = sidekick.keyLinks?.get(key) ?: emptyList()
        // Include the new links, filter out existing links from sidekick object
        val newLinks = linkActors
            .filter { linkActor ->
                val newLink = SidekickKeyLink(event, linkActor, action?.value, argument)
                // Equality covers event, actor, action and argument, so the same actor can be
                // linked again under a different event or action.
                existingLinks.none { keyLink -> keyLink == newLink }
                }
            .mapNotNull { actor ->
                val keyLink: HashMap<String, Any> = if (actor.type == BondActor.Type.CHANNEL) hashMapOf(actor.type.value to actor.actorID.id.toInt(), "event" to event.value)
                                else hashMapOf(actor.type.value to actor.actorID.id, "event" to event.value)
                // Action and argument keys are left out entirely when null instead of being sent
                // as null values.
                action?.let { keyLink["action"] = it.value }
                argument?.let { keyLink["argument"] = it }
                keyLink.toJsonObject()
            }
        links.addAll(newLinks)

        val content = hashMapOf(key to links)
        map["key_links"] = content
        val command = BondCommand(
            connType,
            "sidekicks/${sidekick.id}",
            generateMessageID(),
            CommandMethod.PATCH,
            map
        )
        val response = mergeAndGetFirst(sendCommandToAll(command))
        return response.map { it.isSuccess() }.toMaybe()
    }

    override fun addSidekickShadowKeyLinks(
        sidekickShadow: SidekickShadow,
        key: Int,
        linkActors: List<BondActor>,
        event: SidekickKeyEvent,
        action: DeviceActionType?,
        argument: Any?
    ): Maybe<Boolean> {
        // Extract bond IDs from ALL link actors and remove duplicates
        val bondIDs = linkActors.flatMap { it.bondIDs }.distinct()
        // Map of link actors based on their bond IDs
        val mapBondIDLink = bondIDs.associateWith { bondID ->
            linkActors.filter { it.bondIDs.contains(bondID) }
        }
        val existingBondIDs = sidekickShadow.bondShadows.map { it.bondID }
        // Update or create by bond ID
        val responses = mapBondIDLink.map { (bondID, actors) ->
            if (existingBondIDs.contains(bondID)) {
                val sidekickToUpdate = sidekickShadow.bondShadows
                    .first { it.bondID == bondID }
                    .sidekicks[sidekickShadow.id]
                sidekickToUpdate?.let {
                    addSidekickKeyLinks(bondID, it, key, actors, event, action, argument)
                }?.toObservable() ?: Observable.just(false)
            } else {
                val links: List<JsonObject?> = actors.map {
                    val keyLink = hashMapOf<String, Any>(it.type.value to it.actorID.id, "event" to event.value)
                    action?.let { act -> keyLink["action"] = act.value }
                    argument?.let { arg -> keyLink["argument"] = arg }
                    keyLink.toJsonObject()
                }.toList()
                val link = hashMapOf(key to links)
                val name = sidekickShadow.name ?: sidekickShadow.id
                val locationID = sidekickShadow.location ?: "Default Location"
                createSidekickShard(bondID, sidekickShadow.id, name, locationID, sidekickShadow.mode, keyLinks = link)
                    .map { it == sidekickShadow.id }
                    .toObservable()
            }
        }
        return Observable.mergeDelayError(responses).reduce(Boolean::and)
    }
    override fun removeSidekickShadowChannelLink(
        sidekickShadow: SidekickShadow,
        channel: Int,
        linkActor: BondActor
    ): Maybe<Boolean> {
        // Only bonds that the actor belongs to are updated; if none match, the returned Maybe
        // completes empty.
        val sidekicks = sidekickShadow.bondShadows
            .filter { linkActor.bondIDs.contains(it.bondID) }
        val responses = sidekicks.map {
            val sidekickToUpdate = it.sidekicks[sidekickShadow.id]
            sidekickToUpdate?.let { sidekick ->
                removeSidekickChannelLink(it.bondID, sidekick, channel, linkActor)
            }?.toObservable() ?: Observable.just(false)
        }
        return Observable.mergeDelayError(responses).reduce(Boolean::and)
    }

    override fun removeSidekickChannelLink(
        bondID: String,
        sidekick: SidekickShard,
        channel: Int,
        linkActor: BondActor
    ): Maybe<Boolean> {
        val connType = BondSDK.bondFromID(bondID).connectionInfo
        val map = hashMapOf<String, Any>()
        // Null marks the link to remove, other existing links get an empty entry
        val links = sidekick.channelLinks?.let { channelLinks ->
            val chanLinks = arrayListOf<JsonObject?>()
            channelLinks[channel]?.forEach { chanLink ->
                if (chanLink.actor.type == linkActor.type && chanLink.actor.actorID.id == linkActor.actorID.id) {
                    chanLinks.add(null)
                } else {
                    chanLinks.add(JsonObject())
                }
            }
            chanLinks
        } ?: arrayListOf()

        val content = hashMapOf(channel to links)
        map["chan_links"] = content
        val command = BondCommand(
            connType,
            "sidekicks/${sidekick.id}",
            generateMessageID(),
            CommandMethod.PATCH,
            map
        )
        val response = mergeAndGetFirst(sendCommandToAll(command))
        return response.map { it.isSuccess() }.toMaybe()
    }

}
