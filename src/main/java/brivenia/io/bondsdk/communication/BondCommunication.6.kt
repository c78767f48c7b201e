package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.RFScanProgress
import brivenia.io.bondcommons.dataclasses.RFScanResult
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondsdk.BondSDK

object BondCommunication: CommunicationRepository {

    /** Device Scan **/
    override fun checkScanProgress(bondID: String): Maybe<RFScanProgress> {
        val bond = BondSDK.bondFromID(bondID)

        val command = BondCommand(
            bond.connectionInfo,
            "signal/scan",
            generateMessageID(),
            CommandMethod.GET,
            HashMap()
        )

        // A reply with no body is parsed as an empty JsonObject, so it still yields a progress
        // value.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { RFScanProgress.fromJsonObject(it.body ?: JsonObject()) }
            .toMaybe()
    }

    override fun getScanResult(bondID: String): Maybe<RFScanResult> {
        val bond = BondSDK.bondFromID(bondID)

        val command = BondCommand(
            bond.connectionInfo,
            "signal/scan/signal",
            generateMessageID(),
            CommandMethod.GET,
            HashMap()
        )

        // A missing body is parsed as an empty JsonObject, matching checkScanProgress.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { RFScanResult.fromJsonObject(it.body ?: JsonObject()) }
            .toMaybe()
    }

    /** Device Management **/
    override fun createDevice(
        bondID: String,
        name: String,
        location: String,
        type: DeviceType,
        subtype: DeviceSubtype?
    ): Maybe<String> {
        val bond = BondSDK.bondFromID(bondID)

        val body = hashMapOf<String, Any>(
            "name" to name,
            "location" to location,
            "type" to type.value
        )

        // subtype is omitted from the body when null, not sent as an empty value.
        if (subtype != null) {
            body["subtype"] = subtype.value
        }

        val command = BondCommand(
            bond.connectionInfo,
            "devices",
            generateMessageID(),
            CommandMethod.POST,
            body
        )

        // A reply without "_id" fails with a NullPointerException instead of completing empty.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.body?.get("_id")?.asStringOrNull()!! }
            .toMaybe()
    }

