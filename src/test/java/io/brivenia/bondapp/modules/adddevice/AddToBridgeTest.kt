package io.brivenia.bondapp.modules.adddevice

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.AddDevice.addToAccount
import io.brivenia.bondapp.modules.adddevice.AddDevice.app
import io.brivenia.bondapp.modules.adddevice.AddDevice.await
import io.brivenia.bondapp.modules.adddevice.AddDevice.launch
import io.brivenia.bondapp.modules.adddevice.AddDevice.next
import io.brivenia.bondapp.modules.adddevice.AddDevice.signIn
import io.brivenia.bondapp.modules.adddevice.AddDevice.tap
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist.DeviceTransmitterListActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.instructions.RecordingRemoteInstructionsActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording.RecordingRemoteActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.choosecommand.BridgeDeviceChooseCommandActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddTypeSelectionActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.choosebond.AddChooseBondActivity
import io.brivenia.standin.device.DeviceStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 48 (a remote-controlled device, its commands recorded and tested) and 49 (a motor by its pairing technology). */
@RunWith(RobolectricTestRunner::class)
class AddToBridgeTest {

    companion object {
        @BeforeClass @JvmStatic
        fun start() = AddDevice.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AddDevice.stopAll()
    }

    @After
    fun closeScreens() = AddDevice.closeScreens()

    /** The user's Bridge Pro, on the home Wi-Fi with the phone. */
    private fun homeBridge(email: String): DeviceStandIn {
        val device = AddDevice.startDevice("ZPAA00001", listOf())
        // A bridge that answers its bond info (newer firmware)
        AddDevice.postToDevice("", """{"_id":"bond","name":"Bridge","location":"Home"}""")
        signIn(email); brivenia.io.bondcommons.BondLogger.setup(listOf(brivenia.io.bondcommons.UnitTestLogger))
        addToAccount(email, "ZPAA00001", device.token)
        AddDevice.joinWifi("Home WiFi")
        return device
    }

    @Test
    fun aGenericDeviceIsCreatedOnTheBridgeItsCommandRecordedAndTested() {
        val device = homeBridge("gus@example.com")
        AddDevice.addFromDashboard("ZPAA00001").tap(app.getString(R.string.generic_device))
        val choose = next(AddChooseBondActivity::class.java)
        choose.tap("Home")
        next(BridgeDeviceSetupInfoActivity::class.java).tap(R.id.continueButton)
        val commands = next(BridgeDeviceChooseCommandActivity::class.java)
        commands.tap("Power", R.id.remoteControlButton)
        next(RecordingRemoteInstructionsActivity::class.java).tap(R.id.startButton)
        val recording = next(RecordingRemoteActivity::class.java)
        await("x") { null as String? }
    }
}
