/*
 * Adds devices to a bridge the account already owns. A generic device has its command recorded and
 * matched to a known remote. A shade motor is chosen by its technology, paired and given limits. A
 * shade with position mode finishes on Done. homeBridge gives each test a signed-in account that
 * holds the bridge, with the phone on the home Wi-Fi. The assertions then read the bridge's own
 * devices document to see what the app created, renamed or replaced.
 */
package io.brivenia.bondapp.modules.adddevice

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.AddDevice.addToAccount
import io.brivenia.bondapp.modules.adddevice.AddDevice.app
import io.brivenia.bondapp.modules.adddevice.AddDevice.launch
import io.brivenia.bondapp.modules.adddevice.AddDevice.await
import io.brivenia.bondapp.modules.adddevice.AddDevice.next
import io.brivenia.bondapp.modules.adddevice.AddDevice.signIn
import io.brivenia.bondapp.modules.adddevice.AddDevice.tap
import io.brivenia.bondapp.modules.adddevice.AddDevice.tapThrough
import io.brivenia.bondapp.modules.adddevice.AddDevice.answerDialog
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist.DeviceTransmitterListActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.instructions.RecordingRemoteInstructionsActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording.RecordingRemoteActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.remotelist.BridgeDeviceRemoteListActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits.SetLimitsActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotepanel.BridgeDeviceTestRemotePanelActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuphints.SetupHintsActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.choosecommand.BridgeDeviceChooseCommandActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.choosebond.AddChooseBondActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.pairing.pairingactionbuttons.PairingActionButtonsActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.views.RemoteControlButton
import io.brivenia.bondapp.shared.views.SearchBarView
import io.brivenia.standin.device.DeviceStandIn
import android.content.Intent
import brivenia.io.bondcommons.enums.DeviceType
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/** A remote-controlled device, its commands recorded and tested, and a motor by its pairing technology. */
@RunWith(RobolectricTestRunner::class)
class AddToBridgeTest {

    /**
     * The backend runs once for the class; AddDevice.stopAll runs after the last test.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun start() = AddDevice.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AddDevice.stopAll()
    }

    /**
     * Ends the screens each test opened before the next test starts.
     */
    @After
    fun closeScreens() = AddDevice.closeScreens()

    /** The user's Bridge Pro, on the home Wi-Fi with the phone. */
    private fun homeBridge(email: String): DeviceStandIn {
        // The bridge starts with no devices, so any device found later was made by the app.
        val device = AddDevice.startDevice("ZPAA00001", listOf())
        // A bridge that answers its bond info (newer firmware)
        AddDevice.postToDevice("", """{"_id":"bond","name":"Bridge","location":"Home"}""")
        // Signs in first, so the bridge can be added to that account right after.
        signIn(email)
        // Puts the bridge on the account on the backend, using the device's token.
        addToAccount(email, "ZPAA00001", device.token)
        // Joins the home network, so the app can reach the bridge on it.
        AddDevice.joinWifi("Home WiFi")
        return device
    }

    /**
     * The device the app creates first must be replaced by the chosen remote's template device,
     * keeping the power state that the test set.
     */
    @Test
    fun aGenericDeviceIsCreatedItsCommandRecordedAndTheRemoteFoundForItTestedAndKept() {
        val device = homeBridge("gus@example.com")
        // Opens the add flow for this bridge from the dashboard and chooses a generic device.
        AddDevice.addFromDashboard("ZPAA00001").tap(app.getString(R.string.generic_device))
        next(AddChooseBondActivity::class.java).tap("Home")
        next(BridgeDeviceSetupInfoActivity::class.java).tap(R.id.continueButton)
        // The first created device id is kept to prove below that it is gone.
        val created = await("the device on the bridge") { device.get("devices")?.keySet()?.firstOrNull() }
        // Taps the Power command's button.
        next(BridgeDeviceChooseCommandActivity::class.java).tap("Power", R.id.remoteControlButton)
        // The recording screen spins an endless progress view: from here on, frames come only as the
        // test's clock moves on, or each frame would move the clock and the looper never idle
        ShadowChoreographer.setPaused(true)
        next(RecordingRemoteInstructionsActivity::class.java).tap(R.id.startButton)
        // Only waits for the recording screen; the bridge's hearing of the remote is what moves
        // the flow on.
        next(RecordingRemoteActivity::class.java)

        // The bridge hears the remote; the cloud knows remotes sending that signal
        val panel = next(BridgeDeviceRemoteListActivity::class.java).let { list ->
            list.tap("Generic device remote 1")
            next(BridgeDeviceTestRemotePanelActivity::class.java)
        }
        panel.tap("TurnOn", R.id.remoteControlButton)
        // The button shows loading while the test command is pending; the poll ends when it stops.
        await("the cloud's answer to the test") { panel.findViewById<RemoteControlButton>(R.id.remoteControlButton).takeIf { !it.isLoading } }
        panel.tap(R.id.useThisRemoteButton)
        next(SetupCompleteActivity::class.java)

        // The remote's template device takes the place of the first one, with the state the test left
        val kept = device.get("devices")!!
        // Exactly one device must remain, built from the GX-1001 template.
        assertEquals(listOf("GX-1001"), kept.entrySet().map { it.value.asJsonObject["template"].asString })
        assertFalse(kept.has(created))
        // Power 1 is the state left by the TurnOn test above.
        assertEquals(1, kept.entrySet().single().value.asJsonObject["properties"].asJsonObject["power"].asInt)
    }

