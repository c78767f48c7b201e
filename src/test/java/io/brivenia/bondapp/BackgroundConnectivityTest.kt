/*
 * Starts BondApplication under Robolectric with a BackendStandIn, a DeviceStandIn and a loopback
 * socket at the app's MQTT URL, then checks three things in order. First, a Wi-Fi broadcast
 * reaches WifiStateListener. Second, network callbacks reporting an SSID put BondSDK into config
 * mode and take it out again. Third, a signed-in app keeps trying the broker while a screen is in
 * front, stops in the background and starts again in front. The last part is measured by the
 * connection times the accept thread records.
 */
package io.brivenia.bondapp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiStateListener
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** BondApplication's Wi-Fi monitoring and the foreground/background hand-off, on Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class BackgroundConnectivityTest {

    companion object {
        private lateinit var backend: BackendStandIn
        private lateinit var device: DeviceStandIn
        /** The MQTT broker's address: no broker answers (each connection is closed at once), but it sees when the client tries. */
        private val broker = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        /**
         * Holds System.nanoTime for each accepted connection. It is a CopyOnWriteArrayList because
         * the accept thread adds to it while the test thread reads it.
         */
        private val tries = CopyOnWriteArrayList<Long>()

        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start()
            device = DeviceStandIn.start(bpupPort = 0) // these tests reach it by the cloud or by its address, not by BPUP
            System.setProperty("URL", "ssl://127.0.0.1:${broker.localPort}") // MqttConstants.URL
            // Each accepted connection is closed at once and timed. runCatching keeps the loop
            // going past errors, and the loop ends once close makes the socket report itself
            // closed.
            thread(isDaemon = true) { while (!broker.isClosed) runCatching { broker.accept().close(); tries += System.nanoTime() } }
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            device.stop()
            backend.stop()
            broker.close()
        }
    }

    private val app = RuntimeEnvironment.getApplication() as BondApplication

    @Test
    fun wifiChangesReachTheAppAndAConfigNetworkPutsTheSdkInConfigMode() {
        startProviders()
        // The system's Wi-Fi broadcast reaches the receiver the manifest declares
        val seen = WifiStateListener.listener.skip(if (WifiStateListener.listener.hasValue()) 1 else 0).test()
        app.sendBroadcast(android.content.Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        await("the Wi-Fi info", 200) { seen.values().firstOrNull() }

        // The phone joins a bond's config access point, then the home network again
        wifi("Bond Config ZPAA00001")
        await("config mode", 200) { app.currentConnectionStatus?.takeIf { it.ssid == "Bond Config ZPAA00001" && BondSDK.isInConfigNetwork() } }
        wifi("Home WiFi")
        await("home network", 200) { app.currentConnectionStatus?.takeIf { it.ssid == "Home WiFi" && !BondSDK.isInConfigNetwork() } }

        // A signed-in user's app connects to the MQTT broker (none answers, so it tries each second); in the background
        // (the process stops 700 ms after its last screen) it disconnects and stops; back in front it connects again
        CognitoUserPool.addUser("wes@example.com", "Secret-123")
        BondSDK.backend.signIn("wes@example.com", "Secret-123").blockingAwait()
        val screen = Robolectric.buildActivity(HelpActivity::class.java).setup()
        await("the MQTT client's tries", 200) { tries.lastOrNull() }
        screen.pause().stop()
        // 3e9 ns is 3 s without a new try. With 150 tries of await, that gap has at least 7.5 s to
        // appear.
        await("the MQTT client to stop (3 s without a try)", 150) { (System.nanoTime() - tries.last() > 3e9).takeIf { it } }
        val stopped = tries.size
        screen.start().resume()
        // A count above the one taken at the stop shows a new connection after the screen resumed.
        await("the MQTT client's tries again", 200) { (tries.size > stopped).takeIf { it } }
    }

    /** What ConnectivityManager reports to the app's network callbacks when the phone is on the Wi-Fi [ssid]. */
    private fun wifi(ssid: String) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Waits until the app has registered at least one callback, since the Wi-Fi report goes
        // only to registered callbacks.
        val callbacks = await("the app's network callbacks", 200) { shadowOf(connectivity).networkCallbacks.takeIf { it.isNotEmpty() } }
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).setTransportInfo(info)
        }
        // The callbacks are copied first, so the registered list can change while each one is
        // called.
        callbacks.toList().forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), capabilities) }
    }
}
