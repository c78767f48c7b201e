/*
 * Keeps Bluetooth LE links to Bond devices and exchanges newline-terminated JSON commands and
 * responses over them, with a separate chunked firmware-update routine. A request runs from
 * sendCommand or connectAndListen through ensureConnectedAndSubscribed to getAndConnectPeripheral.
 * That path scans for the bond's advertisement, connects through getOrCreateConnection, and
 * subscribes to the RESPONSE characteristic, whose data processIncomingMessage assembles into
 * per-bond response subjects. Every per-bond resource lives in a ConcurrentHashMap keyed by bond
 * ID, and onDisconnect tears all of them down together; a five-minute idle timer, restarted by
 * each connection and write, also calls it. startBluetooth must run first, because scanning and
 * Bluetooth-state calls return an error while the client is null.
 */
package io.brivenia.bondble

import android.content.Context
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleGattException
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.DeviceRepository
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondConnectionInfo
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.dataclasses.DiscoveredBond
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.enums.ResponseTransport
import brivenia.io.bondcommons.enums.TransportType
import brivenia.io.bondcommons.exceptions.BondRequestInvalidError
import brivenia.io.bondcommons.extensions.mapNotNull
import brivenia.io.bondcommons.extensions.unsigned
import brivenia.io.bondcommons.helpers.GsonHelper
import brivenia.io.bondcommons.listeners.BondRequestListener
import brivenia.io.bondcommons.listeners.DeviceFoundInNetwork
import brivenia.io.bondcommons.listeners.NetworkDiscoverer
import brivenia.io.bondsdk.BondSDK

/**
 * Singleton (private constructor, one companion instance) that serves both as the BLE transport
 * for commands and as a network discoverer for Bond devices.
 */
internal class DeviceBleRepository private constructor() : DeviceRepository, NetworkDiscoverer {

    /**
     * Two GATT services: BLE_CLI carries command traffic and OTA carries the firmware-update
     * characteristics.
     */
    private enum class BLEServiceUUIDs(val uuid: UUID) {
        OTA(UUID.fromString("")),
        BLE_CLI(UUID.fromString(""))
    }

    // Characteristic UUIDs with service mappings
    private enum class BLECharacteristicUUIDs(val uuid: UUID) {
        RAW_DATA(UUID.fromString("")),
        RESPONSE(UUID.fromString("")),
        BASE_ADDRESS(UUID.fromString("")),
        CONFIRM(UUID.fromString("")),
        OTA_RAW_DATA(UUID.fromString("")),
        CHUNK_MAP(UUID.fromString("")),
        CHUNK(UUID.fromString(""));

        /**
         * Maps each characteristic to the service that holds it: RAW_DATA and RESPONSE belong to
         * BLE_CLI and the rest to OTA. The when is an exhaustive expression, so a constant added
         * without a mapping stops compilation.
         */
        fun getServiceUUID(): UUID {
            return when (this) {
                RAW_DATA, RESPONSE -> BLEServiceUUIDs.BLE_CLI.uuid
                BASE_ADDRESS, CONFIRM, OTA_RAW_DATA, CHUNK, CHUNK_MAP -> BLEServiceUUIDs.OTA.uuid
            }
        }
    }

    // Single instance
    companion object {
        /**
         * Created eagerly when the companion is initialised; every caller shares this one object
         * and its maps.
         */
        val instance: DeviceBleRepository = DeviceBleRepository()

        /**
         * Wait before each retry in sendCommand, and before its final error is passed on.
         */
        const val BLE_DISCONNECTION_DELAY_S = 5L
        /**
         * A scan for one specific bond fails with a timeout if no matching advertisement arrives
         * within this time.
         */
        private const val DISCOVERY_TIMEOUT_MS = 8000L
        /**
         * MTU requested right after connecting; sendCommand sizes its writes from the MTU the
         * connection actually reports, not from this value.
         */
        private const val MAX_MTU = 251
        /**
         * Firmware payload bytes per chunk; the last chunk is zero-padded to this size, and
         * buildChunkPacket adds a 2-byte index, so each packet is 194 bytes.
         */
        private const val OTA_CHUNK_SIZE = 192
        /**
         * Subtracted from the MTU to get the command chunk size: an MTU of 251 gives 244-byte
         * writes.
         */
        private const val HEADER_SIZE = 7
        /**
         * Firmware progress is counted in tenths of a percent: 100–900 covers the first transfer,
         * retry passes stay below 950, 960 marks the finish write, and 1000 means confirmed.
         */
        private const val OTA_CHUNK_PROGRESS_START = 100
        private const val OTA_CHUNK_PROGRESS_END = 900
        private const val OTA_MISSING_CHUNKS_PROGRESS_END = 950
        private const val OTA_FINALIZATION_PROGRESS = 960
        private const val OTA_COMPLETED = 1000
    }

    // Core dependencies
    private var client: RxBleClient? = null
    /**
     * Receives onRequestFailed from sendCommand; no failure is reported until initialize has set
     * it.
     */
    private var bondRequestListener: BondRequestListener? = null

    // Connection management
    private val compositeDisposable = CompositeDisposable()
    private val gson = GsonHelper.gsonWithNulls()
    /**
     * An entry means the bond has been recorded as connected; disconnect and
     * ensureConnectedAndSubscribed use it, and onDisconnect removes it.
     */
    private val connectedPeripherals = ConcurrentHashMap<String, RxBleDevice>()
    /**
     * Per-bond connected flag, created with false. waitForExistingConnection waits for it to
     * become true, and onDisconnect completes and removes it.
     */
    private val connectionStates = ConcurrentHashMap<String, BehaviorSubject<Boolean>>()
    private val connectionMonitoringDisposables = ConcurrentHashMap<String, Disposable>()
    /**
     * Per bond and per characteristic: the live notification subscription. While its entry exists,
     * subscribeToCharacteristicNotification returns at once without subscribing again.
     */
    private val notificationDisposables = ConcurrentHashMap<String, ConcurrentHashMap<UUID, Disposable>>()
    /**
     * The shared notification stream behind each subscription above, kept so a later subscriber
     * can reuse it.
     */
    private val notificationStreams = ConcurrentHashMap<String, ConcurrentHashMap<UUID, Observable<ByteArray>>>()

    // Session management
    private val activeConnections = ConcurrentHashMap<String, RxBleConnection>()
    /**
     * The stream that owns a bond's link. An entry means a connection is under way or made, so
     * getAndConnectPeripheral waits on it instead of scanning a second time.
     */
    private val connectionDisposables = ConcurrentHashMap<String, Disposable>()
    /**
     * One idle timer per bond; see resetConnectionTimer.
     */
    private val connectionTimers = ConcurrentHashMap<String, Disposable>()

    // Message handling
    private val bondResponseSubject = ConcurrentHashMap<String, BehaviorSubject<BondResponse>>()
    /**
     * Hot stream of raw scan results fed by the single shared scan; every scanForBondDevices call
     * reads from it.
     */
    private val scanSubject = PublishSubject.create<ScanResult>()
    /**
     * Guards creation of per-bond subjects and notification setup. Being reentrant, it lets
     * getBondResponseSubject run inside processIncomingMessage.
     */
    private val lock = ReentrantLock()
    /**
     * Serialises message assembly in processIncomingMessage, so chunks for a bond are appended one
     * at a time.
     */
    private val bufferLock = ReentrantLock()

