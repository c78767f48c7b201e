/*
 * Walks the sidekick screens under Robolectric and checks what each walk writes to the device that
 * BondScreens runs. Each test links its sidekicks with linkSidekick, signs in with
 * signInWithBridge, and only then reads the sidekick cache or opens a screen. It steps through
 * screens with tapRow, answer and next, and uses launch(started(...)) to bring up each screen the
 * previous tap opened. Results are read as JSON through device.get, either once or by polling with
 * await until the expected value shows up.
 */
package io.brivenia.bondapp.modules.sidekick

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import brivenia.io.bondcommons.enums.SidekickType
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds.SetThresholdActivity
import io.brivenia.bondapp.modules.bridge.BondScreens
import io.brivenia.bondapp.modules.bridge.BondScreens.answer
import io.brivenia.bondapp.modules.bridge.BondScreens.await
import io.brivenia.bondapp.modules.bridge.BondScreens.device
import io.brivenia.bondapp.modules.bridge.BondScreens.linkSidekick
import io.brivenia.bondapp.modules.bridge.BondScreens.sendToDevice
import io.brivenia.bondapp.modules.bridge.BondScreens.signInWithBridge
import io.brivenia.bondapp.modules.bridge.BondScreens.started
import io.brivenia.bondapp.modules.bridge.BondScreens.tapRow
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.sidekick.details.SidekickDetailsActivity
import io.brivenia.bondapp.modules.sidekick.keylink.how.SelectHowToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.keylink.selectactions.SelectActionsToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.keylink.selectactor.SelectActorsToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.keylink.selecttype.SelectTypeToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.settings.SidekickSettingsActivity
import io.brivenia.bondapp.modules.sidekick.weathersensor.WeatherSensorActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A keypad's key links, sidekick settings and the weather sensor's thresholds on a sidekick of the stand-in Bridge Pro. */
@RunWith(RobolectricTestRunner::class)
class SidekickTest {

