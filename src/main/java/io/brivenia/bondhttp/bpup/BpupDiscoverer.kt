/*
 * Discovers devices over UDP by broadcasting a newline payload to BOND_PORT, first after 100 ms
 * and then every 60 s. It reports each reply carrying a string "B" field as a discovered bond at
 * the sender's IP address. Sending and receiving both go through UdpHelper's single shared socket,
 * so replies arrive on UdpHelper.listenerSubject. listenForMessages reads that same stream and
 * turns it into BondResponse messages for one bond ID.
 */
package io.brivenia.bondhttp.bpup

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.DatagramPacket
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.dataclasses.DiscoveredBond
import brivenia.io.bondcommons.enums.BondDiscoverability
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.mapNotNull
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.listeners.DeviceFoundInNetwork
import brivenia.io.bondcommons.listeners.LocalNetworkListener
import brivenia.io.bondcommons.listeners.NetworkDiscoverer

object BpupDiscoverer : NetworkDiscoverer, LocalNetworkListener {

    private const val DISCOVER_PAYLOAD = "\n"
    // a setting, read at each broadcast, so runs and tests can point it at a stand-in
    private val BOND_PORT get() = System.getProperty("BOND_PORT", "30007").toInt()
    private var discoveryDisposable: Disposable? = null

    /**
     * Unparseable datagrams are dropped. The subject does not replay, so only packets received
     * after subscription are seen.
     */
    override fun listenForMessages(bondID: String): Observable<BondResponse> =
        UdpHelper.listenerSubject
            .mapNotNull {
                val message = it.stringData
                BondLogger.logDebug(message)
                return@mapNotNull BondResponse.fromJson(message)
            }
            .filter { it.bondID == bondID && it.body != null }

    override fun startDiscovery(listener: DeviceFoundInNetwork) {
        // Disposing the previous run keeps only one broadcast timer active.
        discoveryDisposable?.dispose()
        discoveryDisposable = UdpHelper.listenerSubject
            .mergeWith(
                Observable.interval(100, 60000, TimeUnit.MILLISECONDS)
                    .flatMap {
                        // The broadcast Completable emits no items, so the merged stream carries
                        // only received packets. Send errors still reach it.
                        UdpHelper.sendBroadcast(BOND_PORT, DISCOVER_PAYLOAD).toObservable<DatagramPacket>()
                    }
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { BondLogger.logError(it) }
            .retryAfter(5, TimeUnit.SECONDS)
            .subscribe(
                {
                    val message = it.stringData
                    BondLogger.logDebug(message)
                    val jsonObj = message.toJsonObject()
                    // Non-JSON replies, and replies without a string "B" field, are ignored. The
                    // IP address comes from the packet's sender, not from the payload.
                    jsonObj?.get("B")?.asStringOrNull()?.let { bondID ->
                        it.address.hostAddress?.let { ip ->
                            BondLogger.logDebug("Bpup discovered: $bondID @ $ip")
                            listener.onDeviceFound(
                                DiscoveredBond(
                                    bondID = bondID,
                                    discoverability = BondDiscoverability.from(jsonObj["d"]?.asIntOrNull()),
                                    networkType = DiscoveredBond.NetworkType.LocalNetwork(ip)
                                )
                            )
                        }
                    }
                },
                {
                    BondLogger.logError(it)
                })
    }
}
