/*
 * Feeds URLs to DeepLinkHelper.handleUniversalLink from a plain activity built with Robolectric
 * and checks the Intent it returns, without starting anything. A returned intent is judged by its
 * target class, its action and data, or its extras. For setup flows, the "device_add_flow_data"
 * extra is decoded back into DeviceAddFlowData. A null result means the link is not handled. With
 * openUnsupported set, an unknown link still comes back as a browser view.
 */
package io.brivenia.bondapp.shared.helpers

import android.app.Application
import android.content.Intent
import io.brivenia.bondapp.modules.adddevice.addcommons.choosebond.AddChooseBondActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.qrcodechecker.QrCodeCheckerActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.homes.receiveinvite.ReceiveInviteActivity
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Where each form of link the app is opened with (or scans as a QR code) leads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeepLinkHelperTest {

    /**
     * A BaseActivity subclass with nothing added, used as the activity handleUniversalLink is
     * called with.
     */
    class LinkActivity : BaseActivity(Screens.DASHBOARD)

    /**
     * get() only constructs the activity without running its lifecycle, which is enough for
     * building intents.
     */
    private val activity: BaseActivity = Robolectric.buildActivity(LinkActivity::class.java).get()

    /**
     * openUnsupported defaults to false, the case where unhandled links give null.
     */
    private fun open(url: String, openUnsupported: Boolean = false) =
        DeepLinkHelper.handleUniversalLink(activity, url, openUnsupported)

    /**
     * Both !! fail the test right here if the intent or its extra is missing, instead of in a
     * later comparison.
     */
    private fun flowData(intent: Intent?) =
        DeviceAddFlowData.fromJsonString(intent!!.getStringExtra("device_add_flow_data")!!)

    @Test
    fun inviteLinksInEveryFormOpenTheInviteWithItsToken() {
        listOf("bondapp://invite/abc123", "bondapp://invite?token=abc123", "https://short-links.example/i/abc123").forEach { link ->
            val invite = open(link)
            // The link is passed as the assertion message, so a failure names the form that broke.
            assertEquals(link, ReceiveInviteActivity::class.java.name, invite?.component?.className)
            assertEquals(link, "abc123", invite?.getStringExtra("invite_token"))
        }
    }

    @Test
    fun setupLinksStartTheSetupOfTheDeviceTheSerialNames() {
        val bridge = open("https://app-links.example/app?bondid=ZZBL12345&pin=1234")
        assertEquals(QrCodeCheckerActivity::class.java.name, bridge?.component?.className)
        // Read as one list, so a single assertion covers the type, the serial and the pin.
        assertEquals(listOf(AddDeviceType.BRIDGE, "ZZBL12345", "1234"), flowData(bridge).run { listOf(addDeviceType, bondID, pinNumber) })
        // A trailing slash after app and an id parameter instead of bondid still parse; this
        // serial yields BRIDGE_PRO.
        assertEquals(AddDeviceType.BRIDGE_PRO, flowData(open("https://app-links.example/app/?id=ZPEA12345")).addDeviceType)

        // A short link carries only the serial; a sidekick serial starts the sidekick setup.
        val sidekick = flowData(open("https://short-links.example/SHA12345"))
        assertEquals(listOf(AddDeviceType.SIDEKICK, "SHA12345"), listOf(sidekick.addDeviceType, sidekick.sidekickID))
        // The sidekick path takes its serial from the id parameter.
        assertEquals("WEA12345", flowData(open("https://app-links.example/sidekick?id=WEA12345")).sidekickID)

        // An SBB opened without a device ID opens its device "1".
        val device = flowData(open("https://app-links.example/app?q=open_device&bondid=KEA12345"))
        // The link has no device ID, so "1" is filled in.
        assertEquals(listOf("KEA12345", "1"), listOf(device.bondID, device.deviceID))

        // A technology without a serial goes to choosing the bridge for a new remote.
        val tech = open("https://app-links.example/app?tech=motor1&brand=acme")
        // Without a serial there is no device to check, so the flow goes to choosing a bridge with
        // the technology and brand carried along.
        assertEquals(AddChooseBondActivity::class.java.name, tech?.component?.className)
        assertEquals(listOf("motor1", "acme"), flowData(tech).run { listOf(technologyID, brandID) })
    }

    @Test
    fun helpOpensInTheBrowserAndOtherLinksOnlyWhenAllowed() {
        val help = open("https://app-links.example/help")
        // Help gives a browser view of the very URL it came with.
        assertEquals(Intent.ACTION_VIEW, help?.action)
        assertEquals("https://app-links.example/help", help?.dataString)

        // An unknown path on the app's host gives null.
        assertNull(open("https://app-links.example/unknown"))
        // The same open_device form that opens for KEA12345 above gives null for this serial.
        assertNull(open("https://app-links.example/app?q=open_device&bondid=ZZBL12345"))
        assertNull(open("https://app-links.example/app?bondid=SLA12345"))
        // A foreign host gives null by default, but is returned as a browser view once
        // openUnsupported is true.
        assertNull(open("https://example.org/page"))
        assertEquals(Intent.ACTION_VIEW, open("https://example.org/page", openUnsupported = true)?.action)
    }
}
