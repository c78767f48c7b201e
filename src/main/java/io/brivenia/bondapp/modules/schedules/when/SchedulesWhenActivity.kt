/*
 * Shows a single-section list of time options for choosing when a schedule runs, and hands the
 * edited schedule back to the caller as the activity result. The schedule arrives as a JSON string
 * extra. The view model parses it and publishes SelectableTimeOption rows, which this screen
 * observes and renders. Tapping a row with no offset applies it at once. A row that allows an
 * offset first opens an hours-and-minutes picker; the picked value is turned into a signed
 * secondsFromMark and stored on the row before the view model applies it.
 */
package io.brivenia.bondapp.modules.schedules.`when`

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.TimeOption
import io.brivenia.bondapp.shared.extensions.durationPicker
import io.brivenia.bondapp.shared.extensions.timePicker
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSchedule
import kotlin.math.abs
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

class SchedulesWhenActivity : BaseActivity(Screens.SCHEDULES_WHEN) {
    /**
     * Set in onCreate to the same instance that is handed to baseViewModel.
     */
    private var viewModel: SchedulesWhenViewModel? = null
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListBinding.inflate(layoutInflater) }
    private var adapter = CommonListAdapter()

    companion object {
        fun buildIntent(context: Context, schedule: BondSchedule) =
            Intent(context, SchedulesWhenActivity::class.java).apply {
                // This key must match the one SchedulesWhenViewModel reads in setupWithIntent and
                // writes back into the result intent.
                putExtra("device_schedule", schedule.toJsonString())
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel =
            ViewModelProvider(this).get(SchedulesWhenViewModel::class.java).also { baseViewModel = it }
        setupView()
        registerObservers()
        // Called last, once the adapter and observers are in place; if the extra cannot be parsed,
        // the view model sets closeScreenLiveData instead of posting options.
        viewModel?.setupWithIntent(intent)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.`when`)
        showBackButton()
        binding.recyclerView.adapter = adapter
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.timeOptionsLiveData?.observe(this, { timeOptions ->
            updateList(timeOptions)
        })
    }

    private fun updateList(timeOptions: List<SelectableTimeOption>) {
        // Builds one section. Each row's subtitle is the option's localized time for its current
        // offset, and each click handler captures that row's own SelectableTimeOption.
        adapter.sectionedItems = (listOf(timeOptions.map { timeOption ->
            CommonListItem.Selectable(
                getString(timeOption.timeOption.titleResource),
                timeOption.timeOption.getLocalizedTimeString(this, timeOption.secondsFromMark),
                timeOption.isSelected
            ) {
                AnalyticsHelper.logScheduleTimeOptionTapped(timeOption.timeOption.toString())
                // Options that allow an offset are applied from the picker callback, not here.
                if (timeOption.timeOption.allowOffset) {
                    showOffsetDialog(timeOption)
                } else {
                    viewModel?.onTimeOptionSelected(timeOption, this)
                }
            }
        }))
    }

    private fun showOffsetDialog(
        selectableTimeOption: SelectableTimeOption,
    ) {
        // The specific-time option gets a clock-style picker; every other offset option gets a
        // duration picker.
        if (selectableTimeOption.timeOption == TimeOption.AT_A_SPECIFIC_TIME) {
            showTimePickerDialog(selectableTimeOption)
        } else {
            showNumberPickerDialog(selectableTimeOption)
        }
    }

    private fun showTimePickerDialog(selectableTimeOption: SelectableTimeOption) {
        // The current offset is split into whole hours and leftover minutes, with its sign
        // dropped. For -5400 s: 5400 / 3600 = 1 hour, and 5400 % 3600 = 1800, / 60 = 30 minutes.
        // With no offset, the picker opens at 0:15.
        val hours = 1.hours.inWholeSeconds
        val initialHour = when (val startingOffset = selectableTimeOption.secondsFromMark) {
            null -> 0
            else -> (abs(startingOffset) / hours).toInt()
        }
        val initialMinutes = when (val startingOffset = selectableTimeOption.secondsFromMark) {
            null -> 15
            else -> (abs(startingOffset) % hours / 60).toInt()
        }

        // This dialog is only opened for AT_A_SPECIFIC_TIME, so is24HourFormat evaluates to false
        // here.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(selectableTimeOption.timeOption.titleResource)
            .timePicker(
                layoutInflater,
                is24HourFormat = selectableTimeOption.timeOption != TimeOption.AT_A_SPECIFIC_TIME,
                hours = initialHour,
                minutes = initialMinutes
            ) { hour, minutes ->
                var secondsFromMark = hour * 3600L + minutes * 60L
                // Options that only allow a negative offset store the picked time before the mark
                if (selectableTimeOption.timeOption.positiveOffset) {
                } else if (selectableTimeOption.timeOption.negativeOffset) {
                    secondsFromMark = -secondsFromMark
                } else {
                    // An option with neither offset direction is logged as an error, and the
                    // picked value is dropped without touching the row or the schedule.
                    BondLogger.reportError(Throwable("Time picker for timeoption that does not support offset."))
                    return@timePicker
                }
                // Mutates the row in place before passing it on; the view model reads its mark and
                // offset to build the new ScheduleTime.
                selectableTimeOption.secondsFromMark = secondsFromMark
                AnalyticsHelper.logScheduleTimeOffsetSelected(
                    selectableTimeOption.timeOption.toString(),
                    secondsFromMark
                )
                viewModel?.onTimeOptionSelected(selectableTimeOption, this)
            }
            .show()
    }

    private fun showNumberPickerDialog(selectableTimeOption: SelectableTimeOption) {
        // With no saved offset, the duration starts at 15 minutes (900 s, shown as 0 h 15 min).
        // Otherwise it starts at the offset's absolute value, so 7200 s becomes 2 h 0 min.
        val startingSeconds = selectableTimeOption.secondsFromMark?.let { abs(it) } ?: 15.minutes.inWholeSeconds
        val initialHours = (startingSeconds / 1.hours.inWholeSeconds).toInt()
        val initialMinutes = (startingSeconds % 1.hours.inWholeSeconds / 60).toInt()
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(selectableTimeOption.timeOption.titleResource)
            .durationPicker(
                layoutInflater,
                hours = initialHours,
                minutes = initialMinutes
            ) { hours, minutes ->
                var secondsFromMark = hours * 3600L + minutes * 60L
                // Same sign rule as the time picker: 1 h 30 min is 5400 s, stored as -5400 for a
                // negative-offset option.
                if (selectableTimeOption.timeOption.positiveOffset) {
                } else if (selectableTimeOption.timeOption.negativeOffset) {
                    secondsFromMark = -secondsFromMark
                } else {
                    BondLogger.reportError(Throwable("Time picker for timeoption that does not support offset."))
                    return@durationPicker
                }
                selectableTimeOption.secondsFromMark = secondsFromMark
                AnalyticsHelper.logScheduleTimeOffsetSelected(
                    selectableTimeOption.timeOption.toString(),
                    secondsFromMark
                )
                viewModel?.onTimeOptionSelected(selectableTimeOption, this)
            }
            .show()
    }
}
