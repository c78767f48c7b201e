/*
 * Exercises three remote screens against the device and the backend: a ceiling fan's action
 * buttons, a device driven by recorded commands, and a cloud device. Each test signs in, opens a
 * device from the dashboard by name, checks which activity started, taps a labelled remote button
 * and waits for the device or backend state to change. Two private extensions find a button
 * through its label text and read the adapter's RemoteButton models, so a test can check both what
 * was sent and what the button shows. Device setup spans the class, and screens close after each
 * test.
 */
package io.brivenia.bondapp.modules.remote

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.modules.dashboard.DeviceScreens
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.assertStarted
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.clickText
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.dashboardWithDevices
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.device
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.signInWithBridge
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.textView
import io.brivenia.bondapp.modules.remote.actions.RemoteActionsActivity
import io.brivenia.bondapp.modules.remote.clouddevice.RemoteCloudDeviceActivity
import io.brivenia.bondapp.modules.remote.commands.RemoteCommandsActivity
import io.brivenia.bondapp.modules.remote.editcommands.EditRemoteCommandsActivity
import brivenia.io.bondcommons.enums.DeviceType
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Controlling a device from its remote screen, a device recorded from an RF remote, a cloud device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class RemoteTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startStandIns() = DeviceScreens.startStandIns()

        @AfterClass @JvmStatic
        fun stopStandIns() = DeviceScreens.stopStandIns()
    }

    @After
    fun closeScreens() = DeviceScreens.closeScreens()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aFansRemoteChangesItsDirectionAndShowsIt() {
        signInWithBridge()
        dashboardWithDevices().clickText("Ceiling Fan")
        val remote = DeviceScreens.open(assertStarted(RemoteActionsActivity::class.java))

        remote.tapButton("Winter")
        // Checks the device state before the button, so both the sent command and the displayed
        // ACTIVE state are covered.
        await("the fan turning in winter direction") { device.get("devices/fan00001/state")?.takeIf { it["direction"].asInt == -1 } }
        await("the Winter button active") { remote.button("Winter").takeIf { it.buttonState == RemoteControlState.ACTIVE } }
    }

    @Test
    fun aRecordedCommandIsSentAndThenCleared() {
        // The explicit "POST" creates new entries: a device rf000001 and then one Power command
        // under its commands.
        DeviceScreens.patchDevice("devices", """{"_id":"rf000001","name":"Garage Fan","type":"CF","location":"Garage","template":"RCF84"}""", "POST")
        DeviceScreens.patchDevice("devices/rf000001/commands", """{"_id":"cmd00001","name":"Power","action":"TurnOn","icon":"power"}""", "POST")
        signInWithBridge()
        dashboardWithDevices().clickText("Garage Fan")
        // The assertion confirms that this device opens RemoteCommandsActivity rather than
        // RemoteActionsActivity.
        val remote = DeviceScreens.open(assertStarted(RemoteCommandsActivity::class.java))
        remote.tapButton("Power")
        // Waits until the Power button stops loading after the tap.
        await("the command sent") { remote.button("Power").takeIf { !it.isLoading } }

        // The edit screen is opened directly by intent, not through the UI.
        val edit = DeviceScreens.open(EditRemoteCommandsActivity.buildIntent(app, device.bondID, "rf000001", DeviceType.CEILING_FAN))
        edit.tapButton("Power")
        // Tapping a button on the edit screen raises the clear dialog, which the positive button
        // confirms.
        await("the clear dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // return@await null leaves the lambda when the commands list is missing, so await keeps
        // polling instead of failing on a null.
        await("the command removed") { (device.get("devices/rf000001/commands") ?: return@await null).takeIf { !it.has("cmd00001") } }
        // A direct read of the command itself must also come back null.
        assertNull(device.get("devices/rf000001/commands/cmd00001"))
    }

    @Test
    fun aCloudDeviceTurnsOnThroughTheBackend() {
        signInWithBridge()
        // The cloud device is created through the backend, and the response carries the device_id
        // read below.
        val cloudDevice = DeviceScreens.backendCall("POST", "bonds/${device.bondID}/cloud_devices",
            """{"test_device_id":"CF-1001","name":"Patio Fan","location":"Patio"}""")
        dashboardWithDevices().clickText("Patio Fan")
        val remote = DeviceScreens.open(assertStarted(RemoteCloudDeviceActivity::class.java))

        remote.tapButton("TurnOn")
        val id = cloudDevice["device_id"].asString
        await("the cloud device on") {
            // Looks up the backend's cloudDevices by bond id and then device id, until state.power
            // is 1.
            DeviceScreens.backend.cloudDevices[device.bondID]?.get(id)?.getAsJsonObject("state")?.takeIf { it["power"]?.asInt == 1 }
        }
    }

    /** Clicks the button labelled [name] on a remote screen. */
    private fun Activity.tapButton(name: String) {
        (textView(name).parent as View).findViewById<View>(R.id.remoteControlButton).performClick()
        DeviceScreens.idle()
    }

    /** The remote button named [name] on a remote screen. */
    private fun Activity.button(name: String): RemoteButton =
        (findViewById<RecyclerView>(R.id.recyclerView).adapter as RemoteControlsAdapter).items
            .filterIsInstance<RemoteButton>().first { it.name == name }
}
