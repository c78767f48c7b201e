package io.brivenia.bondapp.modules.removedevice

import androidx.appcompat.app.AlertDialog
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.bridge.BondScreens
import io.brivenia.bondapp.modules.bridge.BondScreens.answer
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.backend
import io.brivenia.bondapp.modules.bridge.BondScreens.device
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.tapRow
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

/** A bridge is wiped and removed from the home; one that can't be reached is removed anyway. */
@RunWith(RobolectricTestRunner::class)
class RemoveBondTest {

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun inAnyHome(bondID: String) = backend.homes.values.any { bondID in it.bonds }

    @Test
    fun wipingTheBridgeResetsItAndRemovesItFromTheHome() {
        signInWithBridge("rae@example.com")
        // Renames the bridge to "Workshop" first, so that finding "Bridge" afterwards shows the
        // wipe reset the name rather than leaving it untouched.
        BondSDK.communication.changeBridgeInfo(device.bondID, "Workshop", null).blockingGet()

        val screen = launch(RemoveBondActivity.buildIntent(app, device.bondID, RemoveDeviceType.BOND_BRIDGE))
        tapRow(screen, app.getString(R.string.wipe_all_data))
        // A null answer types no text; the negative button is the one that confirms the wipe.
        answer(null, AlertDialog.BUTTON_NEGATIVE)
        // The block stays null until the activity's result code equals RESULT_RESET_BOND, so the
        // wait ends only on that exact result.
        await("the result") { shadowOf(screen).resultCode.takeIf { it == RemoveBondActivity.RESULT_RESET_BOND } }
        // A wiped bridge is checked three ways: its name is back to "Bridge", no home holds it,
        // and the local database has no row for it.
        assertEquals("Bridge", device.get("bridge")!!["name"].asString)
        assertEquals(false, inAnyHome(device.bondID))
        assertEquals(null, BondSDK.database.fetchAll().blockingGet().firstOrNull { it.bondID == device.bondID })
    }

    @Test
    fun aBridgeThatCantBeReachedIsRemovedAnyway() {
        signInWithBridge("rex@example.com")
        // Adds a second bond, "ZPAA00003", to the active home on the backend only; nothing behind
        // it answers, which is what makes it unreachable.
        backend.addBond(HomesHelper.fetchActiveHome().blockingGet().id, "ZPAA00003")
        // Reloads the bonds without syncing, so the app knows the new bond before the screen opens
        // for it.
        BondHelper.getAllBonds(true, BondHelper.SyncType.DONT_SYNC).blockingGet()

        val screen = launch(RemoveBondActivity.buildIntent(app, "ZPAA00003", RemoveDeviceType.BOND_BRIDGE))
        tapRow(screen, app.getString(R.string.forget_network_settings))
        answer(null, AlertDialog.BUTTON_NEGATIVE)
        // Every transport gives up on the bridge first (about a minute)
        BondScreens.dialog(seconds = 180) { it.getButton(AlertDialog.BUTTON_NEGATIVE).text == app.getString(R.string.remove_anyway) }
        // This is the "Remove anyway" button found by the wait above.
        answer(null, AlertDialog.BUTTON_NEGATIVE)
        await("the removal") { (!inAnyHome("ZPAA00003")).takeIf { it } }
        // The signed-in bridge's own bond is still in a home, so only the unreachable bond was
        // removed.
        assertEquals(true, inAnyHome(device.bondID))
    }
}
