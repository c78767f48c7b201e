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

object BondCommunication: CommunicationRepository {

    private const val IDENTIFY_DURATION = 30
    private var isInConfigNetwork = false

    override var syncThreadCount: Int = 25
    private var repositories: List<DeviceRepository> = emptyList()

    // Random four-hex-digit identifier for this session
    private var sessionID: String = String.format("%04x", UUID.randomUUID().leastSignificantBits and 0xffffL)

    private val IGNORE_TOPICS = listOf(
        "sys/wifi/scan", "sys/wifi/watchdog", "sys/upgrade",
        "sys/reset", "sys/reboot", "token", "devices/+/commands/+/tx", "devices/+/commands/+/signal",
        "api/bpup", "api/mqtt", "signal", "debug"
    )

    /**
     * Until this is called, the repository list is empty, so commands reach no repository.
     */
    fun setup(repositories: List<DeviceRepository>) {
        this.repositories = repositories
    }

    override fun bondConfigNetwork(bondID: String?) {
        // Any non-null bondID means config network mode. A null bondID leaves that mode.
        isInConfigNetwork = bondID != null
        BondSDK.setInConfigNetwork(isInConfigNetwork)
        repositories.forEach { it.bondConfigNetwork(bondID) }
    }

    override fun disconnectAllNotIn(userBonds: List<String>) {
        val bonds = userBonds.map { BondSDK.bondFromID(it) }
        repositories.forEach { it.disconnectAllNotIn(bonds) }
    }

    override fun disconnect(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // This runs only if the subscriber disposes before a result arrives. Normal success,
        // completion or error does not remove the bond from the found list.
        return mergeAndGetFirst(repositories.map { it.disconnect(bond).toObservable() }).toMaybe()
            .doOnDispose { BondSDK.removeFoundBond(bondID) }
    }

    override fun disconnectAll(): Maybe<Boolean> {
        return mergeAndGetFirst(repositories.map { it.disconnectAll() }).toMaybe()
    }

    override fun isOnLocalNetwork(bondID: String): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val command = BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.GET, hashMapOf())
        // Only repositories whose type is onlyOnLocalNetwork get the token request. Any first
        // reply counts as true, and any error becomes false, so this Single never fails.
        return mergeAndGetFirst(sendCommandToAll(command) { it.type.onlyOnLocalNetwork }).map { true }.onErrorReturn { false }
    }

    override fun getToken(bondID: String): Maybe<String> {
        val bond = BondSDK.bondFromID(bondID)
        // A reply without a token becomes an empty string. An empty or blank token is returned but
        // never passed to bondTokenChanged.
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.GET, hashMapOf())))
            .toMaybe().map { it.body?.get("token")?.asString ?: "" }
            .doOnSuccess {if (it.isNotBlank()) BondSDK.bondTokenChanged(bondID, it)}
    }

    override fun isLocked(bondID : String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.GET, hashMapOf())))
            .toMaybe().doOnSuccess {
                val token =  it.body?.get("token")?.asStringOrNull()
                if (token != null) {
                    BondSDK.bondTokenChanged(bondID, token)
                }
            }.map { (it.body?.get("locked")?.asIntOrNull() ?: 0) == 1 }
    }

    override fun unlock(bondID: String, pin: String?): Maybe<String> {
        // The body always sets locked to 0. The pin is added only when it is non-null.
        val body = hashMapOf<String, Any>("locked" to 0).apply { pin?.run { put("pin", this) } }
        val bond = BondSDK.bondFromID(bondID)
        // After the PATCH succeeds, the token is fetched again with a second GET. The caller gets
        // that fresh token, and it is reported twice: once in getToken and once here.
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.PATCH, body)))
            .toMaybe().flatMap { getToken(bondID) }
            .doOnSuccess { BondSDK.bondTokenChanged(bondID, it) }
    }

    override fun setAccountCode(bondID: String, accountCode: String?): Maybe<String> {
        // This request also sets locked to 0, so setting the account code unlocks the device as
        // well.
        val body = hashMapOf<String, Any>("locked" to 0).apply { accountCode?.run { put("account_code", this) } }
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.PATCH, body)))
            .toMaybe().flatMap { getToken(bondID) }
            .doOnSuccess { BondSDK.bondTokenChanged(bondID, it) }
    }

    override fun setOwnerCode(bondID: String, ownerCode: String?): Maybe<String> {
        val body = hashMapOf<String, Any>("locked" to 0).apply { ownerCode?.run { put("account_code", this) } }
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.PATCH, body)))
            .toMaybe().flatMap { getToken(bondID) }
            .doOnSuccess { BondSDK.bondTokenChanged(bondID, it) }
    }

    override fun lock(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val body = hashMapOf<String, Any>("locked" to 1)
        return mergeAndGetFirst(sendCommandToAll(BondCommand(bond.connectionInfo, "token", generateMessageID(), CommandMethod.PATCH, body)))
            .toMaybe().map { it.isSuccess }
    }

    override fun scanForWifiNetworks(bondID: String): Maybe<WifiScanResponse> {
        val bond = BondSDK.bondFromID(bondID)
        val wifiScanCommand = BondCommand(bond.connectionInfo, "sys/wifi/scan", generateMessageID(), CommandMethod.GET, hashMapOf())
        return mergeAndGetFirst(sendCommandToAll(wifiScanCommand)).toMaybe()
            .map { WifiScanResponse.fromJsonObject(it.body ?: JsonObject()) }
    }

    override fun connectToWifi(bondID: String, ssid: String, password: String?, bssid: String?): Completable {
        val bond = BondSDK.bondFromID(bondID)
        // The SSID and password are sent base64-encoded, while the bssid is sent as given. A null
        // password or bssid leaves its key out of the body.
        val body = hashMapOf<String, Any>("ssid" to ssid.encodeBase64ToString()).apply {
            if (password != null) put("password", password.encodeBase64ToString())
            if (bssid != null) put("bssid", bssid)
        }
        val wifiConnectCommand = BondCommand(bond.connectionInfo, "sys/wifi/sta", generateMessageID(), CommandMethod.PUT, body)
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
        val body = hashMapOf<String, Any>("static_ip_set" to isStaticIpSet).apply {
            // The ip, gw and netmask keys are sent only for a static setup. With isStaticIpSet
            // false they are dropped even if given.
            if (isStaticIpSet) {
                if (ipAddress != null) put("ip", ipAddress)
                if (gatewayAddress != null) put("gw", gatewayAddress)
                if (netmask != null) put("netmask", netmask)
            }
        }
        val ethernetCommand = BondCommand(bond.connectionInfo, "sys/eth", generateMessageID(), CommandMethod.PATCH, body)
        return mergeAndGetFirst(sendCommandToAll(ethernetCommand)).map {
            // A reply with no body still yields an object, built from an empty JsonObject.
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
        val body = hashMapOf<String, Any>("static_ip_set" to isStaticIpSet).apply {
            if (isStaticIpSet) {
                if (ipAddress != null) put("ip", ipAddress)
                if (gatewayAddress != null) put("gw", gatewayAddress)
                if (netmask != null) put("netmask", netmask)
            }
        }
        val wifiStaCommand = BondCommand(bond.connectionInfo, "sys/wifi/sta", generateMessageID(), CommandMethod.PATCH, body)
        return mergeAndGetFirst(sendCommandToAll(wifiStaCommand)).map {
            WifiStation(TopicTreeNode.create(bondID, "sys/wifi/sta", it.body ?: JsonObject(), null, true))
        }
    }

}
