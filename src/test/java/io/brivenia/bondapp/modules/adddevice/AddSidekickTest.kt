/*
 * Robolectric tests drive two add-sidekick flows end to end against the backend and a
 * DeviceStandIn bridge. In the first, a Sidekick is pressed while the bridge learns, then named.
 * In the second, a scanned Breeze Pro has its wind event linked to a shade position and
 * test-triggered. Each test calls homeBridge first, which starts the bridge, gives it its bond
 * info, signs in, adds the bridge to the account and joins the home Wi-Fi. It then calls
 * addChoice, which only taps add once the synced bridge is in the app's database. Every check
 * reads the bridge's own records back through device.get, so what the app wrote is asserted rather
 * than what a screen shows.
 */
package io.brivenia.bondapp.modules.adddevice

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.AddDevice.addToAccount
import io.brivenia.bondapp.modules.adddevice.AddDevice.answerDialog
import io.brivenia.bondapp.modules.adddevice.AddDevice.app
import io.brivenia.bondapp.modules.adddevice.AddDevice.await
import io.brivenia.bondapp.modules.adddevice.AddDevice.next
import io.brivenia.bondapp.modules.adddevice.AddDevice.signIn
import io.brivenia.bondapp.modules.adddevice.AddDevice.tap
import android.app.Activity
import android.content.Intent
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddTypeSelectionActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.choosebond.AddChooseBondActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.qrcodechecker.QrCodeCheckerActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupanimatedinstruction.SetupAnimatedInstructionActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.info.BondSidekickInfoActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.link.LinkSidekickActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.selectactions.SelectWeatherSensorActionsActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.selectdevices.SelectWeatherSensorDevicesActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds.SetThresholdActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.simulatetrigger.SimulateTriggerActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.standin.device.DeviceStandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A Sidekick linked to the user's Bridge Pro and a Breeze Pro weather sensor. */
@RunWith(RobolectricTestRunner::class)
class AddSidekickTest {

    /**
     * One backend serves every test in the class: it is started before the first test and
     * everything is stopped after the last.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun start() = AddDevice.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AddDevice.stopAll()
    }

    /**
     * Runs after each test, so the next test begins without screens the previous one left open.
     */
    @After
    fun closeScreens() = AddDevice.closeScreens()

    /** The user's Bridge Pro (it has sidekicks), on the home Wi-Fi with the phone. */
    private fun homeBridge(email: String, bondID: String = "ZPAA00001"): DeviceStandIn {
        // The bridge starts with one shade, id shade001 named Patio Shades. The Breeze Pro test
        // patches that shade's state and picks it by this name when linking.
        val device = AddDevice.startDevice(bondID, listOf(DeviceStandIn.Device("shade001", "Patio Shades", "MS", "Patio")))
        AddDevice.postToDevice("", """{"_id":"bond","name":"Bridge","location":"Home"}""")
        signIn(email)
        // Passing device.token ties this bridge to the signed-in account.
        addToAccount(email, bondID, device.token)
        // The phone joins the home Wi-Fi last, after sign-in and the account link, so it shares
        // the network the bridge is on.
        AddDevice.joinWifi("Home WiFi")
        return device
    }

    /**
     * Opens the Dashboard and, once its sync has put the bridge's whole shadow (sidekicks, firmware) in the app's
     * database, taps add and opens the add choice. The user waits on the Dashboard: its add button stops the sync.
     */
    private fun addChoice(bondID: String = "ZPAA00001"): Activity {
        // The Dashboard is kept because its decor view is searched for the toolbar below.
        val dashboard = AddDevice.launch(Intent(app, DashboardActivity::class.java))
        // runCatching turns a failing database read into null, so await polls again instead of
        // failing. The wait ends only on an active home bond with this bondID whose
        // supportsWeatherSensor is true.
        await("the bridge's synced shadow", 100) {
            runCatching { BondHelper.fetchActiveHomeBondsFromDB().blockingGet() }.getOrNull()?.firstOrNull { it.bondID == bondID && it.supportsWeatherSensor }
        }
        // The cast to Toolbar? yields null while no toolbar with an add item exists yet, which
        // keeps await polling.
        val toolbar = await("the add button") { AddDevice.find(dashboard.window.decorView) { it is Toolbar && it.menu.findItem(R.id.add) != null } as Toolbar? }
        // Fires the add menu item as a tap would; 0 passes no flags.
        toolbar.menu.performIdentifierAction(R.id.add, 0)
        // Returns the type-selection screen, on which each test taps the kind of device to add.
        return next(AddTypeSelectionActivity::class.java)
    }

