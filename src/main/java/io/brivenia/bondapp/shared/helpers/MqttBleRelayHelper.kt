/*
 * Relays messages between a Bluetooth repository and an MQTT repository. setup() stores both
 * repositories, and onUserLogin() installs downFromMqtt and upFromBle as their forwardCallback, so
 * MQTT traffic becomes BLE commands and BLE traffic becomes MQTT commands. Each relay function
 * checks the incoming response, builds a BondCommand and passes it to sendCommand. sendCommand
 * subscribes on the IO scheduler and keeps the subscription in a shared CompositeDisposable.
 * setup() must run before onUserLogin(). clear() removes the callbacks and cancels pending sends.
 */
package io.brivenia.bondapp.shared.helpers

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeoutException
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.DeviceRepository
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondConnectionInfo
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.dataclasses.Direction
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toAnyHashMap

object MqttBleRelayHelper {
    // Repositories used to relay messages between BLE and MQTT, set through setup()
    private var bleRepository: DeviceRepository? = null
    private var mqttRepository: DeviceRepository? = null

    /**
     * Only stores the repositories; no callback is attached until onUserLogin() runs. Calling this
     * again replaces both references but leaves callbacks on the previous repositories in place.
     */
    fun setup(
        bleRepository: DeviceRepository,
        mqttRepository: DeviceRepository,
    ) {
        this.bleRepository = bleRepository
        this.mqttRepository = mqttRepository
    }

    /**
     * If setup() has not run yet, both repositories are null and the ?. calls do nothing, so no
     * relaying starts.
     */
    fun onUserLogin() {
        bleRepository?.forwardCallback = ::upFromBle
        mqttRepository?.forwardCallback = ::downFromMqtt
    }
    /**
     * Holds every in-flight send started by sendCommand so that clear() can cancel them together.
     * Unlike dispose(), clear() leaves it usable for sends after the next login.
     */
    private val compositeDisposable = CompositeDisposable()

    fun clear() {
        // Pending sends are disposed before the callbacks are removed. Afterwards no message is
        // relayed until onUserLogin() is called again.
        compositeDisposable.clear()
        clearForwardCallback()
        BondLogger.logDebug("MqttBleRelayHelper cleared")
    }

    private fun clearForwardCallback() {
        bleRepository?.forwardCallback = null
        mqttRepository?.forwardCallback = null
    }

    /**
     * Relays messages received from MQTT to the BLE device.
     */
    internal fun downFromMqtt(bondResponse: BondResponse, token: String?) {
        BondLogger.logDebug("Received down message from MQTT: $bondResponse")
        // Each missing required field ends the relay with a log entry, and nothing is sent.
        val bondID = bondResponse.bondID
        if (bondID == null) {
            BondLogger.logError("BondID is null in bondResponse body")
            return
        }
        val messageID = bondResponse.id
        if (messageID == null) {
            BondLogger.logError("Message ID is null in bondResponse body")
            return
        }

        // Get the topic and return the rest of the topic from /gw-down
        val topic = (bondResponse.topic?.substringAfter("gw-down/$bondID/"))
        if (topic == null) {
            BondLogger.logError("Topic is null in bondResponse body")
            return
        }

        val method = bondResponse.method
        if (method == null) {
            BondLogger.logError("Method is null in bondResponse body")
            return
        }
        // A method string that CommandMethod does not recognise also drops the message, and it is
        // logged with the same text as a missing method.
        val messageMethod = CommandMethod.fromValue(method) ?: run {
            BondLogger.logError("Method is null in bondResponse body")
            return
        }

        val jsonString = bondResponse.jsonString
        val bondConnectionInfo = BondConnectionInfo.Bluetooth(bondID, token)
        // A missing body becomes an empty map, so the command is still sent.
        val body = bondResponse.body?.toAnyHashMap() ?: hashMapOf()
        // No direction or status is passed here. Whether sendCommand treats an unsuccessful reply
        // as an error therefore depends on BondCommand's default direction.
        val command = BondCommand(bondConnectionInfo, topic, messageID, messageMethod, body)
        val repository = bleRepository
        if (repository == null) {
            BondLogger.logError("BLE repository is not set")
            return
        }
        sendCommand(command, repository, {
            BondLogger.logDebug("Successfully sent command through BLE: $bondID, Topic: $topic, Message: $jsonString")
        }, {
            BondLogger.logError("Failed to send command through BLE: $bondID, Topic: $topic, Error: ${it.message}")
        })
    }

