package io.brivenia.bondhttp

import com.google.gson.JsonObject

import io.reactivex.Maybe
import io.reactivex.Observable

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttp
import okhttp3.Response

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.DeviceRepository
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondConnectionInfo
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.ResponseTransport
import brivenia.io.bondcommons.enums.TransportType
import brivenia.io.bondcommons.exceptions.BondNotOnLocalNetworkException
import brivenia.io.bondcommons.exceptions.NoConnectionException
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.helpers.GsonHelper
import brivenia.io.bondcommons.helpers.UserAgentHelper
import brivenia.io.bondcommons.listeners.BondRequestListener
import brivenia.io.bondcommons.listeners.LocalNetworkListener

/**
 * The [DeviceRepository] implementation for HTTP connections.
 * @property bondRequestListener The listener for the [BondCommand] requests.
 * @property localNetworkListener Instance used to listen for messages on the local network for any [Bond] devices.
 */
class DeviceHttpRepository(
    private val bondRequestListener: BondRequestListener?,
    private val localNetworkListener: LocalNetworkListener?,
) : DeviceRepository {

    // User-Agent
    private fun getUserAgent(): String? {
        return UserAgentHelper.userAgent("okhttp/${OkHttp.VERSION}")
    }

    // Properties
    private val clients = HashMap<String, HttpClient>() // baseAddress, client
    private var configNetworkBondID: String? = null

    override val repositoryName: String = "HTTP"
    override val type: TransportType = TransportType.HTTP
    override var forwardCallback: ((BondResponse, String?) -> Unit)? = null

    /**
     * Helper method to check if we're on a config network.
     */
    private val isInConfigNetwork: Boolean
        get() = configNetworkBondID != null

    private val defaultIP = System.getProperty("defaultIP", "10.7.42.1")

    // Connecting and Disconnecting
    /**
     * Sets the device's connection to be bonded to config Wi-Fi.
     */
    override fun bondConfigNetwork(bondID: String?) {
        // The flag is only logged; the ID is stored whether or not it changed.
        val changed = (configNetworkBondID != bondID)
        configNetworkBondID = bondID
        BondLogger.logDebug("bondConfigNetwork - ID: $bondID | changed: $changed")

        if (!changed) {
            return
        }

        configNetworkBondID = bondID
    }

    /**
     * Connect and listen for messages sent over the local network.
     * @param bond The [Bond] model object for the device whose messages we wish to listen for.
     * @return The [Observable] instance that will emit the [BondResponse] upon receiving an unsolicited message from the device.
     */
    override fun connectAndListen(bond: Bond): Observable<BondResponse> {
        // Without a listener, or when it returns null, the stream completes without emitting.
        localNetworkListener?.listenForMessages(bond.id)?.let {
            return it
        }
        return Observable.empty()
    }

    /**
     * Disconnects from the device by dropping and resetting its HTTP client.
     * @param bond The [Bond] model object for the device whose connection we're closing.
     */
    override fun disconnect(bond: Bond): Maybe<Boolean> {
        clients.remove(address(bond))?.reset()
        return Maybe.just(true)
    }

    /**
     * Disconnects every client whose address does not belong to one of the given [Bond]s.
     * @param bonds The list of [Bond]s whose clients are kept.
     */
    override fun disconnectAllNotIn(bonds: List<Bond>) {
        // Addresses depend on the current config Wi-Fi state, as in getBaseAddress.
        val bondsAddresses = bonds.map { address(it) }

        // Keys are copied into a list first, so removing them below does not modify the map while
        // iterating it.
        val addressesToRemove = clients.keys.filterNot { address ->
            bondsAddresses.contains(address)
        }
        addressesToRemove.forEach { address ->
            clients.remove(address)?.reset()
        }
    }

    /**
     * Disconnects all currently connected devices.
     */
    override fun disconnectAll(): Observable<Boolean> {
        clients.clear()
        // Completes without emitting anything.
        return Observable.empty()
    }

    // Sending and Receiving Data Between Bond and Device
    /**
     * Send a device command over the HTTP transport.
     * @param command The [BondCommand] to submit to the device.
     * @return The [Observable] instance that will give us the [BondResponse].
     */
    override fun sendCommand(command: BondCommand): Observable<BondResponse> {

        val errorCallback: (throwable: Throwable) -> Unit = {
            bondRequestListener?.onRequestFailed(it,
                ResponseTransport.HTTP,
                command.topic,
                command.method
            )
        }

        // Only network connection info can be sent over HTTP; anything else fails when subscribed
        // and is reported to the listener.
        val connectionInfo = command.info as? BondConnectionInfo.Network ?: return Observable.error<BondResponse>(
            BondNotOnLocalNetworkException()
        )
            .doOnError { throwable ->
                BondLogger.logDebug("${command.info.bondID} not on the network!")
                errorCallback(throwable)
            }

        BondLogger.logDebug("sendCommand - ${command.method} " +
                "${command.info.bondID}/${command.topic} @ ${connectionInfo.ip}:${connectionInfo.port}")

        val ip = connectionInfo.ip ?: "No IP address"
        val connectionString = "${connectionInfo.bondID} @ $ip | Config Network of: $configNetworkBondID"

        // Outside config Wi-Fi the device's own IP is required, since there is no fallback
        // address.
        if (!isInConfigNetwork && connectionInfo.ip == null) {
            val errorMessage = "Not on Config Wi-FI and IP is null - $connectionString"
            BondLogger.logWarning(errorMessage)
            return Observable.error<BondResponse>(NoConnectionException(connectionString))
                .doOnError { throwable ->
                    errorCallback(throwable)
                }
        }

        // On config Wi-Fi every request goes to defaultIP, so only the bonded device can be
        // reached.
        if (isInConfigNetwork && configNetworkBondID != connectionInfo.bondID) {
            val errorMessage = "On Config Wi-FI but with the wrong BondID - $connectionString"
            BondLogger.logWarning(errorMessage)
            return Observable.error<BondResponse>(NoConnectionException(connectionString))
                .doOnError { throwable ->
                    errorCallback(throwable)
                }
        }

        val key = getBaseAddress(connectionInfo)
        val headersMap = hashMapOf<String, String>()
        command.info.token?.let {
            headersMap["BOND-Token"] = it
        }
        headersMap["BOND-UUID"] = command.msgId
        getUserAgent()?.let{headersMap["User-Agent"] = it}

        // A GET with an empty body sends no body at all. Every other command sends JSON with nulls
        // kept and without HTML escaping of characters such as < and =.
        val jsonBody = if (command.body.isEmpty() && command.method == CommandMethod.GET) {
            null
        } else {
            GsonHelper.builder()
                .disableHtmlEscaping()
                .serializeNulls()
                .create()
                .toJson(command.body).toString()
        }

        BondLogger.logDebug("Returning Observable for command: $command")
        // fromCallable looks up the client on every subscription, so after doOnError resets it, a
        // retry gets a fresh OkHttpClient for the same address.
        return Observable.fromCallable { getOrCreateClient(key) }
            .flatMapSingle { it.sendRequest(command.topic, jsonBody, headersMap, command.method.name) }
            .doOnError { clients[key]?.reset() }
            .map { toBondResponse(it, command) }
            .retry(3) { it !is SocketTimeoutException }
            .timeout(3500L, TimeUnit.MILLISECONDS)
            .doOnNext { bondRequestListener?.onRequestCompleted(it) }
            .doOnError { errorCallback(it) }
    }

    // Private Methods
    /**
     * Helper to transform the [Response] object into a [BondResponse].
     */
    private fun toBondResponse(httpResponse: Response, request: BondCommand): BondResponse {
        val bondResponse = BondResponse()
        bondResponse.id = request.msgId
        bondResponse.topic = request.topic
        bondResponse.method = request.method.value
        bondResponse.status = httpResponse.code
        // string() reads the whole body. If toJsonObject gives null, an empty JsonObject is used.
        bondResponse.body = httpResponse.body!!.string().toJsonObject() ?: JsonObject()
        bondResponse.transport = ResponseTransport.HTTP

        // Calculate the response time
        val responseDelay = httpResponse.receivedResponseAtMillis - httpResponse.sentRequestAtMillis
        bondResponse.responseDelay = responseDelay

        // Return the mapped object
        return bondResponse
    }

    /**
     * Get or create a new HttpClient for the given address.
     */
    private fun getOrCreateClient(address: String): HttpClient {
        val existingClient = clients[address]
        if (existingClient != null) {
            return existingClient
        }

        BondLogger.logWarning("Client was null! Creating new client for $address")
        val newClient = HttpClient(address)
        clients[address] = newClient
        return newClient
    }

    /**
     * Constructs the base address for device communication.
     */
    private fun getBaseAddress(connectionInfo: BondConnectionInfo): String {
        val networkInfo = connectionInfo as? BondConnectionInfo.Network
        val ip = when {
            // Config Wi-Fi overrides any known IP.
            isInConfigNetwork -> defaultIP
            networkInfo != null -> networkInfo.ip ?: defaultIP
            else -> defaultIP
        }
        return "http://$ip:${networkInfo?.port}/v2"
    }

    /**
     * Helper method to fetch the HTTP address.
     */
    private fun address(bond: Bond): String {
        return getBaseAddress(bond.connectionInfo)
    }
}
