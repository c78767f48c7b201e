package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.dataclasses.SidekickLearnResponse
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.SidekickKeySetMode
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondsdk.BondSDK

object BondCommunication : CommunicationRepository {

    override fun stopSidekickDeviceAssociation(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)

        // This closes the learn window on the device's sidekick topic, not on the shared
        // sidekicks/_learn topic used by stopSidekickLink.
        val observables = sendCommandToAll(
            BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "devices/$deviceID/sidekick",
                messageID = generateMessageID(),
                method = CommandMethod.PATCH,
                body = hashMapOf("learn_window_open" to false)
            )
        )

        // A reply with a null body makes the !! throw, so the Maybe fails with an error instead of
        // completing empty.
        return mergeAndGetFirst(observables).map { response ->
            response.body?.let { RemotesInfo.fromJson(it) }!!
        }.toMaybe()
    }

    override fun removeSidekickFromDevice(bondID: String, deviceID: String, address: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)

        val observables = sendCommandToAll(
            BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "devices/$deviceID/sidekick",
                messageID = generateMessageID(),
                method = CommandMethod.DELETE,
                body = hashMapOf("addr" to address)
            )
        )

        return mergeAndGetFirst(observables).map { response ->
            response.body?.let { RemotesInfo.fromJson(it) }!!
        }.toMaybe()
    }

    override fun startSidekickLink(bondID: String, pattern: String?): Maybe<SidekickLearnResponse> {
        val bond = BondSDK.bondFromID(bondID)
        val startLearnBody = HashMap<String, Any>()
        startLearnBody["learn_window_open"] = true
        // A null pattern leaves the key out of the body entirely rather than sending a null value.
        pattern?.let { startLearnBody["pattern"] = pattern }

        val observables = sendCommandToAll(
            BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "sidekicks/_learn",
                messageID = generateMessageID(),
                method = CommandMethod.PATCH,
                body = startLearnBody
            )
        )

        return mergeAndGetFirst(observables).map { response ->
            response.body?.let { SidekickLearnResponse.fromJson(it) }!!
        }.toMaybe()
    }

    override fun getSidekickLinkStatus(bondID: String): Maybe<SidekickLearnResponse> {
        val bond = BondSDK.bondFromID(bondID)

        val observables = sendCommandToAll(
            BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "sidekicks/_learn",
                messageID = generateMessageID(),
                method = CommandMethod.GET,
                body = HashMap()
            )
        )

        return mergeAndGetFirst(observables).map { response ->
            response.body?.let { SidekickLearnResponse.fromJson(it) }!!
        }.toMaybe()
    }

    override fun stopSidekickLink(bondID: String): Maybe<SidekickLearnResponse> {
        val bond = BondSDK.bondFromID(bondID)

        val observables = sendCommandToAll(
            BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "sidekicks/_learn",
                messageID = generateMessageID(),
                method = CommandMethod.PATCH,
                body = hashMapOf("learn_window_open" to false)
            )
        )

        return mergeAndGetFirst(observables).map { response ->
            response.body?.let { SidekickLearnResponse.fromJson(it) }!!
        }.toMaybe()
    }

    override fun addSidekick(bondID: String, sidekickID: String, name: String?, location: String?): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val hashMap = hashMapOf<String, Any>()
        hashMap["_id"] = sidekickID
        // Null name or location is omitted from the body; only _id is always sent.
        name?.let { hashMap["name"] = name }
        location?.let { hashMap["location"] = location }
        val bondCommand = BondCommand(
            connectionInfo = bond.connectionInfo,
            topic = "sidekicks",
            messageID = generateMessageID(),
            method = CommandMethod.POST,
            body = hashMap
        )

        val observables = sendCommandToAll(bondCommand)

        // The result is the reply's isSuccess flag, so a rejected add arrives as false rather than
        // as an error.
        return mergeAndGetFirst(observables).map { it.isSuccess }.toMaybe()
    }

    override fun removeSidekick(bondID: String, sidekickID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val bondCommand = BondCommand(
            connectionInfo = bond.connectionInfo,
            topic = "sidekicks/$sidekickID",
            messageID = generateMessageID(),
            method = CommandMethod.DELETE,
            body = HashMap<String, Any>()
        )

        val observables = sendCommandToAll(bondCommand)

        return mergeAndGetFirst(observables).map { it.isSuccess }.toMaybe()
    }

    /**
     * Fans out one removal per bond shadow. mergeDelayError lets every removal finish before any
     * error is passed on, and reduce yields an empty Maybe when there are no bond shadows.
     */
    override fun removeSidekickShadow(sidekickShadow: SidekickShadow): Maybe<Boolean> {
        return sidekickShadow.bondShadows
            .map { bondShadow: BondShadow ->
                if (bondShadow.bondID == sidekickShadow.id) {
                    return@map Observable.just(true)
                }

                return@map removeSidekick(bondID = bondShadow.bondID, sidekickID = sidekickShadow.id).toObservable()
            }
            .run {
                // true only if every bond reported success
                Observable.mergeDelayError(this)
                    .reduce(Boolean::and)
            }
    }

    override fun getSidekickProperties(bondID: String, sidekickID: String): Single<JsonObject> {
        val bond = BondSDK.bondFromID(bondID)

        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sidekicks/$sidekickID/properties",
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map {
            // A missing body fails the Single with a bare Exception.
            it.body ?: throw Exception()
        }
    }

    override fun updateSidekickProperties(
        bondID: String,
        sidekickID: String,
        properties: Map<String, Any>
    ): Single<JsonObject> {
        val bond = BondSDK.bondFromID(bondID)

        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sidekicks/$sidekickID/properties",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = HashMap(properties)
                )
            )
        ).map {
            it.body ?: throw Exception()
        }
    }

    override fun getSidekickState(bondID: String, sidekickID: String): Single<JsonObject> {
        val bond = BondSDK.bondFromID(bondID)

        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sidekicks/$sidekickID/state",
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map {
            it.body ?: throw Exception()
        }
    }

    override fun testSidekickEvent(bondID: String, sidekickID: String, event: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val eventMap = HashMap<String, Any>()
        eventMap["event_name"] = event

        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sidekicks/$sidekickID/test",
                    messageID = generateMessageID(),
                    method = CommandMethod.PUT,
                    body = eventMap
                )
            )
        ).map {
            // Only status 200 counts as success; any other status, including other 2xx codes, maps
            // to false.
            it.status == 200
        }
    }

    /**
     * Builds the full sidekick record in one POST and returns the _id from the reply. mode and the
     * three link maps are optional and left out when null.
     */
    private fun createSidekickShard(
        bondID: String,
        sidekickID: String,
        name: String,
        location: String,
        mode: SidekickKeySetMode? = null,
        channelLinks: HashMap<Int, List<JsonObject>>? = null,
        keyLinks: HashMap<Int, List<JsonObject>>? = null,
        eventLinks: HashMap<Int, List<JsonObject>>? = null
    ): Single<String> {
        val bond = BondSDK.bondFromID(bondID)
        val sidekickShard = HashMap<String, Any>()

        sidekickShard["_id"] = sidekickID
        sidekickShard["name"] = name
        sidekickShard["location"] = location
        mode?.let { sidekickShard["mode"] = it.value }
        // Link maps keyed by Int are serialized with toJsonObject before being placed in the body.
        channelLinks?.let { sidekickShard["chan_links"] = it.toJsonObject() }
        keyLinks?.let { sidekickShard["key_links"] = it.toJsonObject() }
        eventLinks?.let { sidekickShard["event_links"] = it.toJsonObject() }

        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sidekicks",
                    messageID = generateMessageID(),
                    method = CommandMethod.POST,
                    body = sidekickShard
                )
            )
        )
            .map {
                // The !! throws when the reply has no body or no string _id, which fails the
                // Single.
                it.body?.get("_id")?.asStringOrNull()!!
            }
    }
}