    // Scanning management
    private val scannedBonds = ConcurrentHashMap<String, BondPeripheral>()
    private var scanDisposable: Disposable? = null
    /**
     * Receives the live scannedBonds map itself on each find, starting from an empty map.
     */
    private val scannedBondsSubject = BehaviorSubject.createDefault<Map<String, BondPeripheral>>(emptyMap())

    // Discovery management
    private var discoveryDisposable: Disposable? = null
    /**
     * Replaces any running discovery and reports every Bond advertisement that arrives. Because
     * the scan uses all-matches callbacks, the same bond is reported again and again. An error is
     * only logged and ends this discovery.
     */
    override fun startDiscovery(listener: DeviceFoundInNetwork) {
        discoveryDisposable?.dispose()
        discoveryDisposable = scanForBondDevices().subscribe(
            { peripheral ->
                listener.onDeviceFound(
                    DiscoveredBond(
                        bondID = peripheral.bondID,
                        discoverability = null,
                        networkType = DiscoveredBond.NetworkType.Bluetooth
                    )
                )
            },
            { err ->
                BondLogger.logError("Discovery error: ${err.message}")
            }
        )
    }
    fun stopDiscovery() {
        // Stops only this listener; the shared scan keeps running until clearScan or onDisconnect
        // disposes it.
        discoveryDisposable?.dispose()
        discoveryDisposable = null
    }

    // Message handling
    private val messageBuffers = ConcurrentHashMap<String, ByteArray>()

    // Response forwarding
    override var forwardCallback: ((BondResponse, String?) -> Unit)? = null

    override val repositoryName: String = ""

    fun initialize(
        bondRequestListener: BondRequestListener,
    ) {
        // Replaces any listener set earlier; only one is kept.
        this.bondRequestListener = bondRequestListener
    }

    /**
     * Stops scanning, then disconnects every bond. When disconnectAll emits, clearing
     * compositeDisposable disposes this subscription along with the time-sync and bulk-disconnect
     * ones.
     */
    fun clear() {
        clearScan()
        compositeDisposable.add(disconnectAll().subscribe {
            compositeDisposable.clear()
        })
    }

    /**
     * Ends discovery and then the shared scan; a later scan request starts a new scan.
     */
    fun clearScan() {
        stopDiscovery()
        scanDisposable?.dispose()
        scanDisposable = null
    }

    // Public API - Initialization
    fun startBluetooth(androidContext: Context) {
        BondLogger.logDebug("[RxBLE] Starting BLE client")
        // Idempotent: a second call keeps the existing client, so a different context passed later
        // is ignored.
        if (client == null) {
            client = RxBleClient.create(androidContext)
        } else {
            BondLogger.logDebug("[RxBLE] BLE client already initialised")
        }
    }

    fun stopBluetooth() {
        BondLogger.logDebug("[RxBLE] Stopping BLE client")
        // Teardown is synchronous, because disconnect runs onDisconnect before returning. After
        // this, scans and state queries error until startBluetooth runs again.
        clear()
        client = null
    }

    // Public API - Bluetooth state
    fun observeBluetoothState(): Observable<BleState> {
        // Emits the current state first, so a subscriber has a value at once, then each change.
        // The when covers every library state, so it needs no else branch.
        val client = this.client ?: return Observable.error(BondRequestInvalidError("Bluetooth manager not initialized"))
        return client.observeStateChanges()
            .startWith(client.state)
            .map { state ->
                when (state) {
                    RxBleClient.State.READY -> BleState.READY
                    RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> BleState.BLUETOOTH_NOT_AVAILABLE
                    RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> BleState.PERMISSION_NOT_GRANTED
                    RxBleClient.State.BLUETOOTH_NOT_ENABLED -> BleState.BLUETOOTH_NOT_ENABLED
                    RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> BleState.LOCATION_SERVICES_NOT_ENABLED
                }
            }
    }

    // DeviceRepository interface implementation
    override val type: TransportType
        get() = TransportType.BLE

    override fun onUserLogout() {
        // Responses are no longer forwarded after logout; a no-op is installed rather than null,
        // and the next assignment replaces it.
        this.forwardCallback = { _, _ -> }

    }

    /**
     * Connects if needed, then emits every response for the bond, including the latest one
     * received before subscribing. It completes when onDisconnect completes the bond's subject.
     */
    override fun connectAndListen(bond: Bond): Observable<BondResponse> {
        return ensureConnectedAndSubscribed(bond.id)
            .flatMap {getBondResponseSubject(bond.id)  }
    }

    /**
     * Teardown runs synchronously inside this call, and the result is true even when the bond was
     * not connected.
     */
    override fun disconnect(bond: Bond): Maybe<Boolean> {
        // Direct disconnection for peripheral source
        val isConnected = connectedPeripherals[bond.id] != null

        if (isConnected) {
            onDisconnect(bond.id)
        }
        return Maybe.just(true)
    }

    /**
     * Disconnects every recorded bond and always emits exactly one value. That value is true at
     * once when none are connected; otherwise it is true only if every disconnect returned true.
     */
    override fun disconnectAll(): Observable<Boolean> {
        // Direct disconnection for peripheral source
        val bonds = connectedPeripherals.keys.map {
            Bond(it,
                BondConnectionInfo.Bluetooth(it, null)
            )
        }

        // Forgetting cached advertisements and stopping the scan means the next connection must
        // find the bond in a fresh scan.
        scannedBonds.clear()
        scanDisposable?.dispose()
        scanDisposable = null
        connectionDisposables.forEach { it.value.dispose() }
        connectionDisposables.clear()

        if (bonds.isEmpty()) {
            return Observable.just(true)
        }

        // merge collects one result per bond, and toList waits until all of them have finished.
        return Observable.merge(
            bonds.map { disconnect(it).toObservable() }
        )
            .toList()
            .map { results -> results.all { it } }
            .toObservable()
    }

