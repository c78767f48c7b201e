package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.Date
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.BackupResponse
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondPortsMeta
import brivenia.io.bondcommons.dataclasses.Port
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.dataclasses.RestoreBackupResponse
import brivenia.io.bondcommons.dataclasses.TransformerInfo
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.AuraMode
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.TapMode
import brivenia.io.bondsdk.BondSDK

class BondCommunication : CommunicationRepository {

    override fun startBackup(
        bondID: String,
        host: String,
        port: String,
        path: String,
    ): Single<BackupResponse> {
        // The timestamp is the current time in milliseconds since the epoch, sent as a decimal
        // string rather than a number.
        val body = hashMapOf<String, Any>(
            "host" to host,
            "path" to path,
            "http_port" to port,
            "timestamp" to Date().time.toString(),
            "backup" to 1
        )
        // Backups are only sent over channels that work on the local network
        return mergeAndGetFirst(
            sendCommandToAll(
                command = BondCommand(
                    bond = BondSDK.bondFromID(bondID).connectionInfo,
                    path = "sys/backup",
                    messageID = generateMessageID(),
                    method = CommandMethod.PUT,
                    body = body
                ),
                filter = { it.type.onlyOnLocalNetwork })
        ).map { response -> BackupResponse.fromJsonObject(response.body) }
    }

