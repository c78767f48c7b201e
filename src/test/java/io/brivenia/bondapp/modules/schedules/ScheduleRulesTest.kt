package io.brivenia.bondapp.modules.schedules

import android.app.Application
import android.content.Intent
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.ScheduleRepeat
import brivenia.io.bondcommons.dataclasses.ScheduleTime
import brivenia.io.bondcommons.dataclasses.TimeInfo
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.Weekday
import brivenia.io.bondcommons.extensions.toJsonObject
import io.brivenia.bondapp.R
import io.brivenia.bondapp.launch
import io.brivenia.bondapp.modules.groups.ScreenSteps
import io.brivenia.bondapp.await
import io.brivenia.bondapp.modules.groups.ScreenSteps.clickRow
import io.brivenia.bondapp.modules.groups.ScreenSteps.latestDialog
import io.brivenia.bondapp.modules.schedules.details.SchedulesDetailsState
import io.brivenia.bondapp.modules.schedules.`when`.SchedulesWhenActivity
import io.brivenia.bondapp.shared.enums.TimeOption
import io.brivenia.bondapp.shared.extensions.localizedDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The schedule rules the schedule screens rest on: how repeats and times read, which offsets the When screen stores, when a schedule can be saved. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = ScreenSteps.TALL_SCREEN)
class ScheduleRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A device owner for fan "fan00001" on bond "ZPAA00001", shared by the tests that build
     * schedules.
     */
    private val fan = BondSchedule.Owner.Device("fan00001", "ZPAA00001")

    @Test
    fun repeatsReadAsRunOnceEveryDayWeekdaysOrTheDaysInWeekOrder() {
        // An empty day list reads "Run once", and all seven days given in reverse still read
        // "Every day", so the order of the list doesn't matter.
        assertEquals("Run once", ScheduleRepeat(emptyList()).localizedDescription(app))
        assertEquals("Every day", ScheduleRepeat(Weekday.everyday.reversed()).localizedDescription(app))
        // The five weekdays, given out of order, still read "Weekdays".
        val weekdays = listOf(Weekday.FRIDAY, Weekday.MONDAY, Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY)
        assertEquals("Weekdays", ScheduleRepeat(weekdays).localizedDescription(app))
        // Wednesday is listed first, but the text reads "Mon Wed", so single days are named in
        // week order.
        assertEquals("Mon Wed", ScheduleRepeat(listOf(Weekday.WEDNESDAY, Weekday.MONDAY)).localizedDescription(app))
    }

    @Test
    fun aTimeIsAClockTimeFromMidnightOrAnOffsetBeforeOrAfterASunMark() {
        // 27000 seconds is 7.5 hours after midnight, which reads as 7:30 AM.
        assertEquals(TimeOption.AT_A_SPECIFIC_TIME, TimeOption.from(ScheduleTime.Mark.MIDNIGHT, 27000))
        // Some locales format the gap before AM as a narrow no-break space (U+202F), so it is
        // replaced with a plain space before comparing.
        assertEquals("7:30 AM", TimeOption.AT_A_SPECIFIC_TIME.getLocalizedDescription(app, 27000)?.replace('\u202F', ' '))
        // A negative offset from sunset picks BEFORE_SUNSET, and -5400 seconds reads as 1 h 30
        // min.
        assertEquals(TimeOption.BEFORE_SUNSET, TimeOption.from(ScheduleTime.Mark.SUNSET, -5400))
        assertEquals("1 h 30 min before sunset", TimeOption.BEFORE_SUNSET.getLocalizedDescription(app, -5400))
        assertEquals(TimeOption.AFTER_DUSK, TimeOption.from(ScheduleTime.Mark.DUSK, 3600))
        assertEquals("1 hour after dusk", TimeOption.AFTER_DUSK.getLocalizedDescription(app, 3600))
        // Both a zero offset and no offset at all mean the sun mark itself.
        assertEquals(TimeOption.AT_SUNRISE, TimeOption.from(ScheduleTime.Mark.SUNRISE, 0))
        assertEquals(TimeOption.AT_SUNRISE, TimeOption.from(ScheduleTime.Mark.SUNRISE, null))
        // Without a mark there is no option, whatever the offset is.
        assertNull(TimeOption.from(null, 60))
    }

    @Test
    fun theWhenScreenStoresABeforeOffsetAsNegativeSeconds() {
        // The schedule starts with no time, so whatever the When screen returns comes only from
        // the picks below.
        val schedule = BondSchedule(owner = fan, action = "TurnOff", repeat = ScheduleRepeat(Weekday.everyday))
        val screen = launch(SchedulesWhenActivity.buildIntent(app, schedule))
        clickRow(screen, app.getString(R.string.before_sunset))
        val duration = latestDialog()
        // 1 hour and 30 minutes before sunset is 5400 seconds, which the screen stores as -5400.
        duration.window!!.decorView.findViewById<NumberPicker>(R.id.hoursPicker).value = 1
        duration.window!!.decorView.findViewById<NumberPicker>(R.id.minutesPicker).value = 30
        duration.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The screen returns the whole schedule as JSON in the "device_schedule" extra, and only
        // its time is checked.
        val result: Intent = await("the result") { shadowOf(screen).resultIntent }
        val time = BondSchedule.fromJsonString(result.getStringExtra("device_schedule"))!!.time
        assertEquals(ScheduleTime(ScheduleTime.Mark.SUNSET, -5400), time)
    }

    @Test
    fun aScheduleSavesWithATimeAndActionOnABondWithATimezoneAndForSunTimesALocation() {
        // isSaveEnabled is read again after each change, so the checks below show it follows the
        // current schedule and time info.
        val state = SchedulesDetailsState()
        state.bondSchedule = BondSchedule(owner = fan, action = "TurnOff", time = ScheduleTime(ScheduleTime.Mark.MIDNIGHT, 27000), repeat = ScheduleRepeat(Weekday.everyday))
        // A clock time from midnight needs only a time zone in the bond's time info.
        state.timeInfoList = listOf(timeInfo("""{"tz":"UTC"}"""))
        assertTrue(state.isSaveEnabled)

        // Changing the mark to sunset turns saving off until the time info also carries a grid
        // value.
        state.bondSchedule.time = ScheduleTime(ScheduleTime.Mark.SUNSET, 0)
        assertFalse("a sun time needs the bond's location", state.isSaveEnabled)
        state.timeInfoList = listOf(timeInfo("""{"tz":"UTC","grid":"JO62qm"}"""))
        assertTrue(state.isSaveEnabled)

        // A grid without "tz" is not enough, even for a sun time.
        state.timeInfoList = listOf(timeInfo("""{"grid":"JO62qm"}"""))
        assertFalse("no timezone", state.isSaveEnabled)

        state.timeInfoList = listOf(timeInfo("""{"tz":"UTC","grid":"JO62qm"}"""))
        // Clearing the action blocks saving for a device owner, but switching to a scene owner
        // allows it again.
        state.bondSchedule.action = null
        assertFalse("a device schedule needs an action", state.isSaveEnabled)
        state.bondSchedule.owner = BondSchedule.Owner.Scene("scene01", listOf("ZPAA00001"))
        assertTrue("a scene schedule has none", state.isSaveEnabled)
    }

    /**
     * Builds the bond's time info from a JSON node under the "time" topic of bond "ZPAA00001"; the
     * !! fails if the JSON does not parse.
     */
    private fun timeInfo(json: String) = TimeInfo(TopicTreeNode.fromJson("ZPAA00001", "time", null, json.toJsonObject()!!))
}
