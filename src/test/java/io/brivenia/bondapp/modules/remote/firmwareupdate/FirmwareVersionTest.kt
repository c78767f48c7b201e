/*
 * Runs a firmware update and its undo on the bridge's firmware screen. The test sets the device's
 * sys/version target, signs in, presses the update button once the offered version shows, and
 * waits for fw_ver to change. The undo menu item then raises a prompt, answered with null, and
 * fw_ver must fall back to the earlier version. The device is started once for the class.
 */
package io.brivenia.bondapp.modules.remote.firmwareupdate

import android.view.View
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.screenTexts
import io.brivenia.bondapp.modules.bridge.BondScreens
import io.brivenia.bondapp.modules.bridge.BondScreens.answer
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.device
import io.brivenia.bondapp.modules.bridge.BondScreens.sendToDevice
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An installed bridge is updated to the firmware the update bucket offers, then the update is undone. */
@RunWith(RobolectricTestRunner::class)
class FirmwareVersionTest {

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theBridgeIsUpdatedToTheOfferedFirmwareAndTheUpdateCanBeUndone() {
        sendToDevice("PATCH", "sys/version", """{"target":"zermatt"}""") // the bucket offers zermatt v3.20.1
        signInWithBridge("fern@example.com")
        val screen = launch(FirmwareVersionActivity.buildIntent(app, device.bondID))
        // Waits until the button is shown and the version text is on screen, then clicks the view
        // await returned.
        await("the offered version") { screen.findViewById<View>(R.id.updateButton).takeIf { it.isShown && "v3.20.1" in screenTexts(screen) } }
            .performClick()
        await("the new firmware on the bridge") { device.get("sys/version")!!["fw_ver"].asString.takeIf { it == "v3.20.1" } }

        shadowOf(screen).clickMenuItem(R.id.undo_last_firmware_update)
        // Answers the undo prompt with no text.
        answer(null)
        // Waits for fw_ver to read v3.20.0, the version before the update.
        await("the earlier firmware on the bridge") { device.get("sys/version")!!["fw_ver"].asString.takeIf { it == "v3.20.0" } }
    }
}
