/*
 * Drives whole add-device flows under Robolectric against a local backend and a per-test device
 * HTTP server, then checks what the app wrote to that device. Each test sets up its device and
 * signs in a fresh user. It then walks the screens: next() waits for the app to start an activity
 * and opens it, and taps go by text or view id. Class hooks start the backend once and stop
 * everything at the end. closeScreens runs after every test so that singletons do not keep the
 * last test's app. joinTransformer stops once the technology screen has been started, so its
 * callers must open that screen with next() first.
 */
package io.brivenia.bondapp.modules.adddevice

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.chip.Chip
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.choosebond.AddChooseBondActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.checksmartdevice.CheckSmartDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addtransformer.commissioning.FixtureCommissioningActivity
import io.brivenia.bondapp.modules.adddevice.addtransformer.commissioningsuccess.FixtureCommissioningSuccessActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.pairing.pairingactionbuttons.PairingActionButtonsActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.AddDevice.app
import io.brivenia.bondapp.modules.adddevice.AddDevice.await
import io.brivenia.bondapp.modules.adddevice.AddDevice.backend
import io.brivenia.bondapp.modules.adddevice.AddDevice.launch
import io.brivenia.bondapp.modules.adddevice.AddDevice.next
import io.brivenia.bondapp.modules.adddevice.AddDevice.signIn
import io.brivenia.bondapp.modules.adddevice.AddDevice.tap
import io.brivenia.bondapp.modules.adddevice.AddDevice.tapAndJoin
import io.brivenia.bondapp.modules.adddevice.AddDevice.tapThrough
import io.brivenia.bondapp.modules.adddevice.addbridgepro.choosebbplocal.ChooseBbpLocalActivity
import io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface.BbpConnectionTypeActivity
import io.brivenia.bondapp.modules.adddevice.addbridgepro.setupstart.BbpSetupStartActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddTypeSelectionActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck.SetupCheckActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuphints.SetupHintsActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchingForDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addbridge.setupstart.BridgeSetupStartActivity
import io.brivenia.bondapp.modules.adddevice.addtransformer.tapsettings.TapSettingsActivity
import io.brivenia.bondapp.modules.adddevice.addtransformer.technology.TransformerTechnologyActivity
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
import java.util.Base64

/** Adding a Bond Bridge, a Bond Bridge Pro and a Transformer with its fixtures. */
@RunWith(RobolectricTestRunner::class)
class AddBridgeTest {

    companion object {
        /**
         * Runs once before any test, so the device address properties are set before the app reads
         * them.
         */
        @BeforeClass @JvmStatic
        fun start() = AddDevice.startBackend()

        /**
         * Runs once after all tests; the device of the last test is still running until here,
         * because startDevice only stops the previous one.
         */
        @AfterClass @JvmStatic
        fun stop() = AddDevice.stopAll()
    }

    /**
     * Runs after every test, whether it passed or failed, so the next test starts with no screens
     * and freshly reset singletons.
     */
    @After
    fun closeScreens() = AddDevice.closeScreens()

    @Test
    fun aBridgeIsJoinedOnItsConfigNetworkNamedPutOnTheHomeWifiAndSetUp() {
        // Uses the default device list, unlike the transformer tests, which start with none.
        val device = AddDevice.startDevice("ZZAA00001")
        AddDevice.patchDevice("sys/version", """{"target":"zermatt"}""")
        signIn("bri@example.com")
        // The search screen scans Wi-Fi, so permissions and location are granted before it opens.
        AddDevice.grantPermissions()
        launch(AddTypeSelectionActivity.buildIntent(app)).tap(app.getString(R.string.bridge))
        // The hints pager is tapped until it starts BridgeSetupStartActivity; Next on that screen
        // then starts the search.
        next(SetupHintsActivity::class.java).tapThrough(R.id.primaryButton, BridgeSetupStartActivity::class.java)
            .tap(R.id.nextButton)
        val searching = next(SearchingForDeviceActivity::class.java)
        AddDevice.offerWifi("Bond Config ZZAA00001", "Home WiFi")
        // The joined Network is kept so the phone can leave it later with leaveWifi.
        val config = searching.tapAndJoin("ZZAA00001", "Bond Config ZZAA00001")

        val info = next(SetupInfoActivity::class.java)
        // The name appears only once the app has read the device's info, so this also waits for
        // that read.
        await("the bridge's name") { AddDevice.texts(info).takeIf { "Bridge" in it } }
        info.tap(R.id.continueButton)
        val wifi = next(SetupWifiActivity::class.java)
        wifi.tap("Home WiFi")
        // The dialog asks for the home network's password.
        AddDevice.answerDialog("home-password")

        // accountCode stays null until the app hands the device an owner code; await returns that
        // code.
        val ownerCode = await("the owner code") { device.accountCode }
        // The device stores the SSID Base64-encoded, so it is decoded before comparing.
        assertEquals("Home WiFi", String(Base64.getDecoder().decode(device.get("sys/wifi/sta")!!["ssid"].asString)))
        next(SetupCheckActivity::class.java)
        // The phone leaves the config network before the backend lists the bond, which the app
        // needs before it shows SetupComplete (waited for up to 120 s).
        AddDevice.leaveWifi(config)
        backend.provisionBond("ZZAA00001", ownerCode, token = device.token)
        AddDevice.assertStarted(SetupCompleteActivity::class.java, 120)
    }

