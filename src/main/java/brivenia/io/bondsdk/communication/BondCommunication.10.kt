package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.dataclasses.SidekickEventLink
import brivenia.io.bondcommons.dataclasses.SidekickKeyLink
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondsdk.BondSDK

object BondCommunication : CommunicationRepository {
    override fun removeSidekickShadowKeyLink(sidekickShadow: SidekickShadow, key: Int, keyLink: SidekickKeyLink): Maybe<Boolean> {
        return sidekickShadow.bondShadows.filter {
            keyLink.actor.bondIDs.contains(it.bondID)
        }.map { bondShadow ->
            val shard = bondShadow.sidekicks[sidekickShadow.id]
            // A bond without a shard of this sidekick counts as a failure, so the combined result
            // becomes false.
            if (shard != null) {
                removeSidekickKeyLink(bondShadow.bondID, shard, key, keyLink).toObservable()
            } else {
                Observable.just(false)
            }
        }.let {
            // mergeDelayError lets every bond's request finish before any error is passed on, so
            // one failing bond does not cancel the others.
            Observable.mergeDelayError(it)
        }.reduce(Boolean::and)
    }

    override fun removeSidekickKeyLink(bondID: String, sidekick: SidekickShard, key: Int, keyLink: SidekickKeyLink): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        val parameters = HashMap<String, Any>()

        // The matching link is sent as null, every other link as an empty object
        ArrayList<JsonObject?>().also { keyLinksList ->
            sidekick.keyLinks?.get(key)?.forEach {
                // Every entry equal to keyLink is nulled, so duplicates of the same link are all
                // removed in one request.
                if (it == keyLink) {
                    keyLinksList.add(null)
                } else {
                    keyLinksList.add(JsonObject())
                }
            }

            // Only this key is sent; when the shard has no links for it, the list is empty.
            parameters["key_links"] = HashMap<Int, List<JsonObject?>>().also { it[key] = keyLinksList }
        }

