package io.brivenia.bondapp.modules.mate

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import brivenia.io.bondsdk.BondSDK
import com.google.gson.JsonObject
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.bridge.BondScreens
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.backend
import io.brivenia.bondapp.modules.bridge.BondScreens.device
import io.brivenia.bondapp.modules.bridge.BondScreens.linkSidekick
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.started
import io.brivenia.bondapp.modules.bridge.BondScreens.texts
import io.brivenia.bondapp.modules.bridge.BondScreens.views
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.mate.details.MateDetailsActivity
import io.brivenia.bondapp.modules.sidekick.settings.SidekickSettingsActivity
import io.brivenia.bondapp.screenTexts
import io.brivenia.bondapp.shared.helpers.BondHelper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 31: a Mate linked to the stand-in Bridge Pro, opened from its Dashboard tile, as far as the host goes without a Bluetooth radio. */
@RunWith(RobolectricTestRunner::class)
class MateDetailsTest {

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theMateOpensFromItsDashboardTileAsksForItsBluetoothLinkAndOpensItsSettings() {
        linkSidekick("SMAA00001", "Living Room Mate", type = "remote_blue", mode = 0x99)
        signInWithBridge("mae@example.com")
        // The Mate is a bond of the home too, its own shadow reporting it as the bridge does
        backend.provisionBond("SMAA00001", BondSDK.backend.accountCode!!, JsonObject().apply { add("sidekicks", device.get("sidekicks")) })
        BondHelper.getAllBonds(true, BondHelper.SyncType.DONT_SYNC).blockingGet()
        val dashboard = launch(Intent(app, DashboardActivity::class.java))
        // The Dashboard lists the Mate under its accessories, further down the list
        val list = views(dashboard.window.decorView).filterIsInstance<RecyclerView>().first { it.isShown }
        await("the Mate's tile") { views(list).firstOrNull { it.hasOnClickListeners() && "Living Room Mate" in texts(it) } ?: null.also { list.scrollBy(0, list.height / 2) } }
            .performClick()
        val details = launch(started(MateDetailsActivity::class.java))
        // The Mate answers over Bluetooth only, which the host has not got
        await("the Bluetooth banner") { screenTexts(details).takeIf { app.getString(R.string.bluetooth_connection_required) in it } }
        shadowOf(details).optionsMenu.findItem(R.id.settings).actionView!!.performClick()
        started(SidekickSettingsActivity::class.java)
    }
}
