/*
 * Drives BondSDK against RecordingTransport instances that answer with fixed BondResponse streams.
 * Each test can then check which transports got a command, which reply reached the caller and what
 * the SDK kept afterwards. setUp initializes the BondSDK object again with the given transports
 * and clears its config network, found bonds and tokens, because that object keeps its state from
 * one test to the next. reset calls it with no transports before each test.
 */
package brivenia.io.bondsdk

import android.app.Application
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondConnectionInfo
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.dataclasses.DiscoveredBond
import brivenia.io.bondcommons.enums.TransportType
import brivenia.io.bondcommons.extensions.bondErrors
import brivenia.io.bondmqtt.MqttCertificateHelper
import io.brivenia.bondbackend.BondBackend
import io.brivenia.bonddatabase.BondDatabaseRepository
import io.brivenia.bondserver.BondLocalFirmwareUpdater
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules of BondSDK and BondCommunication that every screen talking to a Bond rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BondSDKTest {

    private val bondID = "ZZBL12345"

    /**
     * Builds a one-item stream of a response whose "s" is the status and whose "b" is the JSON
     * body.
     */
    private fun reply(status: Int, body: String) = Observable.just(BondResponse.unsafeFromJson("""{"s":$status,"b":$body}"""))

    private fun setUp(vararg transports: RecordingTransport) {
        val context = RuntimeEnvironment.getApplication()
        BondSDK.initSDK(
            transports.toList(),
            BondDatabaseRepository(context, BondSDK),
            BondBackend(context, null, BondSDK, MqttCertificateHelper),
            BondLocalFirmwareUpdater(context),
            emptyList()
        )
        BondSDK.communication.bondConfigNetwork(null)
        BondSDK.clearAllFoundBonds()
        BondSDK.clearAllBondTokens()
    }

    @Before
    fun reset() = setUp()

    @Test
    fun commandGoesToEveryNetworkTransportAndTheFirstReplyWins() {
        // Never replies, so the local HTTP reply arrives first and decides the result.
        val cloud = RecordingTransport(TransportType.MQTT, Observable.never())
        val local = RecordingTransport(TransportType.HTTP, reply(200, """{"token":"abc123"}"""))
        val bluetooth = RecordingTransport(TransportType.BLE, reply(200, """{"token":"other"}"""))
        setUp(cloud, local, bluetooth)

        assertEquals("abc123", BondSDK.communication.getToken(bondID).blockingGet())

        // the same request went out over both network transports, none over Bluetooth
        assertEquals(cloud.received.single().msgId, local.received.single().msgId)
        assertEquals("token", local.received.single().topic)
        assertTrue(bluetooth.received.isEmpty())
        // the token the bond gave is kept for the next commands
        assertEquals("abc123", BondSDK.bondFromID(bondID).token)
    }

    @Test
    fun whenEveryTransportFailsTheBondErrorsReachTheCaller() {
        setUp(
            RecordingTransport(TransportType.MQTT, reply(504, """{"_error_msg":"bond offline"}""")),
            RecordingTransport(TransportType.HTTP, reply(404, """{"_error_msg":"device not found","_error_id":1404}"""))
        )

        val failure = BondSDK.communication.getDeviceState(bondID, "d1").test().await().errors().single()

        // Each transport's error appears in transport order. The message is its _error_msg with a
        // capital first letter, followed in brackets by the _error_id, or by the status 504 when
        // there is no _error_id.
        assertEquals(listOf("Bond offline (504)", "Device not found (1404)"), failure.bondErrors.map { it.message })
    }

    @Test
    fun inTheConfigNetworkOnlyTransportsWithoutInternetAreAsked() {
        val cloud = RecordingTransport(TransportType.MQTT, reply(200, "{}"))
        val local = RecordingTransport(TransportType.HTTP, reply(200, "{}"))
        setUp(cloud, local)

        BondSDK.communication.bondConfigNetwork(bondID)
        assertTrue(BondSDK.isInConfigNetwork())
        // The lock request reaches only the HTTP transport, as the counts below show.
        assertTrue(BondSDK.communication.lock(bondID).blockingGet())
        BondSDK.communication.bondConfigNetwork(null)

        assertFalse(BondSDK.isInConfigNetwork())
        assertTrue(cloud.received.isEmpty())
        assertEquals(1, local.received.size)
    }

    @Test
    fun foundBondsDecideHowABondIsReached() {
        val inTheNetwork = BondSDK.bondsInTheNetworkSubject.test()

        BondSDK.onDeviceFound(DiscoveredBond(bondID, networkType = DiscoveredBond.NetworkType.LocalNetwork("192.168.1.20")))
        // A local-network find gives the bond a Network connection holding the found IP.
        assertEquals("192.168.1.20", (BondSDK.bondFromID(bondID).connectionInfo as BondConnectionInfo.Network).ip)

        // found again over Bluetooth: still one bond, now reached over Bluetooth
        BondSDK.onDeviceFound(DiscoveredBond(bondID, networkType = DiscoveredBond.NetworkType.Bluetooth))
        assertTrue(BondSDK.bondFromID(bondID).connectionInfo is BondConnectionInfo.Bluetooth)

        BondSDK.onDeviceLost(bondID)
        // After onDeviceLost the bond still exists, with a Network connection and no IP.
        assertEquals(null, (BondSDK.bondFromID(bondID).connectionInfo as BondConnectionInfo.Network).ip)
        // drop(1) skips the first value the subscriber got. The next three sizes follow the two
        // finds, where the bond is still counted once, and then the loss.
        assertEquals(listOf(1, 1, 0), inTheNetwork.values().drop(1).map { it.size })
    }
}
