package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Maybe
import io.reactivex.Single
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.GridLocationHelper
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondInfo
import brivenia.io.bondcommons.dataclasses.BondLocale
import brivenia.io.bondcommons.dataclasses.BridgeInfo
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.RFModulation
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.extensions.bondErrors
import brivenia.io.bondsdk.BondSDK

/**
 * Every call resolves the bond by ID, builds a BondCommand with a fresh message ID, and sends it
 * through sendCommandToAll. The result from mergeAndGetFirst then decides the returned value. The
 * bondFromID lookup runs when the method is called, not when the result is subscribed to.
 */
class BondCommunication : CommunicationRepository {

    override fun setTimezone(bondID: String, timezone: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // The sys/time setters each patch a single key, so timezone, grid and unix time are sent
        // as separate commands.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sys/time",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = hashMapOf("tz" to timezone)
                )
            )
        ).map { it.isSuccess }
    }

    override fun setGridLocation(bondID: String, gridCode: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sys/time",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = hashMapOf("grid" to gridCode)
                )
            )
        ).map { it.isSuccess }
    }

    override fun setGridLocation(bondID: String, latitude: Double, longitude: Double): Single<Boolean> {
        // Coordinates are converted to a grid code locally, and the string overload then sends
        // that code.
        val gridCode = GridLocationHelper.locationToGrid(latitude, longitude)
        return setGridLocation(bondID, gridCode)
    }

    override fun updateUnixTime(bondID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sys/time",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = hashMapOf("unix_time" to System.currentTimeMillis() / 1000)
                )
            )
        ).map { it.isSuccess }
    }

    override fun setChannelInfo(
        bondID: String,
        channel: Int,
        name: String?,
        label: String?,
        type: DeviceType?,
        template: String?,
        properties: Map<String, Any?>?,
        enabled: Boolean?
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // Null arguments are left out of the body, so PATCH changes only the fields given. If
        // every optional argument is null, the body is empty.
        val args = hashMapOf<String, Any?>()
        name?.let { args["name"] = it }
        label?.let { args["label"] = it }
        // Channel 0 accepts only name, label and enabled. Type, properties and template are sent
        // only for other channels and are dropped silently for 0.
        if (channel != 0) {
            // The device type is sent as its value, not the enum object.
            type?.let { args["type"] = it.value }
            properties?.let { args["properties"] = it }
            template?.let { args["template"] = it }
        }
        enabled?.let { args["enabled"] = it }
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "channels/$channel",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = args
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun setMateBrightness(mateID: String, brightness: Int?): Maybe<Boolean> {
        // The same ID both resolves the bond connection and names the sidekick topic, so mateID
        // must be a known bond ID.
        val bond = BondSDK.bondFromID(mateID)
        // A null brightness is not left out. It is put into the map with a null value.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sidekicks/$mateID",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = hashMapOf("brightness" to brightness)
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun identify(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sys/indicate",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = hashMapOf("identify" to 30)
                )
            )
        ).toMaybe().map { it.isSuccess }
    }

    override fun getBondInfo(bondID: String): Maybe<BondInfo> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "bond",
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    args = hashMapOf()
                )
            )
        ).map { response ->
            BondInfo(
                treeRoot = TopicTreeNode.create(bondID, "bond", response.body ?: JsonObject(), null, true)
            )
        }.onErrorResumeNext {
            // Surfaces the first bond error carried by the failure, so callers see the device's
            // own error. The original throwable is kept when it carries none.
            Single.error(it.bondErrors.firstOrNull() ?: it)
        }.toMaybe()
    }

    override fun changeBondInfo(bondID: String, name: String?, location: String?): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val args = hashMapOf<String, Any?>()
        name?.let { args["name"] = it }
        location?.let { args["location"] = it }
        // Any response that arrives maps to true. Only an error signal reports failure here.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "bond",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = args
                )
            )
        ).map { true }.onErrorResumeNext {
            // Same error mapping as getBondInfo, so both bond topic calls report failures alike.
            Single.error(it.bondErrors.firstOrNull() ?: it)
        }.toMaybe()
    }

    override fun getBridgeInfo(bondID: String): Maybe<BridgeInfo> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "bridge",
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    args = hashMapOf()
                )
            )
        ).map { response ->
            BridgeInfo(
                treeRoot = TopicTreeNode.create(bondID, "bridge", response.body ?: JsonObject(), null, true)
            )
        }.toMaybe()
    }

    override fun changeBridgeInfo(bondID: String, name: String?, location: String?): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val args = hashMapOf<String, Any?>()
        name?.let { args["name"] = it }
        location?.let { args["location"] = it }
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "bridge",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = args
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun changeComplianceRegion(bondID: String, complianceRegion: ComplianceRegion): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sys/locale",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = hashMapOf(
                        "compliance_region" to complianceRegion.value
                    )
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun getComplianceRegion(bondID: String): Maybe<BondLocale> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "sys/locale",
                    messageID = generateMessageID(),
                    method = CommandMethod.GET,
                    args = hashMapOf()
                )
            )
        ).map { response ->
            BondLocale(
                treeRoot = TopicTreeNode.create(bondID, "sys/locale", response.body ?: JsonObject(), null, true)
            )
        }.onErrorReturn {
            // A 4xx response falls back to an empty locale
            if ((it as? BondResponseException)?.statusCode?.toInt() in 400..499) {
                // A 4xx response, such as a bridge without a locale endpoint, yields an empty
                // locale tree instead of an error. Other status codes, and errors that are not a
                // BondResponseException, have a null status code that falls outside the range and
                // are rethrown.
                BondLocale(
                    treeRoot = TopicTreeNode.create(bondID, "sys/locale", JsonObject(), null, true)
                )
            } else {
                throw it
            }
        }.toMaybe()
    }

    override fun setBluelightBrightness(bondID: String, brightness: Int): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        // Brightness goes to the bridge topic under the bluelight key, with no range check here.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "bridge",
                    messageID = generateMessageID(),
                    method = CommandMethod.PATCH,
                    args = hashMapOf("bluelight" to brightness)
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun scanForSignals(bondID: String, frequencyInKHz: Int?, modulation: RFModulation?): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val args = hashMapOf<String, Any?>()
        // Frequency and modulation are optional. Omitted ones are simply not sent in the PUT body.
        frequencyInKHz?.let { args["freq"] = it }
        modulation?.let { args["modulation"] = it }
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "signal/scan",
                    messageID = generateMessageID(),
                    method = CommandMethod.PUT,
                    args = args
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun cancelSignalScan(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        // DELETE on the same signal/scan topic that scanForSignals starts with PUT.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    connectionInfo = bond.connectionInfo,
                    topic = "signal/scan",
                    messageID = generateMessageID(),
                    method = CommandMethod.DELETE,
                    args = hashMapOf()
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

}
