package io.brivenia.bondapp.modules.remote.settings

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.dashboard.DeviceJobs
import io.brivenia.bondapp.modules.dashboard.DeviceJobs.assertStarted
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.dashboard.DeviceJobs.clickText
import io.brivenia.bondapp.modules.dashboard.DeviceJobs.device
import io.brivenia.bondapp.modules.dashboard.DeviceJobs.idle
import io.brivenia.bondapp.modules.dashboard.DeviceJobs.signInWithBridge
import io.brivenia.bondapp.modules.dashboard.DeviceJobs.textView
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.modules.remote.fixstate.FixStateActivity
import io.brivenia.bondapp.modules.remote.shadeslider.setup.ShadeSliderSetupActivity
import io.brivenia.bondapp.modules.remote.shadeslider.test.ShadeSliderManualCalibrationActivity
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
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
        fun startStandIns() = DeviceJobs.startStandIns()

        @AfterClass @JvmStatic
        fun stopStandIns() = DeviceJobs.stopStandIns()
    }

    @After
    fun closeScreens() = DeviceJobs.closeScreens()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aDeviceIsRenamedAndMovedFromItsSettings() {
        signInWithBridge()
        DeviceJobs.dashboardWithDevices()
        val settings = DeviceJobs.open(DeviceSettingsActivity.buildIntent(app, device.bondID, "fan00001", null))

        settings.clickText("Ceiling Fan")
        val rename = dialog()
        rename.window!!.decorView.firstOf(EditText::class.java).setText("Porch Fan")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the new name on the device") { device.get("devices/fan00001")?.takeIf { it["name"].asString == "Porch Fan" } }

        settings.clickText("Living Room")
        val selectorIntent = assertStarted(LocationSelectorActivity::class.java)
        val selector = DeviceJobs.open(selectorIntent)
        selector.clickText("Kitchen")
        shadowOf(selector).clickMenuItem(R.id.save_menu_item)
        shadowOf(settings).receiveResult(selectorIntent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        await("the new location on the device") { device.get("devices/fan00001")?.takeIf { it["location"].asString == "Kitchen" } }
    }

    @Test
    fun aLightsTrackedStateIsFixedWithoutSwitchingIt() {
        signInWithBridge()
        DeviceJobs.dashboardWithDevices()
        val fix = DeviceJobs.open(FixStateActivity.buildIntent(app, device.bondID, "light001"))

        val toggle = await("the light's state row") { runCatching { fix.window.decorView.firstOf(CompoundButton::class.java) }.getOrNull() }
        toggle.performClick()
        idle()
        fix.findViewById<View>(R.id.saveButton).performClick()
        await("the tracked state changed") { device.get("devices/light001/state")?.takeIf { it["light"].asInt == 1 } }
    }

    @Test
    fun theShadeSliderIsCalibratedByTimingTheShadeOpening() {
        DeviceJobs.patchDevice("devices/shade001/state", """{"open":1}""")
        signInWithBridge()
        DeviceJobs.dashboardWithDevices()
        val setup = DeviceJobs.open(ShadeSliderSetupActivity.buildIntent(app, DeviceAddFlowData(device.bondID, "shade001")))

        setup.findViewById<View>(R.id.actionButton).performClick() // close it first
        await("the shade closed") { device.get("devices/shade001/state")?.takeIf { it["open"].asInt == 0 } }
        setup.findViewById<View>(R.id.continueButton).performClick()
        setup.findViewById<View>(R.id.actionButton).performClick() // open it and start timing
        await("the shade opening") { device.get("devices/shade001/state")?.takeIf { it["open"].asInt == 1 } }
        Thread.sleep(600)
        idle()
        setup.findViewById<View>(R.id.stopTimerButton).performClick()

        val calibration = DeviceJobs.open(assertStarted(ShadeSliderManualCalibrationActivity::class.java))
        calibration.findViewById<View>(R.id.continueButton).performClick()
        await("the travel time on the device") { device.get("devices/shade001/properties")?.takeIf { (it["course_time"]?.asLong ?: 0) > 0 } }
    }

    private fun dialog(): AlertDialog = await("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

    private fun <T : View> View.firstOf(type: Class<T>): T = if (type.isInstance(this)) type.cast(this)!!
        else (this as ViewGroup).let { group -> (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).firstOf(type) }.getOrNull() } }
}
