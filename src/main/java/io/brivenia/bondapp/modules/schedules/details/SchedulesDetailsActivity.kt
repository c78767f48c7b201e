/*
 * Hosts the screen for creating or editing a schedule as a sectioned list whose content comes
 * entirely from the view model's state. buildIntent packs the owner and an optional existing
 * schedule as JSON extras, and onCreate hands the launching intent to the view model after the
 * view and observers are set up. Each state emission sets the title and the save button, then
 * rebuilds every list section. Taps, menu actions, back presses and results from launched screens
 * are forwarded to the view model rather than handled here.
 */
package io.brivenia.bondapp.modules.schedules.details

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.ScheduleLocationState
import io.brivenia.bondapp.shared.enums.ScheduleTimeState
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.TimeOption
import io.brivenia.bondapp.shared.extensions.localizedDescription
import io.brivenia.bondapp.shared.helpers.ScheduleActionsHelper
import brivenia.io.bondcommons.GridLocationHelper
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.extensions.toJsonString

class SchedulesDetailsActivity : BaseActivity(Screens.SCHEDULES_NEW) {
    companion object {
        /**
         * The owner extra is always written, but the schedule extra is added only when a schedule
         * is passed, so code reading this intent must handle it being absent.
         */
        fun buildIntent(context: Context, owner: BondSchedule.Owner, schedule: BondSchedule?) =
            Intent(context, SchedulesDetailsActivity::class.java).apply {
                putExtra("sked_owner", owner.toJsonMap().toJsonString())
                schedule?.let {
                    putExtra("device_schedule", schedule.toJsonString())
                }
            }
    }

    /**
     * Inflated on first access, which is in onCreate; NONE skips locking because the binding is
     * only touched from the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBinding.inflate(layoutInflater)
    }
    /**
     * The adapter's sections are replaced wholesale on every state emission.
     */
    private var adapter = CommonListAdapter()

    /**
     * Stays null until onCreate, which also stores the same instance in baseViewModel so the base
     * activity works with it.
     */
    private var viewModel: SchedulesDetailsViewModel? = null
    private var dialog: AlertDialog? = null