        return BondCommand(bond.connectionInfo, "sidekicks/${sidekick.id}",
            generateMessageID(), CommandMethod.PATCH,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }.toMaybe()
        }
    }

    override fun addSidekickShadowEventLink(sidekickShadow: SidekickShadow, key: Int, eventLink: SidekickEventLink): Single<Boolean> {
        // distinct keeps a bond listed twice from receiving two requests.
        val actorBondIDs = eventLink.actor.bondIDs.distinct()
        val existingBonds = sidekickShadow.bondShadows.map { it.bondID }

        return Observable
            .mergeDelayError(actorBondIDs.map { bondID ->
                if (bondID in existingBonds) {
                    // first cannot fail here because bondID was just found among the shadow's
                    // bonds.
                    sidekickShadow.bondShadows.first { it.bondID == bondID }.let { bondShadow ->
                        bondShadow.sidekicks[sidekickShadow.id]
                    }.let {
                        if (it != null) {
                            addSidekickEventLink(bondID, it, key, eventLink).toObservable()
                        } else {
                            Observable.just(false)
                        }
                    }
                } else {
                    // The bond has no shard of this sidekick yet, so one is created with the link
                    val eventLinks = listOf(eventLink.toJsonObject())
                    createSidekickShard(
                        bondID,
                        sidekickShadow.id,
                        sidekickShadow.name ?: sidekickShadow.id,
                        sidekickShadow.location ?: "Default Location",
                        sidekickShadow.mode,
                        eventLinks = hashMapOf(key to eventLinks)
                    ).map { it == sidekickShadow.id }.toObservable()
                }
            }).reduce(true, Boolean::and)
    }

    override fun addSidekickEventLink(bondID: String, sidekick: SidekickShard, key: Int, eventLink: SidekickEventLink): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        val parameters = HashMap<String, Any>()

        // Existing links are sent as empty objects, the new link is appended
        ArrayList<JsonObject>().also { eventLinksList ->
            sidekick.eventLinks?.get(key)?.forEach { _ ->
                eventLinksList.add(JsonObject())
            }

            // When the link gives no JSON object, the request carries only the placeholders for
            // existing links.
            eventLink.toJsonObject()?.let {
                eventLinksList.add(it)
            }

            parameters["event_links"] = HashMap<Int, List<JsonObject>>().also { it[key] = eventLinksList }
        }

        return BondCommand(bond.connectionInfo, "sidekicks/${sidekick.id}",
            generateMessageID(), CommandMethod.PATCH,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }
        }
    }

    override fun removeSidekickEventLink(bondID: String, sidekick: SidekickShard, key: Int, eventLink: SidekickEventLink): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        val parameters = HashMap<String, Any>()

        ArrayList<JsonObject?>().also { eventLinksList ->
            sidekick.eventLinks?.get(key)?.forEach {
                if (it == eventLink) {
                    eventLinksList.add(null)
                } else {
                    // Unlike key-link removal, the remaining event links are sent in full rather
                    // than as empty objects.
                    eventLinksList.add(it.toJsonObject())
                }
            }

            parameters["event_links"] = HashMap<Int, List<JsonObject?>>().also { it[key] = eventLinksList }
        }

        return BondCommand(bond.connectionInfo, "sidekicks/${sidekick.id}",
            generateMessageID(), CommandMethod.PATCH,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }
        }
    }

    override fun removeSidekickShadowEventLink(sidekickShadow: SidekickShadow, key: Int, eventLink: SidekickEventLink): Single<Boolean> {
        return sidekickShadow.bondShadows.filter {
            eventLink.actor.bondIDs.contains(it.bondID)
        }.map { bondShadow ->
            val shard = bondShadow.sidekicks[sidekickShadow.id]
            if (shard != null) {
                removeSidekickEventLink(bondShadow.bondID, shard, key, eventLink).toObservable()
            } else {
                Observable.just(false)
            }
        }.let {
            Observable.mergeDelayError(it)
        }.reduce(true, Boolean::and)
    }

    override fun changeSidekickInfo(bondID: String, sidekickID: String, name: String?, location: String?): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        val parameters = HashMap<String, Any>()

        // Only non-null fields are sent; with both null the PATCH carries an empty body.
        name?.let {
            parameters["name"] = name
        }

        location?.let {
            parameters["location"] = location
        }


        return BondCommand(bond.connectionInfo, "sidekicks/$sidekickID",
            generateMessageID(), CommandMethod.PATCH,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }.toMaybe()
        }
    }

    override fun changeSidekickShadowInfo(sidekickShadow: SidekickShadow, name: String?, location: String?): Maybe<Boolean> {
        // Every bond holding the sidekick gets the same change, so they stay in step.
        return sidekickShadow.bondShadows.map {
            changeSidekickInfo(it.bondID, sidekickShadow.id, name, location).toObservable()
        }.let {
            Observable.mergeDelayError(it)
        }.reduce(Boolean::and)
    }

    override fun getSBBRemoteInfo(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)

        return BondCommand(bond.connectionInfo, "devices/$deviceID/addr",
            generateMessageID(), CommandMethod.GET,
            HashMap<String, Any>()).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map {
                // A response without a body throws here, and the stream ends with that error.
                it.body?.let { body -> RemotesInfo.fromJson(body) }!!
            }.toMaybe()
        }
    }

    override fun startSBBLearnRemote(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)

        val parameters = HashMap<String, Any>()
        // true opens the learn window; stopSBBLearnRemote sends false to close it.
        parameters["learn_window_open"] = true

        return BondCommand(bond.connectionInfo, "devices/$deviceID/addr",
            generateMessageID(), CommandMethod.PATCH,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map {
                it.body?.let { body -> RemotesInfo.fromJson(body) }!!
            }.toMaybe()
        }
    }

    override fun stopSBBLearnRemote(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)

        val parameters = HashMap<String, Any>()
        parameters["learn_window_open"] = false

        return BondCommand(bond.connectionInfo, "devices/$deviceID/addr",
            generateMessageID(), CommandMethod.PATCH,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map {
                it.body?.let { body -> RemotesInfo.fromJson(body) }!!
            }.toMaybe()
        }
    }

    override fun removeSBBRemote(bondID: String, deviceID: String, address: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)

        val parameters = HashMap<String, Any>()
        // The address names which learned remote is deleted from the device.
        parameters["addr"] = address

        return BondCommand(bond.connectionInfo, "devices/$deviceID/addr",
            generateMessageID(), CommandMethod.DELETE,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map {
                it.body?.let { body -> RemotesInfo.fromJson(body) }!!
            }.toMaybe()
        }
    }
}