    /**
     * Same GET on sys/backup as getBackupRestoreStatus, read here as a BackupResponse; unlike the
     * PUTs, it has no local-network filter.
     */
    override fun getBackupStatus(bondID: String): Single<BackupResponse> = mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = BondSDK.bondFromID(bondID).connectionInfo,
                    path = "sys/backup",
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                ),
            )
        ).map { response -> BackupResponse.fromJsonObject(response.body) }

    /**
     * Sends the same GET on sys/backup as getBackupStatus and only parses the reply as a
     * RestoreBackupResponse, so either call can poll the same endpoint.
     */
    override fun getBackupRestoreStatus(bondID: String): Single<RestoreBackupResponse> =
        mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = BondSDK.bondFromID(bondID).connectionInfo,
                    path = "sys/backup",
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map { response -> RestoreBackupResponse.fromJsonObject(response.body) }

    override fun startBackupRestore(
        bondID: String,
        host: String,
        port: String,
        path: String,
        filename: String,
    ): Single<RestoreBackupResponse> {
        val body = hashMapOf<String, Any>(
            "host" to host,
            "path" to path,
            "http_port" to port,
            "restore" to 1,
            "filename" to filename
        )
        // Restores use the same local-network-only filter as startBackup. Unlike the backup body,
        // this body carries no timestamp.
        return mergeAndGetFirst(
            sendCommandToAll(
                command = BondCommand(
                    bond = BondSDK.bondFromID(bondID).connectionInfo,
                    path = "sys/backup",
                    messageID = generateMessageID(),
                    method = CommandMethod.PUT,
                    body = body
                ), filter = { it.type.onlyOnLocalNetwork })
        ).map { response -> RestoreBackupResponse.fromJsonObject(response.body) }
    }

    override fun getTransformerInfo(bondID: String): Maybe<TransformerInfo> {
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = BondSDK.bondFromID(bondID).connectionInfo,
                    path = "transformer",
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map { response ->
            TransformerInfo(
                TopicTreeNode.create(
                    bondID, "transformer", response.body ?: JsonObject(), null, cached = true
                )
            )
        }.toMaybe()
    }

    override fun updateTransformer(
        bondID: String,
        name: String?,
        location: String?,
        tapMode: List<TapMode>?,
        currentLimitWarningMa: Int?,
        currentLimitShutdownMa: Int?,
        commissionMode: Boolean?,
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // Only the arguments given as non-null go into the body, so untouched fields are left out
        // of the PATCH. With all arguments null, the body is empty. For example, name = "Porch"
        // and everything else null gives {"name": "Porch"}.
        val body = HashMap<String, Any?>()
        name?.let { body["name"] = it }
        location?.let { body["location"] = it }
        // Each TapMode is sent as its value, in list order, so a list of two modes becomes a
        // two-element list of their values.
        tapMode?.let { list -> body["tap_mode"] = list.map { it.value } }
        currentLimitWarningMa?.let {
            body["cur_limit_warning_ma"] = it
        }
        currentLimitShutdownMa?.let {
            body["cur_limit_shutdown_ma"] = it
        }
        commissionMode?.let { body["commission_mode"] = it }

        val command = BondCommand(
            bond = bond.connectionInfo,
            path = "transformer",
            messageID = generateMessageID(),
            method = CommandMethod.PATCH,
            body = body
        )
        // The result is the success flag of the reply, not its body.
        return mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }.toMaybe()
    }

    override fun startCommissioning(bondID: String): Maybe<Boolean> =
        updateTransformer(bondID, null, null, null, null, null, true)

    override fun resetTransformer(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = bond.connectionInfo,
                    path = "transformer",
                    messageID = generateMessageID(),
                    method = CommandMethod.DELETE,
                    body = HashMap()
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun getPort(bondID: String, portID: String): Maybe<Port> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "ports/$portID"
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = bond.connectionInfo,
                    path = path,
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map { Port(TopicTreeNode.create(bondID, path, it.body ?: JsonObject(), null, cached = true)) }
            .toMaybe()
    }

    override fun getPortsMeta(bondID: String): Single<BondPortsMeta> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "ports/_meta"
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = bond.connectionInfo,
                    path = path,
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map {
            // The node is created under the "ports/_meta" path, so it stays separate from the
            // nodes of single ports.
            BondPortsMeta(
                TopicTreeNode.create(bondID, path, it.body ?: JsonObject(), null, cached = true)
            )
        }
    }

    /**
     * Builds a sparse PATCH body in which null arguments are skipped. AuraMode is sent as its
     * value, and pixel protocol goes under the key "pixel_proto".
     */
    internal fun buildPatchPortBody(
        enabled: Boolean?,
        linkMode: String?,
        auraMode: AuraMode?,
        pixelProtocol: String?,
        pixelOrder: String?
    ): HashMap<String, Any> {
        val body = hashMapOf<String, Any>()
        enabled?.let { body["enabled"] = it }
        linkMode?.let { body["link_mode"] = it }
        auraMode?.let { body["aura_mode"] = it.value }
        pixelProtocol?.let { body["pixel_proto"] = it }
        pixelOrder?.let { body["pixel_order"] = it }
        return body
    }

    override fun patchPort(
        bondID: String,
        portID: String,
        enabled: Boolean?,
        linkMode: String?,
        auraMode: AuraMode?,
        pixelProtocol: String?,
        pixelOrder: String?
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "ports/$portID"
        val body = buildPatchPortBody(
            enabled = enabled,
            linkMode = linkMode,
            auraMode = auraMode,
            pixelProtocol = pixelProtocol,
            pixelOrder = pixelOrder
        )
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = bond.connectionInfo,
                    path = path,
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = body
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun refreshCommissionTestKeepAlive(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = bond.connectionInfo,
                    path = "transformer",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf(
                        "commission_test_keepalive" to true
                    )
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun setCommissioningDeviceInfo(
        bondID: String,
        name: String,
        location: String,
        type: String,
        subtype: String?,
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val deviceInfo = hashMapOf<String, Any?>(
            "name" to name,
            "location" to location,
            "type" to type,
        )
        // Subtype is left out of the nested object when null. Name, location and type are always
        // present, even if empty.
        subtype?.let { deviceInfo["subtype"] = it }
        // The device fields are nested under "commission_device_info" rather than sent at the top
        // level of the transformer PATCH.
        val body = hashMapOf<String, Any>(
            "commission_device_info" to deviceInfo
        )

        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = bond.connectionInfo,
                    path = "transformer",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = body
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun getSidekickRemotesInfo(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = bond.connectionInfo,
                    path = "devices/$deviceID/sidekick",
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map { response -> response.body?.let { RemotesInfo.fromJson(it) }!! }.toMaybe()
    }

    override fun startSidekickDeviceAssociation(
        bondID: String,
        deviceID: String,
    ): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond = bond.connectionInfo,
                    path = "devices/$deviceID/sidekick",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf(
                        "learn_window_open" to true
                    )
                )
            )
        ).map { response -> response.body?.let { RemotesInfo.fromJson(it) }!! }.toMaybe()
    }
}