    /**
     * Sends one command and emits the single response whose id matches the command's msgId. Each
     * attempt connects if needed, writes the JSON in MTU-sized pieces, then waits 3.5 s for the
     * answer. Any failure disconnects the bond, and a total of three attempts are made unless the
     * failure is a timeout.
     */
    override fun sendCommand(command: BondCommand): Observable<BondResponse> {
        val bondID = command.info.bondID
        BondLogger.logDebug("--> Start sending BLE command: [${bondID}] TOPIC: ${command.topic}")

        // defer rebuilds the whole chain on each retry, so a retry connects again from scratch
        // after onDisconnect has cleared the bond.
        return Observable.defer {

            ensureConnectedAndSubscribed(bondID)
                .flatMap {
                    // Fetched before writing. If the response lands between the last write and the
                    // subscription, it is still the subject's latest value and is replayed.
                    val peripheralResultsSubject = getBondResponseSubject(bondID)

                    getOrCreateConnection(it, bondID)
                        .flatMap { conn ->
                            val responseObservable = peripheralResultsSubject
                                .filter { it.id?.equals(command.msgId, true) ?: false }
                                .take(1)
                                .map { it.also { forwardCallback?.invoke(it, command.info.token) } }
                                .replay(1)
                                .refCount()

                            val jsonBody = toBleJson(command)
                            BondLogger.logDebug("--> BLE Publish: [${bondID}] TOPIC: [${command.topic}] PAYLOAD: $jsonBody")

                            // Convert JSON string to bytes
                            val data = gson.toJson(jsonBody)
                                .toByteArray(Charsets.UTF_8) + '\n'.code.toByte()

                            // Break data to chunks
                            val maxPayload = conn.mtu - HEADER_SIZE
                            Observable.fromIterable(data.toList().chunked(maxPayload))
                                .concatMapSingle { chunk ->
                                    writeCharacteristicResettingTimer(
                                        conn,
                                        BLECharacteristicUUIDs.RAW_DATA.uuid,
                                        chunk.toByteArray()
                                    )
                                }
                                .ignoreElements() // Drop byte[] results
                                .doOnError {
                                    BondLogger.logError("Error sending command: ${command.topic} - ${it.message}")
                                    bondRequestListener?.onRequestFailed(it, ResponseTransport.BLE,command.topic,command.method)
                                }
                                .andThen(responseObservable.timeout(3500, TimeUnit.MILLISECONDS))
                        }
                }
        }.retryWhen { emitter ->
            emitter
                .zipWith(Observable.range(1, 3)) { t, i -> t to i }
                .flatMap { (err, attempt) ->
                    BondLogger.logDebug(
                        "Disconnecting BLE after error on ${command.info.bondID}: ${err::class.java.simpleName}"
                    )

                    // Clears all state for the bond, so the next attempt scans and connects anew
                    // instead of reusing a broken link.
                    onDisconnect(command.info.bondID)

                    val delay = Observable.timer(BLE_DISCONNECTION_DELAY_S, TimeUnit.SECONDS)
                    when {
                        err is TimeoutException ->
                            // Timeout exceptions are not retried
                            delay.flatMap { Observable.error<Long>(err) }
                        attempt >= 3 ->
                            // Stop after a total of 3 attempts for other errors
                            delay.flatMap { Observable.error<Long>(err) }
                        else ->
                            // Other errors are retried after the delay
                            delay
                    }

                }
        }
            .doOnError {
                BondLogger.logError("Error sending command ${command.topic}: ${it.message}")
                // Reports the error that ends the command, after all retries have run out.
                bondRequestListener?.onRequestFailed(it, ResponseTransport.BLE,command.topic,command.method)
            }
    }


    override fun bondConfigNetwork(bondID: String?) {

    }

    /**
     * Disconnects every connected bond whose ID is not in the given list. The call returns before
     * those disconnects finish, and their subscription is kept in compositeDisposable.
     */
    override fun disconnectAllNotIn(bonds: List<Bond>) {
        val bondIdsToKeep = bonds.map { it.id }.toSet()

        val bondsToDisconnect = connectedPeripherals.keys
            .filter { !bondIdsToKeep.contains(it) }
            .map { Bond(it, BondConnectionInfo.Bluetooth(it, null)) }

        // Dispose connection streams first
        bondsToDisconnect.forEach { bond ->
            connectionDisposables.remove(bond.id)?.dispose()
        }

        if (bondsToDisconnect.isEmpty()) {
            return
        }

        // Use Observable.merge to handle multiple async disconnect operations
        val observables = bondsToDisconnect.map { bond ->
            disconnect(bond).toObservable()
        }

        val disposable = Observable.merge(observables)
            .toList()
            .map { results -> results.all { it } }
            .subscribe(
                { BondLogger.logDebug("All bonds disconnected") },
                { error -> BondLogger.logError("Error disconnecting bonds: $error") }
            )

        compositeDisposable.add(disposable)
    }

    // Connection Helpers - Public

    internal fun getBondResponseSubject(bondID: String): BehaviorSubject<BondResponse> {
        lock.withLock {
            return bondResponseSubject[bondID] ?: run {
                val subject = BehaviorSubject.create<BondResponse>()
                bondResponseSubject[bondID] = subject
                subject
            }
        }
    }

    private fun getConnectionStateSubject(bondID: String): BehaviorSubject<Boolean> {
        // Created with false so that a waiter sees no connection until one is reported.
        lock.withLock {
            return connectionStates[bondID] ?:  BehaviorSubject.createDefault(false).also {
                connectionStates[bondID] = it
            }
        }
    }

    /**
     * Subscribes to one characteristic of a bond and hands each value to onNext. The returned
     * observable emits once when the notification or indication is active, errors if setup fails,
     * and times out after 30 s. A second call for the same bond and characteristic returns
     * just(Unit) at once and does not register the new onNext.
     */
    private fun subscribeToCharacteristicNotification(
        peripheral: RxBleDevice,
        bondID: String,
        characteristic: BLECharacteristicUUIDs,
        onNext: (ByteArray?) -> Unit,
    ): Observable<Unit> {
        lock.withLock {
            val characteristicUuid = characteristic.uuid
            if (notificationDisposables[bondID]?.containsKey(characteristicUuid) == true) {
                return Observable.just(Unit)
            }

            val connectionObservable = getOrCreateConnection(peripheral, bondID)
            // Signals readiness to the caller from inside the stream built below.
            val readySubject = PublishSubject.create<Unit>()

            // When no stored stream exists, the chain connects, looks up the characteristic
            // through service discovery, and enables notifications or indications on it.
            val peripheralStream: Observable<ByteArray> = notificationStreams[bondID]?.get(characteristicUuid)?.doOnNext { onNext(it) }
                ?: connectionObservable
                    .flatMap { connection ->
                        connection.discoverServices()
                            .flatMap { services ->
                                services.getCharacteristic(characteristicUuid)
                            }
                            .flatMapObservable { discoveredCharacteristic ->
                                // Use notifications when supported, indications otherwise
                                val hasNotify = (discoveredCharacteristic.properties and 0x10) != 0 // NOTIFY

                                if (hasNotify) {
                                    connection.setupNotification(characteristicUuid)
                                        .doOnSubscribe {
                                            BondLogger.logDebug("[RxBLE] Setting up notification for characteristic $characteristicUuid")
                                        }
                                        .doOnNext {
                                            BondLogger.logDebug("$characteristicUuid")
                                        }
                                } else {
                                    connection.setupIndication(characteristicUuid)
                                        .doOnSubscribe {
                                            BondLogger.logDebug("[RxBLE] Setting up indication for characteristic $characteristicUuid")
                                        }
                                        .doOnNext {
                                            BondLogger.logDebug("$characteristicUuid")
                                        }
                                }
                            }
                            .doOnError { error ->
                                BondLogger.logError("[RxBLE] Error setting up notification for characteristic $characteristicUuid: ${error.localizedMessage}")
                                // Passes a setup failure to the caller's readiness signal; the
                                // subscriber below only logs it.
                                readySubject.onError(error)
                            }
                            .flatMap { characteristicObservable ->
                                characteristicObservable.doOnSubscribe {
                                    BondLogger.logDebug("[RxBLE] Notification subscription active for $characteristicUuid, signaling ready")
                                    readySubject.onNext(Unit)
                                    readySubject.onComplete()
                                }
                            }
                    }
                    .replay(1)
                    .refCount()

            // This subscription keeps the notification alive. Disposing it, as onDisconnect and
            // the firmware cleanup do, stops the notification.
            val subscriptionDisposable = peripheralStream.subscribe(
                { characteristicData ->
                    onNext(characteristicData)
                },
                { error ->
                    BondLogger.logError("[RxBLE] Error observing characteristic $characteristicUuid: ${error.localizedMessage}")
                },
                {
                    BondLogger.logDebug("[RxBLE] Characteristic observation disposed for $characteristicUuid")
                }
            )

            // Both maps are written while the lock is held, so a concurrent call for the same
            // characteristic sees the entry and does not set up a second subscription.
            notificationDisposables
                .getOrPut(bondID) { ConcurrentHashMap() }[characteristic.uuid] = subscriptionDisposable
            notificationStreams
                .getOrPut(bondID) { ConcurrentHashMap() }[characteristic.uuid] = peripheralStream

            // Only the first readiness signal counts.
            return readySubject.take(1).timeout(30, TimeUnit.SECONDS)
        }
    }

