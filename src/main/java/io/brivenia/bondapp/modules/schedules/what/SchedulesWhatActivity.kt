/*
 * Shows a one-section selectable list of schedule actions published by SchedulesWhatViewModel and
 * forwards each tap to the view model, either directly or after a dialog collects an argument.
 * onCreate sets the content view, gets the view model, builds the list view and registers
 * observers, and only then passes the launching intent to the view model. Each emission of
 * selectableActionsLiveData rebuilds the whole list. Which dialog a tap opens depends on the
 * action's pickerType and possibleArguments. buildIntent packs the owner and schedule as JSON
 * strings into the extras "sked_owner" and "device_schedule".
 */
package io.brivenia.bondapp.modules.schedules.what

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
import io.brivenia.bondapp.shared.extensions.applyColorPickerWidth
import io.brivenia.bondapp.shared.extensions.colorPickerDialog
import io.brivenia.bondapp.shared.extensions.friendlyActionName
import io.brivenia.bondapp.shared.extensions.friendlyDeviceActionName
import io.brivenia.bondapp.shared.extensions.indexOfOrZero
import io.brivenia.bondapp.shared.extensions.numberPicker
import io.brivenia.bondapp.shared.helpers.ScheduleActionsHelper
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.extensions.toJsonString

class SchedulesWhatActivity : BaseActivity(Screens.SCHEDULES_WHAT) {

    /**
     * Created on first access, which happens in onCreate via setContentView. NONE skips locking,
     * so the binding must only be touched from the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListBinding.inflate(layoutInflater) }
    private val adapter = CommonListAdapter()
    /**
     * Null until onCreate runs, and every call goes through ?., so calls made before then do
     * nothing.
     */
    private var viewModel: SchedulesWhatViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[SchedulesWhatViewModel::class.java]
        // Gives BaseActivity the same view model before super.registerObservers runs.
        baseViewModel = viewModel
        setupView()
        registerObservers()
        // Runs after registerObservers, so the observer is already in place for anything the view
        // model publishes while reading the intent.
        viewModel?.setupWithIntent(intent)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.what)
        showBackButton()
        binding.recyclerView.adapter = adapter
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.selectableActionsLiveData?.observe(this) {
            updateList(it)
        }
    }

    /**
     * Builds the whole list again on every call instead of updating single rows.
     */
    private fun updateList(actions: List<SelectableScheduleAction>) {
        val commonListItems = actions.map { selectableScheduleAction ->
            CommonListItem.Selectable(
                title = selectableScheduleAction.action.friendlyDeviceActionName(this),
                subtitle = selectableScheduleAction.argument?.let {
                    // Subtitle is built only when the action already has an argument; otherwise it
                    // stays null.
                    ScheduleActionsHelper.getActionWithArgument(
                        context = this,
                        argument = it,
                        deviceActionType = selectableScheduleAction.action
                    )
                },
                isSelected = selectableScheduleAction.isSelected
            ) {
                AnalyticsHelper.logScheduleActionTapped(action = selectableScheduleAction.action.value)
                // The checks run in order, so an action with pickerType "color_hsv" gets the color
                // picker even if it also has possibleArguments.
                when {
                    selectableScheduleAction.pickerType == "color_hsv" -> showColorPickerDialog(
                        selectableScheduleAction
                    )
                    selectableScheduleAction.possibleArguments != null -> showArgumentsDialog(
                        selectableScheduleAction
                    )
                    else -> viewModel?.onActionSelected(selectableScheduleAction, this)
                }
            }
        }
        // Wraps all items in one section, replacing whatever the adapter showed before.
        adapter.sectionedItems = listOf(commonListItems)
    }

    private fun showColorPickerDialog(selectableScheduleAction: SelectableScheduleAction) {
        // May be null, and it is passed unchanged to colorPickerDialog as the starting color.
        val hsv = ScheduleActionsHelper.hsvArgumentOrNull(selectableScheduleAction.argument)
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(selectableScheduleAction.action.friendlyActionName(context = this))
            .colorPickerDialog(inflater = layoutInflater, hsv = hsv) { selectedHsv ->
                AnalyticsHelper.logScheduleArgumentSelected(
                    selectableScheduleAction.action.value,
                    hashMapOf(
                        "h" to selectedHsv.h,
                        "s" to selectedHsv.s,
                        "v" to selectedHsv.v
                    )
                )
                // Runs after the analytics call, so the event is logged before the view model
                // handles the color.
                viewModel?.onColorActionSelected(
                    selectableScheduleAction,
                    selectedHsv,
                    this
                )
            }
            .show()
            .applyColorPickerWidth()
    }

    private fun showArgumentsDialog(selectableScheduleAction: SelectableScheduleAction) {
        // If there are no possible arguments, returns without showing a dialog.
        val possibleArguments = selectableScheduleAction.possibleArguments ?: return
        // Preselects the current argument's position. For example, arguments [1, 2, 3] with
        // current argument 2 give index 1.
        val selectedIndex = possibleArguments.indexOfOrZero(selectableScheduleAction.argument)
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(selectableScheduleAction.action.friendlyActionName(this))
            .numberPicker(
                inflater = layoutInflater,
                values = possibleArguments.map {
                    // Uses the same helper as the list subtitle, so picker labels match what the
                    // row shows. The labels stay in the same order as possibleArguments.
                    ScheduleActionsHelper.getActionWithArgument(
                        context = this,
                        argument = it,
                        deviceActionType = selectableScheduleAction.action
                    ).toString()
                }.toTypedArray(),
                selectedIndex = selectedIndex
            ) {
                // it is an index into the labels array, which lines up one-to-one with
                // possibleArguments. The action object is changed in place before it is logged and
                // passed on.
                selectableScheduleAction.argument = possibleArguments[it]
                AnalyticsHelper.logScheduleArgumentSelected(
                    selectableScheduleAction.action.value,
                    selectableScheduleAction.argument
                )
                viewModel?.onActionSelected(selectableScheduleAction, this)
            }
            .show()
    }

    companion object {
        fun buildIntent(
            context: Context,
            owner: BondSchedule.Owner,
            schedule: BondSchedule
        ): Intent {
            return Intent(context, SchedulesWhatActivity::class.java).apply {
                // The owner is serialized as a JSON map and the schedule as a JSON string under
                // these two keys.
                putExtra("sked_owner", owner.toJsonMap().toJsonString())
                putExtra("device_schedule", schedule.toJsonString())
            }
        }
    }
}
