/*
 * Walks the pairing and sidekick screens under Robolectric and checks the results on `device` or
 * in the activities that get started. Each test first prepares bridge data through
 * DeviceScreens.patchDevice, then signs in and loads the dashboard, so the app reads the patched
 * data. Screens are then opened from the intents that earlier taps started, each checked with
 * assertStarted. DeviceScreens starts once for the class, and closeScreens runs after every test,
 * all on a 400dp by 1600dp configuration.
 */
package io.brivenia.bondapp.modules.pairing

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.dashboard.DeviceScreens
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.assertStarted
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.clickText
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.device
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.idle
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.signInWithBridge
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.textView
import io.brivenia.bondapp.modules.pairing.pairingactionbuttons.PairingActionButtonsActivity
import io.brivenia.bondapp.modules.pairing.pairingscan.PairingScanActivity
import io.brivenia.bondapp.modules.remote.settings.DeviceSettingsActivity
import io.brivenia.bondapp.modules.remote.settings.sidekick.manage.ManageSidekicksActivity
import io.brivenia.bondapp.shared.extensions.toTitleCase
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.enums.PairScreenType
import io.brivenia.bondcommons.pokos.PairScreen
import io.brivenia.bondcommons.pokos.ScanInfo
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Pairing a motor with a device, the sidekicks linked to a device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PairingTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startStandIns() = DeviceScreens.startStandIns()

        @AfterClass @JvmStatic
        fun stopStandIns() = DeviceScreens.stopStandIns()
    }

    @After
    fun closeScreens() = DeviceScreens.closeScreens()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aDeviceWithAPairActionIsPairedStepByStep() {
        // A fan whose technology is unknown to the app but which takes Pair
        DeviceScreens.patchDevice("devices/fan00001", """{"actions":["TurnOn","TurnOff","SetSpeed","SetDirection","Pair"]}""")
        signInWithBridge()
        DeviceScreens.dashboardWithDevices()
        val settings = DeviceScreens.open(DeviceSettingsActivity.buildIntent(app, device.bondID, "fan00001", null))

        // The rows are matched by title-cased text, so each resource string is converted the same
        // way before matching.
        settings.clickText(app.getString(R.string.advanced_settings).toTitleCase())
        settings.clickText(app.getString(R.string.pair_unpair_device).toTitleCase())
        val pairing = DeviceScreens.open(assertStarted(PairingActionButtonsActivity::class.java))
        // textView throws until the label exists, so runCatching turns that into null and await
        // keeps polling.
        await("the Pair button") { runCatching { pairing.textView("Pair") }.getOrNull() }
        (pairing.textView("Pair").parent as View).findViewById<View>(R.id.remoteControlButton).performClick()
        val stepDone = await("the step-done question") { pairing.findViewById<View>(R.id.pairingPositiveButton).takeIf { it.isShown } }
        stepDone.performClick()
        assertStarted(SuccessActivity::class.java)
    }

    @Test
    fun aSidekickLinkedToADeviceIsForgotten() {
        // A single sidekick address, so the list has one row, labelled with the number 1.
        DeviceScreens.patchDevice("devices/fan00001", """{"sidekick":{"addr":["KSAAAAA:1:d"],"addr_slots":2}}""")
        signInWithBridge()
        DeviceScreens.dashboardWithDevices()
        val sidekicks = DeviceScreens.open(ManageSidekicksActivity.buildIntent(app, device.bondID, "fan00001"))

        var row = sidekicks.textView(app.getString(R.string.sidekick_cell_text, "1"))
        // Climbs from the label up to the first ancestor that holds the row's menu icon.
        while (row.findViewById<View>(R.id.menuImageView) == null) row = row.parent as View
        row.findViewById<View>(R.id.menuImageView).performClick()
        // The row's menu (an AppCompat PopupMenu, which Robolectric does not track): pick "Forget" in it
        val holder = sidekicks.findViewById<RecyclerView>(R.id.recyclerView).findContainingViewHolder(row)!!
        // Reads the view holder's private `popup` field by reflection, so renaming that field
        // breaks this test.
        val popup = holder.javaClass.getDeclaredField("popup").apply { isAccessible = true }.get(holder) as PopupMenu
        popup.menu.performIdentifierAction(R.id.forget, 0)
        idle()
        await("the forget dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
            .getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        await("the sidekick forgotten") { device.get("devices/fan00001/sidekick")?.takeIf { it["addr"].asJsonArray.isEmpty } }
    }

    @Test
    fun aScanScreenTurnedWhileScanningKeepsItsCountdown() {
        signInWithBridge()
        DeviceScreens.dashboardWithDevices()
        // The scan screen is built from a PairScreen of type SCAN, with no device-side setup
        // beyond sign-in.
        val scan = PairScreen().apply { screenType = PairScreenType.SCAN; scanInfo = ScanInfo(433920, listOf("none")) }
        val intent = DevicePairingActivity.buildIntent(app, DeviceAddFlowData(device.bondID, "fan00001"), false, scan, true)
        ShadowChoreographer.setPaused(true) // frames only as the clock moves while the scan's start spins endlessly
        val screen = Robolectric.buildActivity(PairingScanActivity::class.java, intent).setup()
        // Returns null while the progress text is hidden, so the waits below only match a
        // countdown that is visible.
        fun countdown() = screen.get().findViewById<TextView>(R.id.progressTextView).takeIf { it.isShown }?.text?.toString()
        await("the scan started") { countdown()?.takeIf { it == "30" } }
        DeviceScreens.patchDevice("signal/scan", """{"running":true}""") // the bridge is still listening
        // Seeing 28 after 30 shows the countdown has advanced before the screen is turned.
        await("the countdown") { countdown()?.takeIf { it == "28" } }
        ShadowChoreographer.setPaused(false) // the frame already asked for comes as the clock moves; then frames come as asked
        idle()
        // Recreation replaces the activity as a configuration change would, and a newly started
        // scan would show 30 again.
        screen.recreate()
        assertTrue(countdown().let { it != null && it != "30" }) // not a new scan's countdown
        // This controller was built here rather than through DeviceScreens.open, so the test takes
        // it down itself.
        screen.pause().stop().destroy()
    }
}
