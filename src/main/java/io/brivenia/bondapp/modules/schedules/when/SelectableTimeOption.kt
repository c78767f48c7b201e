/*
 * Pairs a TimeOption with an editable offset in seconds and a selected flag. mark maps each option
 * to the ScheduleTime mark its offset is measured from, so the before, at and after variants of
 * one event share a mark.
 */
package io.brivenia.bondapp.modules.schedules.`when`

import io.brivenia.bondapp.shared.enums.TimeOption
import brivenia.io.bondcommons.dataclasses.ScheduleTime

data class SelectableTimeOption(
    val timeOption: TimeOption,
    var secondsFromMark: Long?,
    val isSelected: Boolean
) : Comparable<SelectableTimeOption> {
    val mark
        get() =
            when (timeOption) {
                TimeOption.AT_A_SPECIFIC_TIME -> ScheduleTime.Mark.MIDNIGHT
                TimeOption.BEFORE_DAWN, TimeOption.AT_DAWN, TimeOption.AFTER_DAWN -> ScheduleTime.Mark.DAWN
                TimeOption.BEFORE_DUSK, TimeOption.AT_DUSK, TimeOption.AFTER_DUSK -> ScheduleTime.Mark.DUSK
                TimeOption.BEFORE_SUNRISE, TimeOption.AT_SUNRISE, TimeOption.AFTER_SUNRISE -> ScheduleTime.Mark.SUNRISE
                TimeOption.BEFORE_SUNSET, TimeOption.AT_SUNSET, TimeOption.AFTER_SUNSET -> ScheduleTime.Mark.SUNSET
            }

    override fun compareTo(other: SelectableTimeOption): Int {
        val timeOptionCompare = timeOption.compareTo(other.timeOption)
        if (timeOptionCompare != 0) {
            return timeOptionCompare
        }
        // Ties on option are ordered by offset, with null counted as 0, so an offset of -600 sorts
        // before null, which sorts before 300.
        return (secondsFromMark ?: 0).compareTo(other.secondsFromMark ?: 0)
    }
}