    @Test
    fun aTransformerIsJoinedNamedAndAllItsTapsSetToSmartModeBeforeItsWifi() {
        // Both taps start in legacy mode, so choosing smart mode must change every one of them.
        val device = joinTransformer("TPAA00001", "tia@example.com", """["legacy","legacy"]""")
        next(TransformerTechnologyActivity::class.java).apply {
            tap(app.getString(R.string.smart_mode_title))
            tap(R.id.continueButton)
        }
        next(SetupWifiActivity::class.java).tap("Home WiFi")
        AddDevice.answerDialog("home-password")
        next(SetupCheckActivity::class.java)
        // This is checked only after SetupCheck has started, when both the tap modes and the Wi-Fi
        // have been written.
        assertEquals("[\"plc\",\"plc\"]", device.get("transformer")!!["tap_mode"].toString())
        assertEquals("Home WiFi", String(Base64.getDecoder().decode(device.get("sys/wifi/sta")!!["ssid"].asString)))
    }

    @Test
    fun aTransformersTapsAreSetOneByOneOnTapSettings() {
        // Mixed taps: choosing legacy, smart and legacy flips every tap, so [plc,legacy,plc] must
        // become [legacy,plc,legacy].
        val device = joinTransformer("TPAA00003", "tom@example.com", """["plc","legacy","plc"]""")
        // Taps of both modes: the technology screen shows mixed mode, which goes on to each tap's setting
        next(TransformerTechnologyActivity::class.java).tap(R.id.continueButton)
        next(TapSettingsActivity::class.java).apply {
            listOf(R.string.legacy_mode_short, R.string.smart_mode_short, R.string.legacy_mode_short).forEachIndexed { i, mode ->
                val tap = await("tap ${i + 1}") { AddDevice.find(window.decorView) { it is TextView && it.text.toString() == app.getString(R.string.tap_x, i + 1) } }
                // The chip is searched only inside the label's parent, so it belongs to that tap's
                // row.
                AddDevice.find(tap.parent as View) { it is Chip && it.text.toString() == app.getString(mode) }!!.performClick()
            }
            tap(R.id.continueButton)
        }
        next(SetupWifiActivity::class.java)
        // This is read once the Wi-Fi screen has started, so the tap settings were saved before
        // it.
        assertEquals("[\"legacy\",\"plc\",\"legacy\"]", device.get("transformer")!!["tap_mode"].toString())
    }

    /** A transformer with [taps] joined on its config network and named, up to its technology screen. */
    private fun joinTransformer(bondID: String, email: String, taps: String): DeviceStandIn {
        // There are no devices, so the device holds only the transformer node posted below.
        val device = AddDevice.startDevice(bondID, listOf())
        // A transformer answers with a transformer node and its taps (the stand-in starts as a bridge)
        AddDevice.postToDevice("", """{"_id":"transformer","name":"Transformer","location":"Garage","tap_mode":$taps}""")
        // The transformer flow is chosen from this target.
        AddDevice.patchDevice("sys/version", """{"target":"transformer"}""")
        signIn(email)
        AddDevice.grantPermissions()
        launch(AddTypeSelectionActivity.buildIntent(app)).tap(app.getString(R.string.transformer))
        // The transformer path has no hints pager; it goes straight to the setup start.
        next(BridgeSetupStartActivity::class.java).tap(R.id.nextButton)
        val searching = next(SearchingForDeviceActivity::class.java)
        // Only the config network is offered; the test joins it by tapping the device ID.
        AddDevice.offerWifi("Bond Config $bondID")
        searching.tapAndJoin(bondID, "Bond Config $bondID")

        val info = next(SetupInfoActivity::class.java)
        await("the transformer's name") { AddDevice.texts(info).takeIf { "Transformer" in it } }
        info.tap(R.id.continueButton)
        // The app has started the technology screen but has not opened it yet.
        return device
    }

