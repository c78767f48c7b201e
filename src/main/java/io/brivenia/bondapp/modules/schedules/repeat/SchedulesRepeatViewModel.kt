/*
 * Holds the schedule being edited and derives each day's selection state from its repeat days.
 * setupWithIntent must run first, because the tap handlers read the lateinit bondSchedule. Every
 * handler follows the same order: change the repeat days, set the serialized schedule as the
 * activity result, then publish the day list again.
 */
package io.brivenia.bondapp.modules.schedules.repeat

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.base.BaseViewModel

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.enums.Weekday
import brivenia.io.bondcommons.extensions.toArrayList

class SchedulesRepeatViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var bondSchedule: BondSchedule
    var selectableDaysLiveData = MutableLiveData<List<SelectableWeekday>>()

    fun setupWithIntent(intent: Intent?) {
        val schedule = BondSchedule.fromJsonString(intent?.getStringExtra("device_schedule"))
        if (schedule != null) {
            bondSchedule = schedule
            updateSelectableWeekdays()
            return
        }

        BondLogger.logError("Initialize SchedulesRepeatViewModel without deviceScheduleViewData")
        closeScreenLiveData.value = true
    }

    private fun updateSelectableWeekdays() {
        val selected = bondSchedule.repeat.daysOfWeek

        // Follows the order of Weekday.everyday rather than the stored order, so rows stay fixed
        // whatever order the schedule holds.
        selectableDaysLiveData.value = Weekday.everyday.map {
            SelectableWeekday(
                weekday = it,
                isSelected = selected.contains(it)
            )
        }
    }

    fun onRunOnceSelected(activity: Activity) {
        bondSchedule.repeat.daysOfWeek = listOf()
        saveSate(activity)
        updateSelectableWeekdays()
    }

    fun onEverydaySelected(activity: Activity) {
        bondSchedule.repeat.daysOfWeek = Weekday.everyday
        saveSate(activity)
        updateSelectableWeekdays()
    }

    fun onWeekdaySelected(
        selectableWeekday: SelectableWeekday,
        activity: Activity
    ) {
        // Copied into a mutable list so one day can be added or removed.
        val toggledWeekdays = bondSchedule.repeat.daysOfWeek.toArrayList()

        // isSelected is the state when the row was drawn, so tapping a checked day removes it and
        // tapping an unchecked day adds it.
        if (selectableWeekday.isSelected) {
            toggledWeekdays.remove(selectableWeekday.weekday)
        } else {
            toggledWeekdays.add(selectableWeekday.weekday)
        }

        // distinct drops duplicates, since remove deletes only the first occurrence of a day.
        bondSchedule.repeat.daysOfWeek = toggledWeekdays.distinct()
        saveSate(activity)
        updateSelectableWeekdays()
    }

    /**
     * The result is replaced on every tap, so leaving the screen returns the latest selection with
     * RESULT_OK.
     */
    private fun saveSate(activity: Activity) {
        val intent = Intent()
        intent.putExtra("device_schedule", bondSchedule.toJsonString())
        activity.setResult(Activity.RESULT_OK, intent)
    }
}
