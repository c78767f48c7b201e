/*
 * Drives the bridge's DNS screens under Robolectric and checks what reaches `device`. Each test
 * signs in with its own email and goes from network info through advanced settings into the DNS
 * screen. It then types an address, saves through the menu and reads `sys/wifi/sta` back. Every
 * test must call openDnsSettings first, because that call also fills dnsScreen. BondScreens starts
 * once for the whole class and stops after the last test, and nothing here resets the bridge in
 * between.
 */
package io.brivenia.bondapp.modules.network

import android.app.Activity
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.bridge.BondScreens
import io.brivenia.bondapp.modules.bridge.BondScreens.answer
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.device
import io.brivenia.bondapp.modules.bridge.BondScreens.dialog
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.started
import io.brivenia.bondapp.modules.bridge.BondScreens.tapRow
import io.brivenia.bondapp.modules.bridge.BondScreens.texts
import io.brivenia.bondapp.modules.network.advanced.AdvancedNetworkSettingsActivity
import io.brivenia.bondapp.modules.network.changedns.ChangeDNSActivity
import io.brivenia.bondapp.modules.network.networkinfo.NetworkInfoActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The bridge's network settings (here its Wi-Fi DNS) against the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkSettingsTest {

    /**
     * These run once around the whole class rather than once per test, so bridge state written by
     * one test is still there for the next.
     */
    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    /** The DNS screen that [openDnsSettings] opened, to take it through leaving the app and coming back. */
    private lateinit var dnsScreen: ActivityController<ChangeDNSActivity>

    /**
     * Each screen is opened from the intent that the previous tap started, read back through
     * `started`. The returned DNS screen has Manual chosen and the primary DNS row tapped, so the
     * caller's next `answer` fills the primary address.
     */
    private fun openDnsSettings(email: String): Activity {
        signInWithBridge(email)
        val info = launch(NetworkInfoActivity.buildIntent(app, device.bondID))
        tapRow(info, app.getString(R.string.advanced_network_settings))
        val advanced = launch(started(AdvancedNetworkSettingsActivity::class.java))
        tapRow(advanced, app.getString(R.string.dns))
        // Built through a controller instead of `launch` so that a test can later drive its
        // lifecycle through dnsScreen; setup() brings it to resumed.
        dnsScreen = Robolectric.buildActivity(ChangeDNSActivity::class.java, started(ChangeDNSActivity::class.java)).setup()
        val dns = dnsScreen.get()
        tapRow(dns, app.getString(R.string.manual))
        tapRow(dns, app.getString(R.string.primary_dns))
        return dns
    }

    @Test
    fun aManualDnsIsSetOnTheBridge() {
        val dns = openDnsSettings("dina@example.com")
        answer("1.1.1.1")
        shadowOf(dns).clickMenuItem(R.id.save)
        // The save completes apart from the test thread, so the test waits for `dns_set` to turn
        // true before it compares the address.
        await("the DNS on the bridge") { device.get("sys/wifi/sta")?.takeIf { it["dns_set"]?.asBoolean == true } }
        assertEquals("1.1.1.1", device.get("sys/wifi/sta")!!["dns"].asString)
    }

    @Test
    fun aManualDnsThatIsNoAddressIsRefused() {
        val dns = openDnsSettings("dino@example.com")
        answer("1.1.1")
        shadowOf(dns).clickMenuItem(R.id.save)
        // The refusal shows as a dialog carrying the invalid-fields text. The assertion after it
        // also accepts a `dns` field that is absent.
        dialog { app.getString(R.string.invalid_manual_dns_fields) in texts(it.window!!.decorView) }
        assertNotEquals("1.1.1", device.get("sys/wifi/sta")!!["dns"]?.asString)
    }

    @Test
    fun aManualSecondaryDnsThatIsNoAddressIsRefused() {
        val dns = openDnsSettings("dora@example.com")
        answer("1.1.1.1")
        // The primary field already holds a valid address, so only the secondary value can cause
        // the refusal.
        tapRow(dns, app.getString(R.string.secondary_dns))
        answer("1.1.1")
        shadowOf(dns).clickMenuItem(R.id.save)
        dialog { app.getString(R.string.invalid_manual_dns_fields) in texts(it.window!!.decorView) }
        assertNotEquals("1.1.1", device.get("sys/wifi/sta")!!["dns_alt"]?.asString)
    }

    @Test
    fun aDnsSaveUnderWayWhenTheAppIsLeftClosesTheScreenOnReturn() {
        val dns = openDnsSettings("dirk@example.com")
        answer("8.8.8.8")
        shadowOf(dns).clickMenuItem(R.id.save)
        // Leaves the app and comes back while the save may still be running. The screen must then
        // finish, and the address must still land on the bridge.
        dnsScreen.pause().stop().restart().resume()
        await("the screen closed") { dns.takeIf { it.isFinishing } }
        assertEquals("8.8.8.8", device.get("sys/wifi/sta")!!["dns"].asString)
    }
}
