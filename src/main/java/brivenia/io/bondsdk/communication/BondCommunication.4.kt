package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.dataclasses.ScheduleRepeat
import brivenia.io.bondcommons.dataclasses.ScheduleTime
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.dataclasses.UpgradeResponse
import brivenia.io.bondcommons.dataclasses.WifiStation
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.CommandMethod.DELETE
import brivenia.io.bondcommons.enums.CommandMethod.GET
import brivenia.io.bondcommons.enums.CommandMethod.PATCH
import brivenia.io.bondcommons.enums.CommandMethod.POST
import brivenia.io.bondcommons.enums.CommandMethod.PUT
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondsdk.BondSDK

/**
 * Stateless singleton implementing CommunicationRepository. Every call resolves the Bond through
 * BondSDK, builds one BondCommand with a fresh message ID, and maps the reply into the
 * repository's types.
 */
object BondCommunication : CommunicationRepository {
    //region WifiStations
    /**
     * Returns the current Wi-Fi station configuration.
     *
     * @param bondID The identifier of the Bond.
     */
    override fun getWifiStation(bondID: String): Maybe<WifiStation> {

        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "sys/wifi/sta",
                messageID = generateMessageID(),
                method = GET
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
                    // An empty body still yields a WifiStation, built from an empty tree rather
                    // than an error.
                    val data = it.body ?: JsonObject()
                    WifiStation(TopicTreeNode.create(bondID, "sta", data, null, true))
                }
                .toMaybe()
    }
    //endregion

    //region Sidekicks

    /**
     * Returns information about an [SidekickShard] linked to a [Bond].
     *
     * @param bondID The identifier of the Bond.
     * @param sidekickID The identifier of the sidekick.
     */
    override fun getSidekickBasicInfo(bondID: String, sidekickID: String): Maybe<SidekickShard> {

        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "sidekicks/$sidekickID",
                messageID = generateMessageID(),
                method = GET
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
                    // An empty body still yields a shard that carries only the IDs.
                    val data = it.body ?: JsonObject()
                    SidekickShard(sidekickID, bondID, TopicTreeNode.create(bondID, sidekickID, data, null, true))
                }
                .toMaybe()
    }

    /**
     * Enables or disables an integration.
     *
     * @param bondID The identifier of the Bond.
     * @param enabled True to enable the integration, false to disable it.
     * @param topic The integration topic.
     */
    override fun setIntegrationEnabled(bondID: String, enabled: Boolean, topic: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val data = hashMapOf(
                "enabled" to enabled
        )
        // The integration name is placed under "api/". Only the "enabled" flag is patched, and the
        // result is the reply's success flag.
        val command = BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "api/$topic",
                messageID = generateMessageID(),
                method = PATCH,
                data = data
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map { it.isSuccess }
                .toMaybe()
    }
    //endregion

    //region Devices

    /**
     * Returns information about a [DeviceShadow] linked to a [Bond].
     *
     * @param bondID The identifier of the Bond.
     * @param deviceId The identifier of the device.
     */
    override fun getDeviceBasicInfo(bondID: String, deviceId: String): Maybe<DeviceShadow> {

        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "devices/$deviceId",
                messageID = generateMessageID(),
                method = GET
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
                    // An empty body still yields a shadow that carries only the IDs.
                    val data = it.body ?: JsonObject()
                    DeviceShadow(deviceId, bondID, TopicTreeNode.create(bondID, deviceId, data, null, true))
                }
                .toMaybe()
    }

    /**
     * Returns the state of a [DeviceShadow].
     *
     * @param bondID The identifier of the Bond.
     * @param deviceID The identifier of the device.
     */
    override fun getDeviceState(bondID: String, deviceID: String): Maybe<JsonObject> {
        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "devices/$deviceID/state",
                messageID = generateMessageID(),
                method = GET
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
                    // A reply without a body fails the stream with an error. The other getters
                    // instead fall back to an empty JsonObject.
                    it.body ?: throw Exception()
                }
                .toMaybe()
    }
    //endregion

    //region Firmware

    /**
     * Upgrades the firmware.
     *
     * @param bondID The identifier of the Bond.
     * @param firmwareVersion The firmware version.
     * @param rebootAfter true to reboot after the firmware is upgraded.
     *
     * @return information about the firmware upgrade.
     */
    override fun upgradeFirmware(bondID: String, firmwareVersion: FirmwareVersion, rebootAfter: Boolean): Single<UpgradeResponse> {

        // Only non-null fields are sent, so the Bond never gets explicit nulls. "reboot" is always
        // present and encoded as 1 or 0 rather than a boolean.
        val params = HashMap<String, Any>().apply {
            firmwareVersion.version?.let {
                put("version", it)
            }
            firmwareVersion.host?.let {
                put("host", it)
            }
            firmwareVersion.port?.let {
                put("port", it)
            }
            firmwareVersion.httpPort?.let {
                put("http_port", it)
            }
            firmwareVersion.path?.let {
                put("path", it)
            }
            firmwareVersion.info?.let {
                put("info", it)
            }
            firmwareVersion.signature?.let {
                put("sig", it)
            }
            firmwareVersion.md5?.let {
                put("md5", it)
            }
            firmwareVersion.mcuVersion?.let {
                put("mcu_version", it)
            }
            firmwareVersion.notes?.let {
                put("notes", it)
            }
            firmwareVersion.size?.let {
                // The size is sent as an Int, so the body holds a whole number whatever numeric
                // type the field has.
                put("size", it.toInt())
            }
            // Encoded as an integer flag: true becomes 1 and false becomes 0.
            put("reboot", if (rebootAfter) 1 else 0)
        }

        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "sys/upgrade",
                messageID = generateMessageID(),
                method = PUT,
                data = params
        )

        // This is the only call here that passes timeoutSeconds, set to 6. Success means the reply
        // carries a non-negative "progress". A missing or non-integer "progress" becomes -1 and
        // reports failure, whatever the status code.
        return mergeAndGetFirst(sendCommandToAll(command, timeoutSeconds = 6L))
                .map {
                    val progress = it.body?.get("progress")?.asIntOrNull() ?: -1
                    UpgradeResponse(progress, it.body?.get("error_msg")?.asStringOrNull(), progress >= 0)
                }
    }

    /**
     * Returns firmware upgrade status information.
     *
     * @param bondID The identifier of the Bond.
     *
     * @return information about the firmware upgrade.
     */
    override fun getFirmwareUpgradeStatus(bondID: String): Single<UpgradeResponse> {
        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "sys/upgrade",
                messageID = generateMessageID(),
                method = GET
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
                    val progress = it.body?.get("progress")?.asIntOrNull() ?: -1
                    // Unlike the PUT calls, success here means HTTP status 200. Progress can
                    // therefore be -1 while the response still reports success.
                    UpgradeResponse(progress, it.body?.get("error_msg")?.asStringOrNull(), it.status == 200)
                }
    }

    /**
     * Cancels a firmware upgrade that is in progress.
     *
     * @param bondID The identifier of the Bond.
     *
     * @return true if the cancel request succeeded.
     */
    override fun cancelFirmwareUpgrade(bondID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "sys/upgrade",
                messageID = generateMessageID(),
                method = DELETE
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map { it.isSuccess }
    }

    /**
     * Restores the previous version of the firmware.
     *
     * @param bondID The identifier of the Bond.
     *
     * @return information about the firmware upgrade after the restore operation.
     */
    override fun undoFirmwareUpgrade(bondID: String): Single<UpgradeResponse> {

        // Both flags are sent as 1, so undoing the upgrade always triggers a reboot. There is no
        // caller option to skip it.
        val params = HashMap<String, Any>().apply {
            put("undo", 1) // indicate that we want to undo
            put("reboot", 1) // reboot with the undo
        }

        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                connectionInfo = bond.connectionInfo,
                topic = "sys/upgrade",
                messageID = generateMessageID(),
                method = PUT,
                data = params
        )

        // Success is judged the same way as in upgradeFirmware, by a non-negative progress, but
        // without the longer timeout.
        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
                    val progress = it.body?.get("progress")?.asIntOrNull() ?: -1
                    UpgradeResponse(progress, it.body?.get("error_msg")?.asStringOrNull(), progress >= 0)
                }
    }

    //endregion

    //region Schedules

    /**
     * Changes a [BondSchedule].
     *
     * @param schedule The [BondSchedule] to change.
     */
    override fun changeSchedule(schedule: BondSchedule): Observable<Boolean> {


        // Without an owner there is no topic and no Bond list, so the stream fails before any
        // command is sent.
        val owner = schedule.owner
                ?: return Observable.error(Throwable("A schedule Owner is required"))

        // One PATCH per Bond listed by the owner. mergeDelayError emits every Bond's result and
        // reports any error only after all of them finish. An empty bondIDs list completes with no
        // items.
        return owner.bondIDs
                .map {
                    val bond = BondSDK.bondFromID(it)
                    val command = BondCommand(
                            connectionInfo = bond.connectionInfo,
                            topic = "${owner.topic}/skeds/${schedule.id}",
                            messageID = generateMessageID(),
                            method = PATCH,
                            data = schedule.toBody()
                    )
                    mergeAndGetFirst(sendCommandToAll(command))
                            .map {
                                it.isSuccess
                            }
                            .toObservable()
                }
                .run {
                    Observable.mergeDelayError(this)
                }
    }

    /**
     * Deletes a schedule.
     *
     * @param owner The schedule owner.
     * @param scheduleID The identifier of the schedule to delete.
     */
    override fun deleteSchedule(owner: BondSchedule.Owner, scheduleID: String): Observable<Boolean> {
        // One DELETE per owning Bond. Errors are delayed the same way as in changeSchedule, and
        // each Bond's result arrives as a separate item.
        return owner.bondIDs
                .map {
                    val bond = BondSDK.bondFromID(it)
                    val command = BondCommand(
                            connectionInfo = bond.connectionInfo,
                            topic = "${owner.topic}/skeds/$scheduleID",
                            messageID = generateMessageID(),
                            method = DELETE
                    )
                    mergeAndGetFirst(sendCommandToAll(command))
                            .map {
                                it.isSuccess
                            }
                            .toObservable()

                }
                .run {
                    Observable.mergeDelayError(this)
                }
    }

    /**
     * Creates a new schedule.
     *
     */
    override fun createSchedule(owner: BondSchedule.Owner, action: String?, argument: Any?, time: ScheduleTime, repeat: ScheduleRepeat, scheduleID: String?): Observable<String> {

        // The body is built once and shared by every Bond, so all copies of the schedule get the
        // same "_id". When scheduleID is null, one random ID is generated here rather than once
        // per Bond. Example: two bondIDs produce two POSTs carrying the same generated ID.
        val dataMap = hashMapOf<String, Any>(
                "_id" to (scheduleID ?: generateRandomObjectID()),
                "enabled" to true,
                "mark" to time.mark.value,
                "seconds" to time.secondsFromMark,
                "days_of_week" to repeat.toBooleanList())
        // Optional keys are left out of the body entirely instead of being sent as null.
        action?.let {
            dataMap["action"] = it
        }
        argument?.let {
            dataMap["argument"] = it
        }

        return owner.bondIDs
                .map {
                    val bond = BondSDK.bondFromID(it)
                    val command = BondCommand(
                            connectionInfo = bond.connectionInfo,
                            topic = "${owner.topic}/skeds",
                            messageID = generateMessageID(),
                            method = POST,
                            data = dataMap)

                    mergeAndGetFirst(sendCommandToAll(command))
                            .map {
                                // A reply without a string "_id" emits "" rather than failing, so
                                // callers must treat an empty ID as "not returned".
                                it.body?.get("_id")?.asStringOrNull() ?: ""
                            }
                            .toObservable()
                }
                .run {
                    Observable.mergeDelayError(this)
                }
    }
    //endregion
}