    /** Taps [text] in the screen's list, scrolled down to it as the user does (rows below the screen are not laid out). */
    private fun Activity.tapInList(text: String) {
        // Takes the first RecyclerView under the activity's decor view.
        val list = await("the list on ${javaClass.simpleName}") { AddDevice.find(window.decorView) { it is RecyclerView } as RecyclerView? }
        try {
            // On every miss, `null.also` scrolls the list 200 pixels down and still returns null.
            // await then polls again with the newly laid-out rows until a TextView with exactly
            // this text shows up.
            await("\"$text\"") { AddDevice.find(list) { it is TextView && it.text.toString() == text } ?: null.also { list.scrollBy(0, 200) } }
        } catch (e: AssertionError) {
            // The AssertionError from await is replaced by one listing the texts the screen does
            // show, so a failing run names what was there instead.
            throw AssertionError("no \"$text\" on ${javaClass.simpleName}, which shows ${AddDevice.texts(this)}")
        }
        // Taps by text, now that the row is on screen.
        tap(text)
    }

    @Test
    fun aSidekickPressedWhileTheBridgeLearnsIsLinkedNamedAndSetUp() {
        // Each test signs in with its own email on the shared backend.
        val device = homeBridge("sid@example.com")
        addChoice().tap(app.getString(R.string.sidekick))
        // The one Bridge Pro that takes sidekicks is chosen once it answers
        next(AddChooseBondActivity::class.java)
        // On this screen, pressSidekick returns false until the learn window accepts the press.
        // takeIf turns false into null, so await keeps pressing until it returns true.
        next(LinkSidekickActivity::class.java)

        // The user presses the sidekick while the bridge's learn window is open
        await("the learn window") { device.pressSidekick("SHAB00001").takeIf { it } }
        // The info screen opens once the pressed sidekick is linked.
        val info = next(BondSidekickInfoActivity::class.java)
        // Tapping the name row opens a dialog, which answerDialog fills with the new name.
        info.tap(app.getString(R.string.name))
        answerDialog("Patio Keypad")
        info.tap(R.id.bottomButton)
        next(SetupCompleteActivity::class.java)
        // Reads the name back from the bridge's sidekicks/SHAB00001 record, so the check covers
        // what reached the bridge.
        assertEquals("Patio Keypad", device.get("sidekicks/SHAB00001")!!["name"].asString)
    }

