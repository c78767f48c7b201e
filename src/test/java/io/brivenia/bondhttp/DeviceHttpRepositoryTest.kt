/*
 * Starts a local HttpServer before each test that records every request under /v2/ as a single
 * line. The line holds the method, path, BOND-Token header, BOND-UUID header and body, and every
 * request is answered with 200 and a small JSON body. command builds a PATCH to the bridge topic
 * for a given bond and IP, aimed at the server's port. The tests check the request
 * DeviceHttpRepository sends and the response it builds. They also check how it routes commands
 * while a bond is on the config network.
 */
package io.brivenia.bondhttp

import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondConnectionInfo
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.exceptions.NoConnectionException
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.net.InetSocketAddress

/** A device command sent over the local HTTP API, as BondCommunication sends it, against a server in the test. */
class DeviceHttpRepositoryTest {

    private lateinit var server: HttpServer
    private val requests = mutableListOf<String>()

    @Before
    fun startDevice() {
        // Port 0 lets the system pick a free port; command reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v2/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // Null headers print as "null", so a missing token or UUID shows in the recorded line.
            requests += "${exchange.requestMethod} ${exchange.requestURI.path} " +
                "${exchange.requestHeaders.getFirst("BOND-Token")} ${exchange.requestHeaders.getFirst("BOND-UUID")} $body"
            val reply = """{"name":"Living Room"}""".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    @After
    fun stopDevice() = server.stop(0)

    /**
     * The command's msg1 comes back in the recorded line as the BOND-UUID header value.
     */
    private fun command(bondID: String, ip: String?) = BondCommand(
        BondConnectionInfo.Network(bondID, "tok123", ip, server.address.port),
        "bridge", "msg1", CommandMethod.PATCH, hashMapOf("name" to "Living Room")
    )

    @Test
    fun commandGoesToTheDeviceWithTokenAndItsReplyIsParsed() {
        val response = DeviceHttpRepository(null, null).sendCommand(command("ZZBL12345", "127.0.0.1")).blockingFirst()

        // The topic becomes the path after /v2/, and the map is sent as the JSON body.
        assertEquals(listOf("PATCH /v2/bridge tok123 msg1 {\"name\":\"Living Room\"}"), requests)
        assertEquals(200, response.status)
        // The response takes its id and topic from the command and its body from the reply.
        assertEquals("msg1", response.id)
        assertEquals("bridge", response.topic)
        assertEquals("Living Room", response.body!!["name"].asString)
    }

    @Test
    fun onTheConfigNetworkOnlyThatBondIsReachedAtTheConfigAddress() {
        // Points the config address at the local server; the property is set before the repository
        // is created.
        System.setProperty("defaultIP", "127.0.0.1")
        val repository = DeviceHttpRepository(null, null)
        // Marks ZZBL12345 as the bond on the config network.
        repository.bondConfigNetwork("ZZBL12345")

        // no IP known: the request goes to the config network's address
        assertEquals(200, repository.sendCommand(command("ZZBL12345", null)).blockingFirst().status)
        // Another bond, even one with an IP, fails with NoConnectionException while ZZBL12345 is
        // on the config network.
        repository.sendCommand(command("ZZOTHER99", "127.0.0.1")).test().await()
            .assertError(NoConnectionException::class.java)
        // Only the first command reached the server.
        assertEquals(1, requests.size)
    }
}
