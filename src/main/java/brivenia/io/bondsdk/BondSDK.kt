/*
 * Holds process-wide SDK state in one object: the repositories handed to initSDK, a cache of bond
 * tokens, and the bonds currently found in the network. Discoverers started by
 * startNetworkDiscovery report back through onDeviceFound and onDeviceLost, which update
 * foundBonds and push a fresh list to bondsInTheNetworkSubject. bondFromID joins both maps, taking
 * the connection kind from how the bond was found and the token from memory or the database.
 */
package brivenia.io.bondsdk

import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import brivenia.io.bondcommons.BackendRepository
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.DatabaseRepository
import brivenia.io.bondcommons.DeviceRepository
import brivenia.io.bondcommons.LocalFirmwareUpdater
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondConnectionInfo
import brivenia.io.bondcommons.dataclasses.DiscoveredBond
import brivenia.io.bondcommons.listeners.BondTokenListener
import brivenia.io.bondcommons.listeners.DeviceFoundInNetwork
import brivenia.io.bondcommons.listeners.NetworkDiscoverer
import brivenia.io.bondsdk.communication.BondCommunication

/**
 * Entry point of the SDK. initSDK must run before backend, database, firmwareUpdater or
 * bondFromID are used. It keeps the bonds found in the network and the bonds' local tokens.
 */
object BondSDK : BondTokenListener, DeviceFoundInNetwork {

    val communication: CommunicationRepository = BondCommunication

    /**
     * The private setters leave initSDK as the only writer, and reading before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backend: BackendRepository
        private set

    lateinit var database: DatabaseRepository
        private set

    lateinit var firmwareUpdater: LocalFirmwareUpdater
        private set

    /**
     * Empty until initSDK runs, so startNetworkDiscovery called earlier starts nothing.
     */
    private var discoverers: List<NetworkDiscoverer> = emptyList()

    private var inConfigNetwork = false

    // bondID -> local token, filled from bondTokenChanged and from the database
    private val bondTokens = ConcurrentHashMap<String, String>()

    // bondID -> how the bond was last found; a later find of the same bond replaces the earlier one
    private val foundBonds = ConcurrentHashMap<String, DiscoveredBond>()

    /**
     * The bonds found in the network so far, emitted again on every change.
     */
    val bondsInTheNetworkSubject: BehaviorSubject<List<DiscoveredBond>> = BehaviorSubject.createDefault(emptyList())

    /**
     * A second call replaces every repository and discoverer but does not stop discoveries that
     * are already running.
     */
    fun initSDK(
        deviceRepositories: List<DeviceRepository>,
        database: DatabaseRepository,
        backend: BackendRepository,
        firmwareUpdater: LocalFirmwareUpdater,
        discoverers: List<NetworkDiscoverer>
    ) {
        BondCommunication.setup(deviceRepositories)
        this.database = database
        this.backend = backend
        this.firmwareUpdater = firmwareUpdater
        this.discoverers = discoverers
    }

    /**
     * A bond found over Bluetooth gets Bluetooth connection info. Any other bond gets network info,
     * with the IP it was found at in the local network, or no IP when it was not found there.
     */
    fun bondFromID(bondID: String): Bond {
        // Memory is tried first. On a miss the database is read synchronously and a token it
        // returns is cached; a null is not cached, so the next call reads the database again.
        val token = bondTokens[bondID] ?: database.getTokenSync(bondID)?.also { bondTokens[bondID] = it }
        return when (val networkType = foundBonds[bondID]?.networkType) {
            is DiscoveredBond.NetworkType.Bluetooth -> Bond(bondID, BondConnectionInfo.Bluetooth(bondID, token))
            is DiscoveredBond.NetworkType.LocalNetwork -> Bond(id = bondID, ip = networkType.ipAddress, token = token)
            null -> Bond(id = bondID, ip = null, token = token)
        }
    }

    /**
     * A null token forgets the bond's token, here and in the database.
     */
    override fun bondTokenChanged(bondID: String, token: String?) {
        // ConcurrentHashMap rejects null values, so a null token is removed rather than stored.
        if (token != null) bondTokens[bondID] = token else bondTokens.remove(bondID)
        // The write starts without waiting: the cache has already changed, a failed write is only
        // logged, and the returned subscription is not kept.
        database.updateToken(bondID, token).subscribe({}, { BondLogger.logError(it) })
    }

    fun clearAllBondTokens() {
        // Clears only the cache; tokens stored in the database remain, so bondFromID loads them
        // again on its next call.
        bondTokens.clear()
    }

    fun startNetworkDiscovery() {
        discoverers.forEach { it.startDiscovery(this) }
    }

    override fun onDeviceFound(discoveredBond: DiscoveredBond) {
        foundBonds[discoveredBond.bondID] = discoveredBond
        // Emits a copied snapshot in ConcurrentHashMap iteration order, not discovery order, so
        // subscribers never hold the live map.
        bondsInTheNetworkSubject.onNext(foundBonds.values.toList())
    }

    override fun onDeviceLost(bondID: String) {
        removeFoundBond(bondID)
    }

    fun removeFoundBond(bondID: String) {
        foundBonds.remove(bondID)
        // Emits even when the ID was not present, so subscribers can receive an unchanged list.
        bondsInTheNetworkSubject.onNext(foundBonds.values.toList())
    }

    fun clearAllFoundBonds() {
        foundBonds.clear()
        bondsInTheNetworkSubject.onNext(foundBonds.values.toList())
    }

    /**
     * The flag is only stored and returned here; no other method in this object reads it.
     */
    fun isInConfigNetwork(): Boolean = inConfigNetwork

    fun setInConfigNetwork(inConfigNetwork: Boolean) {
        this.inConfigNetwork = inConfigNetwork
    }
}
