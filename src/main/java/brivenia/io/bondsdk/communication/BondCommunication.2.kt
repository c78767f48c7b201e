package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondEthernet
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.WifiStation
import brivenia.io.bondcommons.datastructures.LimitedHashMap
import brivenia.io.bondcommons.datastructures.TopicTree
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondsdk.BondSDK

class BondCommunication : CommunicationRepository {

    companion object {
        /**
         * Must be assigned before getBondShadow or syncBondShadow runs; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var IGNORE_TOPICS: List<String>
    }

    /**
     * Set DNS settings on the Bond's Wi-Fi
     *
     * @param bondID
     * @param isDnsSet true to include dns, false to exclude dns
     * @param dnsAddress optional, primary dns server
     * @param dnsAltAddress optional, secondary dns server
     * @return Returns the wifiSta object
     */
    override fun setWifiDNSInfo(
        bondID: String,
        isDnsSet: Boolean,
        dnsAddress: String?,
        dnsAltAddress: String?
    ): Single<WifiStation> {
        val bond = BondSDK.bondFromID(bondID)
        // dns_set is always sent. The addresses are sent only when it is true, so any addresses
        // given with false are ignored.
        val body = hashMapOf<String, Any>("dns_set" to isDnsSet)
        if (isDnsSet) {
            // A null address is left out of the body rather than sent as null.
            dnsAddress?.let { body["dns"] = dnsAddress }
            dnsAltAddress?.let { body["dns_alt"] = dnsAltAddress }
        }

        val command = BondCommand(
            bond.connectionInfo,
            "sys/wifi/sta",
            generateMessageID(),
            CommandMethod.PATCH,
            body
        )

        return mergeAndGetFirst(sendCommandToAll(command)).map {
            WifiStation(
                TopicTreeNode.create(
                    bondID,
                    "sys/wifi/sta",
                    it.body ?: JsonObject(),
                    null,
                    true
                )
            )
        }
    }

    /**
     * Remove the Wi-Fi station settings from the Bond.
     *
     * @param bondID
     * @return Completable that completes when the Bond responds.
     */
    override fun forgetWifi(bondID: String): Completable {
        val bond = BondSDK.bondFromID(bondID)

        val command = BondCommand(
            bond.connectionInfo,
            "sys/wifi/sta",
            generateMessageID(),
            CommandMethod.DELETE,
            hashMapOf<String, Any>()
        )
        return mergeAndGetFirst(sendCommandToAll(command))
            .ignoreElement()
    }

    /**
     * Loads the shadow of the bond.
     *
     * @param bondID
     * @return Returns [BondShadow] of the Bond.
     */
    override fun getBondShadow(bondID: String): Single<BondShadow> {
        val bond = BondSDK.bondFromID(bondID)
        // A null tree and an empty root path make the syncer load the whole shadow.
        val syncer = BondSyncManager(bond.connectionInfo, "", IGNORE_TOPICS, null)
        return syncer.sync().map {
            BondShadow(
                bondID,
                TopicTree(
                    bondID,
                    "",
                    it
                )
            )
        }.firstElement().toSingle().doOnSuccess { it.onlineStatus = OnlineStatus.ONLINE }
    }

    /**
     * Gives the live tree feed of the shadow of the bond.
     *
     * This stream emits the local shadow immediately after subscription. Then it listens to notifications
     * from the bond and retries on errors. Feed never completes.
     *
     * @param bondShadow   Locally available shadow of the bond
     * @return Observable [BondShadow] that never completes upon subscription.
     */
    override fun observeBondShadow(bondShadow: BondShadow): Observable<BondShadow> {

        // Holds the ids of recently seen messages, capped at 10 entries. It lives outside the
        // chain, so it survives each retry() resubscription and repeats are still dropped after a
        // reconnect.
        val dedup = LimitedHashMap<String, Boolean>(10)
        // mergeDelayError holds back an error from one source until the other sources finish, so
        // one failing source does not cut off the rest.
        val upStream = Observable.mergeDelayError(listenInAll(bondShadow.bondID))
            .filter {
                // A null id is never stored, so messages without an id are never dropped as
                // repeats.
                val newMessage = !dedup.containsKey(it.id)
                val id = it.id
                if (id != null && !dedup.containsKey(id)) {
                    dedup[id] = true
                }
                newMessage
            }
            .filter {
                // Only GET messages are applied to the tree.
                if (it.method != CommandMethod.GET.value) return@filter false
                // A GET message without a topic or body throws here. That sends the stream to
                // doOnError (OFFLINE) and then to retry().
                val topic = it.topic!!
                val node = it.body!!.asJsonObject
                // Marks the incoming node as expanded before it is merged into the tree.
                node.addProperty("isExpanded", true)
                // Apply the update only if the local tree has this topic.
                bondShadow.treeRepresentation[topic]?.update(node) ?: false
            }.map {
                // Runs once per update that was applied, and always emits the same shadow
                // instance.
                bondShadow.onTreeUpdated()
                bondShadow
            }.doOnNext {
                it.onlineStatus = OnlineStatus.ONLINE
            }
            .doOnError { bondShadow.onlineStatus = OnlineStatus.OFFLINE }
            .retry()
        // The local shadow is emitted first, so subscribers get a value before any message
        // arrives.
        return Observable.just(bondShadow).concatWith(upStream)
    }

    /**
     * Sync the [BondShadow] of [bondShadow] with the Bond.
     * Falls back to [getBondShadow] when the first node of the tree has no expansion info.
     *
     * @param bondShadow: The Bond shadow to refresh.
     * @return [BondShadow] After updating [BondShadow.treeRepresentation], provides the reference to the same [BondShadow].
     */
    override fun syncBondShadow(bondShadow: BondShadow): Single<BondShadow> {
        val expanded: Boolean? =
            bondShadow.treeRepresentation.firstNode.isExpanded()
        // When expansion info is null, a full fresh load replaces the incremental sync, and the
        // result is a new shadow rather than this instance.
        if (expanded == null) return getBondShadow(bondShadow.bondID)
        val bond = BondSDK.bondFromID(bondShadow.bondID)
        val syncer = BondSyncManager(
            bond.connectionInfo,
            "",
            IGNORE_TOPICS,
            bondShadow.treeRepresentation
        )
        return syncer.sync().toObservable().map {
            bondShadow.treeRepresentation.update(it)
            bondShadow
        }.firstElement().toSingle()
            .doOnSuccess {
                it.onlineStatus = OnlineStatus.ONLINE
                // loading is cleared on both success and error, so a failed sync never leaves the
                // shadow stuck loading.
                it.loading = false
            }
            .doOnError {
                bondShadow.onlineStatus = OnlineStatus.OFFLINE
                bondShadow.loading = false
            }
    }

    /**
     * Invokes the action provided in the parameter list on the Bond's device
     *
     * @param bondID
     * @param deviceId
     * @param action Action to be performed
     * @param argument Action object variable to be sent to the device.
     * @param longWait Tells the caller to wait longer for the response.
     */
    override fun executeAction(
        bondID: String,
        deviceId: String,
        action: String,
        argument: Any?,
        longWait: Boolean
    ): Maybe<JsonObject> {
        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
            bond.connectionInfo,
            "devices/" + deviceId + "/actions/" + action,
            generateMessageID(),
            CommandMethod.PUT,
            hashMapOf()
        )
        // The argument key is added only when an argument is given.
        argument?.let { command.body["argument"] = it }
        command.body["_lock_priority"] = 50
        command.body["_lock_expiration"] = 0
        BondLogger.logDebug("Executing two way action: $action")
        return mergeAndGetFirst(sendCommandToAll(command, true, longWait))
            .map {
                it.body ?: JsonObject()
            }
            .toMaybe()
    }

