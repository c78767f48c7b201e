package io.brivenia.bondapp.modules.mate

import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.bridge.BondScreens
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.linkSidekick
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.started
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
import org.robolectric.annotation.Config

/** Job 31: a Mate linked to the stand-in Bridge Pro, as far as the host goes without a Bluetooth radio. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMGFXPreviewView::class, ShadowMGFXEncoding::class])
class MateDetailsTest {

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theMateAsksForItsBluetoothLinkAndOpensItsSettings() {
        linkSidekick("SMAA00001", "Living Room Mate", type = "remote_blue", mode = 0x99)
        signInWithBridge("mae@example.com")
        val mate = BondHelper.getCachedSidekickShadow("SMAA00001").blockingFirst()
        val details = launch(MateDetailsActivity.buildIntent(app, mate))
        // The Mate answers over Bluetooth only, which the host has not got
        await("the Bluetooth banner") { screenTexts(details).takeIf { app.getString(R.string.bluetooth_connection_required) in it } }
        shadowOf(details).optionsMenu.findItem(R.id.settings).actionView!!.performClick()
        started(SidekickSettingsActivity::class.java)
    }
}
