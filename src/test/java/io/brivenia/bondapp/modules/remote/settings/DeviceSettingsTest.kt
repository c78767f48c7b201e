/*
 * Exercises a device's settings screens under Robolectric: renaming and moving a device, fixing a
 * light's tracked state, and timing a shade slider's travel. Two further cases use or recreate a
 * screen before a reply arrives. Each test patches `device` where needed, signs in, loads the
 * dashboard and opens a screen, and every check waits through `await` on data read from `device`
 * or on the screen. Results are handed between screens by hand with receiveResult. Two private
 * helpers find the latest showing dialog and the first view of a given type.
 */
package io.brivenia.bondapp.modules.remote.settings

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.dashboard.DeviceScreens
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.assertStarted
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.clickText
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.device
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.idle
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.signInWithBridge
import io.brivenia.bondapp.modules.dashboard.DeviceScreens.textView
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.modules.multiway.MultiwayMode
import io.brivenia.bondapp.modules.multiway.MultiwaySwitchingModeActivity
import io.brivenia.bondapp.modules.remote.fixstate.FixStateActivity
import io.brivenia.bondapp.modules.remote.shadeslider.setup.ShadeSliderSetupActivity
import io.brivenia.bondapp.modules.remote.shadeslider.setup.ShadeSliderSetupViewModel
import io.brivenia.bondapp.modules.remote.shadeslider.test.ShadeSliderManualCalibrationActivity
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A device's settings (name, location), its tracked state, shade slider calibration. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class DeviceSettingsTest {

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
    fun aDeviceIsRenamedAndMovedFromItsSettings() {
        signInWithBridge()
        DeviceScreens.dashboardWithDevices()
        val settings = DeviceScreens.open(DeviceSettingsActivity.buildIntent(app, device.bondID, "fan00001", null))

        // Tapping the current name opens the rename dialog, whose first EditText takes the new
        // name.
        settings.clickText("Ceiling Fan")
        val rename = dialog()
        rename.window!!.decorView.firstOf(EditText::class.java).setText("Porch Fan")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the new name on the device") { device.get("devices/fan00001")?.takeIf { it["name"].asString == "Porch Fan" } }

        settings.clickText("Living Room")
        val selectorIntent = assertStarted(LocationSelectorActivity::class.java)
        val selector = DeviceScreens.open(selectorIntent)
        selector.clickText("Kitchen")
        shadowOf(selector).clickMenuItem(R.id.save_menu_item)
        // Robolectric does not pass the selector's result back on its own, so the test delivers
        // the selector's code and intent to the settings screen.
        shadowOf(settings).receiveResult(selectorIntent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        await("the new location on the device") { device.get("devices/fan00001")?.takeIf { it["location"].asString == "Kitchen" } }
    }

    @Test
    fun aLightsTrackedStateIsFixedWithoutSwitchingIt() {
        signInWithBridge()
        DeviceScreens.dashboardWithDevices()
        val fix = DeviceScreens.open(FixStateActivity.buildIntent(app, device.bondID, "light001"))

        // firstOf throws until a CompoundButton is laid out, so runCatching lets await retry.
        val toggle = await("the light's state row") { runCatching { fix.window.decorView.firstOf(CompoundButton::class.java) }.getOrNull() }
        toggle.performClick()
        // Runs the queued main-looper work from the toggle before Save is tapped.
        idle()
        fix.findViewById<View>(R.id.saveButton).performClick()
        await("the tracked state changed") { device.get("devices/light001/state")?.takeIf { it["light"].asInt == 1 } }
    }

    @Test
    fun theShadeSliderIsCalibratedByTimingTheShadeOpening() {
        // Starting with the shade open makes the first tap a close, so the wait below sees `open`
        // go from 1 to 0.
        DeviceScreens.patchDevice("devices/shade001/state", """{"open":1}""")
        signInWithBridge()
        DeviceScreens.dashboardWithDevices()
        val setup = DeviceScreens.open(ShadeSliderSetupActivity.buildIntent(app, DeviceAddFlowData(device.bondID, "shade001")))

        setup.findViewById<View>(R.id.actionButton).performClick() // close it first
        await("the shade closed") { device.get("devices/shade001/state")?.takeIf { it["open"].asInt == 0 } }
        setup.findViewById<View>(R.id.continueButton).performClick()
        setup.findViewById<View>(R.id.actionButton).performClick() // open it and start timing
        await("the shade opening") { device.get("devices/shade001/state")?.takeIf { it["open"].asInt == 1 } }
        // Lets real time pass between starting and stopping the timer, so the measured travel time
        // is above zero, as the last wait requires.
        Thread.sleep(600)
        idle()
        setup.findViewById<View>(R.id.stopTimerButton).performClick()

        val calibration = DeviceScreens.open(assertStarted(ShadeSliderManualCalibrationActivity::class.java))
        calibration.findViewById<View>(R.id.continueButton).performClick()
        // A missing `course_time` counts as 0, so the wait holds until a positive value is stored.
        await("the travel time on the device") { device.get("devices/shade001/properties")?.takeIf { (it["course_time"]?.asLong ?: 0) > 0 } }
    }

    @Test
    fun theCloseReplyDoesNotStartTimingWhenContinueWasTappedBeforeIt() {
        signInWithBridge()
        DeviceScreens.dashboardWithDevices()
        val setup = DeviceScreens.open(ShadeSliderSetupActivity.buildIntent(app, DeviceAddFlowData(device.bondID, "shade001")))

        setup.findViewById<View>(R.id.actionButton).performClick() // close it, and go on before the reply
        // Continue is tapped before the close reply is handled, so that reply arrives while the
        // next step is showing.
        setup.findViewById<View>(R.id.continueButton).performClick()
        // ViewModelProvider on the same activity returns the instance the screen itself uses, so
        // the loading flag read here is the screen's own.
        val viewModel = ViewModelProvider(setup as ShadeSliderSetupActivity).get(ShadeSliderSetupViewModel::class.java)
        await("the close reply") { viewModel.commandLoadingLiveData.value?.takeIf { !it } }
        // Step 3 staying hidden shows that the late close reply did not start timing.
        assertFalse(setup.findViewById<View>(R.id.instructionsStep3Layout).isShown) // no timing, as nothing was opened
    }

    @Test
    fun aKeypadModeChangeTurnedWhileUnderWayRunsOnceAndClosesTheNewScreen() {
        // Keypad mode starts off, so switching to KEYPAD is a real change.
        DeviceScreens.patchDevice("sys", """{"panel":{"keypad_mode":false}}""")
        signInWithBridge()
        DeviceScreens.dashboardWithDevices()
        val intent = MultiwaySwitchingModeActivity.buildIntent(app, device.bondID, MultiwayMode.KEYPAD)
        // Not yet idled, so the change's reply comes after the turn
        val screen = Robolectric.buildActivity(MultiwaySwitchingModeActivity::class.java, intent).create().start().resume()
        // Recreation hands back a new activity; the instance the controller first held is no
        // longer the one on screen.
        val turned = screen.recreate().get()
        await("the screen closed") { turned.takeIf { it.isFinishing } }
        // Drains every started intent. nextStartedActivity returns null when none is left, which
        // ends the sequence, and exactly one of the intents must open SuccessActivity.
        assertEquals(1, generateSequence { shadowOf(app).nextStartedActivity }.count { it.component?.className == SuccessActivity::class.java.name })
        // Sends a PUT to `sys/reset` after the checks, since one bridge is shared by all tests in
        // the class.
        DeviceScreens.patchDevice("sys/reset", "{}", "PUT")
    }

    /**
     * Polls until the most recent dialog is an AlertDialog that is showing.
     */
    private fun dialog(): AlertDialog = await("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

    /**
     * Searches depth-first with children in order. A leaf that is not of the type fails its
     * ViewGroup cast and becomes null in its parent's runCatching. A group where no child matches
     * throws from firstNotNullOf, so the top-level call throws when nothing matches. From a
     * decorView, the first EditText in layout order is returned.
     */
    private fun <T : View> View.firstOf(type: Class<T>): T = if (type.isInstance(this)) type.cast(this)!!
        else (this as ViewGroup).let { group -> (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).firstOf(type) }.getOrNull() } }
}
