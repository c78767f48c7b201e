package io.brivenia.bondapp.modules.bridge

import android.content.Intent
import brivenia.io.bondsdk.BondSDK
import com.google.gson.JsonObject
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.bridge.BondScreens.answer
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.backend
import io.brivenia.bondapp.modules.bridge.BondScreens.device
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.started
import io.brivenia.bondapp.modules.bridge.BondScreens.tapRow
import io.brivenia.bondapp.modules.bridge.settings.BridgeSettingsActivity
import io.brivenia.bondapp.modules.timeandlocation.TimeAndLocationActivity
import io.brivenia.bondapp.modules.timeandlocation.timezone.TimezoneActivity
import io.brivenia.bondapp.screenTexts
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 33 (bridge settings) and 34 (time zone of a bond) against the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class BridgeSettingsTest {

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun renamingTheBridgeStoresTheNameOnTheBridge() {
        signInWithBridge("bri@example.com")
        val settings = launch(BridgeSettingsActivity.buildIntent(app, device.bondID))
        tapRow(settings, app.getString(R.string.name))
        answer("Attic Bridge")
        await("the name on the bridge") { device.get("bridge")!!["name"].asString.takeIf { it == "Attic Bridge" } }
    }

    @Test
    fun aNameAnotherBondOfTheHomeHasIsRefused() {
        signInWithBridge("ben@example.com")
        val other = JsonObject().apply { add("bridge", JsonObject().apply { addProperty("name", "Garage") }) }
        backend.addBond(HomesHelper.fetchActiveHome().blockingGet().id, "ZPAA00002", other)
        BondHelper.getAllBonds(true, BondHelper.SyncType.DONT_SYNC).blockingGet()
        val before = device.get("bridge")!!["name"].asString

        val settings = launch(BridgeSettingsActivity.buildIntent(app, device.bondID))
        tapRow(settings, app.getString(R.string.name))
        answer("garage ")
        await("the refusal") { screenTexts(settings).takeIf { app.getString(R.string.device_name_exists) in it } }
        assertEquals(before, device.get("bridge")!!["name"].asString)
    }

}
