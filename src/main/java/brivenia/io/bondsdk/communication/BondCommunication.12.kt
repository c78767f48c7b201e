package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.Single
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.exceptions.BondRequestInvalidError
import brivenia.io.bondsdk.BondSDK

// Sends group and scene commands to bonds and combines their replies.
object BondCommunication : CommunicationRepository {

    /**
     * A lone bond call generates its own request ID instead of sharing one with other bonds.
     */
    override fun executeGroupAction(bondID: String, groupID: String, action: String, argument: Any?): Single<JsonObject> {
        return executeGroupAction(bondID, groupID, action, argument, generateMessageID())
    }

    override fun executeGroupAction(groupID: String, bondIDs: List<String>, action: String, argument: Any?): Observable<JsonObject> {
        val reqID = generateMessageID()
        // Every bond gets the same request ID. mergeDelayError holds back any bond's failure until
        // all the others have finished, and emits one body per bond that replies.
        return Observable.mergeDelayError(bondIDs.map {
            executeGroupAction(it, groupID, action, argument, reqID).toObservable()
        })
    }

    private fun executeGroupAction(bondID: String, groupID: String, action: String, argument: Any?, reqID: String): Single<JsonObject> {
        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
            bond.connectionInfo,
            "groups/$groupID/actions/$action",
            reqID,
            CommandMethod.PUT,
            HashMap(),
        )
        if (argument != null) {
            command.body["argument"] = argument
        }
        // These two fields are set after the optional argument, so every group action carries them
        // even when argument is null.
        command.body["_lock_priority"] = 50
        command.body["_lock_expiration"] = 0
        // A reply without a body becomes an empty JsonObject, so callers never see a null result
        // here.
        return mergeAndGetFirst(sendCommandToAll(command)).map {
            it.body ?: JsonObject()
        }
    }

    override fun getGroupState(groupID: String, bondIDs: List<String>): Observable<JsonObject> {
        val reqID = generateMessageID()
        return Observable.mergeDelayError(bondIDs.map {
            getGroupState(it, groupID, reqID).toObservable()
        })
    }

    private fun getGroupState(bondID: String, groupID: String, reqID: String): Single<JsonObject> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(
            bond.connectionInfo,
            "groups/$groupID/state",
            reqID,
            CommandMethod.GET,
            HashMap(),
        ))).map {
            // Unlike executeGroupAction, a reply with no body fails this Single instead of
            // yielding an empty object.
            it.body ?: throw Exception()
        }
    }

    override fun updateGroupProperty(bondID: String, groupID: String, name: String, value: Any): Single<DeviceProperties> {
        // A single property is sent as a one-entry map through the same PATCH as
        // updateGroupProperties.
        return updateGroupProperties(bondID, groupID, hashMapOf(name to value))
    }

    override fun updateGroupProperties(bondID: String, groupID: String, properties: Map<String, Any>): Single<DeviceProperties> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "groups/$groupID/properties"
        return mergeAndGetFirst(sendCommandToAll(BondCommand(
            bond.connectionInfo,
            path,
            generateMessageID(),
            CommandMethod.PATCH,
            HashMap(properties),
        ))).map {
            // The properties node is built from the reply body, or from an empty object when the
            // body is absent.
            DeviceProperties(TopicTreeNode.create(bondID, path, it.body ?: JsonObject(), null, true))
        }
    }

    override fun createScene(name: String, actions: List<SceneAction>): Single<String> {
        // An action whose actor spans several bonds is listed under each of them. For example, A
        // on b1 and b2 plus B on b2 gives b1 -> [A] and b2 -> [A, B].
        val bondIDsToActions = actions
            .flatMap { action ->
                action.actor.bondIDs.map { bondID ->
                    Pair(bondID, action)
                }
            }
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })
        // This map is empty when actions is empty or no actor names any bond. The check runs
        // before any IDs are generated or requests are sent.
        if (bondIDsToActions.isEmpty()) return Single.error(BondRequestInvalidError("Scene must have at least one bond"))

        // One scene ID and one request ID are shared by every shard, so each bond stores the scene
        // under the same _id.
        val sceneID = generateRandomObjectID()
        val reqID = generateMessageID()

        // Shards are sent in parallel. A failing bond does not stop requests to the rest.
        return Observable.mergeDelayError(
            bondIDsToActions.map { (bondID, actions) ->
                createSceneShard(bondID, name, actions, sceneID, reqID).asObservableWithBondID(bondID, false)
            }
        ).handleDistributedResult("Error creating scene", sceneID)
    }

    private fun createSceneShard(bondID:String, name: String, actions: List<SceneAction>, sceneID: String, reqID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                command = BondCommand(
                    bond.connectionInfo,
                    "scenes",
                    reqID,
                    CommandMethod.POST,
                    hashMapOf(
                        "name" to name,
                        "actors" to actions.map { it.toJsonObject() },
                        "_id" to sceneID,
                    )
                )
            )
        ).map {
            it.isSuccess()
        }
    }

    override fun updateSceneActions(sceneShadow: SceneShadow, newActions: List<SceneAction>?): Single<Boolean> {
        val oldBondIDs = sceneShadow.bondShadows.map { it.bondID }

        // Only bonds that don't already hold a shard are added. A null newActions adds none.
        val addBondIDs = newActions
            ?.flatMap { it.actor.bondIDs }
            ?.distinct()
            ?.filter { !oldBondIDs.contains(it) }
            ?: emptyList()

        val bondIDs = (oldBondIDs + addBondIDs).distinct()
        // This is empty only when the shadow has no bonds and newActions adds none.
        if (bondIDs.isEmpty()) return Single.error(BondRequestInvalidError("Scene must have at least one bond"))

        val bondIDsToActions = (newActions ?: emptyList())
            .flatMap { action ->
                action.actor.bondIDs.map { bondID ->
                    Pair(bondID, action)
                }
            }
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })

        val reqID = generateMessageID()

        return Observable.mergeDelayError(
            bondIDs.map { bondID ->
                if (oldBondIDs.contains(bondID)) {
                    // An existing bond with no new actions gets a PATCH with an empty actors list.
                    // Its shard is not deleted.
                    updateSceneShardActions(bondID, sceneShadow.id, bondIDsToActions[bondID] ?: emptyList(), reqID)
                        .asObservableWithBondID(bondID, false)
                } else {
                    // A newly added bond gets a fresh shard under the existing scene ID. The bond
                    // ID is used as the name when the shadow has none.
                    createSceneShard(
                        bondID,
                        sceneShadow.name ?: bondID,
                        bondIDsToActions[bondID] ?: emptyList(),
                        sceneShadow.id,
                        reqID
                    ).asObservableWithBondID(bondID, false)
                }
            }
        ).handleDistributedResult("Error updating scene actions", true)
    }

    private fun updateSceneShardActions(bondID: String, sceneID: String, actions: List<SceneAction>, reqID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                command = BondCommand(
                    bond.connectionInfo,
                    "scenes/$sceneID",
                    reqID,
                    CommandMethod.PATCH,
                    hashMapOf("actors" to actions.map { it.toJsonObject() })
                )
            )
        ).map {
            it.isSuccess()
        }
    }

    override fun renameScene(sceneID: String, bondIDs: List<String>, name: String): Single<Boolean> {
        val reqID = generateMessageID()
        return Observable.mergeDelayError(
            bondIDs.map { bondID ->
                renameSceneShard(bondID, sceneID, name, reqID).asObservableWithBondID(bondID,false)
            }
        ).handleDistributedResult("Error renaming scene",true)
    }

    private fun renameSceneShard(bondID: String, sceneID: String, name: String, reqID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                command = BondCommand(
                    bond.connectionInfo,
                    "scenes/$sceneID",
                    reqID,
                    CommandMethod.PATCH,
                    hashMapOf("name" to name),
                )
            )
        ).map {
            it.isSuccess()
        }
    }

    override fun deleteScene(sceneID: String, bondIDs: List<String>): Single<Boolean> {
        val reqID = generateMessageID()
        return Observable.mergeDelayError(
            bondIDs.map { bondID ->
                deleteSceneShard(bondID, sceneID, reqID).asObservableWithBondID(bondID,false)
            }
        ).handleDistributedResult("Error deleting scene",true)
    }

    private fun deleteSceneShard(bondID: String, sceneID: String, reqID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                command = BondCommand(
                    bond.connectionInfo,
                    "scenes/$sceneID",
                    reqID,
                    CommandMethod.DELETE,
                    HashMap(),
                )
            )
        ).map {
            it.isSuccess()
        }
    }

    override fun executeScene(sceneID: String, bondIDs: List<String>): Single<Boolean> {
        val reqID = generateMessageID()
        return Observable.mergeDelayError(
            bondIDs.map { bondID ->
                executeSceneShard(bondID, sceneID, reqID).asObservableWithBondID(bondID,false)
            }
        ).handleDistributedResult("Error executing scene",true)
    }
}
