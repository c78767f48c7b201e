/*
 * Shows the schedules in a list with pull-to-refresh, an empty-state panel and an options menu,
 * and passes taps, switch toggles and long presses on to SchedulesListViewModel. Data comes back
 * through the view model's LiveData. Schedule lists go to the adapter, and the edit-mode flag
 * updates the title, the home icon and the menu. Menu changes happen only through
 * invalidateOptionsMenu, after which onPrepareOptionsMenu reads the cached flag fields. So those
 * fields have to be set before each invalidation.
 */
package io.brivenia.bondapp.modules.schedules.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.databinding.PartScheduleListEmptyBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.skeds.BondScheduleItem
import io.brivenia.bondapp.modules.commons.lists.skeds.ScheduleClickListener
import io.brivenia.bondapp.modules.commons.lists.skeds.SchedulesAdapter
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.extensions.toJsonString

class SchedulesListActivity : BaseActivity(Screens.SCHEDULES_LIST), ScheduleClickListener {

    private val binding: ActivityGenericListBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBinding.inflate(layoutInflater)
    }

    /**
     * The activity passes itself as the ScheduleClickListener, so the adapter's row callbacks
     * arrive in onScheduleTapped, onScheduleSwitch and onScheduleLongPress.
     */
    private var adapter = SchedulesAdapter(this)

    private var viewModel: SchedulesListViewModel? = null

    private var isEditMode: Boolean = false

    private var isBatchDeleteEnabled: Boolean = false

    /**
     * Set to the negation of singleDeviceScheduleLiveData, but only read when a list is handed to
     * the adapter. A change shows on the next schedules emission.
     */
    private var showDeviceNames: Boolean = false

    /**
     * Recomputed by refreshMode as "list is not empty" and read by onPrepareOptionsMenu.
     */
    private var showAddOnMenu: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The same instance is stored in baseViewModel and viewModel, so the base class and this
        // class work on shared state.
        val model = ViewModelProvider(this).get(SchedulesListViewModel::class.java)
        baseViewModel = model
        viewModel = model

        // setupView and registerObservers reach the view model through the nullable field, so it
        // must be assigned first.
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.schedules_list_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.addNewSchedule -> {
                AnalyticsHelper.logAddNewScheduleTapped()
                viewModel?.addNewScheduleTapped(this)
                true
            }
            R.id.delete -> {
                AnalyticsHelper.logDeleteBatchTapped()
                showDeleteConfirmationDialog()
                true
            }
            android.R.id.home -> {
                // In edit mode the home button leaves edit mode instead of doing the default home
                // handling.
                if (isEditMode) {
                    AnalyticsHelper.logStopEditTapped()
                    viewModel?.onStopEditTapped()
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The add item is hidden in edit mode. Otherwise it shows only when the list has items,
        // because the empty-state panel has its own add button.
        menu?.findItem(R.id.addNewSchedule)?.isVisible = (if (isEditMode) false else showAddOnMenu)

        menu?.findItem(R.id.delete)?.let {
            it.isVisible = isEditMode
            it.isEnabled = isBatchDeleteEnabled
            // An alpha of 130 out of 255 dims the delete icon to about half opacity while nothing
            // is selected.
            it.icon?.alpha = if (isBatchDeleteEnabled) 255 else 130
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the activity comes back to the foreground, as well as on the swipe
        // gesture.
        viewModel?.refreshData(false)
    }

    private fun setupView() = with(binding) {
        setSupportActionBar(toolbar)
        setTitle(getString(R.string.schedules))
        showBackButton()
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(CommonItemDecoration(this@SchedulesListActivity))
        recyclerView.animateListChanges(false)
        swipeRefreshLayout.isEnabled = true
        swipeRefreshLayout.setOnRefreshListener { viewModel?.refreshData(false) }
        prepareEmptyStateLayout()
    }

    private fun prepareEmptyStateLayout() {
        binding.emptyStateLayout.run {
            // attachToRoot is true, so the inflated panel becomes a child of emptyStateLayout.
            val partBinding = PartScheduleListEmptyBinding.inflate(layoutInflater, this, true)
            partBinding.addScheduleButton.setOnClickListener {
                AnalyticsHelper.logAddNewScheduleTapped()
                viewModel?.addNewScheduleTapped(this@SchedulesListActivity)
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.refreshLiveData?.observe(this) {
            binding.swipeRefreshLayout.isRefreshing = it
        }

        viewModel?.singleDeviceScheduleLiveData?.observe(this) { it ->
            showDeviceNames = !it
        }

        viewModel?.schedulesLiveData?.observe(this) {
            refreshRecyclerView(it)
        }

        viewModel?.editModeLiveData?.observe(this) {
            isEditMode = it
            refreshUI()
        }
    }

    private fun refreshRecyclerView(scheduleItems: List<BondScheduleItem>) {
        adapter.updateSchedules(scheduleItems, showDeviceNames, this)
        // The empty-state panel is visible exactly when the list has no items.
        binding.emptyStateLayout.isVisible = scheduleItems.isEmpty()
        refreshMode()
    }

    private fun refreshUI() {
        if (isEditMode) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        } else {
            title = getString(R.string.schedules)
            supportActionBar?.setHomeAsUpIndicator(null)
        }
        refreshMode()
    }

    private fun refreshMode() {
        // Before the first emission the LiveData value is null, which is treated as an empty list.
        val schedItems = viewModel?.schedulesLiveData?.value ?: emptyList()
        if (isEditMode) {
            // Only items whose isChecked is exactly true are counted, so a null value counts as
            // not selected. For example, with 3 items of which 2 are checked, the title becomes
            // "2" and batch delete is enabled.
            val selectedCount = schedItems.count { it.isChecked == true }
            // Outside edit mode the title is left alone here; refreshUI restores the normal title
            // when edit mode ends.
            title = selectedCount.toString()
            isBatchDeleteEnabled = selectedCount > 0
        }
        showAddOnMenu = schedItems.isNotEmpty()
        invalidateOptionsMenu()
    }

    private fun showDeleteConfirmationDialog() {
        // Any dialog already showing is dismissed so that only one is open at a time.
        baseDialog?.dismiss()
        // Remove is the negative button and Cancel is the neutral one. Only Remove calls
        // onDeleteConfirmed.
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.remove_schedules)
            .setMessage(R.string.remove_schedules_message)
            .setNegativeButton(R.string.remove) { _, _ ->
                AnalyticsHelper.logRemoveScheduleConfirmedTapped()
                viewModel?.onDeleteConfirmed()
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .show()
    }

    override fun onScheduleTapped(schedule: BondSchedule) {
        AnalyticsHelper.logScheduleCellTapped(schedule.id)
        viewModel?.onScheduleClicked(this, schedule)
    }

    override fun onScheduleSwitch(schedule: BondSchedule, checked: Boolean) {
        AnalyticsHelper.logScheduleSwitchTapped(schedule.id, checked)
        viewModel?.onScheduleEnableToggle(schedule, checked)
    }

    override fun onScheduleLongPress(schedule: BondSchedule) {
        AnalyticsHelper.logScheduleLongPress(schedule.id)
        viewModel?.onScheduleItemLongPress(schedule)
    }

    companion object {
        fun buildIntent(
            context: Context,
            owner: BondSchedule.Owner? = null
        ): Intent {
            val intent = Intent(context, SchedulesListActivity::class.java)
            // The owner is stored as a JSON string under "sked_owner". With no owner the extra is
            // left out.
            owner?.toJsonMap()?.toJsonString()?.let { intent.putExtra("sked_owner", it) }
            return intent
        }
    }
}