    /**
     * start() runs once before the first test and stop() once after the last, so all tests share
     * one device; each test therefore uses its own serials and sign-in address.
     */
    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = BondScreens.start()
        @AfterClass @JvmStatic fun stopStandIns() = BondScreens.stop()
    }

    /**
     * The Robolectric application, used to build intents and to resolve string resources so that
     * row labels match what the screens render.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Taps the screen's Continue button once it shows (screens that pick one thing go on at the tap). */
    private fun next(screen: Activity) =
        await("Continue on ${screen.javaClass.simpleName}") { screen.findViewById<View>(R.id.bottomButton).takeIf { it.isShown } }.performClick()

    /**
     * Walks the whole key link wizard, from the details screen through type, actor, gesture and
     * action, to the success screen.
     */
    @Test
    fun aKeyOfTheKeypadIsLinkedToSetTheFansDirection() {
        linkSidekick("SHAA00001", "Hall Keypad")
        signInWithBridge("kai@example.com")
        // blockingFirst waits for the first value of the cached shadow, which the details intent
        // needs.
        val keypad = BondHelper.getCachedSidekickShadow("SHAA00001").blockingFirst()
        val details = launch(SidekickDetailsActivity.buildIntent(app, keypad))

        tapRow(details, app.getString(R.string.sidekick_add_key_link_action_button))
        // Each launch(started(...)) fails the walk early if the previous tap did not open the
        // expected screen.
        val type = launch(started(SelectTypeToKeyLinkActivity::class.java))
        tapRow(type, app.getString(R.string.ceiling_fan))
        val actors = launch(started(SelectActorsToKeyLinkActivity::class.java))
        // This is the device's name on the bridge, not a string resource, so it is not translated.
        tapRow(actors, "Ceiling Fan")
        // The actor screen needs Continue because picking a row there does not move on by itself.
        next(actors)
        val how = launch(started(SelectHowToKeyLinkActivity::class.java))
        tapRow(how, app.getString(R.string.tap))
        val actions = launch(started(SelectActionsToKeyLinkActivity::class.java))
        tapRow(actions, app.getString(R.string.action_set_direction))
        answer(null) // the direction picker starts on forward
        next(actions)
        // Reaching the success screen shows that the wizard finished before the stored link is
        // read.
        started(SuccessActivity::class.java)

        // Takes the first link in the array under "1" of the keypad's key_links; the !! fails the
        // test if the bridge has no key_links.
        val link = device.get("sidekicks/SHAA00001/key_links")!!["1"].asJsonArray[0].asJsonObject
        assertEquals("fan00001", link["device"].asString)
        assertEquals("SetDirection", link["action"].asString)
    }

    @Test
    fun renamingTheKeypadInItsSettingsRenamesItOnTheBridge() {
        linkSidekick("SHAA00002", "Porch Keypad")
        signInWithBridge("kit@example.com")
        // Opens settings straight from its intent with the serial and type, skipping the details
        // screen.
        val settings = launch(SidekickSettingsActivity.buildIntent(app, "SHAA00002", SidekickType.KEYSTREAM))
        tapRow(settings, app.getString(R.string.name))
        answer("Garden Keypad")
        // takeIf gives null while the name differs, so await keeps polling until the rename
        // reaches the bridge.
        await("the name on the bridge") { device.get("sidekicks/SHAA00002")!!["name"].asString.takeIf { it == "Garden Keypad" } }
    }

    @Test
    fun theWeatherSensorsWindDetectionIsTurnedOnFromItsThresholds() {
        linkSidekick("WEAA00001", "Roof Sensor", type = "weather_sensor")
        // What the bridge keeps of a weather sensor besides its links: its settings and its state
        sendToDevice("PATCH", "sidekicks/WEAA00001", """{"properties":{"feature_wind":false,"feature_rain":false,"feature_sun":false},"state":{"status":"idle"}}""")
        signInWithBridge("wen@example.com")
        // The sensor screen is opened for this bridge's bondID and the sensor's serial.
        val sensor = launch(WeatherSensorActivity.buildIntent(app, device.bondID, "WEAA00001"))
        tapRow(sensor, app.getString(R.string.set_thresholds))
        val thresholds = launch(started(SetThresholdActivity::class.java))

        val wind = app.getString(R.string.x_detection, app.getString(R.string.wind))
        // Kept as a lambda so each poll collects again the attached children of every
        // RecyclerView, including rows laid out after the screen opened.
        val rows = { BondScreens.views(thresholds.window.decorView).filterIsInstance<RecyclerView>().flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } } }
        // Clicks the switch in the row whose texts contain the formatted wind detection label,
        // waiting until that row is attached.
        await("the wind toggle") { rows().firstOrNull { wind in BondScreens.texts(it) }?.findViewById<View>(R.id.switchView) }.performClick()
        // feature_wind was patched to false, so reading true shows the toggle reached the bridge;
        // takeIf gives null on false and await keeps polling.
        await("wind detection on the bridge") { device.get("sidekicks/WEAA00001/properties")!!["feature_wind"].asBoolean.takeIf { it } }
    }

    /**
     * There is no assert: the test passes when the thresholds screen opens and its wind row can be
     * tapped while feature_sun is false and event_map has no sun entry.
     */
    @Test
    fun aWeatherSensorWithNoSunEventOpensItsThresholds() {
        linkSidekick("WEAA00002", "Yard Sensor", type = "weather_sensor")
        // The bridge holds events for wind and rain only: no sunlight event is set up
        sendToDevice("PATCH", "sidekicks/WEAA00002", """{"properties":{"feature_wind":true,"feature_rain":true,"feature_sun":false},"state":{"status":"idle"},"event_map":{"0":"wind","1":"rain"}}""")
        signInWithBridge("wes@example.com")
        val sensor = launch(WeatherSensorActivity.buildIntent(app, device.bondID, "WEAA00002"))
        tapRow(sensor, app.getString(R.string.set_thresholds))
        val thresholds = launch(started(SetThresholdActivity::class.java))
        tapRow(thresholds, app.getString(R.string.x_detection, app.getString(R.string.wind)))
    }

    @Test
    fun twoRemotesOfUnknownKeySetModesDoNotReportEachOthersCode() {
        linkSidekick("SHAA00003", "Den Remote", mode = 0x42)
        linkSidekick("SHAA00004", "Loft Remote", mode = 0x43)
        signInWithBridge("uma@example.com")
        // The !! fails the test if either cached remote has no mode.
        val den = BondHelper.getCachedSidekickShadow("SHAA00003").blockingFirst().mode!!
        val loft = BondHelper.getCachedSidekickShadow("SHAA00004").blockingFirst().mode!!
        // Passes only if neither remote reports the mode value the other one was linked with.
        assertFalse(den.value == 0x43 || loft.value == 0x42)
    }
}
