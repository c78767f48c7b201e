/*
 * Runs BondBackend against a local HttpServer that answers every request under /v2/api/ with an
 * error. The homes list gets a 403 with a detail, accepting an invite gets a 400 with a detail,
 * and every other path gets a bare 500. Each test awaits one backend call and compares its error
 * with an expected BondResponseException. What the tests check is therefore that exception's code,
 * message and backendDetail. The server's URLs are set as system properties before any backend is
 * built.
 */
package io.brivenia.bondbackend

import android.app.Application
import brivenia.io.bondcommons.exceptions.BondResponseException
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

/** Backend error replies become BondResponseException with the reply's "detail" text. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BondBackendErrorsTest {

    companion object {
        private lateinit var server: HttpServer

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // the app reads its base URLs once per run: take the port an earlier test's backend had
            val port = System.getProperty("API_BASE_URL")?.let { Regex(":(\\d+)/").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            // One context catches every path below /v2/api/, and the when picks the reply by exact
            // path.
            server.createContext("/v2/api/") { exchange ->
                val (status, body) = when (exchange.requestURI.path) {
                    "/v2/api/homes/" -> 403 to """{"detail":"You are not a member of this home."}"""
                    "/v2/api/invites/accept/" -> 400 to """{"detail":"This invite has expired."}"""
                    else -> 500 to "oops"
                }
                val bytes = body.toByteArray()
                // The length given is the byte count of the body.
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
            // Both URLs use the bound port, read back after start.
            System.setProperty("BASE_URL", "http://127.0.0.1:${server.address.port}/v2/")
            System.setProperty("API_BASE_URL", "http://127.0.0.1:${server.address.port}/v2/api/")
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = server.stop(0)
    }

    /**
     * Built per test instance, which JUnit creates after the class setup has set the URLs.
     */
    private val backend = BondBackend(RuntimeEnvironment.getApplication(), null, null, null)

    @Test
    fun detailOfTheErrorReplyBecomesTheMessage() {
        val detail = "You are not a member of this home."
        // The detail text becomes both the message and backendDetail.
        backend.fetchHomes().test().await().assertError(BondResponseException(403, detail, backendDetail = detail))

        val expired = "This invite has expired."
        backend.acceptInvite("t1").test().await().assertError(BondResponseException(400, expired, backendDetail = expired))
    }

    @Test
    fun replyWithoutDetailFallsBackToTheStatusMessage() {
        // The body "oops" has no detail, so the message is the standard reason phrase for 500 and
        // backendDetail is null.
        backend.fetchHome("h1").test().await()
            .assertError(BondResponseException(500, "Internal Server Error", backendDetail = null))
    }
}