    override fun createTemplateDevice(
        bondID: String,
        name: String,
        location: String,
        template: String,
        properties: HashMap<String, Any>?,
        subtype: DeviceSubtype?
    ): Maybe<String> {
        val bond = BondSDK.bondFromID(bondID)

        val body = hashMapOf<String, Any>(
            "name" to name,
            "location" to location,
            "template" to template
        )

        // properties is nested as a map under "properties" only when given.
        if (properties != null) {
            body["properties"] = properties
        }

        if (subtype != null) {
            body["subtype"] = subtype.value
        }

        val command = BondCommand(
            bond.connectionInfo,
            "devices",
            generateMessageID(),
            CommandMethod.POST,
            body
        )

        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.body?.get("_id")?.asStringOrNull()!! }
            .toMaybe()
    }

    override fun removeDevice(
        bondID: String,
        deviceID: String
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        val command = BondCommand(
            bond.connectionInfo,
            "devices/$deviceID",
            generateMessageID(),
            CommandMethod.DELETE,
            HashMap()
        )

        // The result is the reply's success flag, so a failed delete emits false rather than an
        // error.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.isSuccess() }
            .toMaybe()
    }

    /** Device Command Management **/

    override fun changeCommandIcon(
        bondID: String,
        deviceID: String,
        commandID: String,
        icon: String
    ): Single<DeviceCommand> {
        val bond = BondSDK.bondFromID(bondID)

        val body = hashMapOf<String, Any>(
            "icon" to icon
        )

        // IDs are inserted as given, with no escaping. For example, deviceID "d1" and commandID
        // "c1" give "devices/d1/commands/c1".
        val path = listOf(
            "devices",
            deviceID,
            "commands",
            commandID
        ).joinToString("/")

        val command = BondCommand(
            bond.connectionInfo,
            path,
            generateMessageID(),
            CommandMethod.PATCH,
            body
        )

        // A missing or unparsable body fails this Single with an error instead of completing
        // empty, unlike the Maybe-returning calls.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { (it.body ?: throw Exception()).let { body ->
                DeviceCommand.fromJson(body, commandID) ?: throw Exception()
            } }
    }

    override fun createCommand(
        bondID: String,
        deviceID: String,
        useScan: Boolean?,
        command: DeviceCommand
    ): Maybe<String> {
        val bond = BondSDK.bondFromID(bondID)

        val body = hashMapOf<String, Any>(
            "name" to command.name,
            "action" to command.action,
        )

        // argument and category_name are left out when null, since the map cannot hold null
        // values. icon and button_type are always sent.
        command.argument?.let {
            body["argument"] = it
        }

        body["icon"] = command.iconSlug

        command.categoryName?.let {
            body["category_name"] = it
        }

        body["button_type"] = command.buttonType.value

        val bondCommand = BondCommand(
            bond.connectionInfo,
            "devices/$deviceID/commands",
            generateMessageID(),
            CommandMethod.POST,
            body
        )

        // A reply without "_id" hits the !! and surfaces as a NullPointerException error. When
        // useScan is true, the signal is stored only after the command exists, because the signal
        // path needs the new ID. If that second step completes empty, the whole result is empty
        // even though the command was created.
        return mergeAndGetFirst(sendCommandToAll(bondCommand))
            .map { it.body?.get("_id")?.asStringOrNull()!! }
            .flatMapMaybe { commandId ->
                if (useScan == true) storeSignalInCommand(bondID, deviceID, commandId)
                    .map { commandId } else Maybe.just(commandId) }
    }

    /**
     * Sends use_scan=true with PUT to the command's signal path and parses the reply the same way
     * as getScanResult.
     */
    private fun storeSignalInCommand(
        bondID: String,
        deviceID: String,
        commandID: String
    ): Maybe<RFScanResult> {
        val bond = BondSDK.bondFromID(bondID)

        val body = hashMapOf<String, Any>(
            "use_scan" to true
        )

        val bondCommand = BondCommand(
            bond.connectionInfo,
            "devices/$deviceID/commands/$commandID/signal",
            generateMessageID(),
            CommandMethod.PUT,
            body
        )

        return mergeAndGetFirst(sendCommandToAll(bondCommand))
            .map { RFScanResult.fromJsonObject(it.body ?: JsonObject()) }
            .toMaybe()
    }

    override fun removeCommand(
        bondID: String,
        deviceID: String,
        commandID: String
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        val path = listOf(
            "devices",
            deviceID,
            "commands",
            commandID
        ).joinToString("/")

        val command = BondCommand(
            bond.connectionInfo,
            path,
            generateMessageID(),
            CommandMethod.DELETE,
            HashMap()
        )

        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.isSuccess() }
            .toMaybe()
    }

    override fun reloadCommandsDefaults(
        bondID: String,
        deviceID: String
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        val path = listOf(
            "devices",
            deviceID,
            "reload"
        ).joinToString("/")

        val command = BondCommand(
            bond.connectionInfo,
            path,
            generateMessageID(),
            CommandMethod.PUT,
            HashMap()
        )

        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.isSuccess() }
            .toMaybe()
    }

    override fun transmitCommand(
        bondID: String,
        deviceID: String,
        commandID: String
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        // For example, deviceID "d1" and commandID "c1" give "devices/d1/commands/c1/tx".
        val path = listOf(
            "devices",
            deviceID,
            "commands",
            commandID,
            "tx"
        ).joinToString("/")

        val command = BondCommand(
            bond.connectionInfo,
            path,
            generateMessageID(),
            CommandMethod.PUT,
            HashMap()
        )

        // Lock priority and expiration for the transmission
        (command.body as MutableMap)["_lock_priority"] = 50
        (command.body as MutableMap)["_lock_expiration"] = 0

        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.isSuccess() }
            .toMaybe()
    }

    /** Multiple Commands Management **/

    override fun getCommand(
        bondID: String,
        deviceID: String,
        commandID: String
    ): Maybe<DeviceCommand> {
        val bond = BondSDK.bondFromID(bondID)

        val path = listOf(
            "devices",
            deviceID,
            "commands",
            commandID
        ).joinToString("/")

        val command = BondCommand(
            bond.connectionInfo,
            path,
            generateMessageID(),
            CommandMethod.GET,
            HashMap()
        )

        // A missing body or a command that fromJson cannot parse fails with a NullPointerException
        // through the !! operators.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { DeviceCommand.fromJson(it.body!!, commandID)!! }
            .toMaybe()

    }

    override fun getCommandsForDevice(
        bondID: String,
        deviceID: String
    ): Maybe<List<DeviceCommand>> {
        val bond = BondSDK.bondFromID(bondID)

        val path = listOf(
            "devices",
            deviceID,
            "commands"
        ).joinToString("/")

        val command = BondCommand(
            bond.connectionInfo,
            path,
            generateMessageID(),
            CommandMethod.GET,
            HashMap()
        )

        // Every top-level key of the reply except "_" and "__" is taken as a command ID, and each
        // is then fetched on its own with getCommand. If any single fetch fails, the whole list
        // fails.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.body?.keySet()?.filter { key -> key != "_" && key != "__" } }
            .flatMap { commandIDs ->
                val commands = commandIDs.map { commandID ->
                    getCommand(bondID, deviceID, commandID).toObservable()
                }
                // merge emits results as each fetch completes, so the list order can differ from
                // the key order. With no command keys, the result is an empty list.
                Observable.merge(commands).toList()
            }.toMaybe()
    }


}
