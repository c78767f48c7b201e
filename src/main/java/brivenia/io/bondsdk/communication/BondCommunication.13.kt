package brivenia.io.bondsdk.communication

import io.reactivex.Observable
import io.reactivex.Single
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.DeviceRepository
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondConnectionInfo
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.RequestorUUID
import brivenia.io.bondcommons.enums.TransportType
import brivenia.io.bondcommons.enums.asTwoWayError
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.exceptions.NoConnectionException
import brivenia.io.bondcommons.exceptions.PartiallySuccessfulException
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.isTimeout
import brivenia.io.bondcommons.extensions.waitForTwoWayStatus
import brivenia.io.bondsdk.BondSDK
import java.util.HashMap
import java.util.Random
import java.util.concurrent.TimeoutException

object BondCommunication: CommunicationRepository {

    private var repositories = listOf<DeviceRepository>()
    internal var isInConfigNetwork = false

    private var sessionID: String? = null // Included in the message ID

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
     * If sessionID is null, the text "null" is concatenated in its place.
     */
    internal fun generateMessageID(): String =
        RequestorUUID.ANDROID.value + sessionID + generateRandomID()

    /**
     * Five bytes give ten hex characters; masking with 0xff keeps a negative byte such as -1 as
     * "ff" instead of a sign-extended value.
     */
    private fun generateRandomID(): String = ByteArray(5)
        .also { Random().nextBytes(it) }
        .map { String.format("%02x", it.toInt() and 0xff) }
        .reduce { acc, s -> acc+s }

    /**
     * Eight bytes give sixteen hex characters.
     */
    private fun generateRandomObjectID(): String = ByteArray(8)
        .also { Random().nextBytes(it) }
        .map { String.format("%02x", it.toInt() and 0xff) }
        .reduce { acc, s -> acc+s }

    internal fun sendCommandToAll(
        command: BondCommand,
        isTwoWay: Boolean = false,
        longWait: Boolean = false,
        retryCount: Long = 3,
        // Controls which set of transports are used
        filterRepositories: ((DeviceRepository) -> Boolean)? = null,
    ): List<Observable<BondResponse>> {
        // The caller's filter is applied first, then the rules for the connection type.
        val repositories = getFilteredRepositories(command.info, filterRepositories)
        // With no transport, one failing observable is returned, so a merge of the list still ends
        // in NoConnectionException instead of completing empty.
        if (repositories.isEmpty()) {
            return listOf(
                Observable.error(NoConnectionException("Can't send message to Bond ${command.info.bondID}"))
            )
        }

        val lock = Any()
        val start = System.nanoTime()
        var remaining = repositories.size
        val outcomes = mutableListOf<String>()
        var succeeded = false

        // Records how one transport ended; once every transport ended without a response, logs a failure event
        fun recordTerminal(type: TransportType, error: Throwable?) {
            val allFailed: Boolean
            val transports: String
            synchronized(lock) {
                outcomes.add("${type.name.lowercase()}=${classifyTransportOutcome(error)}")
                remaining -= 1
                // Only the last transport to end triggers the event, and only when none emitted;
                // shared state is read under the lock, and the logging happens outside it.
                allFailed = remaining == 0 && !succeeded
                transports = outcomes.joinToString(",")
            }
            if (!allFailed) return
            // Elapsed nanoseconds to milliseconds, e.g. 2_500_000_000 ns gives 2500.
            val responseDelay = (System.nanoTime() - start) / 1000000
            BondLogger.logEvent("transport_failure", mapOf(
                "bond_id" to command.info.bondID,
                "topic" to command.topic,
                "method" to command.method.name,
                "transport" to transports,
                "response_delay" to "$responseDelay"
            ))
        }

        // When mergeAndGetFirst takes the first response, the other transports are disposed and
        // never reach recordTerminal; succeeded is already set by then, so no event is lost.
        return repositories.map { repository ->
            var errorCount = 0
            // Only TimeoutException is retried, for up to retryCount extra subscriptions; any
            // other error ends this transport at once.
            repository.sendCommand(command)
                .doOnError {
                    // Counts every failed attempt, so a response that arrives after three timeouts
                    // carries 3.
                    errorCount += 1
                    if (it is TimeoutException) {
                        BondLogger.logError("[${repository.repositoryName}] Timeout error on ${command.info.bondID}: ${command.topic}")
                    }
                }
                .retry(retryCount) { it is TimeoutException }
                .flatMap { response ->
                    response.errorCount = errorCount
                    if (response.isSuccess) {
                        return@flatMap Observable.just(response)
                    } else {
                        val e = BondResponseException(
                            statusCode = response.status,
                            errorMessage = response.body?.get("_error_msg")?.asStringOrNull() ?: "Unknown error",
                            errorCode = response.body?.get("_error_id")?.asIntOrNull(),
                        )
                        BondLogger.logError(e)
                        return@flatMap Observable.error(e)
                    }
                }.let {
                    // Success is marked only after the two-way wait, so a response that then fails
                    // the two-way status does not count.
                    if (isTwoWay) it.waitForTwoWayStatus(repository.repositoryName, longWait) else it
                }
                .doOnNext { synchronized(lock) { succeeded = true } }
                .doOnError { recordTerminal(repository.type, it) }
                .doOnComplete { recordTerminal(repository.type, null) }
        }
    }

    // Single word transport outcome for the analytics event
    private fun classifyTransportOutcome(error: Throwable?): String {
        // A completed transport is only classified when it never emitted, hence "no_response".
        if (error == null) return "no_response"
        val asTwoWayError = error.asTwoWayError
        // Order matters: two-way errors first, then timeouts. A response error prefers its error
        // code over its status, e.g. a null code with status 404 gives "404".
        return when {
            asTwoWayError != null -> "2way_${asTwoWayError.value}"
            isTimeout(error) -> "timeout"
            error is BondResponseException -> (error.errorCode ?: error.statusCode).toString()
            else -> error::class.simpleName ?: error.toString()
        }
    }

    private fun listenInAll(bondID: String): List<Observable<BondResponse>> {
        val bond = BondSDK.bondFromID(bondID)
        val repositories = getFilteredRepositories(bond.connectionInfo)
        // retry() without a count resubscribes after every error, so a listener ends only by
        // completion or disposal.
        return repositories.map { it.connectAndListen(bond).retry() }
    }

    private fun getFilteredRepositories(
        connectionInfo: BondConnectionInfo,
        filterRepositories: ((DeviceRepository) -> Boolean)? = null
    ): List<DeviceRepository> {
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

    private fun <T> Single<T>.asObservableWithBondID(bondID: String, onError: T): Observable<Pair<String, T>> {
        // An error becomes (bondID, onError), so one failing bond does not end the combined
        // stream.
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
    private fun <T> Observable<Pair<String, Boolean>>.handleDistributedResult(errorMsg: String, success: T? = null): Single<T?> {
        return toList().flatMap {
            return@flatMap when {
                // An empty list passes all(), so no bond IDs at all yields success.
                it.all { (_, success) -> success } -> Single.just(success)
                it.any { (_, success) -> success } -> Single.error(PartiallySuccessfulException(success))
                else -> Single.error(Throwable(errorMsg))
            }
        }
    }

}
