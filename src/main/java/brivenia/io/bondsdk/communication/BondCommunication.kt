/*
 * Turns requests about a Bond, its devices, groups, scenes, schedules, sidekicks, ports, firmware
 * and system settings into BondCommand objects, each with a topic, a method and a body, and maps
 * every reply into the repository's own types. Commands leave through sendCommandToAll. It picks
 * transports with getFilteredRepositories, resends only on timeouts, turns non-success replies
 * into BondResponseException, and logs one transport_failure event when no transport replied.
 * mergeAndGetFirst then keeps the earliest reply. Three pieces of state are shared: the repository
 * list set by setup, the isInConfigNetwork flag set by bondConfigNetwork, and sessionID, which is
 * fixed for the object's life and goes into every message ID. Commands built before setup fail
 * with NoConnectionException. Calls that span several bonds send one command per bond and join the
 * results with mergeDelayError, reduce or handleDistributedResult.
 */
package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.UUID
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.DeviceRepository
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondEthernet
import brivenia.io.bondcommons.dataclasses.WifiScanResponse
import brivenia.io.bondcommons.dataclasses.WifiStation
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.encodeBase64ToString
import brivenia.io.bondsdk.BondSDK
import io.reactivex.Observable
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.datastructures.LimitedHashMap
import brivenia.io.bondcommons.datastructures.TopicTree
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.dataclasses.GraberDiscoveryResult
import brivenia.io.bondcommons.dataclasses.GraberSubsystemState
import brivenia.io.bondcommons.dataclasses.VirtualKeyEvent
import brivenia.io.bondcommons.exceptions.GraberError
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.dataclasses.ScheduleRepeat
import brivenia.io.bondcommons.dataclasses.ScheduleTime
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.dataclasses.UpgradeResponse
import brivenia.io.bondcommons.enums.CommandMethod.DELETE
import brivenia.io.bondcommons.enums.CommandMethod.GET
import brivenia.io.bondcommons.enums.CommandMethod.PATCH
import brivenia.io.bondcommons.enums.CommandMethod.POST
import brivenia.io.bondcommons.enums.CommandMethod.PUT
import brivenia.io.bondcommons.GridLocationHelper
import brivenia.io.bondcommons.dataclasses.BondInfo
import brivenia.io.bondcommons.dataclasses.BondLocale
import brivenia.io.bondcommons.dataclasses.BridgeInfo
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.RFModulation
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.extensions.bondErrors
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.RFScanProgress
import brivenia.io.bondcommons.dataclasses.RFScanResult
import brivenia.io.bondcommons.enums.DeviceSubtype
import java.util.Date
import brivenia.io.bondcommons.dataclasses.BackupResponse
import brivenia.io.bondcommons.dataclasses.BondPortsMeta
import brivenia.io.bondcommons.dataclasses.Port
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.dataclasses.RestoreBackupResponse
import brivenia.io.bondcommons.dataclasses.TransformerInfo
import brivenia.io.bondcommons.enums.AuraMode
import brivenia.io.bondcommons.enums.TapMode
import brivenia.io.bondcommons.dataclasses.SidekickLearnResponse
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.SidekickKeySetMode
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.SidekickKeyLink
import brivenia.io.bondcommons.enums.SidekickKeyEvent
import brivenia.io.bondcommons.dataclasses.SidekickEventLink
import brivenia.io.bondcommons.DeviceGroup
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.GroupShard
import brivenia.io.bondcommons.dataclasses.UniqueDeviceID
import brivenia.io.bondcommons.exceptions.BondRequestInvalidError
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.dataclasses.BondConnectionInfo
import brivenia.io.bondcommons.enums.RequestorUUID
import brivenia.io.bondcommons.enums.TransportType
import brivenia.io.bondcommons.enums.asTwoWayError
import brivenia.io.bondcommons.exceptions.NoConnectionException
import brivenia.io.bondcommons.exceptions.PartiallySuccessfulException
import brivenia.io.bondcommons.extensions.isTimeout
import brivenia.io.bondcommons.extensions.waitForTwoWayStatus
import java.util.HashMap
import java.util.Random
import java.util.concurrent.TimeoutException

/**
 * Bond communication: each command is sent to all of a Bond's connections
 * and the first response is used.
 *
 * Stateless singleton implementing CommunicationRepository. Every call resolves the Bond through
 * BondSDK, builds one BondCommand with a fresh message ID, and maps the reply into the
 * repository's types.
 *
 * Every call resolves the bond by ID, builds a BondCommand with a fresh message ID, and sends it
 * through sendCommandToAll. The result from mergeAndGetFirst then decides the returned value. The
 * bondFromID lookup runs when the method is called, not when the result is subscribed to.
 *
 * Sends group and scene commands to bonds and combines their replies.
 */
object BondCommunication: CommunicationRepository {
    private const val IDENTIFY_DURATION = 30
    /**
     * Written only by bondConfigNetwork and read by getFilteredRepositories each time a command is
     * built. A change therefore affects commands created afterwards, not Observables that already
     * exist. While true, Network connections lose every transport whose type requires internet.
     */
    internal var isInConfigNetwork = false

    override var syncThreadCount: Int = 25
    /**
     * The transports any command can use. The list is empty until setup runs. Until then
     * sendCommandToAll returns a single NoConnectionException error, and listenInAll returns no
     * feeds at all, so live streams stay silent instead of failing.
     */
    private var repositories: List<DeviceRepository> = emptyList()

    // Random four-hex-digit identifier for this session
    private var sessionID: String = String.format("%04x", UUID.randomUUID().leastSignificantBits and 0xffffL)

    /**
     * Passed unchanged to every BondSyncManager built here, in both getBondShadow and
     * syncBondShadow. Editing this list therefore changes full loads and incremental syncs alike.
     */
    private val IGNORE_TOPICS = listOf(
        "sys/wifi/scan", "sys/wifi/watchdog", "sys/upgrade",
        "sys/reset", "sys/reboot", "token", "devices/+/commands/+/tx", "devices/+/commands/+/signal",
        "api/bpup", "api/mqtt", "signal", "debug"
    )

    /**
     * Replaces the whole list in one step. Each command reads the list when its method is called,
     * so Observables created before this call keep the transports they were built with.
     */
    fun setup(repositories: List<DeviceRepository>) {
        this.repositories = repositories
    }

    /**
     * A non-null bondID turns config-network mode on and null turns it off. The flag is mirrored
     * into BondSDK and the ID is forwarded to every repository, so the SDK, this object and the
     * transports all switch together.
     */
    override fun bondConfigNetwork(bondID: String?) {
        isInConfigNetwork = bondID != null
        BondSDK.setInConfigNetwork(isInConfigNetwork)
        repositories.forEach { it.bondConfigNetwork(bondID) }
    }

    /**
     * Every ID is resolved to a Bond through BondSDK first. The same resolved list is then handed
     * to each repository, which drops any connection not in it.
     */
    override fun disconnectAllNotIn(userBonds: List<String>) {
        val bonds = userBonds.map { BondSDK.bondFromID(it) }
        repositories.forEach { it.disconnectAllNotIn(bonds) }
    }

    /**
     * Asks every repository to drop this bond and keeps whichever answer comes first; each Maybe
     * becomes an Observable so mergeAndGetFirst can race them. BondSDK.removeFoundBond is tied to
     * disposal of the returned Maybe through doOnDispose, not to its success or error.
     */
    override fun disconnect(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(repositories.map { it.disconnect(bond).toObservable() }).toMaybe()
            .doOnDispose { BondSDK.removeFoundBond(bondID) }
    }

    override fun disconnectAll(): Maybe<Boolean> {
        // The repositories' disconnectAll already return Observables. The first Boolean emitted
        // wins. If every one completes without a value, firstOrError fails the Maybe with
        // NoSuchElementException instead of completing it empty.
        return mergeAndGetFirst(repositories.map { it.disconnectAll() }).toMaybe()
    }

