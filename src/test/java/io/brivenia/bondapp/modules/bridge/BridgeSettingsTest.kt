/*
 * Exercises bridge settings and the sidekick list against the running device. Every check reads
 * the device's own data rather than only the screen. The device and backend are started once for
 * the class and shared. Each test signs in a different user, so each gets its own home holding the
 * same bridge. Renames go through tapRow and answer on the settings or sidekick screen, then await
 * polls the device until the new name lands.
 */
package io.brivenia.bondapp.modules.bridge

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.bridge.BondScreens.answer
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.backend
import io.brivenia.bondapp.modules.bridge.BondScreens.device
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.tapRow
import io.brivenia.bondapp.modules.bridge.settings.BridgeSettingsActivity
import io.brivenia.bondapp.modules.bridge.settings.sidekick.manage.ManageBondSidekicksActivity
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

/** Bridge settings and a Bridge Pro's sidekicks against the device stand-in; time and location are in TimeAndLocationTest. */
@RunWith(RobolectricTestRunner::class)
class BridgeSettingsTest {

    /**
     * One device and backend serve all tests, so every test must leave the bridge usable for the
     * next.
     */
    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun renamingTheBridgeStoresTheNameOnTheBridge() {
        signInWithBridge("bri@example.com")
        // The settings screen is opened for the device's bondID.
        val settings = launch(BridgeSettingsActivity.buildIntent(app, device.bondID))
        tapRow(settings, app.getString(R.string.name))
        answer("Attic Bridge")
        // Polls the device's bridge node, because the rename reaches it asynchronously.
        await("the name on the bridge") { device.get("bridge")!!["name"].asString.takeIf { it == "Attic Bridge" } }
    }

    @Test
    fun aNameAnotherBondOfTheHomeHasIsRefused() {
        signInWithBridge("ben@example.com")
        // The second bond's data carries only a bridge name, Garage.
        val other = JsonObject().apply { add("bridge", JsonObject().apply { addProperty("name", "Garage") }) }
        // The bond is added to the user's active home under another serial, so the two bonds share
        // a home.
        backend.addBond(HomesHelper.fetchActiveHome().blockingGet().id, "ZPAA00002", other)
        // Reloads the bonds so the app knows the second name before the rename is checked.
        BondHelper.getAllBonds(true, BondHelper.SyncType.DONT_SYNC).blockingGet()
        val before = device.get("bridge")!!["name"].asString

        val settings = launch(BridgeSettingsActivity.buildIntent(app, device.bondID))
        tapRow(settings, app.getString(R.string.name))
        // "garage " differs from Garage only by case and a trailing space, and the test expects it
        // refused all the same.
        answer("garage ")
        await("the refusal") { screenTexts(settings).takeIf { app.getString(R.string.device_name_exists) in it } }
        // The refusal must leave the name on the bridge as it was.
        assertEquals(before, device.get("bridge")!!["name"].asString)
    }

    @Test
    fun aSidekickOfTheBridgeProIsRenamedFromItsSidekickList() {
        // Linked before sign-in, so the bridge already lists the keypad when the app loads its
        // sidekicks.
        BondScreens.linkSidekick("SHAA00005", "Hall Keypad")
        signInWithBridge("sid@example.com")
        val sidekicks = launch(ManageBondSidekicksActivity.buildIntent(app, device.bondID))
        val menuButton = await("the keypad's menu") { BondScreens.views(sidekicks.window.decorView).firstOrNull { it.id == R.id.menuImageView && it.isShown } }
        menuButton.performClick()
        // The row's popup menu (AppCompat's, which Robolectric does not track): its Rename entry
        val row = generateSequence(menuButton.parent) { it.parent }.filterIsInstance<RecyclerView>().first().findContainingViewHolder(menuButton)!!
        // Reads the holder's private field named popup by reflection; renaming that field breaks
        // this test.
        val popup = row.javaClass.getDeclaredField("popup").apply { isAccessible = true }.get(row) as PopupMenu
        popup.menu.performIdentifierAction(R.id.renameSidekick, 0)
        answer("Porch Keypad")
        // Polls the keypad's own node on the device until the new name is stored there.
        await("the name on the bridge") { device.get("sidekicks/SHAA00005")!!["name"].asString.takeIf { it == "Porch Keypad" } }
    }
}
