package io.brivenia.bondapp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiStateListener
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import java.time.Duration

/** Job 63: BondApplication's Wi-Fi monitoring and the foreground/background hand-off, on Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class BackgroundConnectivityTest {

    companion object {
        private lateinit var backend: BackendStandIn
        private lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start()
            device = DeviceStandIn.start(bpupPort = 0) // these jobs reach it by the cloud or by its address, not by BPUP
            System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            device.stop()
            backend.stop()
        }
    }

    private val app = RuntimeEnvironment.getApplication() as BondApplication

    @Test
    fun wifiChangesReachTheAppAndAConfigNetworkPutsTheSdkInConfigMode() {
        // The system's Wi-Fi broadcast reaches the receiver the manifest declares
        val seen = WifiStateListener.listener.skip(if (WifiStateListener.listener.hasValue()) 1 else 0).test()
        app.sendBroadcast(android.content.Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        await("the Wi-Fi info", 200) { seen.values().firstOrNull() }

        // The phone joins a bond's config access point, then the home network again
        wifi("Bond Config ZPAA00001")
        await("config mode", 200) { app.currentConnectionStatus?.takeIf { it.ssid == "Bond Config ZPAA00001" && BondSDK.isInConfigNetwork() } }
        wifi("Home WiFi")
        await("home network", 200) { app.currentConnectionStatus?.takeIf { it.ssid == "Home WiFi" && !BondSDK.isInConfigNetwork() } }

        // The app goes to the background (MQTT paused, BLE cleared) and comes back (MQTT resumed)
        val screen = Robolectric.buildActivity(HelpActivity::class.java).setup()
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(BondSDK.isInConfigNetwork())
        assertTrue(app.currentConnectionStatus?.isConnected == true)
    }

    /** What ConnectivityManager reports to the app's network callbacks when the phone is on the Wi-Fi [ssid]. */
    private fun wifi(ssid: String) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val callbacks = await("the app's network callbacks", 200) { shadowOf(connectivity).networkCallbacks.takeIf { it.isNotEmpty() } }
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).setTransportInfo(info)
        }
        callbacks.toList().forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), capabilities) }
    }
}
