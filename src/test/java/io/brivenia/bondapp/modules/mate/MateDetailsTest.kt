/*
 * Drives the Mate details screen end to end under Robolectric. The device is seeded with a
 * sidekick record for the Mate and three channels, the user signs in, and the Mate's Dashboard
 * tile is found and tapped, which starts MateDetailsActivity. The test then checks the tab titles
 * and selection, waits for layout, steps the header to channel 1, renames that channel through a
 * row and an answered prompt, and waits until both the device and the list show the new name. The
 * companion starts DeviceStandIn once for the whole class, with the Mate's id and no devices.
 */
package io.brivenia.bondapp.modules.mate

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.bridge.BondScreens
import io.brivenia.bondapp.modules.bridge.BondScreens.answer
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.device
import io.brivenia.bondapp.modules.bridge.BondScreens.sendToDevice
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.started
import io.brivenia.bondapp.modules.bridge.BondScreens.tapRow
import io.brivenia.bondapp.modules.bridge.BondScreens.texts
import io.brivenia.bondapp.modules.bridge.BondScreens.views
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.mate.details.MateDetailsActivity
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Mate, opened from its Dashboard tile, with the device stand-in as the Mate (found over BPUP, so it answers). */
@RunWith(RobolectricTestRunner::class)
class MateDetailsTest {

    companion object {
        /**
         * Used both as the bondID the device reports and as the _id of the sidekick posted in the
         * test, so the sidekick record is the device itself.
         */
        const val MATE = "SMAA00001"
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start { DeviceStandIn.start(bondID = MATE, devices = listOf()) }
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theMateShowsItsChannelsFromItsDashboardTileAndRenamesOneOnTheMate() {
        // The Mate lists itself among its sidekicks and holds its channels, 0 being "All"
        sendToDevice("POST", "sidekicks", """{"_id":"$MATE","name":"Living Room Mate","location":"Living Room","type":"remote_blue","mode":153,"channels":2,"keys":3}""")
        // forEachIndexed makes each list index the channel's _id, so "Fan" becomes channel 1 and
        // "Light" channel 2.
        listOf("", "Fan", "Light").forEachIndexed { channel, name -> sendToDevice("POST", "channels", """{"_id":"$channel","name":"$name","enabled":true}""") }
        signInWithBridge("mae@example.com")
        val dashboard = launch(Intent(app, DashboardActivity::class.java))
        // Takes the first shown RecyclerView in the window's view tree, skipping any that are
        // hidden.
        val list = views(dashboard.window.decorView).filterIsInstance<RecyclerView>().first { it.isShown }
        // The tile may not be bound yet. Each attempt that finds no clickable view with the name
        // scrolls half a list height and returns null, and await tries again against the newly
        // bound rows.
        await("the Mate's tile") { views(list).firstOrNull { it.hasOnClickListeners() && "Living Room Mate" in texts(it) } ?: null.also { list.scrollBy(0, list.height / 2) } }
            .performClick()
        val details = launch(started(MateDetailsActivity::class.java))
        // Header, both tabs and the list share the phone's screen, the Channels tab selected; the Mate answers, so no Bluetooth banner
        val tabs = details.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Channels", "Keys"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, tabs.selectedTabPosition)
        val header = details.findViewById<View>(R.id.mateDetailsHeaderView)
        val rows = details.findViewById<RecyclerView>(R.id.recyclerView)
        val banner = details.findViewById<View>(R.id.sectionMessageBanner)
        // Heights stay 0 until layout has run, so this waits for all three views to be laid out
        // and the banner hidden. takeIf turns false into null, which await treats as not yet.
        await("the header, tabs and rows on screen") { (header.height > 0 && tabs.height > 0 && rows.height > 0 && !banner.isShown).takeIf { it } }
        // The header's next arrow steps from "All" to channel 1, whose rows show
        details.findViewById<View>(R.id.rightButton).performClick()
        // Waits for both the channel name and the technology label, so the rows belong to channel
        // 1 and not to the "All" view still on screen.
        await("channel 1's rows") { texts(rows).takeIf { "Fan" in it && app.getString(R.string.technology) in it } }
        tapRow(details, app.getString(R.string.name))
        answer("Porch Fan")
        // Reads channels/1 back from the device, which shows the rename was sent and not only
        // displayed.
        await("the new name on the Mate") { device.get("channels/1")?.get("name")?.asString?.takeIf { it == "Porch Fan" } }
        // Also requires the old name to be gone, so the list has redrawn rather than showing both
        // names.
        await("the new name on screen") { texts(rows).takeIf { "Porch Fan" in it && "Fan" !in it } }
    }
}
