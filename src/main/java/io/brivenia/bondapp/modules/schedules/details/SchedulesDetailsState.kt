/*
 * Derives the schedule detail screen's display and validation state from the schedule being edited
 * and its list of per-target time info entries. Nothing here is cached: every property is
 * recomputed from bondSchedule and timeInfoList on each read, so callers only need to replace
 * those two fields. The timeState and locationState values feed timeZone and gridLocation, which
 * report the first entry's value only when that state has no warning. The resource getters choose
 * a label string id, and isSaveEnabled combines the schedule's own fields with the same per-entry
 * completeness checks.
 */
package io.brivenia.bondapp.modules.schedules.details

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.enums.ScheduleLocationState
import io.brivenia.bondapp.shared.enums.ScheduleTimeState
import io.brivenia.bondapp.shared.extensions.requiresLocation
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.ScheduleRepeat
import brivenia.io.bondcommons.dataclasses.TimeInfo
import brivenia.io.bondcommons.enums.Weekday

class SchedulesDetailsState {

    var isEditMode = false

    /**
     * A new schedule starts repeating on every weekday until the user changes it.
     */
    var bondSchedule: BondSchedule = BondSchedule(repeat = ScheduleRepeat(daysOfWeek = Weekday.everyday))

    /**
     * Null entries and entries whose timezone or gridLocation is null count as unresolved in every
     * check below.
     */
    var timeInfoList: List<TimeInfo?> = emptyList()

    /** Timezone of the first entry, or null when the time state has a warning. */
    val timeZone: String?
        get() {
            if (timeState.hasWarning) return null
            return timeInfoList.firstOrNull()?.timezone
        }

    /** Grid location of the first entry, or null when the location state has a warning. */
    val gridLocation: String?
        get() {
            if (locationState.hasWarning) return null
            return timeInfoList.firstOrNull()?.gridLocation
        }

    /**
     * Picks R.string.mixed_timezones only when every entry has a timezone and there are at least
     * two distinct ones; every other case, including an empty list, gives R.string.tap_to_set.
     */
    val timeZoneResource: Int
        get() {
            val usingGroup = timeInfoList.isNotEmpty()
            val allTimezoneSet = usingGroup && timeInfoList.all { it?.timezone != null }
            val timezones = timeInfoList.mapNotNull { it?.timezone }.distinct()
            val mismatchedTimezone = allTimezoneSet && timezones.size > 1

            return when {
                mismatchedTimezone -> R.string.mixed_timezones
                else -> R.string.tap_to_set
            }
        }

    /**
     * Example: locations "A","A" give R.string.set; "A","B" give R.string.mixed_locations; "A" and
     * a null entry give R.string.tap_to_set, because one missing value blocks both of the first
     * two cases.
     */
    val locationResource: Int
        get() {
            val usingGroup = timeInfoList.isNotEmpty()
            val allLocationSet = usingGroup && timeInfoList.all { it?.gridLocation != null }
            val locations = timeInfoList.mapNotNull { it?.gridLocation }.distinct()
            val mismatchedLocation = allLocationSet && locations.size > 1

            return when {
                mismatchedLocation -> R.string.mixed_locations
                allLocationSet && locations.size == 1 -> R.string.set
                else -> R.string.tap_to_set
            }
        }

    val isSaveEnabled: Boolean
        get() {
            // Time must be set, and an action unless the owner is a scene
            if (bondSchedule.time == null || (bondSchedule.action == null && bondSchedule.owner !is BondSchedule.Owner.Scene)) {
                return false
            }

            // Timezone must be fully resolved for all entries
            val allTimezoneSet = timeInfoList.all { it?.timezone != null }
            if (!allTimezoneSet) return false

            // If mark requires location, location must be fully resolved
            val needsLocation = bondSchedule.time?.mark?.requiresLocation == true
            if (needsLocation && !timeInfoList.all { it?.gridLocation != null }) {
                return false
            }

            return true
        }

    /**
     * Mirrors the needsLocation test inside isSaveEnabled.
     */
    val requiresLocation: Boolean
        get() = bondSchedule.time?.mark?.requiresLocation == true

    val timeState: ScheduleTimeState
        get() {
            if (timeInfoList.isEmpty()) return ScheduleTimeState.NOT_SET
            // A single entry without a timezone is NOT_SET, but two entries with one null give
            // MISSING_TIMEZONE from the when below.
            if (timeInfoList.size == 1 && timeInfoList.first()?.timezone == null) return ScheduleTimeState.NOT_SET

            val allTimezoneSet = timeInfoList.all { it?.timezone != null }
            // Counts only non-null timezones, so "UTC","UTC" is not mismatched; the branch is
            // reached only once every entry has a timezone.
            val mismatched = timeInfoList.mapNotNull { it?.timezone }.distinct().size > 1

            return when {
                !allTimezoneSet -> ScheduleTimeState.MISSING_TIMEZONE
                mismatched -> ScheduleTimeState.MIXED_TIMEZONES
                else -> ScheduleTimeState.SET
            }
        }

    val locationState: ScheduleLocationState
        get() {
            if (timeInfoList.isEmpty()) return ScheduleLocationState.NOT_SET
            // Same rule as timeState: a lone entry without a location is NOT_SET rather than
            // MISSING_LOCATION.
            if (timeInfoList.size == 1 && timeInfoList.first()?.gridLocation == null) return ScheduleLocationState.NOT_SET

            val allLocationSet = timeInfoList.all { it?.gridLocation != null }
            val mismatched = timeInfoList.mapNotNull { it?.gridLocation }.distinct().size > 1

            return when {
                !allLocationSet -> ScheduleLocationState.MISSING_LOCATION
                mismatched -> ScheduleLocationState.MIXED_LOCATIONS
                else -> ScheduleLocationState.SET
            }
        }
}
