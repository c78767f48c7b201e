package io.brivenia.bondapp.modules.schedules

import android.app.Activity
import android.view.View
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.ScheduleRepeat
import brivenia.io.bondcommons.dataclasses.ScheduleTime
import brivenia.io.bondcommons.enums.Weekday
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.groups.ScreenSteps
import io.brivenia.bondapp.modules.groups.ScreenSteps.assertStarted
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.groups.ScreenSteps.clickRow
import io.brivenia.bondapp.modules.groups.ScreenSteps.findText
import io.brivenia.bondapp.modules.groups.ScreenSteps.latestDialog
import io.brivenia.bondapp.modules.groups.ScreenSteps.resetBond
import io.brivenia.bondapp.modules.groups.ScreenSteps.rowOf
import io.brivenia.bondapp.modules.groups.ScreenSteps.signInWithBond
import io.brivenia.bondapp.modules.groups.ScreenSteps.startedForResult
import io.brivenia.bondapp.modules.schedules.details.SchedulesDetailsActivity
import io.brivenia.bondapp.modules.schedules.devices.SchedulesDevicesActivity
import io.brivenia.bondapp.modules.schedules.list.SchedulesListActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.standin.backend.BackendStandIn
import io.brivenia.standin.device.DeviceStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The schedules list; create and edit a schedule (when, what, repeat) through the screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = ScreenSteps.TALL_SCREEN)
class SchedulesTest {

    companion object {
        private lateinit var backend: BackendStandIn
        private lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = BackendStandIn.start()
            device = DeviceStandIn.start()
            System.setProperty("URL", "ssl://127.0.0.1:8883") // MqttConstants.URL: no broker there
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            device.stop()
            backend.stop()
        }
    }

    /** Each test starts from a bridge with no schedules (its time zone is UTC). */
    @Before
    fun resetDevice() = resetBond(device)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the node again and a wait sees changes on the bridge; the !!
     * fails if the fan has no "skeds" node.
     */
    private val skeds get() = device.get("devices/fan00001/skeds")!!

    @Test
    fun theListTurnsAScheduleOffAndDeletesIt() {
        signInWithBond(backend, device, "sol@example.com")
        // The time is 7 × 3600 + 30 × 60 = 27000 seconds from midnight, which the list shows as
        // "7:30 AM".
        val id = BondSDK.communication.createSchedule(
            BondSchedule.Owner.Device("fan00001", device.bondID), "TurnOff", null,
            ScheduleTime(ScheduleTime.Mark.MIDNIGHT, 7 * 3600L + 30 * 60), ScheduleRepeat(Weekday.everyday), null
        ).blockingFirst()
        // A full sync puts the new schedule in the app's cache before the list opens.
        BondHelper.getAllBonds(true, BondHelper.SyncType.FULL_SYNC).blockingGet()
        val list = launch(SchedulesListActivity.buildIntent(app))

        val row = rowOf(await("the schedule") { findText(list.window.decorView, "7:30 AM") })
        row.findViewById<View>(R.id.toggleSwitch).performClick()
        // takeIf { !it } returns false itself, not null, once the schedule is disabled, so the
        // wait ends exactly then.
        await("the schedule off on the bond") { skeds[id]?.asJsonObject?.get("enabled")?.asBoolean?.takeIf { !it } }

        // The list reloads once the toggle is sent, and a reload leaves edit mode: press again until it stays.
        await("Delete") {
            // When Delete is not yet visible and enabled, the elvis branch long-presses the row
            // again and yields null, so the wait keeps going.
            shadowOf(list).optionsMenu?.findItem(R.id.delete)?.takeIf { it.isVisible && it.isEnabled }
                ?: null.also { findText(list.window.decorView, "7:30 AM")?.let(::rowOf)?.performLongClick() }
        }
        shadowOf(list).clickMenuItem(R.id.delete)
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // has(id) is checked on a fresh read of "skeds" each time, so the wait sees the deletion.
        await("the schedule gone from the bond") { skeds.takeIf { !it.has(id) } }
    }

    @Test
    fun aScheduleIsMadeForADeviceWithItsTimeActionAndDaysThenChanged() {
        signInWithBond(backend, device, "sky@example.com")
        val list = launch(SchedulesListActivity.buildIntent(app))
        // With no schedules, the list shows the add button, which opens the device picker.
        await("the empty list") { list.findViewById<View>(R.id.addScheduleButton).takeIf { it.isShown } }.performClick()
        // assertStarted checks that the screen started next is SchedulesDevicesActivity and hands
        // back the intent to launch.
        val devices = launch(assertStarted(SchedulesDevicesActivity::class.java))
        clickRow(devices, "Ceiling Fan")
        val details = launch(assertStarted(SchedulesDetailsActivity::class.java))

        pick(details, app.getString(R.string.`when`)) {
            clickRow(it, app.getString(R.string.at_a_specific_time))
            val picker = latestDialog()
            // 7:30 on the picker becomes 27000 seconds from midnight, as checked below.
            picker.window!!.decorView.findViewById<TimePicker>(R.id.timePicker).apply { hour = 7; minute = 30 }
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        pick(details, app.getString(R.string.what)) { clickRow(it, app.getString(R.string.action_turn_off)) }
        pick(details, app.getString(R.string.repeat)) {
            // Run once is tapped first so that no day is set, and Monday and Wednesday are then
            // added to an empty list.
            clickRow(it, app.getString(R.string.run_once))
            clickRow(it, app.getString(R.string.monday))
            clickRow(it, app.getString(R.string.wednesday))
        }
        // Save is only enabled once the when, what and repeat picks are all in place.
        await("Save") { shadowOf(details).optionsMenu?.findItem(R.id.save)?.takeIf { it.isEnabled } }
        shadowOf(details).clickMenuItem(R.id.save)

        // The entry splits into its key, the schedule ID, and its JSON value; singleOrNull stays
        // null until exactly one schedule is on the bridge.
        val (id, sked) = await("the schedule on the bond") { skeds.entrySet().singleOrNull() }
        assertEquals("TurnOff", sked.asJsonObject["action"].asString)
        assertEquals("midnight", sked.asJsonObject["mark"].asString)
        assertEquals(27000, sked.asJsonObject["seconds"].asInt)
        // Seven flags, with Monday and Wednesday at positions 1 and 3.
        assertEquals("[false,true,false,true,false,false,false]", sked.asJsonObject["days_of_week"].toString())

        // Edit: the same schedule runs every day
        val schedule = BondSchedule.fromJson(sked.asJsonObject, id, BondSchedule.Owner.Device("fan00001", device.bondID))!!
        val edit = launch(SchedulesDetailsActivity.buildIntent(app, schedule.owner!!, schedule))
        pick(edit, app.getString(R.string.repeat)) { clickRow(it, app.getString(R.string.every_day)) }
        // Save is clicked without waiting, since the schedule already has a time, an action and
        // days.
        shadowOf(edit).clickMenuItem(R.id.save)
        await("every day on the bond") { skeds[id]?.asJsonObject?.get("days_of_week")?.toString()?.takeIf { it == "[true,true,true,true,true,true,true]" } }
    }

    /** Taps the row [title] of the schedule details, does [choose] on the screen it opens and hands its result back. */
    private fun pick(details: Activity, title: String, choose: (Activity) -> Unit) {
        clickRow(details, title)
        val intent = startedForResult(details)
        val screen = launch(intent)
        choose(screen)
        val result = await("the choice") { shadowOf(screen).resultIntent }
        shadowOf(details).receiveResult(intent, shadowOf(screen).resultCode, result)
    }
}
