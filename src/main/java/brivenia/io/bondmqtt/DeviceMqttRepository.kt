/*
 * Keeps one MQTT client connected to the broker over TLS using credentials from the certificate
 * provider, subscribes to per-bond topics, publishes bond commands and turns incoming messages
 * into BondResponse streams. Every arriving message is passed to all handlers in the listeners
 * map, and each handler filters by topic regex and, for commands, by message ID. sendCommand does
 * not publish directly: it enqueues a request, a 15 ms timer drains the queue into publishSubject,
 * and the matching sendCommand chain then publishes the request through sendMessage. Connection
 * state passes through the clientState setter into stateSubject, which both the connection attempt
 * loop and waiting commands observe.
 */
package brivenia.io.bondmqtt

import com.google.gson.reflect.TypeToken
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.nio.charset.Charset
import java.util.Date
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.DeviceRepository
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.dataclasses.Direction
import brivenia.io.bondcommons.dataclasses.MqttCertificateResponse
import brivenia.io.bondcommons.datastructures.SlidingWindow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.ResponseTransport
import brivenia.io.bondcommons.enums.TransportType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.exceptions.NoConnectionException
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondcommons.extensions.toJsonStringWithNulls
import brivenia.io.bondcommons.extensions.topicToRegex
import io.brivenia.bondbackend.helpers.ConnectivityHelper
import brivenia.io.bondcommons.helpers.GsonHelper
import brivenia.io.bondcommons.listeners.BondRequestListener
import brivenia.io.bondcommons.listeners.MqttCertificateProvider
import brivenia.io.bondcommons.listeners.MqttCertificatesListener
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Registers itself as the provider's certificatesListener in init, so refreshed certificates reach
 * mqttCertificatesRefreshed. When bondRequestListener is null, completion and failure reports are
 * skipped.
 */
