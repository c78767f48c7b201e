/*
 * Drives the dashboard for a signed-in account whose home holds the shared bridge. It covers
 * switching tabs and Back, the settings tab's firmware channel and usage history, which feature
 * tabs fill the middle slots, and the device tiles. It also covers a business-card link and adding
 * the bridge while the phone is on its access point. DeviceScreens supplies the servers, sign-in
 * and screen handling, and the helpers here find dialogs, texts and fields by walking view trees.
 * onTheBridgesAccessPoint sets the lock, PIN and Wi-Fi connection for one test and undoes them in
 * finally, because the device outlives each test.
 */
package io.brivenia.bondapp.modules.dashboard

import android.app.Activity
import android.content.Intent
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.assertStarted
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.clickText
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.dashboardWithDevices
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.signInWithBridge
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.textView
import io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface.BbpConnectionTypeActivity
import io.brivenia.bondapp.modules.remote.actions.RemoteActionsActivity
import io.brivenia.bondapp.modules.usagehistory.UsageHistoryActivity
import io.brivenia.bondapp.screenTexts
import io.brivenia.bondapp.shared.extensions.localizedNameRes
import io.brivenia.bondapp.shared.helpers.FeatureFlagsHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import brivenia.io.bondcommons.enums.FirmwareChannel
import io.brivenia.standin.device.DeviceStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo

/** The dashboard's tabs, the devices of the home's bridge, adding a bridge in config mode (and a wrong PIN), the settings tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp") // tall enough for every row to be laid out
class DashboardTest {

    /**
     * The servers are started once for the class and stopped after the last test.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIns() = DeviceScreens.startStandIns()

        @AfterClass @JvmStatic
        fun stopStandIns() = DeviceScreens.stopStandIns()
    }

    /**
     * Ends the screens each test opened before the next test starts.
     */
    @After
    fun closeScreens() = DeviceScreens.closeScreens()

    /**
     * Kept as the plain Application, used for strings and intents.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Back on the settings tab must return to the devices tab, not finish the dashboard.
     */
    @Test
    fun theTabsSwitchAndBackReturnsToDevices() {
        signInWithBridge()
        val dashboard = DeviceScreens.open(Intent(app, DashboardActivity::class.java))
        val navigation = dashboard.findViewById<BottomNavigationView>(R.id.navigationView)

        // Setting the selected item acts as a tap on that tab.
        navigation.selectedItemId = R.id.settings_menu_item
        await("the settings tab") { screenTexts(dashboard).takeIf { it.contains(app.getString(R.string.help_center)) } }
        dashboard.onBackPressed()
        assertEquals(R.id.devices_menu_item, navigation.selectedItemId)
        assertFalse(dashboard.isFinishing)
    }

    /**
     * Choosing the second entry in the channel dialog must store the beta channel and show its
     * name.
     */
    @Test
    fun theSettingsTabSwitchesTheFirmwareChannel() {
        signInWithBridge()
        val dashboard = DeviceScreens.open(Intent(app, DashboardActivity::class.java))
        dashboard.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.settings_menu_item

        dashboard.clickText(app.getString(R.string.firmware_channel))
        // The localized name of the beta channel, as both the dialog and the tab show it.
        val beta = app.getString(FirmwareChannel.BETA.localizedNameRes)
        // The dialog counts only once it is showing and its texts include the beta name.
        await("the channels") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.window!!.decorView.texts().contains(beta) } }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // The choice is saved asynchronously, so the test polls the stored channel.
        await("the beta channel chosen") { SharedPreferencesHelper.firmwareChannel?.takeIf { it == FirmwareChannel.BETA } }
        await("the channel shown") { screenTexts(dashboard).takeIf { it.contains(beta) } }
    }

    /**
     * Tapping usage history on the settings tab must start that screen.
     */
    @Test
    fun theSettingsTabOpensUsageHistory() {
        signInWithBridge()
        val dashboard = DeviceScreens.open(Intent(app, DashboardActivity::class.java))
        dashboard.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.settings_menu_item

        // Clicks the view that shows the localized usage-history label.
        dashboard.clickText(app.getString(R.string.usage_history))
        assertStarted(UsageHistoryActivity::class.java)
    }

    /**
     * With groups off and scenes and schedules on, scenes take the second slot, schedules the
     * third, and the fourth is hidden.
     */
    @Test
    fun featureTabsFillTheMiddleSlotsInOrderGroupsScenesSchedules() {
        signInWithBridge()
        // The flags are set before the dashboard opens, so its menu is built with them.
        FeatureFlagsHelper.groupsAvailable = false
        FeatureFlagsHelper.scenesAvailable = true
        FeatureFlagsHelper.schedulesAvailable = true
        val menu = DeviceScreens.open(Intent(app, DashboardActivity::class.java)).findViewById<BottomNavigationView>(R.id.navigationView).menu

        assertEquals(app.getString(R.string.scenes), menu.findItem(R.id.second_menu_item).title)
        assertEquals(app.getString(R.string.schedules), menu.findItem(R.id.third_menu_item).title)
        assertFalse(menu.findItem(R.id.fourth_menu_item).isVisible)
    }

    /**
     * Every tile of the bridge shows once under its name, and tapping a device opens its remote.
     */
    @Test
    fun theDevicesTabListsTheBridgesDevicesAndOpensARemote() {
        signInWithBridge()
        val dashboard = dashboardWithDevices()
        // The review card above the devices is answered while a tile asks for a layout (as one does when its state
        // changes), so the list is laid out in the frame its rows change in. Then each tile shows once, under its name.
        dashboard.clickText("Not really")
        // The tile is found before the card is answered, so it can be asked for a layout in the
        // same frame.
        val tile = dashboard.textView("Kitchen Light")
        dashboard.textView("No thanks").performClick()
        tile.requestLayout()
        await("the review card gone") { dashboard.takeIf { "Not really" !in screenTexts(it) } }
        // Sorting makes the check independent of tile order; hidden views are skipped, so a
        // duplicate name here means the same tile was shown twice.
        assertEquals(listOf("Bedroom Shades", "Bridge", "Ceiling Fan", "Kitchen Light"), dashboard.window.decorView.tileNames().sorted())

        // Clicks the view that shows this device's name.
        dashboard.clickText("Ceiling Fan")
        assertStarted(RemoteActionsActivity::class.java)
    }

    /**
     * A business-card email with no dealer must show the not-found message.
     */
    @Test
    fun aBusinessCardLinkOfAnEmailWithNoDealerSaysNoDealerWasFound() {
        signInWithBridge()
        val dashboard = DeviceScreens.open(Intent(app, DashboardActivity::class.java).putExtra("business_card_email", "nobody@example.com"))
        await("the message") { screenTexts(dashboard).takeIf { app.getString(R.string.dealer_not_found) in it } }
    }

    /**
     * The right PIN must unlock the bridge and move on to choosing its connection type.
     */
    @Test
    fun aBridgeInConfigModeIsAddedWithItsPin() = onTheBridgesAccessPoint { device ->
        enterPin("4321")
        assertStarted(BbpConnectionTypeActivity::class.java) // the stand-in's ZP serial is a Bridge Pro
        // The device's own lock must be off after the PIN is accepted.
        assertFalse(device.locked)
    }

    /**
     * A wrong PIN must leave the bridge locked, show the default error and never start the
     * connection-type screen.
     */
    @Test
    fun aWrongPinLeavesTheBridgeLockedAndStartsNoSetup() = onTheBridgesAccessPoint { device ->
        val dashboard = enterPin("1111")
        // The app shows its error once every transport has given up on the unlock (about a minute: local HTTP, MQTT with no broker)
        await("the error", 3000) { screenTexts(dashboard).takeIf { app.getString(R.string.default_error_message) in it } }
        // The device's own lock must still be on.
        assertTrue(device.locked)
        // Drains every started intent and checks that none is for the connection-type screen.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == BbpConnectionTypeActivity::class.java.name })
    }

    /** Signed in, with the phone joined to the locked bridge's own access point ("Bond Config <id>", PIN 4321). */
    private fun onTheBridgesAccessPoint(test: (DeviceStandIn) -> Unit) {
        // Signs in first, so the shared bridge is on the account before it is locked.
        signInWithBridge()
        val device = DeviceScreens.device
        // Locks the bridge and sets the PIN that the right-PIN test types.
        device.locked = true
        device.pin = "4321"
        DeviceScreens.patchDevice("sys/version", """{"fw_ver":"v3.20.1","target":"zermatt"}""") // up to date
        // The SSID and the COMPLETED state make the phone appear joined to the bridge's config
        // network.
        val wifi: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setSSID("Bond Config ${device.bondID}")
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED)
        // The dashboard reads this connection from the WifiManager shadow.
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        // The try keeps the restore below running even if the test fails.
        try {
            test(device)
        } finally {
            // The PIN, the lock and the connection are cleared, so later tests meet an unlocked
            // bridge on no network.
            device.pin = null
            device.locked = false
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(null)
        }
    }

    /** Opens the dashboard, chooses to add the bridge and types [pin] in the PIN dialog. */
    private fun enterPin(pin: String): Activity {
        // Opening the dashboard while on the bridge's network brings up the config Wi-Fi dialog.
        val dashboard = DeviceScreens.open(Intent(app, DashboardActivity::class.java))
        // Accepts the first dialog, which leads to the PIN dialog.
        dialog(app.getString(R.string.config_wifi_dialog_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val pinDialog = dialog(app.getString(R.string.pin_code))
        // The PIN dialog's field is found by walking its view tree.
        pinDialog.window!!.decorView.firstEditText().setText(pin)
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dashboard
    }

    /**
     * Collects the text of every TextView in the tree, depth first; other leaf views add nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** The names on the shown device, bridge and accessory tiles. */
    private fun View.tileNames(): List<String> = when {
        // A hidden view is skipped with its whole subtree, so tiles kept off screen are not
        // counted.
        !isShown -> emptyList()
        // Only these three name fields count as tile names.
        this is TextView && id in setOf(R.id.deviceNameTextView, R.id.bridgeNameTextView, R.id.nameTextView) -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).tileNames() }
        else -> emptyList()
    }

    /**
     * A view that is neither an EditText nor a ViewGroup throws on the cast, and runCatching turns
     * that into null for each child. firstNotNullOf throws if no child holds a field.
     */
    private fun View.firstEditText(): EditText = this as? EditText
        ?: (this as ViewGroup).let { group -> (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).firstEditText() }.getOrNull() } }

    /** The dialog on screen with the title [title]. */
    private fun dialog(title: String): AlertDialog = await("the dialog '$title'") {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.window!!.decorView.texts().contains(title) }
    }

}
