/*
 * Covers two flows around a device's links under Robolectric, on a 400 by 1600 dp screen. Each
 * test first patches fan00001 on the device, signs in, loads the dashboard with its devices, and
 * opens a screen by intent. The first test walks from advanced settings into pairing, presses
 * Pair, confirms the step and expects SuccessActivity. The second test opens a sidekick row's
 * menu, chooses Forget, confirms the dialog, and waits until the device's sidekick address list is
 * empty. Device setup spans the class, and screens are closed after each test.
 */
package io.brivenia.bondapp.modules.pairing

import android.view.View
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
import io.brivenia.bondapp.modules.remote.settings.DeviceSettingsActivity
import io.brivenia.bondapp.modules.remote.settings.sidekick.manage.ManageSidekicksActivity
import io.brivenia.bondapp.shared.extensions.toTitleCase
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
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

        // Labels are matched in title case, so the resource strings go through toTitleCase before
        // clickText.
        settings.clickText(app.getString(R.string.advanced_settings).toTitleCase())
        settings.clickText(app.getString(R.string.pair_unpair_device).toTitleCase())
        val pairing = DeviceScreens.open(assertStarted(PairingActionButtonsActivity::class.java))
        // textView throws while the label is absent, so runCatching turns the failure into null
        // and await retries until the Pair row is bound.
        await("the Pair button") { runCatching { pairing.textView("Pair") }.getOrNull() }
        (pairing.textView("Pair").parent as View).findViewById<View>(R.id.remoteControlButton).performClick()
        // Waits on isShown and returns the found view, so the click below hits the visible button.
        val stepDone = await("the step-done question") { pairing.findViewById<View>(R.id.pairingPositiveButton).takeIf { it.isShown } }
        stepDone.performClick()
        assertStarted(SuccessActivity::class.java)
    }

    @Test
    fun aSidekickLinkedToADeviceIsForgotten() {
        // Gives fan00001 one linked sidekick address with addr_slots 2; the test then forgets that
        // sidekick.
        DeviceScreens.patchDevice("devices/fan00001", """{"sidekick":{"addr":["KSAAAAA:1:d"],"addr_slots":2}}""")
        signInWithBridge()
        DeviceScreens.dashboardWithDevices()
        val sidekicks = DeviceScreens.open(ManageSidekicksActivity.buildIntent(app, device.bondID, "fan00001"))

        // The row label is the sidekick_cell_text string formatted with "1".
        var row = sidekicks.textView(app.getString(R.string.sidekick_cell_text, "1"))
        // Climbs from the label through its parents until it reaches a view that holds
        // menuImageView, which is the row containing both.
        while (row.findViewById<View>(R.id.menuImageView) == null) row = row.parent as View
        row.findViewById<View>(R.id.menuImageView).performClick()
        // The row's menu (an AppCompat PopupMenu, which Robolectric does not track): pick "Forget" in it
        val holder = sidekicks.findViewById<RecyclerView>(R.id.recyclerView).findContainingViewHolder(row)!!
        // Reads the holder's private field named popup by reflection. If that property is renamed,
        // this line throws NoSuchFieldException.
        val popup = holder.javaClass.getDeclaredField("popup").apply { isAccessible = true }.get(holder) as PopupMenu
        // performIdentifierAction runs the Forget item's handler without showing the popup. idle
        // then runs the queued main-looper work, so the dialog can appear.
        popup.menu.performIdentifierAction(R.id.forget, 0)
        idle()
        // The wait returns the showing dialog, and the test presses its negative button to forget
        // the sidekick.
        await("the forget dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
            .getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Done when the device still has a sidekick object but its addr array is empty.
        await("the sidekick forgotten") { device.get("devices/fan00001/sidekick")?.takeIf { it["addr"].asJsonArray.isEmpty } }
    }
}