    /**
     * Fast path: a device recorded and currently connected is returned as is; otherwise a full
     * scan-and-connect runs.
     */
    private fun ensureConnectedAndSubscribed(bondID: String): Observable<RxBleDevice> {
        val existingDevice = connectedPeripherals[bondID]
        val isConnected = existingDevice?.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED
        return if (isConnected && existingDevice != null) {
            return Observable.just(existingDevice)
        } else {
            getAndConnectPeripheral(bondID)
        }
    }

    /**
     * Emits the bond's device once it is connected and listening for responses, then completes. If
     * another connection for the bond is already under way, it waits for that one instead.
     */
    private fun getAndConnectPeripheral(bondID: String): Observable<RxBleDevice> {
        val peripheral = connectedPeripherals[bondID]
        if (peripheral?.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
            BondLogger.logDebug("[RxBLE] Using existing connection for $bondID")
            return Observable.just(peripheral)
        }

        return Observable.create { emitter ->
            if (connectionDisposables[bondID] != null) {
                emitter.setDisposable(waitForExistingConnection(bondID, emitter))
                return@create
            }

            val bondScanner = getScanObservable(bondID)
            // Bridges the callback-style connection steps below to this emitter: one device, then
            // completion or an error.
            val connectionCompletion = PublishSubject.create<RxBleDevice>()
            val disposables = CompositeDisposable()

            // Set up connection completion handling
            disposables.add(
                connectionCompletion.subscribe(
                    {
                        emitter.onNext(it)
                        emitter.onComplete()
                    },
                    { error -> emitter.onError(error) }
                )
            )

            // Set up scanning
            disposables.add(bondScanner.subscribe(
                { peripheral ->
                    handleConnectionToPeripheral(peripheral, bondID, connectionCompletion)
                },
                { error ->
                    BondLogger.logError("[RxBLE] Scan error: ${error.message}")
                    // Also fires when the bond is not seen within DISCOVERY_TIMEOUT_MS.
                    connectionCompletion.onError(error)
                },
                {
                    // The onNext above registers a connection stream synchronously before the scan
                    // completes, so a missing entry here means no advertisement arrived.
                    if (connectionDisposables[bondID] == null) {
                        connectionCompletion.onError(
                            BondRequestInvalidError("Device $bondID not found during scan")
                        )
                    }
                }
            ))

            // Disposing this emitter stops the scan and the completion bridge, but not the
            // connection stream, which connectionDisposables owns.
            emitter.setDisposable(disposables)
        }
    }

    /**
     * Waits up to 10 s for the bond's state to become true, then emits the device recorded for it.
     */
    private fun waitForExistingConnection(
        bondID: String,
        emitter: ObservableEmitter<RxBleDevice>
    ): Disposable {
        BondLogger.logDebug("[RxBLE] Connection already in progress for $bondID")

        val connectionSubject = getConnectionStateSubject(bondID)
        return connectionSubject
            .filter { it }
            // A connection that fails ends the subject without true: that is an error here too
            .firstOrError()
            .timeout(10, TimeUnit.SECONDS)
            .subscribe(
                {
                    // The state can become true before or after the record is made, so the lookup
                    // can still miss; that case ends in an error.
                    val peripheral = connectedPeripherals[bondID]
                    if (peripheral != null) {
                        emitter.onNext(peripheral)
                        emitter.onComplete()
                    } else {
                        emitter.onError(BondRequestInvalidError("Peripheral not found after connection"))
                    }
                },
                { emitter.onError(it) }
            )
    }

    /**
     * Returns the cached advertisement immediately when one exists. Otherwise it filters the
     * shared scan for this bond ID and takes the first match within 8 s.
     */
    private fun getScanObservable(bondID: String): Observable<BondPeripheral> {
        BondLogger.logDebug("[RxBLE] Getting scan observable for bondID: $bondID")

        scannedBonds[bondID]?.let { peripheral ->
            return Observable.just(peripheral)
        }

        val bondScanner: Observable<BondPeripheral> =
            scanForBondDevices()
                .filter { it.bondID == bondID }
                .take(1)
                .timeout(DISCOVERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)

        return bondScanner
    }

    /**
     * Connects to the device found by the scan and reports it on completion once it is listening
     * for responses. A device the library already reports as connected is recorded directly and
     * skips establishing a connection.
     */
    private fun handleConnectionToPeripheral(bondPeripheral: BondPeripheral, bondID: String, completion: PublishSubject<RxBleDevice>) {
        val device = bondPeripheral.device
        val connectionSubject = getConnectionStateSubject(bondID)

        if (device.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
            BondLogger.logDebug("[RxBLE] Device already connected for $bondID")
            connectedPeripherals[bondID] = device
            connectionSubject.onNext(true)
            // Responses come only once their notifications are set up; the entry also tells the
            // scan's completion that the connection was found
            connectionDisposables[bondID] = listenToCharacteristicsNotifications(device, bondID).subscribe({
                completion.onNext(device)
                completion.onComplete()
            }, { error -> completion.onError(error) })
            return
        }

        // Marks the bond as not connected before any stale state is cleared.
        connectionSubject.onNext(false)

        // Disposing an old connection stream runs its teardown for this bond before the new
        // attempt registers its own entries.
        connectionDisposables.remove(bondID)?.dispose()
        connectedPeripherals.remove(bondID)
        connectionMonitoringDisposables.remove(bondID)?.dispose()

        establishConnectionToPeripheral(device, bondID, completion)
    }

    /**
     * Opens the connection, records the device, marks the state true, and subscribes to responses.
     * On the first success it completes the caller, then starts state monitoring and a time sync.
     * A failure tears the bond down and fails the caller.
     */
    private fun establishConnectionToPeripheral(
        device: RxBleDevice,
        bondID: String,
        completion: PublishSubject<RxBleDevice>
    ) {
        val connectionSubject = getConnectionStateSubject(bondID)
        // Guards against a second emission reaching the completion subject, which has already
        // completed.
        var hasExecutedCompletion = false
        val connectionDisposable = getOrCreateConnection(device, bondID)
            .doOnNext {
                // Recorded as soon as the link exists, before notifications are ready.
                connectedPeripherals[bondID] = device
                connectionSubject.onNext(true)
            }
            .flatMap { connection ->
                listenToCharacteristicsNotifications(device, bondID)
                    .map { _ -> connection }
            }
            .doOnDispose {
                BondLogger.logDebug("[RxBLE] Connection stream disposed for $bondID")
                disposeConnection(connectionSubject, bondID)
            }
            .subscribe(
                { _ ->
                    if (!hasExecutedCompletion) {
                        hasExecutedCompletion = true
                        BondLogger.logDebug("[RxBLE] Connection completed for $bondID")
                        completion.onNext(device)
                        completion.onComplete()
                    }

                    // Runs on every emission, after the completion guard above.
                    setupConnectionStateMonitoring(device, bondID, connectionSubject)
                    syncTimeAfterConnection(bondID)
                },
                { error ->
                    BondLogger.logError("[RxBLE] Connection error: ${error.message}")
                    disposeConnection(connectionSubject, bondID)
                    completion.onError(error)
                }
            )

        // Stored after subscribing. From here on, this map owns the link's lifetime; removing and
        // disposing the entry closes the connection.
        connectionDisposables[bondID] = connectionDisposable
    }