    /**
     * Relays messages received from BLE to the MQTT server.
     */
    internal fun upFromBle(bondResponse: BondResponse, token: String?) {
        BondLogger.logDebug("Received up message from BLE: $bondResponse")
        val bondID = bondResponse.bondID
        if (bondID == null) {
            BondLogger.logError("BondID is null in bondResponse body")
            return
        }
        val messageID = bondResponse.id
        if (messageID == null) {
            BondLogger.logError("Message ID is null in bondResponse body")
            return
        }
        // Unlike downFromMqtt, this relay forwards the topic unchanged, without stripping any
        // prefix.
        val topic = bondResponse.topic
        if (topic == null) {
            BondLogger.logError("Topic is null in bondResponse body")
            return
        }
        val method = bondResponse.method
        if (method == null) {
            BondLogger.logError("Method is null in bondResponse body")
            return
        }
        val messageMethod = CommandMethod.fromValue(method) ?: run {
            BondLogger.logError("Method is null in bondResponse body")
            return
        }

        val jsonString = bondResponse.jsonString
        val bondConnectionInfo = BondConnectionInfo.Bluetooth(bondID, token)
        val body = bondResponse.body?.toAnyHashMap() ?: hashMapOf()

        // Marking the command Direction.UP and carrying the BLE status means sendCommand never
        // turns an unsuccessful reply on this path into an error.
        val command = BondCommand(
            bondConnectionInfo,
            topic,
            messageID,
            messageMethod,
            body,
            Direction.UP,
            bondResponse.status
        )
        val repository = mqttRepository
        if (repository == null) {
            BondLogger.logError("MQTT repository is not set")
            return
        }
        sendCommand(command, repository, {
            BondLogger.logDebug("Successfully sent command through MQTT: $bondID, Topic: $topic, Message: $jsonString")
        }, { error ->
            BondLogger.logError("Failed to send command through MQTT: $bondID, Topic: $topic, Error: ${error.message}")
        })
    }

    /**
     * Sends command to the respective device, retrying up to 3 times on timeout.
     */
    private fun sendCommand(
        command: BondCommand,
        repository: DeviceRepository,
        onSuccess: () -> Unit = {},
        onError: (Throwable) -> Unit = {},
    ) {
        // This counter is local to each call. Retries resubscribe the same chain, so it keeps
        // counting across attempts. Example: two timeouts followed by a reply give errorCount 2 on
        // that response.
        var errorCount = 0
        val disposable = repository.sendCommand(command).doOnError { error ->
            errorCount++
            if (error is TimeoutException) {
                BondLogger.logError("[${repository.repositoryName}] Timeout error on ${command.info.bondID}: ${command.topic}")
            }
        }
            .retry(3) { error -> error is TimeoutException }
            .flatMap { response ->
                // Set the error count on the response
                response.errorCount = errorCount
                // Unsuccessful responses to non-UP commands are turned into an error
                if (command.direction != Direction.UP && !response.isSuccess) {
                    // The error text and id come from the reply body's _error_msg and _error_id
                    // keys, defaulting to Unknown error and null.
                    val error = BondResponseException(
                        response.status,
                        response.body?.get("_error_msg")?.asStringOrNull() ?: "Unknown error",
                        response.body?.get("_error_id")?.asIntOrNull()
                    )
                    BondLogger.logError(error)
                    Observable.error(error)
                } else {
                    Observable.just(response)
                }
            }
            .subscribeOn(Schedulers.io())
            .take(1)
            .singleOrError()
            .subscribe({ onSuccess() }, { error -> onError(error) })

        compositeDisposable.add(disposable)
    }
}
