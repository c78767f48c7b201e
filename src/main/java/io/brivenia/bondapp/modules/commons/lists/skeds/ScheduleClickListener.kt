package io.brivenia.bondapp.modules.commons.lists.skeds

import brivenia.io.bondcommons.dataclasses.BondSchedule

/**
 * Interface for listening to events related to schedules.
 */
interface ScheduleClickListener {
    /**
     * Every callback gets the bare BondSchedule, not the wrapping BondScheduleItem.
     */
    fun onScheduleTapped(schedule: BondSchedule)
    fun onScheduleLongPress(schedule: BondSchedule)
    fun onScheduleSwitch(schedule: BondSchedule, checked: Boolean)
}