    override fun isOnLocalNetwork(bondID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.GET, hashMapOf())
        // Only repositories whose type is onlyOnLocalNetwork receive the token GET, so any reply
        // at all proves the Bond is reachable locally. Every error becomes false: a timeout after
        // the retries, a non-success status, or NoConnectionException when no such repository is
        // registered.
        return mergeAndGetFirst(sendCommandToAll(command) { it.type.onlyOnLocalNetwork }).map { true }.onErrorReturn { false }
    }

    override fun getToken(bondID: String): Maybe<String> {
        val bond = BondSDK.bondFromID(bondID)
        // A reply without a token maps to an empty string, which is returned to the caller but not
        // passed to bondTokenChanged. For example, a body holding only locked gives "" and leaves
        // BondSDK's token untouched.
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.GET, hashMapOf())))
            .toMaybe().map { it.body?.get("token")?.asString ?: "" }
            .doOnSuccess {if (it.isNotBlank()) BondSDK.bondTokenChanged(bondID, it)}
    }

    override fun isLocked(bondID : String): Maybe<Boolean> {
        // Reads the same token topic as getToken. The bond counts as locked only when locked is
        // the integer 1: a missing or non-integer field falls back to 0 and gives false, 1 gives
        // true, and 2 gives false.
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.GET, hashMapOf())))
            .toMaybe().doOnSuccess {
                // Any token in the reply is passed to BondSDK, so the SDK's copy stays current
                // even though this call returns only the lock flag.
                val token =  it.body?.get("token")?.asStringOrNull()
                if (token != null) {
                    BondSDK.bondTokenChanged(bondID, token)
                }
            }.map { (it.body?.get("locked")?.asIntOrNull() ?: 0) == 1 }
    }

    override fun unlock(bondID: String, pin: String?): Maybe<String> {
        // locked is always 0, and pin joins the body only when it is non-null. Unlocking without a
        // PIN therefore sends {locked: 0} alone.
        val body = hashMapOf<String, Any>("locked" to 0).apply { pin?.run { put("pin", this) } }
        val bond = BondSDK.bondFromID(bondID)
        // Once the PATCH gets a reply, getToken runs as a second request. The string returned is
        // therefore the token read after unlocking, not anything in the PATCH reply.
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.PATCH, body)))
            .toMaybe().flatMap { getToken(bondID) }
            .doOnSuccess { BondSDK.bondTokenChanged(bondID, it) }
    }

    override fun setAccountCode(bondID: String, accountCode: String?): Maybe<String> {
        // Same two-step flow as unlock: a PATCH on token with locked 0 and the optional code, then
        // a fresh getToken whose value is returned and also passed to BondSDK.
        val body = hashMapOf<String, Any>("locked" to 0).apply { accountCode?.run { put("account_code", this) } }
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.PATCH, body)))
            .toMaybe().flatMap { getToken(bondID) }
            .doOnSuccess { BondSDK.bondTokenChanged(bondID, it) }
    }

    override fun setOwnerCode(bondID: String, ownerCode: String?): Maybe<String> {
        // Body and flow match setAccountCode. The code is added only when non-null, and the token
        // read afterwards is returned.
        val body = hashMapOf<String, Any>("locked" to 0).apply { ownerCode?.run { put("account_code", this) } }
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.PATCH, body)))
            .toMaybe().flatMap { getToken(bondID) }
            .doOnSuccess { BondSDK.bondTokenChanged(bondID, it) }
    }

    override fun lock(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val body = hashMapOf<String, Any>("locked" to 1)
        // sendCommandToAll turns replies that fail isSuccess into errors. The mapped value is
        // therefore true whenever a reply arrives, and a refusal reaches the caller as
        // BondResponseException. Every later `map { it.isSuccess }` in this object behaves the
        // same way.
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.PATCH, body)))
            .toMaybe().map { it.isSuccess }
    }

    override fun scanForWifiNetworks(bondID: String): Maybe<WifiScanResponse> {
        val bond = BondSDK.bondFromID(bondID)
        val wifiScanCommand = BondCommand(bond.connectionInfo, "sys/wifi/scan", generateMessageID(), CommandMethod.GET, hashMapOf())
        // A reply with no body is parsed as an empty JsonObject instead of failing, so
        // WifiScanResponse.fromJsonObject always receives an object.
        return mergeAndGetFirst(sendCommandToAll(wifiScanCommand)).toMaybe()
            .map { WifiScanResponse.fromJsonObject(it.body ?: JsonObject()) }
    }

    override fun connectToWifi(bondID: String, ssid: String, password: String?, bssid: String?): Completable {
        val bond = BondSDK.bondFromID(bondID)
        // ssid and password pass through encodeBase64ToString before sending, while bssid is sent
        // as given. password and bssid are left out when null, so an open network with no bssid
        // sends ssid alone.
        val body = hashMapOf<String, Any>("ssid" to ssid.encodeBase64ToString()).apply {
            if (password != null) put("password", password.encodeBase64ToString())
            if (bssid != null) put("bssid", bssid)
        }
        val wifiConnectCommand = BondCommand(bond.connectionInfo, "sys/wifi/sta", generateMessageID(), CommandMethod.PUT, body)
        // ignoreElement drops the reply body. The Completable completes on any accepted reply and
        // errors on any failure, including a non-success status.
        return mergeAndGetFirst(sendCommandToAll(wifiConnectCommand)).ignoreElement()
    }

    override fun setEthernetIPInfo(
        bondID: String,
        isStaticIpSet: Boolean,
        ipAddress: String?,
        gatewayAddress: String?,
        netmask: String?,
    ): Single<BondEthernet> {
        val bond = BondSDK.bondFromID(bondID)
        // static_ip_set is always sent. ip, gw and netmask are added only when static addressing
        // is on and the value is non-null. For example, isStaticIpSet false with an address given
        // still sends just {static_ip_set: false}.
        val body = hashMapOf<String, Any>("static_ip_set" to isStaticIpSet).apply {
            if (isStaticIpSet) {
                if (ipAddress != null) put("ip", ipAddress)
                if (gatewayAddress != null) put("gw", gatewayAddress)
                if (netmask != null) put("netmask", netmask)
            }
        }
        val ethernetCommand = BondCommand(bond.connectionInfo, "sys/eth", generateMessageID(), CommandMethod.PATCH, body)
        return mergeAndGetFirst(sendCommandToAll(ethernetCommand)).map {
            // The reply body becomes an expanded TopicTreeNode under sys/eth for BondEthernet. A
            // missing body gives a node built from an empty object, not an error.
            BondEthernet(TopicTreeNode.create(bondID, "sys/eth", it.body ?: JsonObject(), null, true))
        }
    }

    override fun setWifiIPInfo(
        bondID: String,
        isStaticIpSet: Boolean,
        ipAddress: String?,
        gatewayAddress: String?,
        netmask: String?,
    ): Single<WifiStation> {
        val bond = BondSDK.bondFromID(bondID)
        // Same body rules as setEthernetIPInfo, sent to sys/wifi/sta instead of sys/eth.
        val body = hashMapOf<String, Any>("static_ip_set" to isStaticIpSet).apply {
            if (isStaticIpSet) {
                if (ipAddress != null) put("ip", ipAddress)
                if (gatewayAddress != null) put("gw", gatewayAddress)
                if (netmask != null) put("netmask", netmask)
            }
        }
        val wifiStaCommand = BondCommand(bond.connectionInfo, "sys/wifi/sta", generateMessageID(), CommandMethod.PATCH, body)
        // The reply is wrapped as an expanded node under sys/wifi/sta. The caller gets whatever
        // station fields the Bond echoed back, not the values it sent.
        return mergeAndGetFirst(sendCommandToAll(wifiStaCommand)).map {
            WifiStation(TopicTreeNode.create(bondID, "sys/wifi/sta", it.body ?: JsonObject(), null, true))
        }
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
        // dns_set is always present. dns and dns_alt follow only when isDnsSet is true and the
        // address is non-null, so turning DNS off sends {dns_set: false} even if addresses were
        // passed.
        val body = hashMapOf<String, Any>("dns_set" to isDnsSet)
        if (isDnsSet) {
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

        // Wrapped the same way as setWifiIPInfo, so both callers receive a WifiStation built from
        // the Bond's reply.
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

        // DELETE with an empty body on the station topic. The reply content is discarded by
        // ignoreElement below.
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
        // Built with null in place of an existing tree, unlike syncBondShadow, which hands over
        // the shadow's own tree. This is also the load syncBondShadow falls back to when the tree
        // has no expansion data.
        val syncer = BondSyncManager(bond.connectionInfo, "", IGNORE_TOPICS, null)
        // Only the first emission of the sync is used. If the sync ends without emitting,
        // firstElement followed by toSingle fails with NoSuchElementException. Online status is
        // set only on success; this method never sets OFFLINE.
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

        // Created once per observeBondShadow call. Every subscriber of the returned stream shares
        // it, and it survives resubscriptions by retry below.
        val dedup = LimitedHashMap<String, Boolean>(10)
        // One live feed per usable transport, each already retried forever in listenInAll. The
        // feeds are merged with errors delayed, so one transport ending does not cut the others
        // off.
        val upStream = Observable.mergeDelayError(listenInAll(bondShadow.bondID))
            .filter {
                // newMessage is read before the ID is recorded. The first copy of a message
                // passes, and later copies with the same ID, such as one notification arriving
                // over two transports, are dropped.
                val newMessage = !dedup.containsKey(it.id)
                val id = it.id
                if (id != null && !dedup.containsKey(id)) {
                    dedup[id] = true
                }
                newMessage
            }
            .filter {
                // Only notifications whose method is GET are treated as shadow updates. Every
                // other method is filtered out before the tree is touched.
                if (it.method != CommandMethod.GET.value) return@filter false
                // topic and body are asserted non-null. A notification missing either throws here,
                // which marks the shadow OFFLINE below and makes retry resubscribe.
                val topic = it.topic!!
                val node = it.body!!.asJsonObject
                // isExpanded is forced to true on the incoming node before it is merged into the
                // local tree.
                node.addProperty("isExpanded", true)
                // Apply the update only if the local tree has this topic.
                bondShadow.treeRepresentation[topic]?.update(node) ?: false
            }.map {
                // onTreeUpdated runs once for each accepted notification, then the same shadow
                // object is emitted again. Subscribers receive the caller's instance each time,
                // not a new one.
                bondShadow.onTreeUpdated()
                bondShadow
            }.doOnNext {
                // Any error that reaches this point marks the shadow OFFLINE, and retry then
                // resubscribes without limit. Each transport feed already retries on its own, so
                // the errors that get this far come from the filters above.
                it.onlineStatus = OnlineStatus.ONLINE
            }
            .doOnError { bondShadow.onlineStatus = OnlineStatus.OFFLINE }
            .retry()
        // The caller's shadow is emitted first, as it stands, and live updates follow. retry wraps
        // only upStream, so this first emission is not repeated when the feed resubscribes.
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
        // isExpanded of the first node decides the path taken. When it is null, the full
        // getBondShadow load runs instead, and a new BondShadow is returned rather than the one
        // passed in.
        val expanded: Boolean? =
            bondShadow.treeRepresentation.firstNode.isExpanded
        if (expanded == null) return getBondShadow(bondShadow.bondID)
        val bond = BondSDK.bondFromID(bondShadow.bondID)
        // The existing tree is handed to the syncer, so the sync builds on what the shadow already
        // holds.
        val syncer = BondSyncManager(
            bond.connectionInfo,
            "",
            IGNORE_TOPICS,
            bondShadow.treeRepresentation
        )
        // Each sync result is merged into the existing tree and the same shadow is returned. Only
        // the first result counts, and a sync that emits nothing fails with NoSuchElementException
        // through toSingle.
        return syncer.sync().toObservable().map {
            bondShadow.treeRepresentation.update(it)
            bondShadow
        }.firstElement().toSingle()
            .doOnSuccess {
                // isLoading is cleared whether the sync succeeds or fails, and onlineStatus
                // follows the outcome: ONLINE on success, OFFLINE on error.
                it.onlineStatus = OnlineStatus.ONLINE
                it.isLoading = false
            }
            .doOnError {
                bondShadow.onlineStatus = OnlineStatus.OFFLINE
                bondShadow.isLoading = false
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
        val body = hashMapOf<String, Any>()
        val command = BondCommand(
            bond.connectionInfo,
            "devices/" + deviceId + "/actions/" + action,
            generateMessageID(),
            CommandMethod.PUT,
            body
        )
        // argument is added only when non-null. _lock_priority 50 and _lock_expiration 0 go with
        // every action, as they do in transmitCommand and executeGroupAction.
        argument?.let { body["argument"] = it }
        body["_lock_priority"] = 50
        body["_lock_expiration"] = 0
        BondLogger.logDebug("Executing two way action: $action")
        // This is the only call in this object that sets isTwoWay. sendCommandToAll then applies
        // waitForTwoWayStatus to each transport's accepted reply, with longWait passed through
        // unchanged.
        return mergeAndGetFirst(sendCommandToAll(command, true, longWait))
            .map {
                // A reply with no body gives an empty JsonObject instead of an error, so callers
                // can always read from the result.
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
        // Same DNS rules as setWifiDNSInfo. dns_set is always sent, and the addresses only when
        // isDnsSet is true and they are non-null, here on sys/eth.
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
        // Only the non-null fields go into the PATCH body. With both name and location null the
        // body is empty, and the request is still sent.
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
        // As in lock, the result is true whenever a reply arrives, and a rejected change fails the
        // Maybe.
        return mergeAndGetFirst(sendCommandToAll(command)).map {
            it.isSuccess
        }.toMaybe()
    }

    /**
     * Changes the subtype of the device such as shades, fireplace, etc.
     */
    override fun setDeviceSubtype(bondID: String, deviceId: String, subtype: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // subtype is sent as the raw string given. The Bond's reply decides whether it is
        // accepted.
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
        // Created once per call and shared by every subscriber and every resubscription of this
        // device's feed.
        val dedup = LimitedHashMap<String, Boolean>(10)
        val deviceStateFeed = Observable.mergeDelayError(listenInAll(bondID))
            .filter {
                // Only notifications on this device's state topic pass, for example
                // devices/ab12/state for deviceID ab12. This filter runs before deduplication, so
                // IDs from other topics never take up room in the map.
                it.topic == "devices/$deviceID/state"
            }
            .filter {
                // Same first-copy rule as observeBondShadow: a message ID already recorded is
                // dropped.
                val newMessage = !dedup.containsKey(it.id)
                val id = it.id
                if (id != null && !dedup.containsKey(id)) {
                    dedup[id] = true
                }
                newMessage
            }
            .map {
                // A notification without a body is emitted as an empty JsonObject. retry
                // resubscribes the merged feed after any error, with no limit.
                it.body ?: JsonObject()
            }.retry()
        // The current state from getDeviceState comes first, and live changes follow. The feed is
        // subscribed only after that fetch succeeds. If the fetch fails, for example on a reply
        // with no body, the stream errors and never reaches the feed, because retry covers the
        // feed alone.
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
        // state is sent unchanged as the PATCH body. The Completable completes on any accepted
        // reply and errors otherwise.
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
        value: Any?
    ): Maybe<DeviceProperties> {
        // Wraps a single name/value pair, where the value may be null, so one property goes
        // through the same path as a batch update.
        val properties = hashMapOf<String, Any?>(name to value)
        return updateDeviceProperties(bondID, deviceID, properties)
    }

    override fun updateDeviceProperties(bondID: String, deviceID: String, properties: Map<String, Any?>): Maybe<DeviceProperties> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "devices/$deviceID/properties"
        // properties is copied into a new HashMap to serve as the body. The reply becomes an
        // expanded node at devices/<id>/properties, or an empty one when there is no body.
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
        // enabled is always sent. state, when given, is nested under its own key instead of being
        // merged into the top level.
        val body = hashMapOf<String, Any>("enabled" to enabled)
        if (state != null) {
            body["state"] = state
        }
        val command = BondCommand(bond.connectionInfo, path, generateMessageID(), CommandMethod.PATCH, body)
        return mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }
    }

    /**
     * Sets the display / keypad mode, sent as a PATCH to `"sys/panel"`.
     */
    override fun setKeypadMode(bondID: String, enabled: Boolean): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // Sends keypad_mode alone to sys/panel. The result is true whenever a reply arrives.
        val body: Map<String, Any> = hashMapOf("keypad_mode" to enabled)

        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, "sys/panel", generateMessageID(), CommandMethod.PATCH, body))
        ).map { it.isSuccess }
    }

    // ============================================================
    // MARK: - Device Properties
    // ============================================================

    /** Batch device-properties fetch. */
    override fun getDeviceProperties(bondID: String, deviceID: String): Maybe<DeviceProperties> {
        val bond = BondSDK.bondFromID(bondID)
        val topic = "devices/$deviceID/properties"
        // An empty reply body gives DeviceProperties built from an empty object, not an error.
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, topic, generateMessageID(), CommandMethod.GET, hashMapOf<String, String>()))
        ).map { resp ->
            val body = resp.body ?: JsonObject()
            DeviceProperties(
                TopicTreeNode.create(bondID, topic, body, null, true)
            )
        }.toMaybe()
    }

    // ============================================================
    // MARK: - Graber Provisioning
    // ============================================================
    //
    // Errors from the Graber commands are translated via GraberError.from
    // when a matching GraberError exists; otherwise the original error is
    // passed on.

    override fun getGraberSubsystemState(bondID: String): Single<GraberSubsystemState> {
        val bond = BondSDK.bondFromID(bondID)
        // A reply with no body becomes GraberError.Unknown inside map. It then passes through the
        // same onErrorResumeNext as transport errors, so callers see Graber errors for both kinds
        // of failure.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo,
                    "api/graber",
                    generateMessageID(),
                    CommandMethod.GET,
                    hashMapOf<String, String>(),
                )
            )
        ).map { resp ->
            val body = resp.body ?: throw GraberError.Unknown(-1, "Missing response body")
            GraberSubsystemState(
                TopicTreeNode.create(
                    bondID, "api/graber", body, null, true
                )
            )
        }.onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Single.error(mapped)
        }
    }

    override fun setGraberSubsystemEnabled(bondID: String, enabled: Boolean): Completable {
        val bond = BondSDK.bondFromID(bondID)
        // enabled is PATCHed to api/graber. The reply content is discarded, and any failure is
        // mapped as described above.
        val body: Map<String, Any?> = hashMapOf("enabled" to enabled)
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, "api/graber", generateMessageID(), CommandMethod.PATCH, body))
        ).map { it.isSuccess }.ignoreElement().onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Completable.error(mapped)
        }
    }

    override fun startGraberDiscovery(bondID: String, timeoutSec: Int): Completable {
        val bond = BondSDK.bondFromID(bondID)
        // timeout_sec is passed through as given. The call completes once the Bond accepts the
        // request; results are read separately with getGraberDiscoveryResults on the same topic.
        val body: Map<String, Any?> = hashMapOf("timeout_sec" to timeoutSec)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo, "api/graber/discover", generateMessageID(), CommandMethod.PATCH, body,
                )
            )
        ).map { it.isSuccess }.ignoreElement().onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Completable.error(mapped)
        }
    }

    override fun getGraberDiscoveryResults(bondID: String): Single<GraberDiscoveryResult> {
        val bond = BondSDK.bondFromID(bondID)
        val topic = "api/graber/discover"
        // GET on the discovery topic. A missing body fails with GraberError.Unknown, just as in
        // getGraberSubsystemState.
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, topic, generateMessageID(), CommandMethod.GET, hashMapOf<String, String>()))
        ).map { resp ->
            val body = resp.body ?: throw GraberError.Unknown(-1, "Missing response body")
            GraberDiscoveryResult(
                TopicTreeNode.create(
                    bondID, topic, body, null, true
                )
            )
        }.onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Single.error(mapped)
        }
    }

    override fun adoptGraberDevice(
        bondID: String,
        mac: String,
        name: String?,
        location: String?,
        subtype: String?,
        properties: Map<String, Any?>?,
    ): Single<String> {
        val bond = BondSDK.bondFromID(bondID)
        // The MAC is sent without separators, uppercased.
        val macNormalized = normalizedGraberMac(mac)
        // name, location, subtype and properties join the POST body only when non-null, so the
        // smallest request carries only the MAC.
        val body: MutableMap<String, Any?> = hashMapOf("mac" to macNormalized)
        if (name != null) body["name"] = name
        if (location != null) body["location"] = location
        if (subtype != null) body["subtype"] = subtype
        if (properties != null) body["properties"] = properties
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo, "api/graber/devices", generateMessageID(), CommandMethod.POST, body,
                )
            )
        ).map { resp ->
            val body = resp.body
            // The new device's ID is read from the reply's id field. Without it the call fails
            // with GraberError.Unknown, which GraberError.from then passes through unchanged.
            val id = body?.get("id")?.asStringOrNull()
                ?: throw GraberError.Unknown(-1, "Missing device id in 201 response")
            id
        }.onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Single.error(mapped)
        }
    }

    override fun identifyGraberMotor(bondID: String, mac: String): Completable {
        val bond = BondSDK.bondFromID(bondID)
        // Uses the same MAC normalization as adoptGraberDevice, so a MAC given with or without
        // separators addresses the same motor.
        val macNormalized = normalizedGraberMac(mac)
        val body: Map<String, Any?> = hashMapOf("mac" to macNormalized)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo, "api/graber/identify", generateMessageID(), CommandMethod.POST, body,
                )
            )
        ).map { it.isSuccess }.ignoreElement().onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Completable.error(mapped)
        }
    }

    /**
     * Strips colons, hyphens and whitespace, then uppercases the rest. For example, "a4:c1-38 0f"
     * becomes "A4C1380F". Every other character is kept, and no length or hex check is made here.
     */
    private fun normalizedGraberMac(input: String): String =
        input.filter { it != ':' && it != '-' && !it.isWhitespace() }.uppercase()

    // ============================================================
    // MARK: - Virtual Remote Control (VRC)
    // ============================================================

    /** Enable/disable VRC on a device. */
    override fun enableVRC(bondID: String, deviceID: String, enabled: Boolean): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val topic = "devices/$deviceID/vrc"
        // Sends only enabled to the device's vrc topic. The result is true whenever a reply
        // arrives.
        val body: Map<String, Any> = hashMapOf("enabled" to enabled)
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, topic, generateMessageID(), CommandMethod.PATCH, body))
        ).map { it.isSuccess }
    }

    /** Push one VRC key event. */
    override fun sendVirtualKeyEvent(
        bondID: String,
        deviceID: String,
        keyEvent: VirtualKeyEvent,
    ): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val topic = "devices/$deviceID/vrc/keystream"
        // seq, event and key are always sent. hold_ms is added only when holdMS is non-null,
        // converted with toInt.
        val body: HashMap<String, Any> = hashMapOf(
            "seq" to keyEvent.seq,
            "event" to keyEvent.event,
            "key" to keyEvent.key
        )
        keyEvent.holdMS?.let { body["hold_ms"] = it.toInt() }
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, topic, generateMessageID(), CommandMethod.PUT, body))
        ).map { it.isSuccess }
    }

    // ============================================================
    // MARK: - System
    // ============================================================

    /** Request a factory reset. */
    override fun factoryReset(bondID: String): Maybe<Boolean> = reset(bondID, "factory")

    /**
     * Factory reset that keeps the token and network settings.
     */
    override fun factoryKeepTokenNetworkReset(bondID: String): Maybe<Boolean> =
        reset(bondID, "factory_keep_token_network")

    /** Request a rescue reset. */
    override fun rescueReset(bondID: String): Maybe<Boolean> = reset(bondID, "rescue")

    /** Request a setup reset. */
    override fun setupReset(bondID: String): Maybe<Boolean> = reset(bondID, "setup")

    /**
     * Shared by the four reset entry points above. They differ only in the type string PUT to
     * sys/reset.
     */
    private fun reset(bondID: String, resetType: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val body: Map<String, Any> = hashMapOf("type" to resetType)
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, "sys/reset", generateMessageID(), CommandMethod.PUT, body))
        ).map { it.isSuccess }.toMaybe()
    }

    /** Reboot the Bond. */
    override fun reboot(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // PUT with an empty body on sys/reboot. The result is true whenever a reply arrives.
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, "sys/reboot", generateMessageID(), CommandMethod.PUT, hashMapOf<String, String>()))
        ).map { it.isSuccess }.toMaybe()
    }

    /** Read the current version. */
    override fun getVersion(bondID: String): Maybe<BondVersion> {
        val bond = BondSDK.bondFromID(bondID)
        // An empty reply body gives a BondVersion built from an empty object instead of an error.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo, "sys/version", generateMessageID(),
                    CommandMethod.GET, hashMapOf<String, String>()
                )
            )
        ).map { resp ->
            val body = resp.body ?: JsonObject()
            BondVersion(
                TopicTreeNode.create(bondID, "version", body, null, true)
            )
        }.toMaybe()
    }

    //region WifiStations
    /**
     * Returns the current Wi-Fi station configuration.
     *
     * @param bondID The identifier of the Bond.
     */
    override fun getWifiStation(bondID: String): Maybe<WifiStation> {

        val bond = BondSDK.bondFromID(bondID)
        // Only the named arguments are given, so body and any other parameters take BondCommand's
        // defaults. The same form is used by the sidekick, device and firmware getters below.
        val command = BondCommand(
                info = bond.connectionInfo,
                topic = "sys/wifi/sta",
                msgId = generateMessageID(),
                method = GET
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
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
                info = bond.connectionInfo,
                topic = "sidekicks/$sidekickID",
                msgId = generateMessageID(),
                method = GET
        )

        // The reply becomes an expanded node passed to SidekickShard together with both IDs. A
        // missing body gives an empty node.
        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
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
        // topic is appended to api/, so topic "mqtt" addresses api/mqtt. The body holds only
        // enabled.
        val data = hashMapOf(
                "enabled" to enabled
        )
        val command = BondCommand(
                info = bond.connectionInfo,
                topic = "api/$topic",
                msgId = generateMessageID(),
                method = PATCH,
                body = data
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
                info = bond.connectionInfo,
                topic = "devices/$deviceId",
                msgId = generateMessageID(),
                method = GET
        )

        // The device's basic info is wrapped in a DeviceShadow. A missing body gives an empty node
        // instead of an error.
        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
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
                info = bond.connectionInfo,
                topic = "devices/$deviceID/state",
                msgId = generateMessageID(),
                method = GET
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
                    // Unlike most getters here, a reply with no body fails the call with a plain
                    // Exception instead of yielding an empty object. observeDeviceState takes its
                    // first value from this fetch.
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

        // Each optional FirmwareVersion field is copied only when non-null and renamed where the
        // wire key differs: signature becomes sig, httpPort becomes http_port, and mcuVersion
        // becomes mcu_version. size goes through toInt.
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
                put("size", it.toInt())
            }
            // reboot is always present as 1 or 0. For example, rebootAfter false with only version
            // set sends {version, reboot: 0}.
            put("reboot", if (rebootAfter) 1 else 0)
        }

        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                info = bond.connectionInfo,
                topic = "sys/upgrade",
                msgId = generateMessageID(),
                method = PUT,
                body = params
        )

        // This is the only call here that passes retryCount, set to 6. Success means the reply
        // carries a non-negative "progress". A missing or non-integer "progress" becomes -1 and
        // reports failure, whatever the status code.
        return mergeAndGetFirst(sendCommandToAll(command, retryCount = 6L))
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
                info = bond.connectionInfo,
                topic = "sys/upgrade",
                msgId = generateMessageID(),
                method = GET
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
                    val progress = it.body?.get("progress")?.asIntOrNull() ?: -1
                    // Success here means status is exactly 200, not a non-negative progress as in
                    // upgradeFirmware and undoFirmwareUpgrade. progress still falls back to -1
                    // when it is absent or not an integer.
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
                info = bond.connectionInfo,
                topic = "sys/upgrade",
                msgId = generateMessageID(),
                method = DELETE
        )

        // DELETE on sys/upgrade. The result is true whenever a reply arrives, as in lock.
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

        val params = HashMap<String, Any>().apply {
            put("undo", 1) // indicate that we want to undo
            put("reboot", 1) // reboot with the undo
        }

        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(
                info = bond.connectionInfo,
                topic = "sys/upgrade",
                msgId = generateMessageID(),
                method = PUT,
                body = params
        )

        return mergeAndGetFirst(sendCommandToAll(command))
                .map {
                    val progress = it.body?.get("progress")?.asIntOrNull() ?: -1
                    // Judged by progress, like upgradeFirmware, but with the default retry count
                    // of sendCommandToAll.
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


        // A schedule without an owner fails at once, without contacting any bond. The owner
        // supplies both the bonds and the topic prefix.
        val owner = schedule.owner
                ?: return Observable.error(Throwable("A schedule Owner is required"))

        // One PATCH per bond in owner.bondIDs, each with its own message ID. mergeDelayError emits
        // one Boolean per bond that replies and reports an error only after every bond has
        // finished. An empty bondIDs list completes with no items.
        return owner.bondIDs
                .map {
                    val bond = BondSDK.bondFromID(it)
                    // The topic is the owner's topic plus skeds and the schedule ID. For example,
                    // owner topic devices/ab12 and schedule 9f give devices/ab12/skeds/9f.
                    val command = BondCommand(
                            info = bond.connectionInfo,
                            topic = "${owner.topic}/skeds/${schedule.id}",
                            msgId = generateMessageID(),
                            method = PATCH,
                            body = schedule.toBody()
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
        // Same per-bond fan-out as changeSchedule, with a DELETE and no body. There is one Boolean
        // per bond, and errors wait until all bonds are done.
        return owner.bondIDs
                .map {
                    val bond = BondSDK.bondFromID(it)
                    val command = BondCommand(
                            info = bond.connectionInfo,
                            topic = "${owner.topic}/skeds/$scheduleID",
                            msgId = generateMessageID(),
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

        // The _id is fixed before the per-bond loop, so every bond gets the same schedule ID. It
        // is either the caller's scheduleID or one 16-hex-digit value from generateRandomObjectID.
        val dataMap = hashMapOf<String, Any>(
                "_id" to (scheduleID ?: generateRandomObjectID()),
                "enabled" to true,
                "mark" to time.mark.value,
                "seconds" to time.secondsFromMark,
                "days_of_week" to repeat.toBooleanList())
        // action and argument are added only when non-null. The same map then serves as the body
        // for every bond.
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
                            info = bond.connectionInfo,
                            topic = "${owner.topic}/skeds",
                            msgId = generateMessageID(),
                            method = POST,
                            body = dataMap)

                    mergeAndGetFirst(sendCommandToAll(command))
                            .map {
                                // Each bond's reply yields its _id, or an empty string when it is
                                // missing. The stream emits one ID per bond that replied.
                                it.body?.get("_id")?.asStringOrNull() ?: ""
                            }
                            .toObservable()
                }
                .run {
                    Observable.mergeDelayError(this)
                }
    }
    //endregion

    override fun setTimezone(bondID: String, timezone: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // timezone is PATCHed as tz on sys/time. The result is true whenever a reply arrives.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "sys/time",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf("tz" to timezone)
                )
            )
        ).map { it.isSuccess }
    }

    override fun setGridLocation(bondID: String, gridCode: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // gridCode is sent as grid on sys/time, the same topic that setTimezone and updateUnixTime
        // use, each with its own single key.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "sys/time",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf("grid" to gridCode)
                )
            )
        ).map { it.isSuccess }
    }

    override fun setGridLocation(bondID: String, latitude: Double, longitude: Double): Single<Boolean> {
        // The coordinates are converted by GridLocationHelper and sent through the string
        // overload, so both overloads write the same grid key.
        val gridCode = GridLocationHelper.locationToGrid(latitude, longitude)
        return setGridLocation(bondID, gridCode)
    }

    override fun updateUnixTime(bondID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // The phone's clock is sent as whole seconds, milliseconds divided by 1000 with integer
        // division. For example, 5250 ms gives 5.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "sys/time",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf("unix_time" to System.currentTimeMillis() / 1000)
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
        val args = hashMapOf<String, Any?>()
        name?.let { args["name"] = it }
        label?.let { args["label"] = it }
        // type, properties and template are sent only for a non-zero channel. For channel 0 only
        // name, label and enabled can change, so channel 0 with a type given sends no type.
        if (channel != 0) {
            type?.let { args["type"] = it.value }
            properties?.let { args["properties"] = it }
            template?.let { args["template"] = it }
        }
        enabled?.let { args["enabled"] = it }
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "channels/$channel",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = args
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun setMateBrightness(mateID: String, brightness: Int?): Maybe<Boolean> {
        // mateID is used both to resolve the Bond and in the sidekick topic. A null brightness is
        // still placed in the body.
        val bond = BondSDK.bondFromID(mateID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "sidekicks/$mateID",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf("brightness" to brightness)
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun identify(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        // PATCH on sys/indicate with an identify value. The result is true whenever a reply
        // arrives.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "sys/indicate",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf("identify" to 30)
                )
            )
        ).toMaybe().map { it.isSuccess }
    }

    override fun getBondInfo(bondID: String): Maybe<BondInfo> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "bond",
                    msgId = generateMessageID(),
                    method = CommandMethod.GET,
                    body = hashMapOf()
                )
            )
        ).map { response ->
            BondInfo(
                initialNode = TopicTreeNode.create(bondID, "bond", response.body ?: JsonObject(), null, true)
            )
        }.onErrorResumeNext {
            // On failure, the first error from bondErrors replaces the original. When that list is
            // empty, the original error is kept.
            Single.error(it.bondErrors.firstOrNull() ?: it)
        }.toMaybe()
    }

    override fun changeBondInfo(bondID: String, name: String?, location: String?): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val args = hashMapOf<String, Any?>()
        name?.let { args["name"] = it }
        location?.let { args["location"] = it }
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "bond",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = args
                )
            )
        ).map { true }.onErrorResumeNext {
            // Returns true on any reply without reading its body. Errors are unwrapped through
            // bondErrors exactly as in getBondInfo.
            Single.error(it.bondErrors.firstOrNull() ?: it)
        }.toMaybe()
    }

    override fun getBridgeInfo(bondID: String): Maybe<BridgeInfo> {
        val bond = BondSDK.bondFromID(bondID)
        // Unlike getBondInfo, errors pass through unchanged. A missing body gives an empty
        // BridgeInfo node.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "bridge",
                    msgId = generateMessageID(),
                    method = CommandMethod.GET,
                    body = hashMapOf()
                )
            )
        ).map { response ->
            BridgeInfo(
                initialNode = TopicTreeNode.create(bondID, "bridge", response.body ?: JsonObject(), null, true)
            )
        }.toMaybe()
    }

    override fun changeBridgeInfo(bondID: String, name: String?, location: String?): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val args = hashMapOf<String, Any?>()
        name?.let { args["name"] = it }
        location?.let { args["location"] = it }
        // Only the non-null name and location are sent, so with both null an empty PATCH goes to
        // bridge.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "bridge",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = args
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun changeComplianceRegion(bondID: String, complianceRegion: ComplianceRegion): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // The region's value, not the enum itself, is sent as compliance_region on sys/locale.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "sys/locale",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf(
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
                    info = bond.connectionInfo,
                    topic = "sys/locale",
                    msgId = generateMessageID(),
                    method = CommandMethod.GET,
                    body = hashMapOf()
                )
            )
        ).map { response ->
            BondLocale(
                initialNode = TopicTreeNode.create(bondID, "sys/locale", response.body ?: JsonObject(), null, true)
            )
        }.onErrorReturn {
            // A 4xx response falls back to an empty locale
            if ((it as? BondResponseException)?.statusCode?.toInt() in 400..499) {
                BondLocale(
                    initialNode = TopicTreeNode.create(bondID, "sys/locale", JsonObject(), null, true)
                )
            } else {
                // Every other error is rethrown, including errors that are not
                // BondResponseException and so carry no status. For example, 404 yields an empty
                // locale and 503 fails the call.
                throw it
            }
        }.toMaybe()
    }

    override fun setBluelightBrightness(bondID: String, brightness: Int): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        // Sent as bluelight on the bridge topic, the same topic changeBridgeInfo uses.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "bridge",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf("bluelight" to brightness)
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun scanForSignals(bondID: String, frequencyInKHz: Int?, modulation: RFModulation?): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // freq and modulation are sent only when given. With neither, the PUT goes to signal/scan
        // with an empty body.
        val args = hashMapOf<String, Any?>()
        frequencyInKHz?.let { args["freq"] = it }
        modulation?.let { args["modulation"] = it }
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "signal/scan",
                    msgId = generateMessageID(),
                    method = CommandMethod.PUT,
                    body = args
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun cancelSignalScan(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        // DELETE on the same signal/scan topic that scanForSignals PUTs to. The result is true
        // whenever a reply arrives.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "signal/scan",
                    msgId = generateMessageID(),
                    method = CommandMethod.DELETE,
                    body = hashMapOf()
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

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

        // Progress of the scan started by scanForSignals. A missing body is parsed as an empty
        // object.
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

        // Reads signal/scan/signal. A missing body is parsed as an empty object instead of
        // failing.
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

        // name, location and the type's value are always sent, and subtype's value only when
        // given.
        val body = hashMapOf<String, Any>(
            "name" to name,
            "location" to location,
            "type" to type.value
        )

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

        // The new device's ID is taken from _id. A reply without it fails the Maybe with
        // NullPointerException from the !! operator.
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

        // Creates the device from a template instead of a type. properties and subtype are added
        // only when non-null.
        val body = hashMapOf<String, Any>(
            "name" to name,
            "location" to location,
            "template" to template
        )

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

        // Same _id extraction as createDevice, with the same NullPointerException when the field
        // is absent.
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

        // DELETE with an empty body on devices/<id>. The result is true whenever a reply arrives.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.isSuccess }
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

        // The path is joined with slashes. For example, device ab12 and command c3 give
        // devices/ab12/commands/c3.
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

        // The reply must carry a body that DeviceCommand.fromJson accepts for this commandID.
        // Otherwise the Single fails with a plain Exception.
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

        // name and action are always sent, and so are icon and button_type below. argument and
        // category_name are added only when non-null.
        val body = hashMapOf<String, Any>(
            "name" to command.name,
            "action" to command.action,
        )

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

        // The POST's _id becomes the command ID. With useScan true, storeSignalInCommand then PUTs
        // use_scan on the new command and the same ID is returned. A failure of that second
        // request fails the whole call even though the command was already created.
        return mergeAndGetFirst(sendCommandToAll(bondCommand))
            .map { it.body?.get("_id")?.asStringOrNull()!! }
            .flatMapMaybe { commandId ->
                if (useScan == true) storeSignalInCommand(bondID, deviceID, commandId)
                    .map { commandId } else Maybe.just(commandId) }
    }

    private fun storeSignalInCommand(
        bondID: String,
        deviceID: String,
        commandID: String
    ): Maybe<RFScanResult> {
        val bond = BondSDK.bondFromID(bondID)

        // use_scan true goes to the command's signal topic. The reply is parsed as RFScanResult,
        // and createCommand uses it only for sequencing.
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
            .map { it.isSuccess }
            .toMaybe()
    }

    override fun reloadCommandsDefaults(
        bondID: String,
        deviceID: String
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        // Builds devices/<id>/reload, which receives a PUT with an empty body.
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
            .map { it.isSuccess }
            .toMaybe()
    }

    override fun transmitCommand(
        bondID: String,
        deviceID: String,
        commandID: String
    ): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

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

        // Not sent as two-way, unlike executeAction, so the result is true as soon as any
        // transport accepts the transmit.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.isSuccess }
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

        // Both the body and the parsed command are asserted non-null. A missing body, or one
        // fromJson cannot read, fails with NullPointerException.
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

        // Every body key except _ and __ is taken as a command ID. For example, keys _, a1 and b2
        // give two IDs.
        return mergeAndGetFirst(sendCommandToAll(command))
            .map { it.body?.keySet()?.filter { key -> key != "_" && key != "__" } }
            .flatMap { commandIDs ->
                val commands = commandIDs.map { commandID ->
                    getCommand(bondID, deviceID, commandID).toObservable()
                }
                // Each ID is fetched with its own getCommand. The list follows completion order,
                // not key order, and merge without delayed errors fails the whole list as soon as
                // one fetch fails.
                Observable.merge(commands).toList()
            }.toMaybe()
    }

    override fun startBackup(
        bondID: String,
        host: String,
        port: String,
        path: String,
    ): Single<BackupResponse> {
        // timestamp is the current time in milliseconds, as a string. The port goes under
        // http_port exactly as the string given.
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
                    info = BondSDK.bondFromID(bondID).connectionInfo,
                    topic = "sys/backup",
                    msgId = generateMessageID(),
                    method = CommandMethod.PUT,
                    body = body
                ),
                filterRepositories = { it.type.onlyOnLocalNetwork })
        ).map { response -> BackupResponse.fromJsonObject(response.body) }
    }

    /**
     * Same GET on sys/backup as getBackupRestoreStatus; only the parsing of the reply differs.
     */
    override fun getBackupStatus(bondID: String): Single<BackupResponse> = mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = BondSDK.bondFromID(bondID).connectionInfo,
                    topic = "sys/backup",
                    msgId = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                ),
            )
        ).map { response -> BackupResponse.fromJsonObject(response.body) }

    /**
     * Reads the same topic as getBackupStatus and parses the reply as RestoreBackupResponse.
     */
    override fun getBackupRestoreStatus(bondID: String): Single<RestoreBackupResponse> =
        mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = BondSDK.bondFromID(bondID).connectionInfo,
                    topic = "sys/backup",
                    msgId = generateMessageID(),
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
        // Like startBackup, only transports with onlyOnLocalNetwork are used. restore 1 and the
        // filename are sent in place of backup and timestamp.
        val body = hashMapOf<String, Any>(
            "host" to host,
            "path" to path,
            "http_port" to port,
            "restore" to 1,
            "filename" to filename
        )
        return mergeAndGetFirst(
            sendCommandToAll(
                command = BondCommand(
                    info = BondSDK.bondFromID(bondID).connectionInfo,
                    topic = "sys/backup",
                    msgId = generateMessageID(),
                    method = CommandMethod.PUT,
                    body = body
                ), filterRepositories = { it.type.onlyOnLocalNetwork })
        ).map { response -> RestoreBackupResponse.fromJsonObject(response.body) }
    }

    override fun getTransformerInfo(bondID: String): Maybe<TransformerInfo> {
        // A missing reply body gives an empty TransformerInfo node instead of an error.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = BondSDK.bondFromID(bondID).connectionInfo,
                    topic = "transformer",
                    msgId = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map { response ->
            TransformerInfo(
                TopicTreeNode.create(
                    bondID, "transformer", response.body ?: JsonObject(), null, isExpanded = true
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
        // Only non-null arguments enter the body, so each call changes just the fields given.
        val body = HashMap<String, Any?>()
        name?.let { body["name"] = it }
        location?.let { body["location"] = it }
        // tap_mode is sent as the list of TapMode values, keeping the caller's order.
        tapMode?.let { list -> body["tap_mode"] = list.map { it.value } }
        currentLimitWarningMa?.let {
            body["cur_limit_warning_ma"] = it
        }
        currentLimitShutdownMa?.let {
            body["cur_limit_shutdown_ma"] = it
        }
        commissionMode?.let { body["commission_mode"] = it }

        val command = BondCommand(
            info = bond.connectionInfo,
            topic = "transformer",
            msgId = generateMessageID(),
            method = CommandMethod.PATCH,
            body = body
        )
        return mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }.toMaybe()
    }

    /**
     * Delegates to updateTransformer with only commissionMode set, so the PATCH body is
     * {commission_mode: true}.
     */
    override fun startCommissioning(bondID: String): Maybe<Boolean> =
        updateTransformer(bondID, null, null, null, null, null, true)

    override fun resetTransformer(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // DELETE with an empty body on transformer. The result is true whenever a reply arrives.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "transformer",
                    msgId = generateMessageID(),
                    method = CommandMethod.DELETE,
                    body = HashMap()
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun getPort(bondID: String, portID: String): Maybe<Port> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "ports/$portID"
        // A missing body gives an empty Port node under ports/<id>.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = path,
                    msgId = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map { Port(TopicTreeNode.create(bondID, path, it.body ?: JsonObject(), null, isExpanded = true)) }
            .toMaybe()
    }

    override fun getPortsMeta(bondID: String): Single<BondPortsMeta> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "ports/_meta"
        // The _meta entry under ports is read and wrapped as BondPortsMeta. Unlike getPort, this
        // returns a Single.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = path,
                    msgId = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map {
            BondPortsMeta(
                TopicTreeNode.create(bondID, path, it.body ?: JsonObject(), null, isExpanded = true)
            )
        }
    }

    /**
     * Only non-null arguments become keys, with aura_mode taken as the enum's value. All-null
     * input gives an empty map, which patchPort still sends.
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
                    info = bond.connectionInfo,
                    topic = path,
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = body
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun refreshCommissionTestKeepAlive(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // Sends commission_test_keepalive true to transformer. Each call is a single PATCH;
        // nothing here repeats it.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "transformer",
                    msgId = generateMessageID(),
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
        subtype?.let { deviceInfo["subtype"] = it }
        // The device fields are nested under commission_device_info, with subtype included only
        // when given.
        val body = hashMapOf<String, Any>(
            "commission_device_info" to deviceInfo
        )

        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "transformer",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = body
                )
            )
        ).map { it.isSuccess }.toMaybe()
    }

    override fun getSidekickRemotesInfo(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)
        // The reply body is parsed by RemotesInfo.fromJson. A missing body or a null parse result
        // fails with NullPointerException.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "devices/$deviceID/sidekick",
                    msgId = generateMessageID(),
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
        // Opens the learn window by PATCHing learn_window_open true on the device's sidekick
        // topic, with the same parsing as getSidekickRemotesInfo.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "devices/$deviceID/sidekick",
                    msgId = generateMessageID(),
                    method = CommandMethod.PATCH,
                    body = hashMapOf(
                        "learn_window_open" to true
                    )
                )
            )
        ).map { response -> response.body?.let { RemotesInfo.fromJson(it) }!! }.toMaybe()
    }

    override fun stopSidekickDeviceAssociation(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)

        // Closes the learn window by sending learn_window_open false on the same topic.
        val observables = sendCommandToAll(
            BondCommand(
                info = bond.connectionInfo,
                topic = "devices/$deviceID/sidekick",
                msgId = generateMessageID(),
                method = CommandMethod.PATCH,
                body = hashMapOf("learn_window_open" to false)
            )
        )

        return mergeAndGetFirst(observables).map { response ->
            response.body?.let { RemotesInfo.fromJson(it) }!!
        }.toMaybe()
    }

    override fun removeSidekickFromDevice(bondID: String, deviceID: String, address: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)

        // DELETE carries the remote's address in the body to choose which remote is removed.
        val observables = sendCommandToAll(
            BondCommand(
                info = bond.connectionInfo,
                topic = "devices/$deviceID/sidekick",
                msgId = generateMessageID(),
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
        // pattern is added only when given. learn_window_open is always true here.
        pattern?.let { startLearnBody["pattern"] = pattern }

        val observables = sendCommandToAll(
            BondCommand(
                info = bond.connectionInfo,
                topic = "sidekicks/_learn",
                msgId = generateMessageID(),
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

        // GET on sidekicks/_learn. The reply must carry a body that SidekickLearnResponse.fromJson
        // can parse, or the call fails with NullPointerException.
        val observables = sendCommandToAll(
            BondCommand(
                info = bond.connectionInfo,
                topic = "sidekicks/_learn",
                msgId = generateMessageID(),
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

        // PATCHes learn_window_open false on sidekicks/_learn, with the same parsing as
        // startSidekickLink.
        val observables = sendCommandToAll(
            BondCommand(
                info = bond.connectionInfo,
                topic = "sidekicks/_learn",
                msgId = generateMessageID(),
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
        // _id is always sent, and name and location only when given.
        val hashMap = hashMapOf<String, Any>()
        hashMap["_id"] = sidekickID
        name?.let { hashMap["name"] = name }
        location?.let { hashMap["location"] = location }
        val bondCommand = BondCommand(
            info = bond.connectionInfo,
            topic = "sidekicks",
            msgId = generateMessageID(),
            method = CommandMethod.POST,
            body = hashMap
        )

        val observables = sendCommandToAll(bondCommand)

        return mergeAndGetFirst(observables).map { it.isSuccess }.toMaybe()
    }

    override fun removeSidekick(bondID: String, sidekickID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // DELETE with an empty body on sidekicks/<id>. The result is true whenever a reply
        // arrives.
        val bondCommand = BondCommand(
            info = bond.connectionInfo,
            topic = "sidekicks/$sidekickID",
            msgId = generateMessageID(),
            method = CommandMethod.DELETE,
            body = HashMap<String, Any>()
        )

        val observables = sendCommandToAll(bondCommand)

        return mergeAndGetFirst(observables).map { it.isSuccess }.toMaybe()
    }

    override fun removeSidekickShadow(sidekickShadow: SidekickShadow): Maybe<Boolean> {
        // reduce without a seed gives an empty Maybe when the sidekick has no bond shadows. An
        // error from any DELETE surfaces only after all of them finish.
        return sidekickShadow.bondShadows
            .map { bondShadow: BondShadow ->
                if (bondShadow.bondID == sidekickShadow.id) {
                    // A bond shadow whose bond ID equals the sidekick's own ID gets no DELETE and
                    // counts as true.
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
                    info = bond.connectionInfo,
                    topic = "sidekicks/$sidekickID/properties",
                    msgId = generateMessageID(),
                    method = CommandMethod.GET,
                    body = HashMap()
                )
            )
        ).map {
            // A reply without a body fails with a plain Exception, as in getSidekickState.
            it.body ?: throw Exception()
        }
    }

    override fun updateSidekickProperties(
        bondID: String,
        sidekickID: String,
        properties: Map<String, Any?>
    ): Single<JsonObject> {
        val bond = BondSDK.bondFromID(bondID)

        // properties is copied into a new HashMap for the body. The reply body is returned as is,
        // and a missing body fails the Single.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "sidekicks/$sidekickID/properties",
                    msgId = generateMessageID(),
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
                    info = bond.connectionInfo,
                    topic = "sidekicks/$sidekickID/state",
                    msgId = generateMessageID(),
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
                    info = bond.connectionInfo,
                    topic = "sidekicks/$sidekickID/test",
                    msgId = generateMessageID(),
                    method = CommandMethod.PUT,
                    body = eventMap
                )
            )
        ).map {
            // Success means status exactly 200, not just any accepted reply.
            it.status == 200
        }
    }

    /**
     * POSTs a complete sidekick carrying _id, name and location, plus mode and any link maps
     * converted with toJsonObject. It returns the reply's _id and fails with NullPointerException
     * when that is absent. Callers compare the returned ID with the requested one to get a
     * Boolean.
     */
    private fun createSidekickShard(
        bondID: String,
        sidekickID: String,
        name: String,
        location: String,
        mode: SidekickKeySetMode? = null,
        channelLinks: HashMap<Int, List<JsonObject?>>? = null,
        keyLinks: HashMap<Int, List<JsonObject?>>? = null,
        eventLinks: HashMap<Int, List<JsonObject?>>? = null
    ): Single<String> {
        val bond = BondSDK.bondFromID(bondID)
        val sidekickShard = HashMap<String, Any?>()

        sidekickShard["_id"] = sidekickID
        sidekickShard["name"] = name
        sidekickShard["location"] = location
        mode?.let { sidekickShard["mode"] = it.value }
        channelLinks?.let { sidekickShard["chan_links"] = it.toJsonObject() }
        keyLinks?.let { sidekickShard["key_links"] = it.toJsonObject() }
        eventLinks?.let { sidekickShard["event_links"] = it.toJsonObject() }

        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    info = bond.connectionInfo,
                    topic = "sidekicks",
                    msgId = generateMessageID(),
                    method = CommandMethod.POST,
                    body = sidekickShard
                )
            )
        )
            .map {
                it.body?.get("_id")?.asStringOrNull()!!
            }
    }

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
            // One empty JsonObject goes in for each link already on the channel, so list positions
            // match. For example, channel 2 with links A and B, adding C and A, sends [{}, {}, C's
            // entry], because A is already present.
            channelLinks[channel]?.forEach { _ -> chanLinks.add(JsonObject()) }
            chanLinks
        } ?: arrayListOf()
        // Include the new links, filter out existing links from sidekick object
        val newLinks = linkActors
            .filter { linkActor -> sidekick.channelLinks?.get(channel)?.none { chanLink -> chanLink.actor.toString() == linkActor.toString() } ?: true }
            .mapNotNull { actor -> hashMapOf(actor.type.value to actor.actorID.id).toJsonObject() }
        // Existing links are matched against new actors by comparing actor.toString(). Each new
        // entry maps the actor type's value to its ID, {<type value>: <actor ID>}.
        links.addAll(newLinks)

        // chan_links is keyed by channel number and holds only this channel's list.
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
        return response.map { it.isSuccess }.toMaybe()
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
        // Actors are grouped by bond. For example, actor A on b1 and actor B on b1 and b2 give b1
        // → [A, B] and b2 → [B]. A bond already in the shadow is updated, and any other bond gets
        // a new shard.
        val existingBondIDs = sidekickShadow.bondShadows.map { it.bondID }
        // Update or create by bond ID
        val responses = mapBondIDLink.map { (bondID, actors) ->
            if (existingBondIDs.contains(bondID)) {
                // first cannot fail here, because existingBondIDs comes from the same list. A bond
                // shadow that has no shard for this sidekick yields false instead of an error.
                val sidekickToUpdate = sidekickShadow.bondShadows
                    .first { it.bondID == bondID }
                    .sidekicks[sidekickShadow.id]
                sidekickToUpdate?.let {
                    addSidekickChannelLinks(bondID, it, channel, actors)
                }?.toObservable() ?: Observable.just(false)
            } else {
                // A bond without the sidekick gets a complete shard holding the channel's links.
                // name falls back to the sidekick ID, and location to "Default Location".
                val links: List<JsonObject?> = actors.map {
                    val map = hashMapOf(it.type.value to it.actorID.id).toJsonObject()
                    map
                }.toList()
                val link = hashMapOf(channel to links)
                val name = sidekickShadow.name ?: sidekickShadow.id
                val locationID = sidekickShadow.location ?: "Default Location"
                // True only when the Bond echoes back the same _id that was requested.
                createSidekickShard(bondID, sidekickShadow.id, name, locationID, sidekickShadow.mode, channelLinks = link)
                    .map { it == sidekickShadow.id }
                    .toObservable()
            }
        }
        // reduce without a seed gives an empty Maybe when linkActors is empty and false if any
        // bond returned false. An error from any bond surfaces only after all of them finish.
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
            // Placeholders work as in addSidekickChannelLinks: one empty object for each link
            // already on this key, keeping positions.
            keyLinks[key]?.forEach { _ -> keyLinkArray.add(JsonObject()) }
            keyLinkArray
        } ?: arrayListOf()
        val existingLinks = sidekick.keyLinks?.get(key) ?: emptyList()
        // Include the new links, filter out existing links from sidekick object
        val newLinks = linkActors
            .filter { linkActor ->
                val newLink = SidekickKeyLink(event, linkActor, action?.value, argument)
                // Duplicates are judged by full SidekickKeyLink equality. The same actor with a
                // different event, action or argument therefore counts as a new link.
                existingLinks.none { keyLink -> keyLink == newLink }
                }
            .mapNotNull { actor ->
                val keyLink: HashMap<String, Any> = if (actor.type == BondActor.Type.CHANNEL) hashMapOf(actor.type.value to actor.actorID.id.toInt(), "event" to event.value)
                                else hashMapOf(actor.type.value to actor.actorID.id, "event" to event.value)
                // For CHANNEL actors the ID is sent as an integer, and for other types as the
                // string. action's value and argument follow only when given. For example, a
                // channel actor "3" gives {<type value>: 3, event: <event value>}.
                action?.let { keyLink["action"] = it.value }
                argument?.let { keyLink["argument"] = it }
                keyLink.toJsonObject()
            }
        links.addAll(newLinks)

        // key_links is keyed by the key number and holds only this key's list.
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
        return response.map { it.isSuccess }.toMaybe()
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
                // For bonds without the sidekick, each actor's link is built here with its event,
                // action and argument, then placed in a new shard under this key.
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
        // Same join as addSidekickShadowChannelLinks: an empty Maybe with no bonds, and false if
        // any bond returned false.
        return Observable.mergeDelayError(responses).reduce(Boolean::and)
    }
    override fun removeSidekickShadowChannelLink(
        sidekickShadow: SidekickShadow,
        channel: Int,
        linkActor: BondActor
    ): Maybe<Boolean> {
        // Only bond shadows whose bond is among the actor's bondIDs are touched. Any of them
        // lacking a shard for this sidekick gives false.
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
            // An entry matches when both the actor type and the ID equal linkActor's. For example,
            // links [A, B] with B removed send [{}, null].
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
        return response.map { it.isSuccess }.toMaybe()
    }

    override fun removeSidekickShadowKeyLink(sidekickShadow: SidekickShadow, key: Int, keyLink: SidekickKeyLink): Maybe<Boolean> {
        // Only bonds named by the link's actor receive a request. A bond shadow with no shard for
        // this sidekick counts as false.
        return sidekickShadow.bondShadows.filter {
            keyLink.actor.bondIDs.contains(it.bondID)
        }.map { bondShadow ->
            val shard = bondShadow.sidekicks[sidekickShadow.id]
            if (shard != null) {
                removeSidekickKeyLink(bondShadow.bondID, shard, key, keyLink).toObservable()
            } else {
                Observable.just(false)
            }
        }.let {
            Observable.mergeDelayError(it)
        }.reduce(Boolean::and)
    }

    override fun removeSidekickKeyLink(bondID: String, sidekick: SidekickShard, key: Int, keyLink: SidekickKeyLink): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)

        val parameters = HashMap<String, Any>()

        // The matching link is sent as null, every other link as an empty object
        ArrayList<JsonObject?>().also { keyLinksList ->
            sidekick.keyLinks?.get(key)?.forEach {
                // Matching uses full SidekickKeyLink equality. A key with no links sends an empty
                // list under that key.
                if (it == keyLink) {
                    keyLinksList.add(null)
                } else {
                    keyLinksList.add(JsonObject())
                }
            }

            parameters["key_links"] = HashMap<Int, List<JsonObject?>>().also { it[key] = keyLinksList }
        }

        return BondCommand(bond.connectionInfo, "sidekicks/${sidekick.id}",
            generateMessageID(), CommandMethod.PATCH,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }.toMaybe()
        }
    }

    override fun addSidekickShadowEventLink(sidekickShadow: SidekickShadow, key: Int, eventLink: SidekickEventLink): Single<Boolean> {
        // distinct means a bond listed twice by the actor gets one request.
        val actorBondIDs = eventLink.actor.bondIDs.distinct()
        val existingBonds = sidekickShadow.bondShadows.map { it.bondID }

        // reduce with seed true gives a Single that is true when actorBondIDs is empty. Otherwise
        // it is false if any bond's result is false, known once all have finished.
        return Observable
            .mergeDelayError(actorBondIDs.map { bondID ->
                if (bondID in existingBonds) {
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

            // If the link has no JSON form nothing is appended, and only the placeholders for
            // existing links are sent.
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
                // Kept links are sent as their own JSON, not as the empty objects
                // removeSidekickKeyLink uses, and the matching one becomes null. For example, [L1,
                // L2] with L2 removed sends [L1's JSON, null].
                if (it == eventLink) {
                    eventLinksList.add(null)
                } else {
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
        // Only bonds named by the event link's actor are asked. The seed true makes the result
        // true when none match.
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

        name?.let {
            parameters["name"] = name
        }

        location?.let {
            parameters["location"] = location
        }


        // With both name and location null, an empty PATCH is still sent to sidekicks/<id>.
        return BondCommand(bond.connectionInfo, "sidekicks/$sidekickID",
            generateMessageID(), CommandMethod.PATCH,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map { it.isSuccess }.toMaybe()
        }
    }

    override fun changeSidekickShadowInfo(sidekickShadow: SidekickShadow, name: String?, location: String?): Maybe<Boolean> {
        // Sent to every bond shadow of the sidekick. reduce without a seed gives an empty Maybe
        // when there are none.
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
                // Same RemotesInfo parsing as the sidekick remote calls, here on
                // devices/<id>/addr.
                it.body?.let { body -> RemotesInfo.fromJson(body) }!!
            }.toMaybe()
        }
    }

    override fun startSBBLearnRemote(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)

        val parameters = HashMap<String, Any>()
        parameters["learn_window_open"] = true

        // Opens the remote learn window on the device's addr topic. The reply must parse as
        // RemotesInfo.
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

        // Closes the learn window that startSBBLearnRemote opened, on the same topic.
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
        parameters["addr"] = address

        // DELETE with the address in the body removes one remote.
        return BondCommand(bond.connectionInfo, "devices/$deviceID/addr",
            generateMessageID(), CommandMethod.DELETE,
            parameters).let { command ->
            mergeAndGetFirst(sendCommandToAll(command)).map {
                it.body?.let { body -> RemotesInfo.fromJson(body) }!!
            }.toMaybe()
        }
    }

    // region Specific Bond
    override fun restoreFactorySBBRemote(bondID: String, deviceID: String): Maybe<RemotesInfo> {
        val bond = BondSDK.bondFromID(bondID)
        // DELETE on addr with an empty body, whereas removeSBBRemote names an address. Both body
        // and parse result are asserted non-null.
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "devices/$deviceID/addr",
            generateMessageID(),
            CommandMethod.DELETE,
            hashMapOf()))).map { RemotesInfo.fromJson(it.body!!)!! }.toMaybe()
    }

    // endregion

    // region Groups
    override fun createGroup(name:String, deviceIDs:List<UniqueDeviceID>?, groupID: String?): Observable<String>{
        // Devices are grouped by their bond. For example, d1 and d2 on b1 and d3 on b2 give two
        // shards.
        var deviceMap = deviceIDs?.groupBy { it.bondID }
        // The ID is chosen once, so every bond's shard shares the same group ID.
        val gID = groupID ?: generateRandomObjectID()
        // Emits each bond's returned _id. Null deviceIDs means no shard at all, and the Observable
        // completes empty.
        return Observable.mergeDelayError(deviceMap?.map { createGroupShard(it.key, name, it.value, gID).toObservable() }.orEmpty())
    }

    private fun createGroupShard(bondID:String, name:String, deviceIDs:List<UniqueDeviceID>?, groupID: String?): Single<String>{
        val bond = BondSDK.bondFromID(bondID)
        val data = hashMapOf<String, Any?>("name" to name)
        // devices holds only device IDs, because the bond is implied by where the command goes.
        // _id is added only when a group ID is given.
        if(deviceIDs != null){
            data["devices"] = deviceIDs.map { it.deviceID }
        }
        if(groupID != null){
            data["_id"] = groupID
        }
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "groups",
            generateMessageID(),
            CommandMethod.POST,
            data))).map { it.body?.get("_id")?.asStringOrNull()!! }
    }

    override fun renameGroup(deviceGroup: DeviceGroup, name: String): Observable<Boolean> {
        // A GroupShard is renamed on its own bond, and a GroupShadow on every one of its bond
        // shadows under one shared message ID. Any other DeviceGroup is reported to BondLogger and
        // fails with BondRequestInvalidError.
        return if(deviceGroup is GroupShard){
            renameGroup(deviceGroup.bondID, deviceGroup.id, name, generateMessageID()).toObservable()
        } else if(deviceGroup is GroupShadow) {
            val groupID = deviceGroup.id
            val msgID = generateMessageID()
            Observable.mergeDelayError(deviceGroup.bondShadows.map { renameGroup(it.bondID, groupID, name, msgID).toObservable() })
        } else {
            // Element 0 of a fresh Throwable's stack trace is this method's own frame, which gives
            // the file and line for the report.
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
            // Same dispatch as renameGroup: one message ID shared by the DELETE sent to every bond
            // of a GroupShadow.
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
        // POST on the group topic with a single device ID under device.
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "groups/$groupID",
            generateMessageID(),
            CommandMethod.POST,
            hashMapOf("device" to deviceID)))).map { it.isSuccess }
    }

    override fun addMultipleDeviceToGroup(bondID: String, groupID: String, deviceIDs: List<String?>): Single<Boolean>{
        val bond = BondSDK.bondFromID(bondID)
        // The list is sent under devices exactly as given, null entries included.
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo,
            "groups/$groupID",
            generateMessageID(),
            CommandMethod.POST,
            hashMapOf("devices" to deviceIDs)))).map { it.isSuccess }
    }

    override fun replaceGroupDevices(groupShadow: GroupShadow, deviceIDs: List<UniqueDeviceID>): Observable<Map<String, String>> {
        // sort IDs that need to be added per bond
        val bondDeviceMap = deviceIDs.groupBy { it.bondID }
        val groupBondIDs = groupShadow.bondShadows.map { it.bondID }
        // Wrapping in just(...).flatMap defers all work until subscription. The two flatMaps run
        // in order, so the PATCHes start only after every new shard succeeds. A failed creation
        // errors the whole stream before any PATCH is sent.
        return Observable.just(bondDeviceMap).flatMap { _ ->
            // create a new groupShard on new bonds
            val newBondDevices = bondDeviceMap.filterKeys { !groupBondIDs.contains(it) }
            val shardObservables = newBondDevices.map {
                // groupShadow.name is asserted non-null, so a nameless group fails here with
                // NullPointerException. New shards already receive their devices, and the second
                // step PATCHes them again.
                createGroupShard(it.key, groupShadow.name!!, it.value, groupShadow.id).toObservable()
            }
            if(shardObservables.isEmpty()){
                // The emitted value is not read by the next flatMap; it only lets the chain
                // continue.
                Single.just(listOf(groupShadow.id)).toObservable()
            } else {
                Observable.mergeDelayError(shardObservables).toList().toObservable()
            }
        }.flatMap { _ ->
            // replace device ID in all bonds
            // this works as the groups will have the same ID
            // clear the ones that isn't in newIDs
            val clonedMap = bondDeviceMap.toHashMap()
            // For example, with a group on b1 and b2 and new devices on b2 and b3: b3 first gets a
            // shard, then b2 and b3 get their device lists, and b1 gets an empty list.
            groupBondIDs.filter { !bondDeviceMap.keys.contains(it) }.forEach { clonedMap[it] = listOf() }
            val observables = clonedMap.map {
                // Per-bond failures never reach the stream. They become the first bondErrors
                // message or "failure", so one bad bond does not hide the others' results.
                val observable = replaceGroupDevices(it.key, groupShadow.id, it.value)
                    .onErrorResumeNext {err ->
                        Single.just(err.bondErrors.firstOrNull()?.localizedMessage ?: "failure")
                    }
                observable.map { str -> Pair(it.key, str)}.toObservable()
            }
            if(observables.isEmpty()){
                // With no bonds at all, a single empty map is emitted.
                Observable.just(emptyMap<String, String>())
            } else {
                Observable.mergeDelayError(observables).toList().toObservable().map { results ->
                    val resultMap = HashMap<String, String>()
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
                // isSuccess holds for every reply that reaches here (see lock). Failure texts
                // therefore come from the error path in the caller.
                if(it.isSuccess) {
                    "success"
                } else {
                    "failure"
                }
            }
    }


    // endregion

    override fun executeGroupAction(bondID: String, groupID: String, action: String, argument: Any?): Single<JsonObject> {
        // A single bond gets its own fresh message ID.
        return executeGroupAction(bondID, groupID, action, argument, generateMessageID())
    }

    override fun executeGroupAction(groupID: String, bondIDs: List<String>, action: String, argument: Any?): Observable<JsonObject> {
        // All bonds share one message ID. One reply body is emitted per bond, and errors wait
        // until every bond has finished.
        val reqID = generateMessageID()
        return Observable.mergeDelayError(bondIDs.map {
            executeGroupAction(it, groupID, action, argument, reqID).toObservable()
        })
    }

    private fun executeGroupAction(bondID: String, groupID: String, action: String, argument: Any?, reqID: String): Single<JsonObject> {
        val bond = BondSDK.bondFromID(bondID)
        val body = HashMap<String, Any>()
        val command = BondCommand(
            bond.connectionInfo,
            "groups/$groupID/actions/$action",
            reqID,
            CommandMethod.PUT,
            body,
        )
        // Same body as a device action: an optional argument plus _lock_priority 50 and
        // _lock_expiration 0.
        if (argument != null) {
            body["argument"] = argument
        }
        body["_lock_priority"] = 50
        body["_lock_expiration"] = 0
        return mergeAndGetFirst(sendCommandToAll(command)).map {
            it.body ?: JsonObject()
        }
    }

    override fun getGroupState(groupID: String, bondIDs: List<String>): Observable<JsonObject> {
        // One shared message ID for every bond. Each bond's state is emitted as its own
        // JsonObject.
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
            // A reply without a body fails that bond's Single with a plain Exception. With
            // mergeDelayError, that error reaches the caller after the other bonds finish.
            it.body ?: throw Exception()
        }
    }

    override fun updateGroupProperty(bondID: String, groupID: String, name: String, value: Any?): Single<DeviceProperties> {
        // Wraps one pair, whose value may be null, into the batch call.
        return updateGroupProperties(bondID, groupID, hashMapOf(name to value))
    }

    override fun updateGroupProperties(bondID: String, groupID: String, properties: Map<String, Any?>): Single<DeviceProperties> {
        val bond = BondSDK.bondFromID(bondID)
        val path = "groups/$groupID/properties"
        return mergeAndGetFirst(sendCommandToAll(BondCommand(
            bond.connectionInfo,
            path,
            generateMessageID(),
            CommandMethod.PATCH,
            HashMap(properties),
        ))).map {
            DeviceProperties(TopicTreeNode.create(bondID, path, it.body ?: JsonObject(), null, true))
        }
    }

    override fun createScene(name: String, actions: List<SceneAction>): Single<String> {
        // An action whose actor spans several bonds is placed under each of them. For example, X
        // on b1 and Y on b1 and b2 give b1 → [X, Y] and b2 → [Y].
        val bondIDsToActions = actions
            .flatMap { action ->
                action.actor.bondIDs.map { bondID ->
                    Pair(bondID, action)
                }
            }
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })
        // With no bonds at all, the call fails before any request is sent.
        if (bondIDsToActions.isEmpty()) return Single.error(BondRequestInvalidError("Scene must have at least one bond"))

        // One scene ID and one message ID for every shard, so the scene has the same ID on every
        // bond.
        val sceneID = generateRandomObjectID()
        val reqID = generateMessageID()

        // Each shard's failure becomes false through asObservableWithBondID, so
        // handleDistributedResult sees every bond. All true gives sceneID, some true gives
        // PartiallySuccessfulException carrying sceneID, and none gives the error message.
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
            it.isSuccess
        }
    }

    override fun updateSceneActions(sceneShadow: SceneShadow, newActions: List<SceneAction>?): Single<Boolean> {
        val oldBondIDs = sceneShadow.bondShadows.map { it.bondID }

        // New bonds are those named by the new actions but absent from the shadow. Bonds dropped
        // from the actions stay in the list and are PATCHed with no actors.
        val addBondIDs = newActions
            ?.flatMap { it.actor.bondIDs }
            ?.distinct()
            ?.filter { !oldBondIDs.contains(it) }
            ?: emptyList()

        val bondIDs = (oldBondIDs + addBondIDs).distinct()
        // Fails only when the shadow has no bonds and the new actions add none.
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
                    // An existing bond with no new actions gets actors []. A null newActions
                    // therefore clears the actions on every bond.
                    updateSceneShardActions(bondID, sceneShadow.id, bondIDsToActions[bondID] ?: emptyList(), reqID)
                        .asObservableWithBondID(bondID, false)
                } else {
                    // The scene name falls back to the bond ID when the shadow has none. The new
                    // shard keeps the scene's existing ID.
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
            it.isSuccess
        }
    }

    override fun renameScene(sceneID: String, bondIDs: List<String>, name: String): Single<Boolean> {
        // An empty bondIDs list gives true, because every one of zero results counts as success in
        // handleDistributedResult.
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
            it.isSuccess
        }
    }

    override fun deleteScene(sceneID: String, bondIDs: List<String>): Single<Boolean> {
        // As with renaming, each bond's failure becomes false and is counted toward a partial or
        // total failure.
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
            it.isSuccess
        }
    }

    override fun executeScene(sceneID: String, bondIDs: List<String>): Single<Boolean> {
        // The run is a PUT with an empty body on scenes/<id>/run for each bond, all sharing one
        // message ID.
        val reqID = generateMessageID()
        return Observable.mergeDelayError(
            bondIDs.map { bondID ->
                executeSceneShard(bondID, sceneID, reqID).asObservableWithBondID(bondID,false)
            }
        ).handleDistributedResult("Error executing scene",true)
    }

    private fun executeSceneShard(bondID: String, sceneID: String, msgID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, "scenes/$sceneID/run", msgID, CommandMethod.PUT, HashMap()))
        ).map { it.isSuccess }
    }

    // Emits the first response of any of the observables; errors are delayed until all of them ended
    internal fun <T> mergeAndGetFirst(observables: List<Observable<T>>): Single<T> =
        Observable.mergeDelayError(observables).firstOrError()

    /**
     * Joins RequestorUUID.ANDROID's value, the 4-hex-digit sessionID and 10 random hex digits. IDs
     * made by this object therefore differ only in their last ten characters.
     */
    internal fun generateMessageID(): String =
        RequestorUUID.ANDROID.value + sessionID + generateRandomID()

    /**
     * Five random bytes, each masked before formatting so negative bytes print as two digits: byte
     * -1 gives "ff" and 10 gives "0a". Five bytes make 10 characters. A new java.util.Random is
     * created on each call.
     */
    private fun generateRandomID(): String = ByteArray(5)
        .also { Random().nextBytes(it) }
        .map { String.format("%02x", it.toInt() and 0xff) }
        .reduce { acc, s -> acc+s }

    /**
     * Same scheme with 8 bytes, giving 16 hex characters. It supplies schedule, group and scene
     * IDs when the caller gives none.
     */
    private fun generateRandomObjectID(): String = ByteArray(8)
        .also { Random().nextBytes(it) }
        .map { String.format("%02x", it.toInt() and 0xff) }
        .reduce { acc, s -> acc+s }

    /**
     * Builds, without subscribing, one Observable per usable transport for the same command and
     * message ID. Each one resends on timeouts, rejects non-success replies, optionally waits for
     * two-way status, and reports to bookkeeping shared across the list. Callers race the list
     * with mergeAndGetFirst.
     */
    internal fun sendCommandToAll(
        command: BondCommand,
        isTwoWay: Boolean = false,
        longWait: Boolean = false,
        retryCount: Long = 3,
        // Controls which set of transports are used
        filterRepositories: ((DeviceRepository) -> Boolean)? = null,
    ): List<Observable<BondResponse>> {
        // The transport set is fixed when this method is called, not when the result is
        // subscribed.
        val repositories = getFilteredRepositories(command.info, filterRepositories)
        if (repositories.isEmpty()) {
            // With no usable transport the result is a one-item list holding an error.
            // mergeAndGetFirst then fails with NoConnectionException rather than
            // NoSuchElementException.
            return listOf(
                Observable.error(NoConnectionException("Can't send message to Bond ${command.info.bondID}"))
            )
        }

        // Guards remaining, outcomes and succeeded. All of this command's per-transport chains
        // share them, and those chains may end on different threads.
        val lock = Any()
        val start = System.nanoTime()
        // Starts at the number of transports and counts down once per transport that errors or
        // completes.
        var remaining = repositories.size
        val outcomes = mutableListOf<String>()
        var succeeded = false

        // Records how one transport ended; once every transport ended without a response, logs a failure event
        fun recordTerminal(type: TransportType, error: Throwable?) {
            // Each transport calls this once when it errors or completes. For example, with three
            // transports where two time out and one completes empty, remaining goes 3, 2, 1, 0,
            // and one event is logged with a list such as "ble=timeout,mqtt=no_response,...".
            val allFailed: Boolean
            val transports: String
            synchronized(lock) {
                outcomes.add("${type.name.lowercase()}=${classifyTransportOutcome(error)}")
                remaining -= 1
                // A transport that emitted a reply sets succeeded, so no event is logged.
                // Transports disposed after the first reply never call this, but succeeded is
                // already true by then.
                allFailed = remaining == 0 && !succeeded
                transports = outcomes.joinToString(",")
            }
            if (!allFailed) return
            // Elapsed nanoseconds are converted to milliseconds. For example, 2,500,000,000 ns
            // logs 2500.
            val responseDelay = (System.nanoTime() - start) / 1000000
            BondLogger.logEvent("transport_failure", mapOf(
                "bond_id" to command.info.bondID,
                "topic" to command.topic,
                "method" to command.method.name,
                "transport" to transports,
                "response_delay" to "$responseDelay"
            ))
        }

        return repositories.map { repository ->
            var errorCount = 0
            repository.sendCommand(command)
                .doOnError {
                    // Counts every failed attempt on this transport, including timeouts that are
                    // later retried, and is copied onto the reply. For example, two timeouts
                    // followed by a reply give errorCount 2.
                    errorCount += 1
                    if (it is TimeoutException) {
                        BondLogger.logError("[${repository.repositoryName}] Timeout error on ${command.info.bondID}: ${command.topic}")
                    }
                }
                .retry(retryCount) { it is TimeoutException }
                .flatMap { response ->
                    response.errorCount = errorCount
                    // Retry sits before this check, so only TimeoutException causes a resend. A
                    // non-success reply becomes BondResponseException, reason _error_msg or
                    // "Unknown error", code _error_id, and it is not retried.
                    if (response.isSuccess) {
                        return@flatMap Observable.just(response)
                    } else {
                        val e = BondResponseException(
                            statusCode = response.status,
                            reason = response.body?.get("_error_msg")?.asStringOrNull() ?: "Unknown error",
                            errorCode = response.body?.get("_error_id")?.asIntOrNull(),
                        )
                        BondLogger.logError(e)
                        return@flatMap Observable.error(e)
                    }
                }.let {
                    // Two-way waiting is attached after the success check, so it applies only to
                    // accepted replies.
                    if (isTwoWay) it.waitForTwoWayStatus(repository.repositoryName, longWait) else it
                }
                .doOnNext { synchronized(lock) { succeeded = true } }
                .doOnError { recordTerminal(repository.type, it) }
                .doOnComplete { recordTerminal(repository.type, null) }
        }
    }

    // Single word transport outcome for the analytics event
    private fun classifyTransportOutcome(error: Throwable?): String {
        // null means the transport completed without emitting a reply.
        if (error == null) return "no_response"
        val asTwoWayError = error.asTwoWayError
        // Order matters. A two-way error is named 2way_<value> first, then timeouts, then
        // BondResponseException by errorCode or else status code: error 4 gives "4" and a bare 404
        // gives "404". Anything else is named by its class.
        return when {
            asTwoWayError != null -> "2way_${asTwoWayError.value}"
            error.isTimeout() -> "timeout"
            error is BondResponseException -> (error.errorCode ?: error.statusCode).toString()
            else -> error::class.simpleName ?: error.toString()
        }
    }

    private fun listenInAll(bondID: String): List<Observable<BondResponse>> {
        val bond = BondSDK.bondFromID(bondID)
        val repositories = getFilteredRepositories(bond.connectionInfo)
        // Uses the same transport filtering as commands, with no caller filter. Each feed retries
        // forever, so one transport's failure neither stops nor fails the others.
        return repositories.map { it.connectAndListen(bond).retry() }
    }

    private fun getFilteredRepositories(
        connectionInfo: BondConnectionInfo,
        filterRepositories: ((DeviceRepository) -> Boolean)? = null
    ): List<DeviceRepository> {
        // The caller's filter runs first, then the connection kind. Bluetooth keeps only BLE and
        // MQTT. Network drops BLE and, while isInConfigNetwork is set, every type with
        // requiresInternet.
        return repositories
            .let { if (filterRepositories != null) it.filter(filterRepositories) else it } // Filter externally
            .let { when (connectionInfo) {
                is BondConnectionInfo.Bluetooth ->
                    it.filter { repository -> repository.type == TransportType.BLE || repository.type == TransportType.MQTT }
                is BondConnectionInfo.Network -> it
                    .filter { repository -> repository.type != TransportType.BLE } // Never use Bluetooth when on Network
                    .let { filteredList ->
                        when {
                            isInConfigNetwork -> filteredList.filter { repository -> !repository.type.requiresInternet } // No Cloud in config network
                            else -> filteredList
                        }
                    }
            } }
    }

    /**
     * Pairs each result with its bond and turns any error into (bondID, onError). Merges over
     * several bonds therefore never fail, and every bond appears exactly once.
     */
    private fun <T : Any> Single<T>.asObservableWithBondID(bondID: String, onError: T): Observable<Pair<String, T>> {
        return toObservable()
            .map { bondID to it }
            .onErrorReturn { bondID to onError }
    }

    /**
     * This function handles the results of a Single that should be computed for every
     * bond ID. The resulting behaviour is as follows:
     *  - If every result succeeded, return a [Single] that successfully returns [success]
     *  - If only some results succeeded, return a [Single] that unsuccessfully returns [PartiallySuccessfulException]
     *  - If no results succeeded, return a [Single] that unsuccessfully returns [Throwable] with
     *  message [errorMsg]
     */
    private fun <T : Any> Observable<Pair<String, Boolean>>.handleDistributedResult(errorMsg: String, success: T): Single<T> {
        return toList().flatMap {
            return@flatMap when {
                // For example, [(b1, true), (b2, false)] gives PartiallySuccessfulException. An
                // empty list passes the all check and succeeds.
                it.all { (_, success) -> success } -> Single.just(success)
                it.any { (_, success) -> success } -> Single.error(PartiallySuccessfulException(success))
                else -> Single.error(Throwable(errorMsg))
            }
        }
    }
}