    /**
     * A shade motor found by search is named, paired and given both limits; the bridge must then
     * hold exactly one device with that name, template and flags.
     */
    @Test
    fun aShadeMotorIsFoundByItsTechnologyNamedPairedAndItsLimitsSet() {
        val device = homeBridge("sha@example.com")
        AddDevice.addFromDashboard("ZPAA00001").tap(app.getString(R.string.shades_and_related))
        next(AddChooseBondActivity::class.java).tap("Home")
        val technologies = next(DeviceTransmitterListActivity::class.java)
        // Filters the technology list by the query without submitting it.
        technologies.findViewById<SearchBarView>(R.id.searchBar).searchView.setQuery("motor", false)
        technologies.tap("Shade motor")
        // Taps the primary button on each hint screen until the setup info screen starts.
        next(SetupHintsActivity::class.java).tapThrough(R.id.primaryButton, BridgeDeviceSetupInfoActivity::class.java).apply {
            // Tapping the name row opens the dialog that takes the new name.
            tap(R.id.nameConstraintLayout)
            answerDialog("Office Shades")
            tap(R.id.continueButton)
        }
        // The motor's technology pairs it with the bridge: the user taps Pair and, once asked, answers Yes
        next(PairingActionButtonsActivity::class.java).apply {
            tap("Pair", R.id.remoteControlButton)
            tap(R.id.pairingPositiveButton)
        }
        // Its digital limits: top, then bottom
        next(SetLimitsActivity::class.java).tap(app.getString(R.string.confirm_top_limit))
        next(SetLimitsActivity::class.java).tap(app.getString(R.string.confirm_bottom_limit))
        next(BridgeDeviceTestRemoteCommandsActivity::class.java).tap(R.id.doneButton)
        next(SetupCompleteActivity::class.java)

        // single fails unless the bridge holds exactly one device.
        val shade = device.get("devices")!!.entrySet().single().value.asJsonObject
        // Comparing a pair checks the name and the template in one assertion.
        assertEquals("Office Shades" to "MotorShade", shade["name"].asString to shade["template"].asString)
        // Both properties must read true.
        assertEquals(listOf(true, true), listOf("is_paired", "limits_set").map { shade["properties"].asJsonObject[it].asBoolean })
    }

    /**
     * A shade that supports SetPositionMode but has no slider screen must finish setup on Done.
     */
    @Test
    fun aShadeWithPositionModeButNoSliderScreenIsSetUpOnDone() {
        homeBridge("pam@example.com")
        // Creates the shade on the bridge, then gives it its actions.
        AddDevice.postToDevice("devices", """{"_id":"shade001","name":"Office Shades","type":"MS"}""")
        AddDevice.patchDevice("devices/shade001", """{"actions":["Open","Close","Hold","SetPosition","SetPositionMode"]}""")
        // The dashboard is opened so the app loads the bridge's devices into its database.
        launch(Intent(app, DashboardActivity::class.java))
        await("the shade's actions in the app") {
            // runCatching turns a failed read into null, so the poll tries again until the bridge
            // and its shade's actions are stored.
            runCatching { BondHelper.fetchActiveHomeBondsFromDB().blockingGet() }.getOrNull()?.firstOrNull { it.bondID == "ZPAA00001" }
                ?.devices?.get("shade001")?.actions?.takeIf { "SetPositionMode" in it }
        }
        // The test screen is launched directly for this shade, skipping the earlier add steps.
        val flowData = DeviceAddFlowData(bondID = "ZPAA00001", deviceID = "shade001", deviceType = DeviceType.SHADES)
        launch(BridgeDeviceTestRemoteCommandsActivity.buildIntent(app, flowData)).apply {
            // Waits for the test screen's body text before tapping Done.
            await("the shade's test") { AddDevice.texts(this).takeIf { app.getString(R.string.test_remote_commands_body) in it } }
            tap(R.id.doneButton)
        }
        next(SetupCompleteActivity::class.java)
    }
}
