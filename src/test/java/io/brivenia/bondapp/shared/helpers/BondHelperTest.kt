/*
 * Checks BondHelper's rules against a real BondSDK in which a RecordingTransport takes the bond's
 * part, with a local HTTP server standing in for the update bucket. Tests that reach the bond call
 * setUp first, which re-initialises the SDK with their transport and clears found bonds. tearDown
 * clears BondHelper after every test, so no sync lock or cached status leaks into the next one.
 * The transport sets the bond's behaviour: Observable.never() never answers and Observable.error
 * always fails. The tests cover the lock a sync holds, each SyncType of getAllBonds, version
 * comparison for updates and the online-status cache.
 */
package io.brivenia.bondapp.shared.helpers

import android.app.Application
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.TransportType
import brivenia.io.bondmqtt.MqttCertificateHelper
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondsdk.RecordingTransport
import com.sun.net.httpserver.HttpServer
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondbackend.BondBackend
import io.brivenia.bonddatabase.BondDatabaseRepository
import io.brivenia.bondserver.BondLocalFirmwareUpdater
import io.reactivex.Observable
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The sync and lock rules of BondHelper that every screen showing a bond rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BondHelperTest {

    companion object {
        private lateinit var updates: HttpServer

        /** The update bucket offers v3.9.0 and v3.10.0 for every target. */
        @JvmStatic
        @BeforeClass
        fun startUpdateBucket() {
            // Port 0 lets the system pick a free port; the chosen one is read back from
            // updates.address for the property below.
            updates = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // Every path gets the same reply, so whatever target is asked about, both versions are
            // offered.
            updates.createContext("/") { exchange ->
                val bytes = """{"versions":[{"version":"v3.9.0"},{"version":"v3.10.0"}]}""".toByteArray()
                // The length given is the byte count of the body, as sendResponseHeaders expects.
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                // Closing the response body ends the exchange.
                exchange.responseBody.use { it.write(bytes) }
            }
            updates.start()
            // Set after start, so the URL carries the port actually bound.
            System.setProperty("S3_BASE_URL", "http://127.0.0.1:${updates.address.port}/")
        }

        /**
         * stop(0) shuts the server down without waiting for open exchanges.
         */
        @JvmStatic
        @AfterClass
        fun stopUpdateBucket() = updates.stop(0)
    }

    private val bondID = "ZZBL12345"

    /**
     * Re-initialises BondSDK around the given transport and returns an empty shadow for bondID.
     */
    private fun setUp(transport: RecordingTransport): BondShadow {
        val context = RuntimeEnvironment.getApplication()
        BondSDK.initSDK(listOf(transport), BondDatabaseRepository(context, BondSDK),
            BondBackend(context, null, BondSDK, MqttCertificateHelper), BondLocalFirmwareUpdater(context), emptyList())
        BondSDK.clearAllFoundBonds()
        // !! fails the test at once if "{}" does not parse into a shadow.
        return BondShadow.fromJsonString(bondID, "{}")!!
    }

    /**
     * Clears BondHelper's state so that a lock or a cached status from one test cannot change
     * another test's result.
     */
    @After
    fun tearDown() = BondHelper.clearAll()

    @Test
    fun aRunningSyncHoldsBackTheObservedShadowOfItsBondUntilItEnds() {
        // A never-answering transport keeps any sync open until it is disposed.
        val shadow = setUp(RecordingTransport(TransportType.HTTP, Observable.never()))
        // Subscribes, counts what was delivered straight away, then disposes: 1 means the shadow
        // passed through, 0 means it is held back.
        fun observedValues() = BondHelper.safeObserveBondShadow(shadow).test().run { dispose(); values().size }

        assertEquals(1, observedValues())
        // The bond never answers, so the full sync keeps its lock until it is disposed.
        val sync = BondHelper.getAndSyncShadow(bondID, fullSync = true).subscribe({}, {})
        // 0 while the running sync holds its lock.
        assertEquals(0, observedValues())
        sync.dispose()
        // Disposing the sync releases the lock, so the shadow is delivered again.
        assertEquals(1, observedValues())
    }

    @Test
    fun cachedBondsComeBackWhenTheirSyncFailsAndAFailedFullSyncMarksThemOffline() {
        // Every request to the bond fails with an IOException.
        val transport = RecordingTransport(TransportType.HTTP, Observable.error(IOException("bond unreachable")))
        val shadow = setUp(transport)
        // Puts the shadow in the database so that getAllBonds has a cached bond to return.
        BondSDK.database.insertOrUpdateBatch(listOf(shadow), "").blockingAwait()

        // The cached list is served as it is, without asking the bond.
        assertEquals(bondID, BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC).blockingGet().single().bondID)
        assertTrue(transport.received.isEmpty())

        // This sync does reach the failing transport, yet getAllBonds still returns the cached
        // bond instead of an error.
        val hashed = BondHelper.getAllBonds(false, BondHelper.SyncType.SYNC_WITH_HASHES).blockingGet().single()
        assertTrue(transport.received.isNotEmpty())
        assertEquals(bondID, hashed.bondID)
        // The failed sync must not leave the bond in a loading state.
        assertFalse(hashed.isLoading)

        val full = BondHelper.getAllBonds(false, BondHelper.SyncType.FULL_SYNC).blockingGet().single()
        // After the failed full sync the bond is reported OFFLINE, and it is not loading.
        assertEquals(OnlineStatus.OFFLINE, full.onlineStatus)
        assertFalse(full.isLoading)
    }

    @Test
    fun aBondBelowTheNewestOfferedVersionNeedsAnUpdate() {
        // Needed here for the SDK only; the shadow under test is built below with a version.
        setUp(RecordingTransport(TransportType.HTTP, Observable.never()))
        val shadow = BondShadow.fromJsonString(bondID, """{"sys":{"version":{"fw_ver":"v3.9.0","target":"zermatt"}}}""")!!

        // v3.10.0 is newer than v3.9.0, though it sorts before it as text.
        val status = BondHelper.checkIfNeedsUpdate(shadow, RuntimeEnvironment.getApplication()).blockingGet()
        // Compared part by part, 3 equals 3 and then 10 beats 9, so the newest offered version is
        // above the bond's and an update is available.
        assertTrue(status is UpgradableStatus.UpgradeAvailable)
    }

    @Test
    fun aKnownOnlineStatusIsReusedOnlyForShadowsThatHaveNone() {
        // Each call builds a fresh shadow object with the same bondID, so the cached status is
        // found for a new object.
        fun shadow(status: OnlineStatus) = BondShadow.fromJsonString(bondID, "{}")!!.apply { onlineStatus = status }
        BondHelper.saveToOnlineStatusCache(shadow(OnlineStatus.ONLINE))

        // A shadow with no known status takes the cached ONLINE.
        assertEquals(OnlineStatus.ONLINE, BondHelper.useCachedOnlineStatus(shadow(OnlineStatus.UNDEFINED)).onlineStatus)
        // A known status, here OFFLINE, is kept over the cached ONLINE.
        assertEquals(OnlineStatus.OFFLINE, BondHelper.useCachedOnlineStatus(shadow(OnlineStatus.OFFLINE)).onlineStatus)
        // Signing out clears what was learnt.
        BondHelper.clearAll()
        // Nothing is cached after clearAll, so UNDEFINED stays as it is.
        assertEquals(OnlineStatus.UNDEFINED, BondHelper.useCachedOnlineStatus(shadow(OnlineStatus.UNDEFINED)).onlineStatus)
    }
}
