/*
 * Drives the add-device flow under Robolectric, from the dashboard's add action to the type choice
 * screen, and from there to the setup hints for a bridge or, after a scan, to the code checker.
 * Each test checks the flow data the next screen receives. That data travels as a JSON string
 * extra under "device_add_flow_data" and is read back with DeviceAddFlowData.fromJsonString. The
 * backend and one device with serial ZPAA00001 are started once for the whole class, and screens
 * are closed after every test. The account test relies on ZPAA00001 being that running device and
 * on ZPAA00002 having none.
 */
package io.brivenia.bondapp.modules.adddevice

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import brivenia.io.bondsdk.BondSDK
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.AddDevice.launch
import io.brivenia.bondapp.modules.adddevice.AddDevice.addToAccount
import io.brivenia.bondapp.modules.adddevice.AddDevice.app
import io.brivenia.bondapp.modules.adddevice.AddDevice.await
import io.brivenia.bondapp.modules.adddevice.AddDevice.find
import io.brivenia.bondapp.modules.adddevice.AddDevice.next
import io.brivenia.bondapp.modules.adddevice.AddDevice.signIn
import io.brivenia.bondapp.modules.adddevice.AddDevice.tap
import io.brivenia.bondapp.modules.adddevice.AddDevice.texts
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddTypeSelectionActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.qrcodechecker.QrCodeCheckerActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuphints.SetupHintsActivity
import io.brivenia.bondapp.modules.bridge.settings.BridgeSettingsActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pick what to add, scan a code, and route a scanned serial. */
@RunWith(RobolectricTestRunner::class)
class AddTypeSelectionTest {

    /**
     * JUnit calls class-level setup and teardown only on static methods, so they live in the
     * companion and are marked JvmStatic.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun start() {
            AddDevice.startBackend()
            // The scanned code in the first test and the account test both refer to this serial.
            AddDevice.startDevice("ZPAA00001")
        }

        @AfterClass @JvmStatic
        fun stop() = AddDevice.stopAll()
    }

    /**
     * Runs after every test, so screens one test opened are not left in place for the next.
     */
    @After
    fun closeScreens() = AddDevice.closeScreens()

    @Test
    fun dashboardAddOpensTheChoiceABridgeGoesToItsHintsAndAScannedCodeToTheChecker() {
        signIn("ada@example.com")
        val dashboard = launch(Intent(app, DashboardActivity::class.java))
        // The dashboard's toolbar is the Toolbar whose menu holds R.id.add; the lookup is repeated
        // until it yields one.
        val toolbar = await("the add button") { find(dashboard.window.decorView) { it is Toolbar && it.menu.findItem(R.id.add) != null } as Toolbar? }
        // Triggers the add item as a tap on it would, which is what opens the choice screen.
        toolbar.menu.performIdentifierAction(R.id.add, 0)

        val choice = next(AddTypeSelectionActivity::class.java)
        // Both card titles must be shown before the tap, so the bridge card is laid out when it is
        // tapped.
        await("the cards") { texts(choice).takeIf { "Bridges" in it && "Accessories" in it } }
        choice.tap(app.getString(R.string.bridge))
        val hints = AddDevice.assertStarted(SetupHintsActivity::class.java)
        assertEquals(AddDeviceType.BRIDGE, DeviceAddFlowData.fromJsonString(hints.getStringExtra("device_add_flow_data")!!).addDeviceType)

        // The scan result is queued before the tap that opens the scanner. Its path ends in the
        // serial and its pin parameter holds the PIN. The checker must split these into bondID
        // ZPAA00001 and pinNumber 1234.
        GmsBarcodeScanning.setNextScan("https://short-links.example/ZPAA00001?pin=1234")
        choice.tap(R.id.scanQrCodeFab)
        val checker = AddDevice.assertStarted(QrCodeCheckerActivity::class.java)
        val flow = DeviceAddFlowData.fromJsonString(checker.getStringExtra("device_add_flow_data")!!)
        assertEquals("ZPAA00001" to "1234", flow.bondID to flow.pinNumber)
    }

    @Test
    fun aScannedSerialOfTheAccountOpensItsSettingsAndANewOneItsSetup() {
        signIn("bo@example.com")
        // The serial is put on the account with the device's own token, so the checker finds it
        // among the account's bonds.
        addToAccount("bo@example.com", "ZPAA00001", AddDevice.device!!.token)
        // Bonds of the account are reached on the local network, where BPUP finds them
        BondSDK.startNetworkDiscovery()
        // The checker is launched directly with only a serial, as a scan would leave it, skipping
        // the choice screen.
        launch(QrCodeCheckerActivity.buildIntent(app, DeviceAddFlowData(addDeviceType = AddDeviceType.BRIDGE_PRO, bondID = "ZPAA00001")))
        // The stand-in has no bond-info endpoint: the app falls back to the bridge info once every transport answered
        AddDevice.assertStarted(BridgeSettingsActivity::class.java, 90)

        // ZPAA00002 is on no account, so the checker sends it to setup, keeping the serial in the
        // flow data.
        launch(QrCodeCheckerActivity.buildIntent(app, DeviceAddFlowData(addDeviceType = AddDeviceType.BRIDGE_PRO, bondID = "ZPAA00002")))
        val hints = AddDevice.assertStarted(SetupHintsActivity::class.java)
        assertEquals("ZPAA00002", DeviceAddFlowData.fromJsonString(hints.getStringExtra("device_add_flow_data")!!).bondID)
    }

    @Test
    fun aCodeWithoutSerialAsksToReadTheSleeve() {
        signIn("cy@example.com")
        // A flow with no bondID stands for a code that carried no serial.
        val checker = launch(QrCodeCheckerActivity.buildIntent(app, DeviceAddFlowData(addDeviceType = AddDeviceType.BRIDGE)))
        await("the sleeve message") { texts(checker).takeIf { app.getString(R.string.ops_wrong_code) in it } }
        assertTrue(app.getString(R.string.ok) in texts(checker))
    }
}