    @Test
    fun aFixtureWiredToTheUsersTransformerIsNamedCommissionedAndTested() {
        val device = AddDevice.startDevice("TPAA00002", listOf())
        AddDevice.postToDevice("", """{"_id":"transformer","name":"Transformer","location":"Garage","tap_mode":["plc","plc"]}""")
        // Clears the bridge entry at the device's root, leaving the transformer node posted above.
        AddDevice.patchDevice("", """{"bridge":null}""")
        AddDevice.patchDevice("sys/version", """{"target":"transformer"}""")
        signIn("fia@example.com")
        // The transformer is already in the user's account, so the Dashboard lists it without any
        // setup.
        AddDevice.addToAccount("fia@example.com", "TPAA00002", device.token)
        // The phone is on Home WiFi, not a config network, while the Dashboard syncs.
        AddDevice.joinWifi("Home WiFi")

        // The Dashboard syncs the transformer (its firmware picks the fixture technology) before add is tapped
        val dashboard = launch(Intent(app, DashboardActivity::class.java))
        // Waits up to 60 s for a stored bond that has both a firmware version and transformer
        // info; a failed DB read counts as not yet.
        await("the synced transformer", 60) {
            runCatching { BondHelper.fetchActiveHomeBondsFromDB().blockingGet() }.getOrNull()
                ?.firstOrNull { it.bondID == "TPAA00002" }?.takeIf { it.version?.firmwareVersion != null && it.transformerInfo != null }
        }
        val toolbar = await("the add button") { AddDevice.find(dashboard.window.decorView) { it is Toolbar && it.menu.findItem(R.id.add) != null } as Toolbar? }
        toolbar.menu.performIdentifierAction(R.id.add, 0)
        next(AddTypeSelectionActivity::class.java).tap(app.getString(R.string.light))
        // noCardView leads to choosing an existing Bond rather than a smart device.
        next(CheckSmartDeviceActivity::class.java).tap(R.id.noCardView)
        next(AddChooseBondActivity::class.java).tap("Transformer")
        next(BridgeDeviceSetupInfoActivity::class.java).apply {
            tap(R.id.nameConstraintLayout)
            AddDevice.answerDialog("Path Lights")
            tap(R.id.continueButton)
        }
        // The button is the remoteControlButton inside the row labelled "Find fixture", not the
        // label itself.
        next(PairingActionButtonsActivity::class.java).tap("Find fixture", R.id.remoteControlButton)
        next(FixtureCommissioningActivity::class.java)
        // The fixture is wired while the commissioning screen is open; the flow moves on to
        // testing only after that.
        assertTrue(device.wireFixture())
        next(BridgeDeviceTestRemoteCommandsActivity::class.java).tap(R.id.doneButton)
        next(FixtureCommissioningSuccessActivity::class.java)

        // The first fixture is listed under devices/1.
        val fixture = device.get("devices/1")!!
        // The name comes from the dialog, the location is the app's default, and the type is LT.
        assertEquals(listOf("Path Lights", app.getString(R.string.default_location_value), "LT"), listOf("name", "location", "type").map { fixture[it].asString })
        // When the flow finishes, commission mode is off again.
        assertFalse(device.get("transformer")!!["commission_mode"].asBoolean)
    }

    @Test
    fun aBridgeProOnTheEthernetIsNamedProvisionedAndSetUp() {
        val device = AddDevice.startDevice("ZPAA00001")
        AddDevice.patchDevice("sys/version", """{"target":"zermatt"}""")
        signIn("pro@example.com")
        // No permissions are granted; this Ethernet path does not wait on a Wi-Fi scan.
        launch(AddTypeSelectionActivity.buildIntent(app)).tap(app.getString(R.string.bridge_pro))
        // The hints are paged through until the connection-type choice starts.
        next(SetupHintsActivity::class.java).tapThrough(R.id.primaryButton, BbpConnectionTypeActivity::class.java)
            .tap(app.getString(R.string.ethernet))
        next(BbpSetupStartActivity::class.java).tap(R.id.nextButton)
        // The bridge is picked by its ID from the local list.
        next(ChooseBbpLocalActivity::class.java).tap("ZPAA00001")

        val info = next(SetupInfoActivity::class.java)
        // No bond-info endpoint on this bridge: its info is read from the bridge once every transport answered
        await("the bridge's name", 90) { AddDevice.texts(info).takeIf { "Bridge" in it } }
        info.tap(R.id.continueButton)

        // The bridge takes the owner code of the account; the cloud then lists it in the user's home
        val ownerCode = await("the owner code", 120) { device.accountCode }
        // The owner code the app gave the device must be the signed-in account's code.
        assertEquals(backend.user("pro@example.com")!!.accountCode, ownerCode)
        backend.provisionBond("ZPAA00001", ownerCode, token = device.token)
        next(SetupCheckActivity::class.java)
        // After provisioning, the app has up to 120 s to reach SetupComplete.
        AddDevice.assertStarted(SetupCompleteActivity::class.java, 120)
    }
}