    /**
     * Cached from the latest state because onPrepareOptionsMenu can only read a field, not the
     * LiveData.
     */
    private var isSaveEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        // ViewModelProvider returns the same instance across configuration changes, so state
        // survives rotation.
        viewModel = ViewModelProvider(this).get(SchedulesDetailsViewModel::class.java).also {
            baseViewModel = it
        }
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate and each return from a
        // launched screen.
        viewModel?.refreshData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Called again after each invalidateOptionsMenu, so the save item follows isSaveEnabled.
        menu?.findItem(R.id.save)?.let {
            it.isEnabled = isSaveEnabled
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * super is not called, so the activity does not finish on its own; closing is left to the view
     * model.
     */
    override fun onBackPressed() {
        viewModel?.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.save) {
            AnalyticsHelper.logSaveTapped()
            viewModel?.onSaveClicked(this)
            // Returning true consumes the tap so the base class does not handle it too.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only these three request codes with RESULT_OK reach the view model; cancelled
            // results and other codes are dropped here.
            3111, 3112, 3113 -> {
                if (resultCode == Activity.RESULT_OK) {
                    viewModel?.onResultReceived(data)
                }
            }
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.add_schedule)
        showBackButton()
        // Replaces the default up arrow with a close icon, fitting a modal edit screen.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    }

    override fun registerObservers() {
        super.registerObservers()
        // Each emission updates the title for edit or add mode and the save flag, invalidates the
        // menu so onPrepareOptionsMenu reruns, and rebuilds all cells.
        viewModel?.stateLiveData?.observe(this) {
            title = getString(
                if (it.isEditMode) R.string.edit_schedule else R.string.add_schedule
            )
            isSaveEnabled = it.isSaveEnabled
            invalidateOptionsMenu()
            rebuildCells(it)
        }
    }

    /**
     * Each inner list is one section, in this order: base rows, timezone, location when required,
     * and a remove button in edit mode only.
     */
    private fun rebuildCells(state: SchedulesDetailsState) {
        val cells = ArrayList<List<CommonListItem>>()

        cells.add(createBaseScheduleCells(state.bondSchedule))

        cells.addAll(createTimezoneCells(state))

        if (state.requiresLocation) {
            cells.addAll(createLocationCells(state))
        }

        if (state.isEditMode) {
            cells.add(
                listOf(
                    CommonListItem.Button(
                        getString(R.string.remove_schedule),
                        R.style.RemoveButton
                    ) {
                        AnalyticsHelper.logRemoveScheduleTapped()
                        showRemoveConfirmationDialog()
                    }
                )
            )
        }

        adapter.sectionedItems = cells
    }

    private fun showRemoveConfirmationDialog() {
        // Any earlier base dialog is dismissed first so two dialogs never stack.
        baseDialog?.dismiss()
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.remove_schedule)
            .setMessage(R.string.remove_schedule_message)
            .setNegativeButton(R.string.remove) { _, _ ->
                AnalyticsHelper.logRemoveScheduleConfirmedTapped()
                // Removal runs only from the negative button; cancel only logs, and the dialog
                // closes itself on either button.
                viewModel?.onRemoveClicked()
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .show()
    }

    private fun createBaseScheduleCells(bondSchedule: BondSchedule): List<CommonListItem> {
        val cells = ArrayList<CommonListItem>()

        // When TimeOption.from yields null, the row shows the not-set text instead of a
        // description.
        val timeOption = TimeOption.from(bondSchedule.time?.mark, bondSchedule.time?.secondsFromMark)
        cells.add(
            CommonListItem.Routing(
                getString(R.string.`when`),
                timeOption?.getLocalizedDescription(this, bondSchedule.time?.secondsFromMark)
                    ?: getString(R.string.not_set),
                "when"
            ) {
                AnalyticsHelper.logScheduleWhenTapped()
                viewModel?.onWhenClicked(this)
            }
        )

        // Scene owners get no What row; for other owners an action string that fromString cannot
        // parse also shows as not set.
        if (bondSchedule.owner !is BondSchedule.Owner.Scene) {
            val action = DeviceActionType.fromString(bondSchedule.action)
            cells.add(
                CommonListItem.Routing(
                    getString(R.string.`what`),
                    action?.let {
                        ScheduleActionsHelper.getActionWithArgument(
                            this,
                            bondSchedule.argument,
                            it
                        )
                    }
                    ?: getString(R.string.not_set),
                    "what"
                ) {
                    AnalyticsHelper.logScheduleWhatTapped()
                    viewModel?.onWhatClicked(this)
                }
            )
        }

        // The Repeat row is always present, whatever the owner.
        cells.add(
            CommonListItem.Routing(
                getString(R.string.repeat),
                bondSchedule.repeat.localizedDescription(this),
                "repeat"
            ) {
                AnalyticsHelper.logScheduleRepeatTapped()
                viewModel?.onRepeatClicked(this)
            }
        )

        return cells
    }

    private fun createLocationCells(state: SchedulesDetailsState): List<List<CommonListItem>> {
        val cells = ArrayList<List<CommonListItem>>()

        val section = ArrayList<CommonListItem>()

        section.add(
            CommonListItem.Info(
                getString(R.string.location),
                getString(state.locationResource)
            ).apply {
                // The location row is tappable only while the location is not SET; the tap offers
                // to use the current location.
                if (state.locationState != ScheduleLocationState.SET) {
                    onTapped = {
                        AnalyticsHelper.logBondLocationTapped()
                        showUseCurrentLocationDialog()
                    }
                }
            }
        )

        // A warning takes the place of both the map and the hint, so only one of them shows.
        if (state.locationState.hasWarning) {
            section.add(
                CommonListItem.ColorWarning(getString(state.locationState.warningMessageResource))
            )
        } else {
            val gridLocation = state.gridLocation
            // The map needs both a SET state and a non-null grid location; otherwise the plain
            // hint appears instead.
            if (state.locationState == ScheduleLocationState.SET && gridLocation != null) {
                // gridToLocation returns a pair whose first and second values go to the map as its
                // first two arguments.
                val coordinates = GridLocationHelper.gridToLocation(gridLocation)
                section.add(
                    CommonListItem.Map(
                        coordinates.first,
                        coordinates.second,
                        20000.0,
                        getString(R.string.location_hint)
                    )
                )
            } else {
                section.add(
                    CommonListItem.Hint(getString(R.string.location_hint))
                )
            }
        }

        cells.add(section)

        return cells
    }

    private fun createTimezoneCells(state: SchedulesDetailsState): List<List<CommonListItem>> {
        val cells = ArrayList<List<CommonListItem>>()
        val section = arrayListOf<CommonListItem>()

        // An explicit time zone string from the state wins; otherwise a resource text stands in
        // for it.
        val timezone = state.timeZone ?: getString(state.timeZoneResource)

        section.add(CommonListItem.Info(getString(R.string.timezone), timezone).apply {
            if (state.timeState != ScheduleTimeState.SET) {
                // Inside apply, this is the list item, so the activity must be qualified when
                // passed to the view model.
                onTapped = {
                    AnalyticsHelper.logBondTimezoneTapped()
                    viewModel?.onTimezoneTapped(this@SchedulesDetailsActivity)
                }
            }
        })


        // As with location, a time warning replaces the change-timezone hint rather than adding to
        // it.
        if (state.timeState.hasWarning) {
            section.add(
                CommonListItem.ColorWarning(getString(state.timeState.warningMessageResource))
            )
        } else {
            section.add(
                CommonListItem.Hint(getString(R.string.change_timezone_location_hint))
            )
        }

        cells.add(section)
        return cells
    }

    private fun showUseCurrentLocationDialog() {
        // This dialog is tracked in its own field apart from baseDialog, and any loading indicator
        // is closed so it does not sit over the prompt.
        dialog?.dismiss()
        baseLoading?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.use_current_location)
            .setMessage(R.string.set_current_location)
            .setPositiveButton(R.string.yes) { _, _ ->
                AnalyticsHelper.logUseCurrentLocationTapped()
                // Only the yes button triggers the location lookup; cancel just dismisses the
                // dialog.
                viewModel?.useCurrentLocationTapped(this@SchedulesDetailsActivity)
            }.setNeutralButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }
}
