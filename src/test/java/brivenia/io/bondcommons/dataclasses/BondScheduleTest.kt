/*
 * Parses device schedule entries with BondSchedule.fromJson and checks the parsed days and time.
 * It then writes them back with toBody and merges copies of one schedule with
 * mergedByIdKeepingLatest. All entries share one device owner.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.enums.Weekday
import brivenia.io.bondcommons.extensions.toJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The schedule rules the Schedules screens rest on: a device's "skeds" entry read and written back. */
class BondScheduleTest {

    private val owner = BondSchedule.Owner.Device(deviceID = "d1", bondID = "ZZBL12345")

    @Test
    fun daysOfWeekAreReadAsWeekdaysAndWrittenBackAsTheSameList() {
        val json = """{"enabled":true,"action":"TurnOn","mark":"sunset","seconds":-3600,
            |"days_of_week":[false,true,false,true,false,true,false],"__modified":"17"}""".trimMargin().toJsonObject()!!

        val schedule = BondSchedule.fromJson(json, id = "s1", owner = owner)!!

        // Seven flags with true at indices 1, 3 and 5 are read as Monday, Wednesday and Friday, so
        // index 1 is Monday.
        assertEquals(listOf(Weekday.MONDAY, Weekday.WEDNESDAY, Weekday.FRIDAY), schedule.repeat.daysOfWeek)
        assertEquals(ScheduleTime(ScheduleTime.Mark.SUNSET, -3600), schedule.time)
        val body = schedule.toBody()
        // the id and owner keys ("_...") and the null argument stay out of the request body
        assertEquals(setOf("enabled", "action", "mark", "seconds", "days_of_week"), body.keys)
        // The days go back into the body as the same seven flags, in the same order.
        assertEquals(listOf(false, true, false, true, false, true, false), body["days_of_week"])
    }

    @Test
    fun placeholderEntryIsNoScheduleAndMissingDaysGiveNoRepeat() {
        // An entry holding only the "_" key parses to null rather than to a schedule.
        assertNull(BondSchedule.fromJson("""{"_":"ab12"}""".toJsonObject()!!, id = "s1", owner = owner))
        val schedule = BondSchedule.fromJson("""{"enabled":false}""".toJsonObject()!!, id = "s2", owner = owner)!!
        assertEquals(emptyList<Weekday>(), schedule.repeat.daysOfWeek)
        // With no days, the body form is still seven flags, all false.
        assertEquals(List(7) { false }, schedule.repeat.toBooleanList())
    }

    @Test
    fun mergeKeepsTheLatestCopyPerIdWithAllBondsAsOwner() {
        val older = BondSchedule(id = "s1", repeat = ScheduleRepeat(Weekday.everyday), modifiedTimestamp = 1,
            owner = BondSchedule.Owner.Group(groupID = "g1", bondIDs = listOf("A")))
        val newer = older.copy(action = "TurnOff", modifiedTimestamp = 2,
            owner = BondSchedule.Owner.Group(groupID = "g1", bondIDs = listOf("B")))

        // Both copies share id s1. The copy with modifiedTimestamp 2 supplies the action, and the
        // lambda builds the owner from the bond ids of all copies, here A then B.
        val merged = listOf(older, newer).mergedByIdKeepingLatest { BondSchedule.Owner.Group("g1", it) }

        assertEquals(1, merged.size)
        assertEquals("TurnOff", merged[0].action)
        assertEquals(listOf("A", "B"), merged[0].owner?.bondIDs)
    }
}
