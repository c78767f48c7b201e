/*
 * Drives BpupDiscoverer against a loopback UDP socket that acts as a bond, reached through the
 * BROADCAST_ADDRESS and BOND_PORT properties. After discovery starts and a push subscription opens
 * for one bond ID, the socket takes the discovery datagram and answers its sender with four
 * replies. The test then checks which replies were reported as found bonds and which became
 * pushes.
 */
package io.brivenia.bondhttp.bpup

import android.app.Application
import android.os.Looper
import brivenia.io.bondcommons.dataclasses.DiscoveredBond
import brivenia.io.bondcommons.enums.BondDiscoverability
import brivenia.io.bondcommons.listeners.DeviceFoundInNetwork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** BPUP discovery: the broadcast is answered by a bond on the BPUP port and its replies are parsed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BpupDiscovererTest {

    /**
     * Port 0 lets the system pick a free port, which is handed to the discoverer below.
     */
    private val bond = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    @After
    fun closeBond() = bond.close()

    /**
     * Sends to the received packet's source address, so the answer reaches the socket that sent
     * the broadcast.
     */
    private fun DatagramSocket.reply(to: DatagramPacket, text: String) =
        send(DatagramPacket(text.toByteArray(), text.length, to.socketAddress))

    @Test
    fun bondAnsweringTheBroadcastIsFoundAndItsPushesAreParsed() {
        System.setProperty("BROADCAST_ADDRESS", "127.0.0.1")
        System.setProperty("BOND_PORT", bond.localPort.toString())
        val found = mutableListOf<DiscoveredBond>()
        BpupDiscoverer.startDiscovery(object : DeviceFoundInNetwork {
            override fun onDeviceFound(discoveredBond: DiscoveredBond) { found += discoveredBond }
            override fun onDeviceLost(bondID: String) {}
        })
        val pushes = BpupDiscoverer.listenForMessages("ZZBL12345").test()

        val discover = DatagramPacket(ByteArray(64), 64)
        bond.soTimeout = 5000
        bond.receive(discover)
        assertEquals("\n", discover.stringData)
        // The replies are one naming no bond, which is expected to be ignored, then a discovery
        // reply carrying d, another bond's push, and the subscribed bond's push.
        bond.reply(discover, """{"x":1}""")
        bond.reply(discover, """{"B":"ZZBL12345","d":1}""")
        bond.reply(discover, """{"B":"ZZOTHER99","t":"devices/1/state","s":200,"b":{"power":0}}""")
        bond.reply(discover, """{"B":"ZZBL12345","t":"devices/1/state","s":200,"b":{"power":1}}""")

        pushes.awaitCount(1, { Thread.sleep(50) }, 5000)
        val deadline = System.currentTimeMillis() + 5000
        // Steps Robolectric's main looper 50 ms at a time so posted listener calls run, until
        // three bonds arrive or five seconds pass.
        while (found.size < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        }

        // every datagram naming a bond ("B") reports it; only the discovery reply carries "d"
        val local = DiscoveredBond.NetworkType.LocalNetwork("127.0.0.1")
        assertEquals(
            listOf(
                DiscoveredBond("ZZBL12345", BondDiscoverability.SETUP_MODE, local),
                DiscoveredBond("ZZOTHER99", null, local),
                DiscoveredBond("ZZBL12345", null, local)
            ),
            found
        )
        // Only the subscribed bond's push counts here, because the other bond's push and the
        // discovery reply give none.
        pushes.assertValueCount(1)
        assertEquals("devices/1/state", pushes.values()[0].topic)
        assertEquals(1, pushes.values()[0].body!!["power"].asInt)
    }
}
