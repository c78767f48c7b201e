/*
 * Shows a list where the user picks which weekdays a schedule repeats on. The schedule comes in as
 * JSON under the "device_schedule" extra. The view model parses it and publishes one
 * SelectableWeekday per day, and each published list rebuilds every row here. A row tap calls back
 * into the view model, which edits the schedule, sets it as this activity's result and publishes
 * again. That new list redraws the screen.
 */
package io.brivenia.bondapp.modules.schedules.repeat

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.localizedDescription

import brivenia.io.bondcommons.dataclasses.BondSchedule

/**
 * Activity for picking Weekdays a Device Schedule repeats on.
 */
class SchedulesRepeatActivity : BaseActivity(Screens.SCHEDULES_REPEAT) {

    private var viewModel: SchedulesRepeatViewModel? = null

    /**
     * Inflated on first use in onCreate. NONE skips locking because it is only read from lifecycle
     * callbacks and list updates.
     */
    private val binding: ActivityGenericListBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBinding.inflate(layoutInflater)
    }

    private val adapter = CommonListAdapter()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // The same instance goes to the base class through baseViewModel and is kept here with its
        // own type for the schedule calls.
        val model = ViewModelProvider(this).get(SchedulesRepeatViewModel::class.java)
        baseViewModel = model
        viewModel = model

        setupView()
        registerObservers()

        // Runs after the observer is attached. If the schedule is missing or unreadable, the view
        // model asks the screen to close instead of posting days.
        viewModel?.setupWithIntent(intent)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.repeat)
        showBackButton()
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    }

    override fun registerObservers() {
        super.registerObservers()

        // Fires again after every tap, so the whole list is rebuilt from the latest selection each
        // time.
        viewModel?.selectableDaysLiveData?.observe(this) {
            updateList(it)
        }
    }

    private fun updateList(selectableWeekdays: List<SelectableWeekday>) {
        // Run once is checked exactly when no weekday is selected, for example when the stored
        // repeat list is empty.
        val noRepeatSelected = selectableWeekdays.none { it.isSelected }

        // Preset rows. Every day is checked only when all weekday rows are selected, and picking
        // it stores the full weekday list.
        val flags = listOf(
            CommonListItem.Selectable(
                title = getString(R.string.run_once),
                null,
                isSelected = noRepeatSelected,
                clickListener = {
                    AnalyticsHelper.logScheduleWeekdayTapped("none")
                    viewModel?.onRunOnceSelected(this)
                }
            ),
            CommonListItem.Selectable(
                title = getString(R.string.every_day),
                null,
                isSelected = selectableWeekdays.all { it.isSelected },
                clickListener = {
                    AnalyticsHelper.logScheduleWeekdayTapped("everyday")
                    viewModel?.onEverydaySelected(this)
                }
            )
        )

        // One row per weekday, in the order the view model supplies, labelled with the localized
        // day name. Its click passes the row's state at draw time so the view model can toggle it.
        val weekdays = selectableWeekdays.map {
            val text = it.weekday.localizedDescription(this)
            CommonListItem.Selectable(
                title = text,
                null,
                isSelected = it.isSelected,
                clickListener = {
                    AnalyticsHelper.logScheduleWeekdayTapped(it.weekday.toString())
                    viewModel?.onWeekdaySelected(it, this)
                }
            )
        }

        // Two sections: the presets first, then the individual days.
        adapter.sectionedItems = listOf(flags, weekdays)
    }

    companion object {
        fun buildIntent(
            context: Context,
            schedule: BondSchedule
        ): Intent {
            val intent = Intent(context, SchedulesRepeatActivity::class.java)
            // Serialized under the same key the view model reads and writes back as the result.
            intent.putExtra("device_schedule", schedule.toJsonString())
            return intent
        }
    }
}
