/*
 * Finds devices that advertise the "_bond._tcp" DNS-SD service type through Android's NsdManager,
 * resolves each one to a host address and reports it to the DeviceFoundInNetwork listener given to
 * startDiscovery. setup must run first: startDiscovery, destroy and the callbacks reach the
 * NsdManager and multicast lock only through null-safe calls, so without setup they do nothing.
 * The singleton holds one discovery listener at a time and replaces it on every startDiscovery
 * call. Lost services are reported by name only. destroy undoes both setup and discovery.
 */
package io.brivenia.bondhttp

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import okio.ByteString
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DiscoveredBond
import brivenia.io.bondcommons.enums.BondDiscoverability
import brivenia.io.bondcommons.listeners.DeviceFoundInNetwork
import brivenia.io.bondcommons.listeners.NetworkDiscoverer

object MdnsDiscoverer: NetworkDiscoverer {

    private var nsdManager: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var listener: DeviceFoundInNetwork? = null

    fun setup(context: Context) {
        nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // The lock is only created here; startDiscovery acquires it.
        multicastLock = (context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createMulticastLock("multicastLock")
    }

    /**
     * Stops the active discovery, then releases the lock until it is no longer held, and drops both system
     * handles so setup is needed again.
     */
    fun destroy() {
        discoveryListener?.let {
            nsdManager?.stopServiceDiscovery(it)
        }
        discoveryListener = null
        multicastLock?.let { while (it.isHeld) it.release() }
        nsdManager = null
        multicastLock = null
    }

    override fun startDiscovery(listener: DeviceFoundInNetwork) {
        this.listener = listener
        // With reference counting, each startDiscovery call adds one acquire that needs its own
        // release. Three starts need three releases, which is why destroy releases in a loop.
        multicastLock?.setReferenceCounted(true)
        multicastLock?.acquire()

        // Cancel if one exists
        discoveryListener?.let {
            // The old listener is stopped before the field is overwritten, because once the
            // reference is gone it could no longer be stopped.
            nsdManager?.stopServiceDiscovery(it)
        }

        // Create new Discovery Listener
        discoveryListener =
            object : NsdManager.DiscoveryListener {

                // Called as soon as service discovery begins.
                override fun onDiscoveryStarted(regType: String?) {
                    BondLogger.logDebug("onDiscoveryStarted: regType: $regType")
                }

                override fun onServiceFound(service: NsdServiceInfo?) {
                    BondLogger.logDebug("onServiceFound: service: ${service?.serviceName}")
                    // Each found service is resolved separately. A failed resolve is only logged,
                    // so that device is never reported.
                    service?.let { mNsdServiceInfo ->
                        nsdManager?.resolveService(mNsdServiceInfo, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(
                                serviceInfo: NsdServiceInfo?,
                                errorCode: Int) {
                                BondLogger.logDebug("onResolveFailed: serviceInfo: $serviceInfo, errorCode: $errorCode")
                            }

                            override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                                // A service whose resolved host has no address is skipped without
                                // being reported.
                                serviceInfo?.host?.hostAddress?.let { hostAddress ->
                                    val discoverability = serviceInfo.attributes?.get("d")?.let {
                                        // Only the first byte of the "d" attribute is decoded as
                                        // UTF-8 and parsed. Bytes "2" give 2, bytes "12" give 1,
                                        // and a non-digit gives null. A missing attribute leaves
                                        // discoverability null without calling from.
                                        BondDiscoverability.from(ByteString.of(it[0]).utf8().toIntOrNull())
                                    }
                                    BondLogger.logDebug("onServiceResolved: serviceInfo: $serviceInfo")
                                    // The listener field is read when the callback fires, so
                                    // results go to the listener from the latest startDiscovery
                                    // call.
                                    this@MdnsDiscoverer.listener?.onDeviceFound(
                                        DiscoveredBond(
                                            bondID = serviceInfo.serviceName,
                                            discoverability = discoverability,
                                            networkType = DiscoveredBond.NetworkType.LocalNetwork(hostAddress)
                                        )
                                    )
                                }
                            }
                        })
                    }
                }

                override fun onServiceLost(service: NsdServiceInfo?) {
                    BondLogger.logDebug("onServiceLost: service: ${service?.serviceName}")
                    service?.let {
                        it.serviceName?.let{ serviceName ->
                            this@MdnsDiscoverer.listener?.onDeviceLost(
                                serviceName)
                        }
                    }
                }

                override fun onDiscoveryStopped(serviceType: String?) {
                    BondLogger.logDebug("onDiscoveryStopped: serviceType: $serviceType")
                }

                override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
                    BondLogger.logDebug("onStartDiscoveryFailed: serviceType: $serviceType, errorCode: $errorCode")
                    // The field is cleared only if it still refers to this listener, so a failure
                    // of an already-replaced listener cannot wipe out a newer one. Clearing it
                    // keeps destroy and the next start from stopping a discovery that never
                    // started.
                    if (this@MdnsDiscoverer.discoveryListener === this) this@MdnsDiscoverer.discoveryListener = null
                }

                override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
                    BondLogger.logDebug("onStopDiscoveryFailed: serviceType: $serviceType, errorCode: $errorCode")
                }
            }

        nsdManager?.discoverServices("_bond._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }
}