    /**
     * Set DNS settings on the Bond's Ethernet
     *
     * @param bondID
     * @param isDnsSet true to include dns, false to exclude dns
     * @param dnsAddress optional, primary dns server
     * @param dnsAltAddress optional, secondary dns server
     * @return Returns the ethernet object
     */
    override fun setEthernetDNSInfo(
        bondID: String,
        isDnsSet: Boolean,
        dnsAddress: String?,
        dnsAltAddress: String?
    ): Single<BondEthernet> {
        val bond = BondSDK.bondFromID(bondID)
        val body = hashMapOf<String, Any>("dns_set" to isDnsSet)
        if (isDnsSet) {
            dnsAddress?.let { body["dns"] = dnsAddress }
            dnsAltAddress?.let { body["dns_alt"] = dnsAltAddress }
        }

        val command = BondCommand(
            bond.connectionInfo,
            "sys/eth",
            generateMessageID(),
            CommandMethod.PATCH,
            body
        )

        return mergeAndGetFirst(sendCommandToAll(command)).map {
            BondEthernet(
                TopicTreeNode.create(
                    bondID,
                    "sys/eth",
                    it.body ?: JsonObject(),
                    null,
                    true
                )
            )
        }
    }

    override fun changeDeviceInfo(
        bondID: String,
        deviceId: String,
        name: String?,
        location: String?
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
            bond.connectionInfo,
            "devices/$deviceId",
            generateMessageID(),
            CommandMethod.PATCH,
            hashMapOf<String, Any>().let {
                if (name != null) it["name"] = name
                if (location != null) it["location"] = location
                it
            }
        )
        return mergeAndGetFirst(sendCommandToAll(command)).map {
            it.isSuccess
        }.toMaybe()
    }

    /**
     * Changes the subtype of the device such as shades, fireplace, etc.
     */
    override fun setDeviceSubtype(bondID: String, deviceId: String, subtype: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
            bond.connectionInfo,
            "devices/$deviceId",
            generateMessageID(),
            CommandMethod.PATCH,
            hashMapOf<String, Any>().let {
                it["subtype"] = subtype
                it
            }
        )
        return mergeAndGetFirst(sendCommandToAll(command)).map {
            it.isSuccess
        }.toMaybe()
    }

    /**
     * Observes the device state of the Bond.
     *
     * @param bondID
     * @param deviceID
     * @return Observable
     */
    override fun observeDeviceState(bondID: String, deviceID: String): Observable<JsonObject> {
        val dedup = LimitedHashMap<String, Boolean>(10)
        val deviceStateFeed = Observable.mergeDelayError(listenInAll(bondID))
            .filter {
                // The topic filter runs before dedup, so only this device's messages take up the
                // 10 id slots.
                it.topic == "devices/$deviceID/state"
            }
            .filter {
                val newMessage = !dedup.containsKey(it.id)
                val id = it.id
                if (id != null && !dedup.containsKey(id)) {
                    dedup[id] = true
                }
                newMessage
            }
            .map {
                it.body ?: JsonObject()
            }.retry()
        // The current state is fetched first, then live changes follow. A failed initial fetch
        // errors the whole stream, because the retry covers only the feed.
        return getDeviceState(bondID, deviceID).toObservable().concatWith(deviceStateFeed)
    }

    /**
     * Changes the bond's device attribute.
     * The state parameter is key-value pairs of the attribute name and its value to be changed.
     *
     * @param bondID
     * @param deviceID
     * @param state
     * @return Completable
     */
    override fun changeDeviceState(
        bondID: String,
        deviceID: String,
        state: HashMap<String, Any>
    ): Completable {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo,
                    "devices/$deviceID/state",
                    generateMessageID(),
                    CommandMethod.PATCH,
                    state
                )
            )
        ).map { it.isSuccess }.ignoreElement()
    }

    override fun updateDeviceProperty(
        bondID: String,
        deviceID: String,
        name: String,
        value: Any
    ): Maybe<DeviceProperties> {
        val properties = hashMapOf<String, Any>(name to value)
        return updateDeviceProperties(bondID, deviceID, properties)
    }

    override fun updateDeviceProperties(bondID: String, deviceID: String, properties: Map<String, Any>): Maybe<DeviceProperties> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "devices/$deviceID/properties"
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo,
                    path,
                    generateMessageID(),
                    CommandMethod.PATCH,
                    HashMap(properties)
                )
            )
        ).map {
            DeviceProperties(
                TopicTreeNode.create(
                    bondID, path, it.body ?: JsonObject(), null, true
                )
            )
        }.toMaybe()
    }

    /**
     * Sets the power cycle state of the device.
     *
     * @param bondID
     * @param deviceID
     * @param enabled
     * @param state optional state to include
     * @return Single emitting whether the call succeeded
     */
    override fun setPowerCycleState(
        bondID: String,
        deviceID: String,
        enabled: Boolean,
        state: HashMap<String, Any>?
    ): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "devices/$deviceID/power_cycle_state"
        val body = hashMapOf<String, Any>("enabled" to enabled)
        if (state != null) {
            // A null state is left out of the body, so only enabled is sent.
            body["state"] = state
        }
        val command = BondCommand(bond.connectionInfo, path, generateMessageID(), CommandMethod.PATCH, body)
        // Returns isSuccess as the value, so an unsuccessful reply still succeeds with false.
        return mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }
    }
}