    @Test
    fun aScannedBreezeProIsAddedItsWindLinkedToTheShadesAndATestTriggerClosesThem() {
        // A bridge id of its own, ZPAA00002, is used. addChoice must get the same id, since its
        // wait matches bonds by bondID.
        val device = homeBridge("bree@example.com", "ZPAA00002")
        val choice = addChoice("ZPAA00002")
        // The shade is set to position 40 before linking, so the later wait for 100 can only pass
        // once the test trigger has moved it.
        AddDevice.patchDevice("devices/shade001/state", """{"position":40}""")
        choice.tap(app.getString(R.string.breeze_pro))
        next(AddChooseBondActivity::class.java)
        // The scan result is queued before the primary button that starts scanning is tapped. Its
        // link ends in WEAB00001, the id the bridge then lists under sidekicks.
        GmsBarcodeScanning.setNextScan("https://short-links.example/WEAB00001")
        next(SetupAnimatedInstructionActivity::class.java).tap(R.id.primaryButton)
        next(QrCodeCheckerActivity::class.java)

        // The bridge adds the sensor; the sensor then reports in with its state, and the bridge holds its settings and events
        await("the sensor added") { device.get("sidekicks/WEAB00001") }
        // Only the wind feature is on, which is why the threshold screen later offers a wind test
        // trigger.
        AddDevice.postToDevice("sidekicks/WEAB00001", """{"_id":"properties","feature_wind":true,"feature_rain":false,"feature_sun":false,
            "feature_wind_push":false,"wind_threshold_dms":134,"sun_threshold_level":5,"wind_ignore":false,"wind_ignore_expiration":0}""")
        // Event key "0" maps to wind. That is why the saved link is read from event_links["0"]
        // further down.
        AddDevice.postToDevice("sidekicks/WEAB00001", """{"_id":"event_map","0":"wind","1":"rain","2":"sun_high"}""")
        // A full state report is posted only after the await has seen the sensor listed on the
        // bridge.
        AddDevice.postToDevice("sidekicks/WEAB00001", """{"_id":"state","status":"idle","data_wind_speed_dms":20,"data_rain_mmh":0,
            "data_sun_level":3,"data_unixtime":0,"is_raining":false,"battery_voltage_dV":30,"battery_2_voltage_dV":30,"battery":100,
            "battery_2":100,"status_flag_no_data":false,"status_flag_unstable":false,"status_flag_battery_low":false,
            "status_flag_battery_2_low":false,"status_flag_low_temperature":false}""")
        // Continues from the sensor's info screen to its thresholds.
        next(BondSidekickInfoActivity::class.java).tap(R.id.bottomButton)

        // The thresholds screen is kept because the test returns to it twice: for the test trigger
        // and for its bottom button.
        val thresholds = next(SetThresholdActivity::class.java)
        // tapInList is used because this row can sit below the visible part of the list.
        thresholds.tapInList(app.getString(R.string.link_a_device_to_be_triggered))
        // Picks the shade that homeBridge started the bridge with.
        next(SelectWeatherSensorDevicesActivity::class.java).tap("Patio Shades")
        next(SelectWeatherSensorActionsActivity::class.java).apply {
            // Shades offer their position: the user picks 100% (closed) in its picker
            tap(app.getString(R.string.set_position))
            // The Set position dialog's NumberPicker is set straight to 100, then confirmed with
            // the positive button.
            AddDevice.dialog().apply {
                (AddDevice.find(window!!.decorView) { it is NumberPicker } as NumberPicker).value = 100
                getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            tap(R.id.bottomButton)
            // The explicit Boolean type is needed because the lambda yields Boolean?. The wait
            // ends once the actions screen is finishing, before the bridge is read.
            await<Boolean>("the link saved") { isFinishing.takeIf { it } }
        }
        // single() fails unless exactly one link is stored for event 0.
        val link = device.get("sidekicks/WEAB00001/event_links")!!["0"].asJsonArray.single().asJsonObject
        // A Triple checks device, action and argument in one assertion. For example, shade001 with
        // SetPosition and 100 matches the picker value set above.
        assertEquals(Triple("shade001", "SetPosition", 100), Triple(link["device"].asString, link["action"].asString, link["argument"].asInt))

        // The row text is the formatted test-trigger string for wind, the only feature switched
        // on.
        thresholds.tapInList(app.getString(R.string.test_x_trigger, app.getString(R.string.wind)))
        next(SimulateTriggerActivity::class.java).tap(R.id.remoteControlButton)
        // Passes only when the shade's position has gone from the patched 40 to 100.
        await("the shades closed") { device.get("devices/shade001/state")!!["position"].asInt.takeIf { it == 100 } }
        // Leaving the thresholds screen ends the flow on the completion screen.
        thresholds.tap(R.id.bottomButton)
        next(SetupCompleteActivity::class.java)
    }
}
