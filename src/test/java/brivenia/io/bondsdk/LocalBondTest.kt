/*
 * Runs BondSDK with its HTTP transport and BPUP discovery against a DeviceStandIn that is started
 * for each test instance and stopped after it. The test waits for discovery to list bond
 * ZPAA00001, then asks for its token and sends an action. It checks the light state both on the
 * device and through the SDK.
 */
package brivenia.io.bondsdk

import android.app.Application
import android.os.Looper
import brivenia.io.bondmqtt.MqttCertificateHelper
import io.brivenia.bondbackend.BondBackend
import io.brivenia.bonddatabase.BondDatabaseRepository
import io.brivenia.bondhttp.DeviceHttpRepository
import io.brivenia.bondhttp.bpup.BpupDiscoverer
import io.brivenia.bondserver.BondLocalFirmwareUpdater
import io.brivenia.standin.device.DeviceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A bond on the local network: found by BPUP, then controlled over its local HTTP API. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalBondTest {

    private val device = DeviceStandIn.start()

    @After
    fun stop() = device.stop()

    @Test
    fun theSdkFindsTheBondAndAnActionChangesItsState() {
        val context = RuntimeEnvironment.getApplication()
        val http = DeviceHttpRepository(null, BpupDiscoverer)
        BondSDK.initSDK(
            listOf(http),
            BondDatabaseRepository(context, BondSDK),
            BondBackend(context, null, BondSDK, MqttCertificateHelper),
            BondLocalFirmwareUpdater(context),
            listOf(BpupDiscoverer)
        )
        // Subscribed before discovery starts, so no matching list is missed.
        val found = BondSDK.bondsInTheNetworkSubject.filter { bonds -> bonds.any { it.bondID == "ZPAA00001" } }.test()
        BondSDK.startNetworkDiscovery()
        val deadline = System.currentTimeMillis() + 10_000
        // Robolectric's main looper runs posted work only when idled. The loop idles it every 20
        // ms until a match arrives or 10 000 ms pass.
        while (found.valueCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(1, found.valueCount())

        val token = BondSDK.communication.getToken("ZPAA00001").blockingGet()
        assertEquals("0123456789abcdef", token)
        BondSDK.communication.executeAction("ZPAA00001", "light001", "TurnLightOn", null).blockingGet()

        // The state is read from the device directly and then through the SDK, so both sides must
        // show the action.
        assertEquals(1, device.get("devices/light001/state")!!["light"].asInt)
        assertEquals(1, BondSDK.communication.getDeviceState("ZPAA00001", "light001").blockingGet()["light"].asInt)
    }
}
