package brivenia.io.bondsdk.communication

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.DeviceGroup
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.GroupShard
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.dataclasses.UniqueDeviceID
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.exceptions.BondRequestInvalidError
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.bondErrors
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK

object BondCommunication: CommunicationRepository{
    // region Specific Bond
    override fun restoreFactorySBBRemote(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)
        // A reply without a body or with unparsable JSON errors the result.
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "devices/$deviceID/addr",
            generateMessageID(),
            CommandMethod.DELETE,
            hashMapOf()))).map { RemotesInfo.fromJson(it.body!!)!! }.toMaybe()
    }

    // endregion

    // region Groups
    override fun createGroup(name:String, deviceIDs:List<UniqueDeviceID>?, groupID: String?): Observable<String>{
        var deviceMap = deviceIDs?.groupBy { it.bondID }
        // One ID for all bonds, so every shard of the group shares it.
        val gID = groupID ?: generateRandomObjectID()
        return Observable.mergeDelayError(deviceMap?.map { createGroupShard(it.key, name, it.value, gID).toObservable() })
    }

    private fun createGroupShard(bondID:String, name:String, deviceIDs:List<UniqueDeviceID>?, groupID: String?): Single<String>{
        val bond = BondSDK.bondFromID(bondID)
        val data = hashMapOf<String, Any?>("name" to name)
        if(deviceIDs != null){
            data["devices"] = deviceIDs.map { it.deviceID }
        }
        if(groupID != null){
            // Sending "_id" makes the bond use the given group ID; the reply must carry "_id" or
            // the result errors.
            data["_id"] = groupID
        }
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "groups",
            generateMessageID(),
            CommandMethod.POST,
            data))).map { it.body?.get("_id")?.asStringOrNull()!! }
    }

    override fun renameGroup(deviceGroup: DeviceGroup, name: String): Observable<Boolean> {
        return if(deviceGroup is GroupShard){
            renameGroup(deviceGroup.bondID, deviceGroup.id, name, generateMessageID()).toObservable()
        } else if(deviceGroup is GroupShadow) {
            val groupID = deviceGroup.id
            val msgID = generateMessageID()
            // mergeDelayError lets every bond finish before any single failure is reported.
            Observable.mergeDelayError(deviceGroup.bondShadows.map { renameGroup(it.bondID, groupID, name, msgID).toObservable() })
        } else {
            // The first stack frame points at this function, which is logged as the error
            // location.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Couldn't cast the deviceGroup object", LoggerFakeException("Couldn't cast the deviceGroup object"), "${element.fileName}:${element.lineNumber}")
            Observable.error(BondRequestInvalidError("Couldn't cast the deviceGroup object"))
        }
    }

    private fun renameGroup(bondID: String, groupID: String, name:String, msgID:String): Single<Boolean>{
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
                "groups/$groupID",
                msgID,
                CommandMethod.PATCH,
                hashMapOf("name" to name)))).map { it.isSuccess }
    }

    override fun deleteGroup(deviceGroup: DeviceGroup): Observable<Boolean> {
        return if(deviceGroup is GroupShard){
            deleteGroup(deviceGroup.bondID, deviceGroup.id, generateMessageID()).toObservable()
        } else if(deviceGroup is GroupShadow) {
            val groupID = deviceGroup.id
            val msgID = generateMessageID()
            Observable.mergeDelayError(deviceGroup.bondShadows.map { deleteGroup(it.bondID,
                groupID,
                msgID).toObservable() })
        } else {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Couldn't cast the deviceGroup object", LoggerFakeException("Couldn't cast the deviceGroup object"), "${element.fileName}:${element.lineNumber}")
            Observable.error(BondRequestInvalidError("Couldn't cast the deviceGroup object"))
        }
    }

    private fun deleteGroup(bondID:String, groupID: String, msgID:String): Single<Boolean>{
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "groups/$groupID",
            msgID,
            CommandMethod.DELETE,
            hashMapOf()))).map { it.isSuccess }
    }

    override fun addDeviceToGroup(bondID: String, groupID: String, deviceID: String): Single<Boolean>{
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "groups/$groupID",
            generateMessageID(),
            CommandMethod.POST,
            hashMapOf("device" to deviceID)))).map { it.isSuccess }
    }

    override fun addMultipleDeviceToGroup(bondID: String, groupID: String, deviceIDs:List<String>): Single<Boolean>{
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "groups/$groupID",
            generateMessageID(),
            CommandMethod.POST,
            hashMapOf("devices" to deviceIDs)))).map { it.isSuccess }
    }

    /**
     * Result maps each bond ID to "success", "failure" or an error message. Example: group on
     * bonds A and B, new devices on A and C gives C a new shard, A its devices, and B an empty
     * list.
     */
    override fun replaceGroupDevices(groupShadow: GroupShadow, deviceIDs: List<UniqueDeviceID>): Observable<Map<String, String>> {
        // sort IDs that need to be added per bond
        val bondDeviceMap = deviceIDs.groupBy { it.bondID }
        val groupBondIDs = groupShadow.bondShadows.map { it.bondID }
        return Observable.just(bondDeviceMap).flatMap { _ ->
            // create a new groupShard on new bonds
            val newBondDevices = bondDeviceMap.filterKeys { !groupBondIDs.contains(it) }
            val shardObservables = newBondDevices.map {
                // The shadow's ID is reused so the new shard shares the ID the PATCH step targets;
                // a null name makes this step emit an error.
                createGroupShard(it.key, groupShadow.name!!, it.value, groupShadow.id).toObservable()
            }
            if(shardObservables.isEmpty()){
                // The emitted value is ignored; it only lets the next flatMap run when no shards
                // are needed.
                Single.just(listOf(groupShadow.id)).toObservable()
            } else {
                // toList waits for every shard; if any creation fails, the error arrives after the
                // others finish and no PATCH is sent.
                Observable.mergeDelayError(shardObservables).toList().toObservable()
            }
        }.flatMap { _ ->
            // replace device ID in all bonds
            // this works as the groups will have the same ID
            // clear the ones that isn't in newIDs
            val clonedMap = bondDeviceMap.toHashMap()
            // Bonds that keep the group but get no new devices are patched with an empty list,
            // which clears their devices.
            groupBondIDs.filter { !bondDeviceMap.keys.contains(it) }.forEach { clonedMap[it] = listOf() }
            val observables = clonedMap.map {
                // A failure on one bond becomes its message in the result instead of failing the
                // whole call.
                val observable = replaceGroupDevices(it.key, groupShadow.id, it.value)
                    .onErrorResumeNext {err ->
                        Single.just(err.bondErrors.first().localizedMessage ?: "failure")
                    }
                observable.map { str -> Pair(it.key, str)}.toObservable()
            }
            if(observables.isEmpty()){
                Observable.just(emptyMap<String, String>())
            } else {
                Observable.mergeDelayError(observables).toList().toObservable().map { results ->
                    val resultMap = HashMap<String, String>()
                    // Keys come from a map, so each bond ID appears once and none is overwritten.
                    for ((resultBondID, result) in results) {
                        resultMap[resultBondID] = result
                    }
                    resultMap
                }
            }
        }
    }

    private fun replaceGroupDevices(bondID: String, groupID: String, deviceIDs:List<UniqueDeviceID>): Single<String>{
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "groups/$groupID",
            generateMessageID(),
            CommandMethod.PATCH,
            hashMapOf("devices" to deviceIDs.map { it.deviceID }))))
            .map {
                if(it.isSuccess) {
                    "success"
                } else {
                    "failure"
                }
            }
    }


    // endregion


}