    /**
     * Follows the device's link state. DISCONNECTED tears the bond down. CONNECTED sets the flag
     * true. CONNECTING and DISCONNECTING set it false and drop the device record, so
     * ensureConnectedAndSubscribed will not reuse it.
     */
    private fun setupConnectionStateMonitoring(
        device: RxBleDevice,
        bondID: String,
        connectionSubject: BehaviorSubject<Boolean>
    ) {
        val disposable = device.observeConnectionStateChanges()
            .subscribeOn(Schedulers.io())
            .subscribe { state ->
                if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                    BondLogger.logDebug("$bondID disconnected (state monitor)")
                    disposeConnection(connectionSubject, bondID)
                } else {
                    val isConnected = state == RxBleConnection.RxBleConnectionState.CONNECTED
                    BondLogger.logDebug("$bondID state: ${if (isConnected) "connected" else "connecting"}")
                    connectionSubject.onNext(isConnected)
                    if (!isConnected) connectedPeripherals.remove(bondID)
                }
            }

        connectionMonitoringDisposables[bondID] = disposable
    }

    /**
     * Waits 500 ms after connecting, then asks the SDK to update the bond's Unix time. The outcome
     * is only logged and never affects the connection.
     */
    private fun syncTimeAfterConnection(bondID: String) {
        val timeSyncDisposable = Single.timer(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .flatMap {
                BondSDK.communication.updateUnixTime(bondID)
            }
            .subscribe(
                { success ->
                    if (success) {
                        BondLogger.logDebug("[RxBLE] Time synchronized for $bondID")
                    } else {
                        BondLogger.logDebug("[RxBLE] Time sync returned failure for $bondID")
                    }
                },
                { error ->
                    BondLogger.logError("[RxBLE] Time sync failed for $bondID: ${error.localizedMessage}")
                }
            )

        compositeDisposable.add(timeSyncDisposable)
    }

    /**
     * Sets the state false first so observers see it, then removes the device record and disposes
     * the connection stream, and finally runs the full per-bond teardown in onDisconnect.
     */
    private fun disposeConnection(
        connectionSubject: BehaviorSubject<Boolean>,
        bondID: String
    ) {
        connectionSubject.onNext(false)
        connectedPeripherals.remove(bondID)
        connectionDisposables.remove(bondID)?.dispose()
        onDisconnect(bondID)
    }

    /**
     * Subscribes the RESPONSE characteristic and routes every value into processIncomingMessage
     * for this bond.
     */
    private fun listenToCharacteristicsNotifications(device: RxBleDevice, bondID: String) =
        subscribeToCharacteristicNotification(
            device,
            bondID,
            BLECharacteristicUUIDs.RESPONSE,
        ) { data ->
            processIncomingMessage(data, bondID)
        }

    // -------------------------------------------------------------------
    // OTA  (Over-the-Air Firmware Update)
    // -------------------------------------------------------------------

    fun startFirmwareUpdate(
        bondID: String,
        firmwareInfo: FirmwareVersion?,
        firmwareFileName: String,
        firmwareFile: ByteArray
    ): Observable<Int> {
        // Emits progress in tenths of a percent. The steps are: connect, subscribe to CONFIRM,
        // write an empty value to BASE_ADDRESS, wait 10 s, upload and repeat missing chunks, then
        // write the finish and wait for confirmation. The CONFIRM subscription is made during the
        // call to subscribeToCharacteristicNotification; its returned readiness signal is not
        // awaited.
        BondLogger.logDebug("Starting BLE firmware update")

        // Keeps only the latest confirmation and replays it, so a value that arrives before
        // finalizeUpdate subscribes is still seen.
        val confirmationSubject = ReplaySubject.createWithSize<ByteArray>(1)

        return ensureConnectedAndSubscribed(bondID)
            .flatMap { peripheral ->
                var startTime = System.currentTimeMillis()

                // Observe confirmation notifications
                BondLogger.logDebug("[BLE OTA] Observing confirmation characteristic")
                subscribeToCharacteristicNotification(
                    peripheral,
                    bondID,
                    BLECharacteristicUUIDs.CONFIRM
                ) {
                    if (it != null) {
                        BondLogger.logDebug("[BLE OTA] Confirmation received with value: ${hexEncodedString(it)}")
                        confirmationSubject.onNext(it)
                    } else {
                        BondLogger.logDebug("[BLE OTA] Confirmation received with null value")
                    }
                }

                getOrCreateConnection(peripheral, bondID)
                    .flatMap { conn ->
                        // Initial: write base address then upload chunks
                        writeCharacteristicResettingTimer(
                            conn,
                            BLECharacteristicUUIDs.BASE_ADDRESS.uuid,
                            byteArrayOf()
                        )
                            .doOnSuccess {
                                startTime = System.currentTimeMillis()
                                BondLogger.logDebug("[BLE OTA] Initial base address written")
                            }
                            .delay(10, TimeUnit.SECONDS)
                            .flatMapObservable {
                                uploadFirmwareChunks(conn, firmwareFile)
                            }
                            .concatMap { progress ->
                                if (progress == 950) {
                                    BondLogger.logDebug("[BLE OTA] Finish written")
                                    Observable.just(960).concatWith(
                                        finalizeUpdate(conn, startTime, firmwareFile.size, confirmationSubject)
                                    )
                                } else {
                                    Observable.just(progress)
                                }
                            }
                    }
                    .doOnComplete {
                        BondLogger.logDebug("[BLE OTA] Firmware update completed successfully")
                    }
                    .doFinally {
                        // Runs on completion, error or disposal alike.
                        BondLogger.logDebug("[BLE OTA] Firmware update ended")
                        // Cleanup, so that the next update observes confirmations again
                        val characteristicUuid = BLECharacteristicUUIDs.CONFIRM.uuid
                        notificationStreams[bondID]?.remove(characteristicUuid)
                        notificationDisposables[bondID]?.remove(characteristicUuid)?.dispose()
                    }
            }
    }

    /**
     * Splits the file into 192-byte chunks, zero-padding the last one, and writes them in order.
     * It then runs retry passes for up to 10 minutes from here. Example: a 1000-byte file gives 6
     * chunks, five full ones and a sixth of 40 bytes plus 152 zeros.
     */
    private fun uploadFirmwareChunks(conn: RxBleConnection, firmwareFile: ByteArray): Observable<Int> {
        // Split firmware into chunks
        val chunks = firmwareFile.asList().chunked(OTA_CHUNK_SIZE).map {
            val arr = it.toByteArray()
            if (arr.size < OTA_CHUNK_SIZE) arr + ByteArray(OTA_CHUNK_SIZE - arr.size) else arr
        }
        val totalChunks = chunks.size
        val startTime = System.currentTimeMillis()
        val timeLimitMs = TimeUnit.MINUTES.toMillis(10)
        val chunkCharacteristic = BLECharacteristicUUIDs.CHUNK.uuid

        BondLogger.logDebug("[BLE OTA] Starting initial transfer of $totalChunks chunks")

        // Initial sequential write
        return Observable.range(0, totalChunks)
            .concatMap { index ->
                val packet = buildChunkPacket(index, chunks[index])
                writeCharacteristicResettingTimer(conn, chunkCharacteristic, packet)
                    .toObservable()
                    .map {
                        // Spreads 100–900 across the chunks: with 6 chunks, finishing index 2
                        // gives 100 + 3 × 800 / 6 = 500, and the last chunk gives 900.
                        val progress = (OTA_CHUNK_PROGRESS_START + ((index + 1.0) * (OTA_CHUNK_PROGRESS_END - OTA_CHUNK_PROGRESS_START) / totalChunks)).toInt()
                        // Progress divided by 10 is the percent shown in the log.
                        BondLogger.logDebug("[BLE OTA] Writing chunk $index - ${index + 1}$totalChunks  [${progress.toDouble() / 10}%]")
                        progress
                    }
            }
            .concatWith(
                // Recursive retry logic
                createRetryObservable(startTime, timeLimitMs, conn, totalChunks, chunks, chunkCharacteristic, 1, OTA_CHUNK_PROGRESS_END)
            )
    }

    /**
     * Runs one pass and then schedules the next. defer makes the time check and the chunk-map read
     * happen at subscription, so each pass starts only after the previous one ends. A pass with
     * nothing missing emits 950 and ends the recursion. Going past the time limit, or failing to
     * read the map, ends it with an error.
     */
    private fun createRetryObservable(
        startTime: Long,
        timeLimitMs: Long,
        conn: RxBleConnection,
        totalChunks: Int,
        chunks: List<ByteArray>,
        chunkCharacteristic: UUID,
        pass: Int,
        lastProgress: Int
    ): Observable<Int> {
        return Observable.defer {
            if (System.currentTimeMillis() - startTime > timeLimitMs) {
                Observable.error(BondRequestInvalidError("OTA timeout (> 10 minutes)"))
            } else {
                BondLogger.logDebug("[BLE OTA] Retry pass #$pass – reading chunk-map")

                readChunkMap(conn).flatMap { chunkMapData ->
                    // Retransmit missing chunks, highest index first
                    val missingChunks = parseChunkMap(chunkMapData, totalChunks).component2().sortedDescending()

                    if (missingChunks.isEmpty()) {
                        BondLogger.logDebug("[BLE OTA] All chunks received successfully")
                        Observable.just(OTA_MISSING_CHUNKS_PROGRESS_END)
                    } else {
                        BondLogger.logDebug("[BLE OTA] Missing chunks: ${missingChunks.size}")
                        // Stays below the end, which only a pass with no missing chunk reports
                        val progressStep = (OTA_MISSING_CHUNKS_PROGRESS_END - lastProgress) / (missingChunks.size + 1)
                        var updatedProgress = lastProgress
                        Observable.fromIterable(missingChunks.withIndex())
                            .concatMap { (i, idx) ->
                                val packet = buildChunkPacket(idx, chunks[idx])
                                writeCharacteristicResettingTimer(conn, chunkCharacteristic, packet)
                                    .toObservable()
                                    .doOnNext { _ ->
                                        BondLogger.logDebug("[BLE OTA] Retransmitted chunk $idx (${i + 1}/${missingChunks.size})")
                                    }.map {
                                        updatedProgress += progressStep
                                        updatedProgress
                                    }
                            }
                            .takeLast(1)
                            .concatWith(
                                createRetryObservable(startTime, timeLimitMs, conn, totalChunks, chunks, chunkCharacteristic, pass + 1, updatedProgress)
                            )
                    }
                }
            }
        }
    }

    /**
     * Logs elapsed time and average rate, writes an empty value to BASE_ADDRESS to finish, and
     * after 1 s waits for a confirmation of exactly one byte equal to 1. One second after that it
     * emits 1000.
     */
    private fun finalizeUpdate(
        conn: RxBleConnection,
        startTime: Long,
        totalBytes: Int,
        confirmationSubject: ReplaySubject<ByteArray>
    ): Observable<Int> {
        val baseAddress = BLECharacteristicUUIDs.BASE_ADDRESS.uuid
        // Seconds since the base-address write: 125.5 s gives 2 min 5 s, and a 1 MB file over that
        // time gives about 8 kB/s.
        val elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0
        val elapsedSeconds = elapsedTime.toInt()
        val dcMin = elapsedSeconds / 60
        val dcSec = elapsedSeconds % 60
        val avgKbps = totalBytes / elapsedTime / 1000.0

        BondLogger.logDebug("$dcMin${dcSec}s | Avg rate: ${"".format(avgKbps)}")
        BondLogger.logDebug("[BLE OTA] Writing finish address")

        return writeCharacteristicResettingTimer(conn, baseAddress, byteArrayOf())
            .delay(1, TimeUnit.SECONDS)
            .toObservable()
            .doOnNext { BondLogger.logDebug("[BLE OTA] Finish address written, waiting for confirmation...") }
            .flatMap {
                confirmationSubject
                    .filter { it.contentEquals(byteArrayOf(1)) }
                    .take(1)
                    .delay(1, TimeUnit.SECONDS)
                    .map { OTA_COMPLETED }
                    .doOnNext { BondLogger.logDebug("[BLE OTA] Got confirmation!") }
            }
    }

    /**
     * The packet is a little-endian 16-bit chunk index followed by the data. Index 300 gives the
     * bytes 0x2C 0x01 ahead of the chunk.
     */
    private fun buildChunkPacket(index: Int, data: ByteArray): ByteArray {
        return ByteBuffer.allocate(2 + data.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort(index.toShort())
            .put(data)
            .array()
    }

    /**
     * Bytes 0–1 hold a little-endian base m counted in groups of 8 chunks. Each set bit in the
     * following bytes marks a missing chunk. Example: [1, 0, 0b101] gives m = 1 and chunks 8 and
     * 10. Indices at or beyond totalChunks are dropped, and fewer than 2 bytes means nothing is
     * missing.
     */
    private fun parseChunkMap(data: ByteArray, totalChunks: Int): Pair<Int, List<Int>> {
        if (data.size < 2) return 0 to emptyList()
        val m = (data.unsigned(0)) or (data.unsigned(1) shl 8)
        val missing = mutableListOf<Int>()

        for (byteIndex in 2 until data.size) {
            val b = data.unsigned(byteIndex)
            for (bit in 0 until 8) {
                if (b and (1 shl bit) != 0) {
                    val globalIdx = (m * 8) + ((byteIndex - 2) * 8) + bit
                    if (globalIdx < totalChunks) {
                        missing.add(globalIdx)
                    }
                }
            }
        }
        return m to missing
    }

    /**
     * Finds the CHUNK_MAP characteristic through service discovery and reads it only if it has the
     * read property (0x02). Any failure, including a read that takes longer than 5 s, ends the
     * retry passes with an error.
     */
    private fun readChunkMap(conn: RxBleConnection): Observable<ByteArray> {
        return conn.discoverServices()
            .flatMap { services ->
                services.getCharacteristic(BLECharacteristicUUIDs.CHUNK_MAP.uuid)
            }
            .flatMapObservable { characteristic ->
                val hasRead = (characteristic.properties and 0x02) != 0 // PROPERTY_READ
                if (hasRead) {
                    conn.readCharacteristic(characteristic)
                        .toObservable()
                        .timeout(5, TimeUnit.SECONDS)
                        .doOnError {
                            BondLogger.logDebug("[BLE OTA] Failed to read chunk-map: ${it.message}")
                        }
                } else {
                    BondLogger.logDebug("[BLE OTA] Chunk-map characteristic has no READ property")
                    Observable.error(BondRequestInvalidError("Chunk-map characteristic has no READ property"))
                }
            }
            .doOnError {
                BondLogger.logDebug("[BLE OTA] Chunk-map not read: ${it.message}")
            }
    }

    // -------------------------------------------------------------------

    class BondPeripheral(
        val bondID: String,
        val advertisementData: BondBlueAdvertisementData,
        private val scanResult: ScanResult
    ) {
        /**
         * Derived from the scan result on each access rather than stored.
         */
        internal val device: RxBleDevice
            get() = scanResult.bleDevice
    }

    // ------------------------------------------------------------------------------------
    // SCANNER
    // ------------------------------------------------------------------------------------

    fun scanForBondDevices(cleanScan: Boolean = false): Observable<BondPeripheral> {
        // With cleanScan the running shared scan is stopped and the cache emptied, so the next
        // startSharedScan begins a new scan. Results without parsable Bond manufacturer data are
        // skipped, and each match updates the cache and scannedBondsSubject.
        BondLogger.logDebug("[RxBLE] Scanning for Bond devices with cleanScan=$cleanScan")

        if (cleanScan) {
            scanDisposable?.dispose()
            scannedBonds.clear()
        }

        val scan: Observable<BondPeripheral> = startSharedScan()
            .mapNotNull { scanResult ->
                val advertisementData = parseAdvertisementData(scanResult)
                if (advertisementData != null) {
                    BondPeripheral(
                        bondID = advertisementData.bondID,
                        advertisementData = advertisementData,
                        scanResult = scanResult
                    )
                } else {
                    null
                }
            }
            .doOnNext {
                    peripheral -> scannedBonds[peripheral.bondID] = peripheral
                scannedBondsSubject.onNext(scannedBonds)
            }

        return scan
    }

    /**
     * Emits READY once, using the current state as the first value, and errors if READY does not
     * arrive within 30 s.
     */
    private fun waitForBluetoothPowerOn(): Observable<RxBleClient.State> {
        val client = this.client ?: return Observable.error(BondRequestInvalidError("Bluetooth manager not initialized"))
        return client.observeStateChanges()
            .startWith(client.state ?: RxBleClient.State.BLUETOOTH_NOT_AVAILABLE)
            .filter { it == RxBleClient.State.READY }
            .timeout(30, TimeUnit.SECONDS)
            .take(1)
    }

    /**
     * Keeps one underlying scan shared by all callers. While it runs, the same subject is
     * returned; otherwise a new scan starts once Bluetooth is ready and feeds its results into the
     * subject.
     */
    private fun startSharedScan(): Observable<ScanResult> {
        val client = this.client ?: return Observable.error(BondRequestInvalidError("Bluetooth manager not initialized"))

        if (scanDisposable?.isDisposed == false) {
            BondLogger.logDebug("[RxBLE] Using existing scan")
            return scanSubject
        }

        BondLogger.logDebug("[RxBLE] Starting new shared scan")

        // Low-latency mode with a callback for every advertisement, so devices are found quickly
        // and reported repeatedly.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()

        val scanObservable = waitForBluetoothPowerOn()
            .flatMap {
                client.scanBleDevices(scanSettings)
                    .doOnNext { scanResult ->
                        scanSubject.onNext(scanResult)
                    }
                    .doOnError { error ->
                        BondLogger.logError("[RxBLE] Scan error: ${error.message}")
                    }
                    .doOnDispose {
                        BondLogger.logDebug("[RxBLE] Scan disposed")
                    }
            }

        // A scan error, or Bluetooth not ready in 30 seconds, ends the shared scan here; the next
        // scan request starts a new one
        scanDisposable = scanObservable.subscribe({}, { error ->
            BondLogger.logDebug("[RxBLE] Shared scan ended: ${error.message}")
        })

        // Results reach only those subscribed to the subject at the time they arrive.
        return scanSubject
    }

    // ------------------------------------------------------------------------------------
    // INCOMING MSG
    // ------------------------------------------------------------------------------------

    internal fun resetForTests() {
        messageBuffers.clear()
        connectionStates.clear()
        connectedPeripherals.clear()
        bondResponseSubject.clear()
    }

    /**
     * Reassembles newline-terminated JSON messages from notification chunks and emits each parsed
     * response on the bond's subject. Example: a buffered {"a"}\n{"b plus a chunk "}\n yields two
     * responses and an empty buffer; with {"a"}\n{"b in the buffer, only the first is emitted and
     * {"b is kept. Data without any newline is kept whole.
     */
    internal fun processIncomingMessage(characteristicData: ByteArray?, bondID: String) {
        bufferLock.withLock {
            if (characteristicData == null) {
                BondLogger.logError("Received null value from characteristic")
                return
            }
            val responseSubject = getBondResponseSubject(bondID)

            var buffer = messageBuffers[bondID] ?: byteArrayOf()
            buffer += characteristicData

            // Zero bytes are dropped before decoding, while the stored buffer keeps them until a
            // newline arrives.
            val strippedBuffer = buffer.filter { it != 0.toByte() }.toByteArray()

            val string = try {
                String(strippedBuffer, Charsets.UTF_8)
            } catch (e: Exception) {
                BondLogger.logDebug("[$bondID] Failed to decode buffer as UTF-8: ${hexEncodedString(buffer)}")
                null
            }

            if (string != null && string.contains("\n")) {
                // The lookbehind split keeps each newline at the end of its piece, and the filter
                // drops the empty piece after a final newline. Example: "x\ny\n" gives ["x\n",
                // "y\n"].
                val messages = string.split(Regex("(?<=\n)")).filter { it.isNotEmpty() }
                messages.dropLast(1).forEach { jsonString ->
                    if (jsonString.isNotEmpty()) {
                        try {
                            BondLogger.logDebug("<-- BLE Received: [$bondID] RESPONSE: $jsonString --> END")
                            // A line that fails to parse is logged and skipped, and the lines
                            // after it are still processed.
                            val response = BondResponse.unsafeFromJson(jsonString)
                            responseSubject.onNext(response)
                        } catch (e: Exception) {
                            BondLogger.logError("[$bondID] Failed to parse JSON: $jsonString")
                        }
                    }
                }
                val lastJsonString = messages.lastOrNull() ?: ""
                if (string.endsWith("\n") && lastJsonString.isNotEmpty()) {
                    try {
                        BondLogger.logDebug("<-- BLE Received: [$bondID] RESPONSE (last line): $lastJsonString --> END")
                        val response = BondResponse.unsafeFromJson(lastJsonString)
                        responseSubject.onNext(response)
                    } catch (e: Exception) {
                        BondLogger.logError("[$bondID] Failed to parse JSON in last line: $lastJsonString")
                    }
                    buffer = byteArrayOf()
                } else if (lastJsonString.isNotEmpty()) {
                    BondLogger.logDebug("[$bondID] Keeping incomplete line in buffer: \"$lastJsonString\" [BUFFER: ${hexEncodedString(buffer)}]")
                    // Only the incomplete tail is kept, already stripped of zero bytes.
                    buffer = lastJsonString.toByteArray(Charsets.UTF_8)
                } else {

                    buffer = byteArrayOf()
                }
                messageBuffers[bondID] = buffer
            }
            messageBuffers[bondID] = buffer
        }
    }

    /**
     * Reads manufacturer data under either of two company IDs, preferring the first. A null
     * record, missing data, empty data or data that BondBlueAdvertisementData.from cannot parse
     * all give null, which drops the scan result.
     */
    private fun parseAdvertisementData(result: ScanResult): BondBlueAdvertisementData? {
        val scanRecord = result.scanRecord ?: return null
        val manufacturerData = scanRecord.manufacturerSpecificData ?: return null
        val data = manufacturerData.get(0x8601) ?: manufacturerData.get(0x0F03) ?: return null

        if (data.isEmpty()) {
            return null
        }
        val parsedData = BondBlueAdvertisementData.from(data)
        if (parsedData == null) {
            return null
        }

        BondLogger.logDebug("[RxBLE] Parsed data: $parsedData")
        return parsedData
    }

    /**
     * Reuses the cached connection only while the device reports CONNECTED and drops a stale one.
     * Otherwise it connects without autoConnect and requests the MTU before emitting. The returned
     * observable holds the link open for as long as it is subscribed. Each connection it emits is
     * cached and starts the idle timer.
     */
    private fun getOrCreateConnection(peripheral: RxBleDevice, bondID: String): Observable<RxBleConnection> {
        val cachedConnection = activeConnections[bondID]

        if (cachedConnection != null && peripheral.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
            BondLogger.logDebug("[RxBLE] Reusing cached connection for $bondID")
            return Observable.just(cachedConnection)
        } else if (cachedConnection != null) {
            BondLogger.logDebug("[RxBLE] Cached connection for $bondID is not connected, establishing a new one")
            activeConnections.remove(bondID)
        }

        return peripheral.establishConnection(false)
            .retryWhen { errors ->
                errors.zipWith(Observable.range(1, 3)) {
                        err, attempt -> err to attempt
                }.flatMap { (err, attempt) ->
                    BondLogger.logDebug("[RxBLE] Connection error for $bondID (attempt $attempt/3): ${err.message}")

                    // Only a GATT error with status 133 is retried, with a 1 s delay, for at most
                    // three attempts in total; any other error, or the third 133, is passed on.
                    if (err is BleGattException && err.status == 133 && attempt < 3) {
                        // The stream retrying here and its state stay out of onDisconnect, which
                        // would dispose it and leave its caller waiting with no result
                        val retrying = connectionDisposables.remove(bondID)
                        val state = connectionStates.remove(bondID)
                        onDisconnect(bondID)
                        retrying?.let { connectionDisposables[bondID] = it }
                        state?.let { connectionStates[bondID] = it }
                        Observable.just(err).delay(1, TimeUnit.SECONDS)
                    } else {
                        Observable.error(err)
                    }
                }
            }
            .flatMapSingle { connection ->
                connection.requestMtu(MAX_MTU).map { connection }
            }
            .doOnNext { connection ->
                BondLogger.logDebug("[RxBLE] Established connection for $bondID")
                activeConnections[bondID] = connection
                resetConnectionTimer(bondID)
            }
    }

    /**
     * Writes to the UUID given, which callers pass as a characteristic. Subscribing restarts the
     * idle timer of whichever bond owns this connection. Any error, including the 5 s timeout, is
     * logged and replaced by the written data, so the Single always succeeds.
     */
    private fun writeCharacteristicResettingTimer(
        connection: RxBleConnection,
        serviceUUID: UUID,
        data: ByteArray
    ): Single<ByteArray> {
        return connection.writeCharacteristic(serviceUUID, data)
            .timeout(5, TimeUnit.SECONDS)
            .doOnError { error ->
                BondLogger.logDebug("[RxBLE] Write timeout for $serviceUUID (will continue waiting for notification): ${error.message}")
            }

            .onErrorReturn { data }
            .doOnSubscribe {
                val bondID = activeConnections.entries.find { it.value == connection }?.key
                if (bondID != null) {
                    resetConnectionTimer(bondID)
                }
            }
    }

    // ------------------------------------------------------------------------------------
    // HELPER
    // ------------------------------------------------------------------------------------

    private fun hexEncodedString(data: ByteArray): String {
        return data.joinToString(separator = "")
            { "".format(it) }
    }

    /**
     * Restarts the bond's 5-minute idle timer; expiry runs onDisconnect. Connecting and every
     * write call this, so a link with no traffic for 5 minutes is closed.
     */
    private fun resetConnectionTimer(bondID: String) {
        BondLogger.logDebug("[RxBLE] Resetting connection timer for $bondID")
        connectionTimers[bondID]?.dispose()

        val timerDisposable = Single.timer(5, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .subscribe { _ ->
                BondLogger.logDebug("[RxBLE] Connection timer expired for $bondID, disconnecting")
                onDisconnect(bondID)
            }

        connectionTimers[bondID] = timerDisposable
    }

    /**
     * Releases everything held for a bond. Running it again finds nothing to remove.
     */
    private fun onDisconnect(bondID: String) {
        BondLogger.logDebug("$bondID")

        // Cancel all ongoing subscriptions for this peripheral
        notificationDisposables.remove(bondID)?.values?.forEach { it.dispose() }
        notificationStreams.remove(bondID)

        // Completing the subject ends connectAndListen streams and any sendCommand still waiting
        // for a response.
        bondResponseSubject.remove(bondID)?.onComplete()
        messageBuffers.remove(bondID)
        scannedBonds.remove(bondID)

        // The shared scan stops only when no discovery or other connection still listens to it
        if (!scanSubject.hasObservers()) {
            scanDisposable?.dispose()
            scanDisposable = null
        }

        connectionMonitoringDisposables.remove(bondID)?.dispose()
        // Completing the state ends waitForExistingConnection with an error.
        connectionStates.remove(bondID)?.onComplete()

        // The entry is removed before disposal, so the teardown that disposal triggers finds
        // nothing to dispose twice.
        connectionDisposables.remove(bondID)?.dispose()
        connectionTimers.remove(bondID)?.dispose()
        activeConnections.remove(bondID)
        connectedPeripherals.remove(bondID)
    }

    /**
     * Builds the command's JSON map from its message id, topic, method value and body; the token
     * is added only when it is not null.
     */
    private fun toBleJson(command: BondCommand): MutableMap<String, Any?> {
        val map = mutableMapOf<String, Any?>(
            "" to command.msgId,
            "" to command.topic,
            "" to command.method.value,
            "" to command.body
        )
        command.info.token?.let {
            map[""] = it
        }
        return map
    }
}
