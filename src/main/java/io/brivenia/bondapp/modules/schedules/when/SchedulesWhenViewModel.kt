/*
 * Holds the schedule being edited and derives the selectable time-option list from its time.
 * setupWithIntent must succeed first, because bondSchedule is lateinit and onTimeOptionSelected
 * reads it.
 */
package io.brivenia.bondapp.modules.schedules.`when`

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.TimeOption
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.ScheduleTime

class SchedulesWhenViewModel(app: Application) : BaseViewModel(app) {
    private lateinit var bondSchedule: BondSchedule
    var timeOptionsLiveData = MutableLiveData<List<SelectableTimeOption>>()

    fun setupWithIntent(intent: Intent?) {
        val bondSchedule = BondSchedule.fromJsonString(intent?.getStringExtra("device_schedule"))
        if (bondSchedule != null) {
            this.bondSchedule = bondSchedule
            updateTimeOptions()
        } else {
            BondLogger.logError("Initialize SchedulesWhenViewModel without deviceScheduleViewData")
            closeScreenLiveData.value = true
        }
    }

    private fun updateTimeOptions() {
        val scheduleTime = bondSchedule.time
        val selectedTimeOption =
            TimeOption.from(scheduleTime?.mark, scheduleTime?.secondsFromMark)
        timeOptionsLiveData.value =
            TimeOption.valuesInListOrder.map { timeOption ->
                val isSelected = timeOption == selectedTimeOption
                // Only the selected row keeps the schedule's offset, and only if its option allows
                // one; every other row gets null.
                SelectableTimeOption(
                    timeOption,
                    if (!isSelected || timeOption.allowOffset.not()) {
                        null
                    } else scheduleTime?.secondsFromMark,
                    isSelected
                )
            }
    }

    fun onTimeOptionSelected(selectableTimeOption: SelectableTimeOption, activity: Activity) {
        bondSchedule.time =
            (ScheduleTime(
                selectableTimeOption.mark,
                selectableTimeOption.secondsFromMark ?: 0
            ))
        // The result is replaced on every selection, so the caller receives the schedule as of the
        // last choice.
        activity.setResult(
            Activity.RESULT_OK,
            Intent().apply { putExtra("device_schedule", bondSchedule.toJsonString()) })
        // Rebuilds the list so the selected flag moves to the row just chosen.
        updateTimeOptions()
    }
}