class DeviceMqttRepository(
    private val certificateProvider: MqttCertificateProvider,
    private val bondRequestListener: BondRequestListener?
) : DeviceRepository, MqttCertificatesListener {

    override val type = TransportType.MQTT
    override val repositoryName: String = "MQTT"

    /**
     * Set by callers and cleared on logout. It receives only gw-down messages of MATE bonds that
     * this repository did not publish itself, together with the bond token.
     */
    override var forwardCallback: ((BondResponse, String?) -> Unit)? = null

    /**
     * Holds no value until clientState is first assigned, because the property initializer
     * bypasses the setter. After that it replays the latest state to each new subscriber, so a
     * command sent while connected passes its Connected filter at once.
     */
    private val stateSubject: BehaviorSubject<MqttClientState> = BehaviorSubject.create()
    /**
     * Each dequeued request is emitted here, and every waiting sendCommand chain sees it but keeps
     * only its own msgID and topic. As a BehaviorProcessor it also replays the latest request, so
     * a chain that starts listening just after its request was emitted still receives it if
     * nothing was emitted in between.
     */
    private val publishSubject: BehaviorProcessor<MqttPublishRequest> = BehaviorProcessor.create()
    // Use a queue for publishing, to avoid flooding mqtt.
    private val publishQueue = ConcurrentLinkedQueue<MqttPublishRequest>()

    /**
     * Maps bond ID to subscribed topic filters. If a key is present, subscribeToBond does nothing
     * for that bond. The values are resubscribed on every connectComplete and unsubscribed by the
     * disconnect methods.
     */
    private var bondIDsTopics = ConcurrentHashMap<String, List<String>>()
    private var accountCode: String? = null
    private var userID: String? = null
    /**
     * Set by bondConfigNetwork. While it is non-null, commands fail at once, the queue holds
     * requests back, pause and resume are ignored, and a failed connect closes the client instead
     * of reporting an error.
     */
    private var configNetworkBondID: String? = null
    private val isInConfigNetwork: Boolean get() = configNetworkBondID != null

    /**
     * Each assignment logs and emits to stateSubject even when the value does not change, so
     * observers can see the same state twice in a row.
     */
    private var clientState: MqttClientState = MqttClientState.Disconnected
        private set(value) {
            field = value
            BondLogger.logDebug("ClientState: ${field.name}")
            stateSubject.onNext(field)
        }

    private var client: MqttAsyncClient? = null
    private var networkChangedDisposable: Disposable? = null

    /**
     * Handlers are keyed by bond ID for the gw-down forwarder, by a random 20-character key for
     * each connectAndListen call, and by command msgId for sendMessage. A new handler under an
     * existing key replaces the old one.
     */
    private val listeners = ConcurrentHashMap<String, (MqttResponse) -> Unit>()

    override fun onUserLogin(accountCode: String?, userID: String?) {
        this.accountCode = accountCode
        this.userID = userID
    }

    override fun onUserLogout() {
        this.accountCode = null
        this.userID = null
        this.forwardCallback = null
    }

    /**
     * A non-null ID drops the broker connection. Null restarts connection attempts only when the
     * current state allows it. isChanged is only logged, so setting the same ID again repeats the
     * disconnect.
     */
    override fun bondConfigNetwork(bondID: String?) {
        val isChanged = configNetworkBondID != bondID
        configNetworkBondID = bondID
        BondLogger.logDebug("bondConfigNetwork - ID: $bondID | changed: $isChanged | state: ${clientState.name}")

        if (bondID == null && clientState.canStartConnection) {
            startConnectionAttempts()
        }
        if (bondID != null) {
            disconnectFromBroker()
        }

    }

    /**
     * Only bonds that have recorded topics are considered. For each one missing from the list, its
     * topics entry is removed and every topic is unsubscribed, logging each failure and
     * continuing. Handlers in listeners are not touched here.
     */
    override fun disconnectAllNotIn(bonds: List<Bond>) {
        val currentBondsIDs = bondIDsTopics.keys
        currentBondsIDs
            .filter { !bonds.map { it.id }.contains(it) }
            .toList()
            .map {
                val topics = bondIDsTopics.remove(it)
                topics?.forEach { topic ->
                    try {
                        client?.unsubscribe(topic)
                    } catch (e: Exception) {
                        BondLogger.logError(e)
                    }
                }
            }
    }

    /**
     * disconnectAll does its work before returning, so ignoring its returned Observable still
     * clears subscriptions, the queue and the connection.
     */
    override fun clearCertificates() {
        disconnectAll()
    }

    /**
     * The response argument is not read. connectToBroker takes the renewed credentials from the
     * certificate provider.
     */
    override fun mqttCertificatesRefreshed(mqttCertificateResponse: MqttCertificateResponse) {
        startConnectionAttempts()
    }

    /**
     * Registers, under the bond ID, a handler that forwards gw-down traffic of a MATE bond.
     * toBondResponse strips only the gw-up prefix, so a gw-down message keeps its full topic and
     * can match the gw-down patterns here, while gw-up messages lose the prefix and never match.
     * Every message for any bond is parsed first, and a parse error is thrown to messageArrived,
     * which logs it.
     */
    private fun listenBleGWDownMessages(bond: Bond, userID: String) {
        val bondID = bond.id

        val function: (MqttResponse) -> Unit = { mqttResponse ->
            val bondResponse = mqttResponse.toBondResponse(bondID)
            val gatewayTopicsMatchings = listOf(
                // Special case for GW topics with more paths
                "v2/$userID/gw-down/${bondID}/#".topicToRegex(),
                // Base GW topic
                "v2/$userID/gw-down/${bondID}/".topicToRegex()
            ).map { bondResponse.topic?.matches(it) ?: false }

            val isGwMessage = gatewayTopicsMatchings.reduce { acc, b -> acc || b }
            val gatewaySendPair = Pair(userID, bondID)
            val sentDown = gwDownSentIDs.contains(gatewaySendPair, bondResponse.id)
            if (isGwMessage && !sentDown) {
                // Skipped when sendCommand recorded this message ID for the same user and bond, so
                // DOWN commands published by this repository are not forwarded back to the caller.
                forwardCallback?.invoke(bondResponse, bond.token)
            }
        }
        listeners[bondID] = function
    }

    // IDs of commands sent via gw-down, so their messages aren't forwarded again
    private val gwDownSentIDs = SlidingWindow<Pair<String, String>, String?>()

    /**
     * The key is drawn once per call, so all subscriptions to the returned Observable share one
     * listeners entry. The stream emits every message on the bond's up topics (gw-up for MATE
     * bonds) and never completes by itself. Disposing it removes the handler.
     */
    override fun connectAndListen(bond: Bond): Observable<BondResponse> {
        val uuid = generateRandomKey(10)
        val bondID = bond.id
        val regexTopics = ArrayList<Regex>()

        // MATE bonds need the user ID in every topic and also register the gw-down forwarder. The
        // two patterns per bond cover deeper paths and the base path.
        if (BondType.fromSerial(bondID) == BondType.MATE) {
            val userID = userID
            if (userID == null) {
                val message = "User ID is null, cannot subscribe to MATE topics"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
                // Returns before anything is registered or subscribed.
                return Observable.error(NoConnectionException("User ID is null"))
            }
            listenBleGWDownMessages(bond, userID)
            regexTopics.addAll(
                listOf(
                    // Special case for GW topics with more paths
                    "v2/$userID/gw-up/${bondID}/#".topicToRegex(),
                    // Base GW topic
                    "v2/$userID/gw-up/${bondID}/".topicToRegex()
                )
            )
        } else {
            regexTopics.addAll(
                listOf(
                    // Special case for bond topics with more paths
                    "v2/${bondID}/up/#".topicToRegex(),
                    // Base bond topic
                    "v2/${bondID}/up/".topicToRegex()
                )
            )
        }

        // Repairs a stale state. If the state says Connected but the client reports otherwise,
        // setting InvalidState and restarting makes waiting commands block until a real Connected
        // is emitted. sendCommand runs the same check.
        if (clientState == MqttClientState.Connected) {
            val isConnected = client?.isConnected == true
            if (!isConnected) {
                clientState = MqttClientState.InvalidState
                startConnectionAttempts()
            }
        }

        return Observable
            .create<BondResponse> { emitter ->
                listeners[uuid] = { mqttResponse ->
                    // Route based on regexTopics
                    val isMatch = regexTopics.map { mqttResponse.topic.matches(it) }.reduce { acc, b -> acc || b }
                    if (isMatch) {
                        // A parse failure or a missing user ID throws out of this handler into
                        // messageArrived, where it is logged. The stream itself gets no error.
                        val bondResponse = mqttResponse.toBondResponse(bondID)
                        val element = Throwable().stackTrace[0]
                        val location = "${element.fileName}:${element.lineNumber}"
                        if (!emitter.isDisposed) {
                            emitter.onNext(bondResponse)
                        } else {
                            BondLogger.logWarning("ObservableEmitter is disposed, not emitting value: $bondResponse", location)
                        }
                    }
                }
                // subscribeToBond subscribes once per bond ID, and an MqttException from the
                // client ends this stream with that error. The topics are recorded before the
                // client call, so after a failure they are tried again by the resubscribe on the
                // next connectComplete.
                try {
                    subscribeToBond(bondID)
                } catch (e: Exception) {
                    BondLogger.logError(e)
                    val element = Throwable().stackTrace[0]
                    val location = "${element.fileName}:${element.lineNumber}"
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    } else {
                        BondLogger.logWarning("ObservableEmitter is disposed, not emitting error: $e", location)
                    }

                }
            }.doOnDispose {
                listeners.remove(uuid)
            }.doOnNext { BondLogger.logVerbose("<-- MQTT Received [listening]\n$it\n<-- END") }
    }

    /**
     * Removes only the handler stored under the bond ID, which is the gw-down forwarder.
     * connectAndListen handlers stay until their streams are disposed. Always returns true, even
     * when unsubscribing fails.
     */
    override fun disconnect(bond: Bond): Maybe<Boolean> {
        listeners.remove(bond.id)
        bondIDsTopics.remove(bond.id)?.forEach { topic ->
            try {
                client?.unsubscribe(topic)
            } catch (e: Exception) {
                BondLogger.logError(e)
            }
        }
        return Maybe.just(true)
    }

    /**
     * The order matters. Handlers and topics go first, the queue timer is stopped before the queue
     * is emptied, the broker connection is dropped, and then the timer starts again. Commands
     * already waiting on publishSubject get no signal and end through their 14 s timeout. All of
     * this runs eagerly, not on subscription.
     */
    override fun disconnectAll(): Observable<Boolean> {
        listeners.clear()
        bondIDsTopics.values.flatten().toTypedArray().let { topics ->
            try {
                client?.unsubscribe(topics)
            } catch (e: Exception) {
                BondLogger.logError(e)
            }
        }
        bondIDsTopics.clear()
        queueDisposable?.dispose()
        publishQueue.clear()
        disconnectFromBroker()
        // If we don't recreate, we won't ever send commands, as this was disposed.
        createPublishQueue()
        return Observable.just(true)
    }

    /**
     * The attempt subscription is disposed first so its retry cannot reconnect after the
     * disconnect. The state is then set to Disconnected explicitly, because disconnectFromBroker
     * does not change it.
     */
    fun pauseBrokerConnection() {
        BondLogger.logDebug("pauseBrokerConnection")
        if (isInConfigNetwork) {
            BondLogger.logDebug("pauseBrokerConnection skipped: isInConfigNetwork")
            return
        }
        networkChangedDisposable?.dispose()
        disconnectFromBroker()
        clientState = MqttClientState.Disconnected
    }

    fun resumeBrokerConnection() {
        BondLogger.logDebug("resumeBrokerConnection")
        if (isInConfigNetwork) {
            BondLogger.logDebug("resumeBrokerConnection skipped: isInConfigNetwork")
            return
        }
        // Both the client flag and the state are checked, so a connected client under a stale
        // state, or a connect still in progress, is left alone.
        val isClientBusy = (client?.isConnected == true) || (clientState == MqttClientState.Connected || clientState == MqttClientState.Connecting)
        if (isClientBusy) {
            BondLogger.logDebug("resumeBrokerConnection skipped: already connected/connecting")
            return
        }
        startConnectionAttempts()
    }

    /**
     * Returns an Observable that does nothing until subscribed. On subscription the request is
     * queued, then published once the client is connected and the queue reaches it, and every
     * reply with the same message ID on the response topic is emitted.
     */
    override fun sendCommand(command: BondCommand): Observable<BondResponse> {

        val bondID = command.info.bondID
        if (isInConfigNetwork) {
            BondLogger.logDebug("sendCommand called for $bondID (${command.topic}) but isInConfigNetwork")
            return Observable.error(NoConnectionException("On config network - skipping command"))
        }

        if (clientState == MqttClientState.Connected) {
            val isConnected = client?.isConnected == true
            if (!isConnected) {
                clientState = MqttClientState.InvalidState
                startConnectionAttempts()
            }
        }

        val bondId = command.info.bondID
        // For example, a non-MATE bond X with DOWN direction and topic "state" publishes to
        // "v2/X/down/state". A MATE bond instead uses "v2/{userID}/gw-down/X/state" and records
        // the message ID so the gw-down forwarder skips the echo.
        val publishTopic = if (BondType.fromSerial(bondID) == BondType.MATE) {
            val userID = userID
            if (userID == null) {
                val message = "User ID is null, cannot send command to MATE"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
                return Observable.error(NoConnectionException("User ID is null"))
            }

            // DOWN goes to gw-down
            val gatewaySendPair = Pair(userID, bondId)
            if (command.direction == Direction.DOWN) {
                gwDownSentIDs.add(gatewaySendPair, command.msgId)
                "v2/${userID}/gw-down/${bondId}/${command.topic}"
            } else {
                "v2/${userID}/gw-up/${bondId}/${command.topic}"
            }
        } else {
            if (command.direction == Direction.DOWN) {
                "v2/${bondId}/down/${command.topic}"
            } else {
                "v2/${bondId}/up/${command.topic}"
            }
        }

        // The payload is a JSON object with keys i, m and b, plus s only when status is set. A
        // newline follows, and toByteArray encodes the text as UTF-8 bytes.
        val map = HashMap<String, Any?>()
        map["i"] = command.msgId
        map["m"] = command.method.value
        map["b"] = command.body
        command.status?.let { map["s"] = it }

        val jsonBuilder = StringBuilder()
        jsonBuilder.append(map.toJsonStringWithNulls()).append("\n")
        val payload = jsonBuilder.toString().toByteArray()
        val mqttMessage = MqttMessage(payload)

        // The reply is expected on the up side of the same command topic, for example
        // "v2/X/up/state" for bond X. The user ID is checked again here in the same way.
        val responseTopicRegex = if (BondType.fromSerial(bondID) == BondType.MATE) {
            val userID = userID
            if (userID == null) {
                val message = "User ID is null, cannot send command to MATE"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
                return Observable.error(NoConnectionException("User ID is null"))
            }
            "v2/$userID/gw-up/${bondId}/${command.topic}".topicToRegex()
        } else {
            "v2/${bondId}/up/${command.topic}".topicToRegex()
        }

        val msgID = command.msgId
        // The send time is taken when the command is built, so responseDelay also counts time
        // spent waiting for the connection and in the queue.
        val request = MqttPublishRequest(
            msgID = msgID,
            bondID = bondID,
            topic = publishTopic,
            message = mqttMessage,
            responseTopicRegex = responseTopicRegex,
            sentRequestAtMillis = Date().time
        )

        // The chain waits for the first Connected state, then watches publishSubject for this
        // request and takes it once. It publishes on the io scheduler and keeps only replies whose
        // ID is the command's msgId. The 14 s timeout restarts with each reply, so the stream
        // fails when 14 s pass after subscription, or after the last reply, with nothing emitted.
        return stateSubject
            .filter { it is MqttClientState.Connected }
            .firstElement()
            .toFlowable()
            .flatMap { publishSubject }
            .filter { it.msgID == msgID && it.topic == publishTopic }
            .take(1)
            .observeOn(Schedulers.io())
            .toObservable()
            .flatMap { sendMessage(it) }
            .filter { it.id == command.msgId }
            .doOnNext {
                // Called once per reply, so a command that gets several matching replies reports
                // completion several times.
                BondLogger.logVerbose("<-- MQTT Received (in flight: ${client?.inFlightMessageCount})\n$it\n<-- END")
                bondRequestListener?.onRequestCompleted(it)
            }
            .doOnError {
                BondLogger.logError("!!!!!! MQTT send command FAILED (${publishTopic}) !!!!!!", it)
                // Also reached by timeouts, whether from sendMessage or from the 14 s limit.
                bondRequestListener?.onRequestFailed(it, ResponseTransport.MQTT, command.topic, command.method)
            }
            .doOnSubscribe  {
                // Add command to queue to be processed.
                synchronized(publishQueue) {
                    // Runs at subscription, so each subscriber queues the request again. The lock
                    // shared with the queue timer keeps adding and polling from interleaving.
                    publishQueue.add(request)
                }
            }
            .doOnDispose {
                // Drops the reply handler that sendMessage registered under the same msgId.
                listeners.remove(msgID)
            }
            .timeout(14000, TimeUnit.MILLISECONDS)
    }

    /**
     * The reply handler is registered before subscribing and publishing, so an early reply is not
     * missed. With no response regex, only the publish happens. An exception thrown by
     * subscribeToBond or publish inside create ends the stream with that error. The 3.5 s timeout
     * restarts with each reply and fails the stream when no reply comes within 3.5 s of
     * subscription or of the previous reply.
     */
    private fun sendMessage(publishRequest: MqttPublishRequest): Observable<BondResponse> {
        return Observable
            .create<BondResponse> { emitter ->
                publishRequest.responseTopicRegex?.let { regex ->
                    listeners[publishRequest.msgID] = { mqttResponse ->
                        // Route based on the response topic regex
                        if (regex.matches(mqttResponse.topic)) {
                            // For example, sent at 1000 ms and received at 1250 ms gives a
                            // responseDelay of 250 ms in toBondResponse.
                            mqttResponse.sentRequestAtMillis = publishRequest.sentRequestAtMillis
                            val bondResponse = mqttResponse.toBondResponse(publishRequest.bondID)
                            val element = Throwable().stackTrace[0]
                            val location = "${element.fileName}:${element.lineNumber}"
                            if (!emitter.isDisposed) {
                                emitter.onNext(bondResponse)
                            } else {
                                BondLogger.logWarning("ObservableEmitter is disposed, not emitting value: $bondResponse", location)
                            }
                        }
                    }
                }

                subscribeToBond(publishRequest.bondID)

                client?.publish(publishRequest.topic, publishRequest.message, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        BondLogger.logVerbose("--> MQTT Publish with token ${asyncActionToken?.messageId} (in flight: ${client?.inFlightMessageCount})\nTOPIC: ${publishRequest.topic}\nPAYLOAD: ${publishRequest.message}\n--> END")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        val error = if (exception != null) {
                            MqttPublishException(asyncActionToken, exception)
                        } else {
                            MqttPublishException(asyncActionToken)
                        }
                        val element = Throwable().stackTrace[0]
                        val location = "${element.fileName}:${element.lineNumber}"
                        if (!emitter.isDisposed) {
                            emitter.onError(error)
                        } else {
                            BondLogger.logWarning("ObservableEmitter is disposed, not emitting error: $error", location)
                        }

                    }
                })
            }
            .timeout(3500, TimeUnit.MILLISECONDS)
            .doOnDispose {
                listeners.remove(publishRequest.msgID)
            }
    }

    /**
     * Decodes the payload with the platform default charset and parses it with Gson. A Gson
     * exception is logged and then replaced by a "Could not parse" throwable, which is also thrown
     * when parsing yields null. Handlers let this throwable reach messageArrived.
     */
    private fun MqttResponse.toBondResponse(bondId: String): BondResponse {
        val payloadInString = String(message.payload, Charset.defaultCharset())
        var bondResponse: BondResponse? = null
        try {
            val type = object : TypeToken<BondResponse>() {}.type
            bondResponse = GsonHelper.gson().fromJson<BondResponse>(payloadInString, type)
        } catch (e: Exception) {
            BondLogger.logError(e)
        }
        if (bondResponse == null) {
            val error = Throwable("Could not parse Bond response")
            BondLogger.reportError("Could not parse json: '$payloadInString'", error)
            throw error
        }

        val topicPrefix = if (BondType.fromSerial(bondId) == BondType.MATE) {
            val userID = userID
            if (userID == null) {
                val error = Throwable("User ID is null, could not parse Bond response")
                BondLogger.reportError("User ID is null Could not parse json: '$payloadInString'", error)
                throw error
            }
            "v2/$userID/gw-up/${bondId}/"
        } else {
            "v2/${bondId}/up/"
        }

        // For example, for non-MATE bond X, "v2/X/up/state" becomes "state". A topic without the
        // prefix, such as a gw-down one, stays unchanged.
        bondResponse.topic = topic.removePrefix(topicPrefix)
        bondResponse.bondID = bondId
        bondResponse.transport = ResponseTransport.MQTT

        // Null unless both timestamps are set. sendMessage sets the send time just before calling
        // this.
        bondResponse.responseDelay = sentRequestAtMillis?.let { sentTime ->
            receivedResponseAtMillis?.let { receivedTime ->
                receivedTime - sentTime
            }
        }
        return bondResponse
    }

    /**
     * Subscribes every filter with QoS 0. MATE bonds get both the gw-up and gw-down wildcards,
     * other bonds only their up wildcard. With a null user ID it reports and returns without
     * recording or throwing, so callers see no error and nothing is subscribed.
     */
    @Throws(MqttException::class)
    private fun subscribeToBond(bondID: String) {
        if (!bondIDsTopics.containsKey(bondID)) {
            val newTopics = if (BondType.fromSerial(bondID) == BondType.MATE) {
                val userID = userID
                if (userID == null) {
                    val message = "User ID is null, cannot subscribe to MATE topics"
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
                    return
                }
                listOf("v2/${userID}/gw-up/${bondID}/#", "v2/${userID}/gw-down/${bondID}/#")
            } else {
                listOf("v2/${bondID}/up/#")
            }
            bondIDsTopics[bondID] = newTopics
            BondLogger.logDebug("Subscribing to: ${newTopics.joinToString()}")
            // With no client, the topics are still recorded and get subscribed by the resubscribe
            // on the next connectComplete.
            client?.subscribe(newTopics.toTypedArray(), newTopics.map { 0 }.toIntArray())
        }
    }

    /**
     * Needed because the session is clean, so the broker keeps no subscriptions across
     * connections. Each bond's failure is logged separately and the rest continue.
     */
    private fun resubscribeToAllBondIDsTopics() {
        bondIDsTopics.values.forEach {
            try {
                client?.subscribe(it.toTypedArray(), it.map { 0 }.toIntArray())
                BondLogger.logDebug("Resubscribing to: ${it.joinToString()}")
            } catch (exception: Exception) {
                BondLogger.logError(exception)
            }
        }
    }

    /**
     * Replaces any running attempt. Subscribing to stateSubject runs connectToBroker first, so the
     * replayed state already reflects what it set. Connecting is ignored. ConnectionError reports
     * the disconnection, starts a new connect and becomes an error for retryAfter. Any other
     * state, including Disconnected, is taken by firstOrError as the outcome. A resubscription
     * caused by the retry runs connectToBroker again through doOnSubscribe.
     */
    private fun startConnectionAttempts() {
        disconnectFromBroker()
        networkChangedDisposable?.dispose()

        val disposable = stateSubject.doOnSubscribe {
            connectToBroker()
        }.filter { state ->
            state !is MqttClientState.Connecting
        }.flatMap { state ->
            when (state) {
                is MqttClientState.ConnectionError -> {
                    certificateProvider.handleDisconnection()
                    connectToBroker()
                    Observable.error(Throwable(MqttClientState.ConnectionError.name))
                }

                else -> Observable.just(state)
            }
        }
            .retryAfter(1, TimeUnit.SECONDS, 20)
            .firstOrError()
            .subscribe({ state ->
                BondLogger.logDebug("Finished with state: ${state.name}")
            }, { error ->
                BondLogger.logError("Error connecting", error)
                // Reached when the error outlives retryAfter. Errors from reconnect are only
                // logged.
                reconnectToBroker()
            })

        // Kept so the next attempt, or pauseBrokerConnection, can dispose it.
        networkChangedDisposable = disposable
    }

    /**
     * Each missing credential is reported, invalidates the stored certificates and returns without
     * changing the state. A new client is built only when the client ID differs, which also covers
     * having no client; the old client is disconnected and closed first.
     */
    private fun connectToBroker() {
        BondLogger.logDebug("connectToBroker")
        if (!certificateProvider.checkCertificates()) {
            BondLogger.logError("no certificates found")
            return
        }
        val caCertificate = certificateProvider.caCertificate ?: run {
            val message = "caCertificate is NULL!"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
            certificateProvider.invalidateCertificates()
            return
        }
        val userCertificate = certificateProvider.userCertificate ?: run {
            val message = "userCertificate is NULL!"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
            certificateProvider.invalidateCertificates()
            return
        }
        val userKey = certificateProvider.userKey ?: run {
            val message = "userKey is NULL!"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
            certificateProvider.invalidateCertificates()
            return
        }
        val clientID = certificateProvider.clientID ?: run {
            val message = "clientID is NULL!"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
            certificateProvider.invalidateCertificates()
            return
        }

        if (client?.clientId != clientID) {
            disconnectFromBroker()
            client?.close(true)
            val brokerUrl = MqttConstants.URL
            client = MqttAsyncClient(brokerUrl, clientID, MemoryPersistence())
        }

        // Setting Connected here without connecting lets startConnectionAttempts finish at once.
        if (client?.isConnected == true) {
            BondLogger.logDebug("Client is already connected!")
            clientState = MqttClientState.Connected
            return
        }

        clientState = MqttClientState.Connecting

        // Uses a clean session, automatic reconnect, a 60 s keep-alive and up to MAX_IN_FLIGHT
        // unacknowledged messages. The TLS socket factory is built from the CA certificate, the
        // user certificate and the key.
        val mqttConnOptions = MqttConnectOptions().apply {
            socketFactory = SslUtil.getSocketFactory(
                caCertificate,
                userCertificate,
                userKey
            )
            isCleanSession = true
            isAutomaticReconnect = true
            keepAliveInterval = 60
            maxInflight = MAX_IN_FLIGHT
        }

        BondLogger.logDebug("Trying to connect to broker...")
        // The callback is set before connect, so connectComplete and incoming messages are handled
        // from the first connection on.
        client?.setCallback(mqttCallback)
        client?.connect(mqttConnOptions, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                // connectComplete also sets Connected, so a successful connect can emit Connected
                // twice.
                clientState = MqttClientState.Connected
                BondLogger.logDebug("connect onSuccess")
            }

            // On a config network, a failed connect closes and drops the client, so the next
            // connectToBroker builds a new one. Otherwise ConnectionError drives the retry in
            // startConnectionAttempts.
            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                if (isInConfigNetwork) {
                    BondLogger.logDebug("connect onFailure - but we are on a config network. Disconnecting.")
                    client?.close()
                    client = null
                    clientState = MqttClientState.Disconnected
                    return
                }
                BondLogger.logWarning("connect onFailure")
                clientState = MqttClientState.ConnectionError
            }
        })
    }

    /**
     * Does not change clientState, so callers that need a state set it themselves. Errors are
     * logged, never thrown.
     */
    private fun disconnectFromBroker() {

        BondLogger.logDebug("disconnectFromBroker")
        try {
            client?.disconnect()
        } catch (error: Throwable) {
            // 32101: already disconnected, 32102: disconnecting
            val isClientAlreadyDisconnected = error is MqttException && (
                error.reasonCode == 32101 ||
                    error.reasonCode == 32102
            )
            if (isClientAlreadyDisconnected) {
                BondLogger.logDebug("Client is already disconnected/disconnecting.")
            } else {
                BondLogger.logError("Error disconnecting from broker.", error)
            }
        }
    }

    private fun reconnectToBroker() {
        BondLogger.logDebug("reconnectToBroker")
        try {
            client?.reconnect()
        } catch (error: Throwable) {
            BondLogger.logError("Error reconnecting", error)
        }
    }

    /**
     * connectComplete runs for the first connection and for each automatic reconnect.
     * Resubscribing before setting Connected means subscriptions are requested before commands
     * waiting for Connected continue.
     */
    private val mqttCallback = object : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            BondLogger.logDebug("connectComplete. reconnect: $reconnect | serverURI: $serverURI")
            resubscribeToAllBondIDsTopics()
            clientState = MqttClientState.Connected
        }

        override fun messageArrived(topic: String?, message: MqttMessage?) {
            BondLogger.logDebug("messageArrived: topic $topic")
            if (topic == null || message == null) {
                BondLogger.logError("MQTT Received NULL")
                return
            }
            // The current time is stored with the response. Each handler runs in its own
            // try/catch, so a handler that fails, for example on a payload it cannot parse, does
            // not stop the others.
            val response = MqttResponse(topic, message, Date().time)
            listeners.values.forEach { handler ->
                try {
                    handler.invoke(response)
                } catch (e: Exception) {
                    BondLogger.logError(e)
                }
            }
        }

        override fun connectionLost(cause: Throwable?) {
            // The state always drops to Disconnected. The provider is notified only when not on a
            // config network and the internet is reachable. With automatic reconnect enabled, a
            // later connectComplete restores Connected.
            clientState = MqttClientState.Disconnected
            if (configNetworkBondID == null && ConnectivityHelper.isConnectedToInternet()) {
                BondLogger.logError("connectionLost", cause)
                certificateProvider.handleDisconnection()
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            BondLogger.logDebug("deliveryComplete")
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so hexSize 10 gives 20 characters. For example,
     * byte -1 masks to 255 and gives "ff", and byte 10 gives "0a". hexSize 0 throws, since reduce
     * has no element.
     */
    private fun generateRandomKey(hexSize: Int): String {
        val byteArray = ByteArray(hexSize)
        Random().nextBytes(byteArray)

        val hexUUID = byteArray.map { String.format("%02x", it.toInt() and 0xff) }
            .reduce { acc, s -> acc + s }

        return hexUUID
    }

    /**
     * Holds the queue timer's subscription, which disconnectAll disposes and recreates.
     */
    private var queueDisposable: Disposable? = null
    companion object {
        /**
         * Also used as the broker's maxInflight. The queue stops one short of it.
         */
        const val MAX_IN_FLIGHT = 50
    }

    // Create a publishQueue listening interval that sends requests from the publishQueue.
    private fun createPublishQueue() {
        queueDisposable?.dispose()
        // At most one request leaves per 15 ms tick, roughly 66 per second, on RxJava's
        // computation scheduler. Requests stay queued while the client is on a config network,
        // disconnected or near its in-flight limit.
        queueDisposable = Observable.interval(15L, TimeUnit.MILLISECONDS)
            .subscribe { _ ->
                val queue = publishQueue
                synchronized(queue) {
                    if (queue.isEmpty()) {
                        return@subscribe
                    }

                    // Never emit on config networks, but keep on keeping the queue.
                    if (isInConfigNetwork) {
                        return@subscribe
                    }

                    val clientConnected = client?.isConnected == true
                    // With MAX_IN_FLIGHT 50 the limit is 49: at 48 in flight one more request goes
                    // out, at 49 it is held back.
                    if (!clientConnected || ((client?.inFlightMessageCount ?: MAX_IN_FLIGHT) >= MAX_IN_FLIGHT - 1)) {
                        return@subscribe
                    }
                    val request = publishQueue.poll()
                    if (request != null) {
                        val queueSize = publishQueue.size
                        BondLogger.logDebug("Got ${request.topic} from the Queue. Sending to publishSubject. | Queue Size: $queueSize")
                        // Every waiting sendCommand chain sees the request, and only the one with
                        // the same msgID and topic takes it. If no chain is waiting for it, the
                        // request is never published.
                        publishSubject.onNext(request)
                    }
                }
            }
    }

    /**
     * Runs after every property initializer above, since Kotlin initializes in textual order. So
     * mqttCallback, gwDownSentIDs and queueDisposable exist before the queue timer and the first
     * connection attempt start.
     */
    init {
        certificateProvider.certificatesListener = this
        createPublishQueue()
        startConnectionAttempts()
    }
}
