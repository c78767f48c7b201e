/*
 * Shows a dashboard screen that lists schedules in tabs by actor type, with pull-to-refresh, an
 * empty state, and an edit mode for deleting several schedules at once. The view model is created
 * in onCreate and shared with the base class as baseViewModel. The view binding exists only
 * between onViewCreated and onDestroyView, so every view access goes through the nullable binding.
 * Schedules flow from schedulesLiveData into refreshRecyclerView, which stores them, picks a valid
 * tab and calls updateSelectedActorType to filter them into the adapter. editModeLiveData sets
 * isEditMode, and refreshMode rebuilds the toolbar from that flag.
 */
package io.brivenia.bondapp.modules.dashboard.skeds

import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.SchedulesListFragmentBinding
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.skeds.BondScheduleItem
import io.brivenia.bondapp.modules.commons.lists.skeds.ScheduleClickListener
import io.brivenia.bondapp.modules.commons.lists.skeds.SchedulesAdapter
import io.brivenia.bondapp.modules.dashboard.DashboardFragment
import io.brivenia.bondapp.modules.dashboard.FragmentID
import io.brivenia.bondapp.modules.schedules.list.SchedulesListViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.setLightStatusBar
import io.brivenia.bondapp.shared.extensions.scheduleSectionTitleRes
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.helpers.FeatureFlagsHelper
import io.brivenia.bondcommons.extensions.gone

import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondSchedule

class SchedulesListFragment :
    DashboardFragment(R.layout.schedules_list_fragment, FragmentID.SCHEDULES, Screens.SCHEDULES_LIST),
    ScheduleClickListener {

    private var binding: SchedulesListFragmentBinding? = null
    private var viewModel: SchedulesListViewModel? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model is typed as BaseViewModel so it can be assigned to baseViewModel, then cast
        // back so this fragment can call the schedule-specific methods.
        val model: BaseViewModel = ViewModelProvider(this)[SchedulesListViewModel::class.java]
        baseViewModel = model
        viewModel = model as SchedulesListViewModel
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cleared again in onDestroyView so the fragment holds no views after they are destroyed.
        binding = SchedulesListFragmentBinding.bind(view)
        setupView()
        registerObservers()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }
    
    override fun onStart() {
        super.onStart()
        // Cached schedules are reloaded on every start, before any refresh triggered by
        // onFragmentActive.
        viewModel?.loadCachedData()
    }
    
    override fun onAddTapped() {
        AnalyticsHelper.logAddNewScheduleTapped()
        viewModel?.addNewScheduleTapped(requireContext())
    }

    override fun onFragmentHidden() {
        viewModel?.stopLoading()
    }

    /**
     * Becoming active refreshes with isFullSync = false, the same call pull-to-refresh makes.
     */
    override fun onFragmentActive() {
        activity?.setLightStatusBar(true)
        viewModel?.refreshData(isFullSync = false)
    }

    private fun setupView() {

        binding?.recyclerView?.adapter = adapter
        binding?.recyclerView?.addItemDecoration(CommonItemDecoration(requireContext()))
        binding?.recyclerView?.animateListChanges(animate = false)

        binding?.refreshLayout?.isEnabled = true
        binding?.refreshLayout?.setOnRefreshListener {
            viewModel?.refreshData(isFullSync = false)
        }

        prepareEmptyStateLayout()

        // These run before registerObservers in onViewCreated, so the tabs and actorTypes exist
        // before the first schedules list is delivered.
        refreshMode()
        setupTabLayout()
    }

    private fun prepareEmptyStateLayout() {
        binding?.emptyStateView?.addScheduleButton?.setOnClickListener {
            AnalyticsHelper.logAddNewScheduleTapped()
            viewModel?.addNewScheduleTapped(requireContext())
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are added again for each new view.
        viewModel?.refreshLiveData?.observe(viewLifecycleOwner) { refresh ->
            binding?.refreshLayout?.isRefreshing = refresh
        }
        viewModel?.schedulesLiveData?.observe(viewLifecycleOwner) { schedules ->
            refreshRecyclerView(schedules)
        }
        viewModel?.editModeLiveData?.observe(viewLifecycleOwner) {
            isEditMode = it
            refreshMode()
        }
    }
    
    private fun refreshRecyclerView(scheduleItems: List<BondScheduleItem>) {
        allSchedules = scheduleItems
        binding?.tabLayout?.visibility = View.VISIBLE
        // Fall back to the first available type when the current one isn't offered
        if (!actorTypes.contains(selectedActorType)) {
            selectedActorType = actorTypes.firstOrNull()
        }
        // Selecting a tab that is already selected triggers onTabReselected, which does nothing,
        // so the filter is applied explicitly afterwards.
        selectedActorType?.let { safeType ->
            val index = actorTypes.indexOf(safeType)
            binding?.tabLayout?.getTabAt(index)?.select()
        }
        updateSelectedActorType()

        // Batch deletion is on when at least one item is checked. For example, with 3 checked
        // items the app bar collapses and the toolbar title becomes "3".
        isBatchDeleteEnabled = scheduleItems.filter { it.isChecked == true }.size > 0
        if (isBatchDeleteEnabled) {
            val count = scheduleItems.filter { it.isChecked == true }.size
            binding?.appBar?.setExpanded(false, true)
            binding?.toolbarLayout?.title = "$count"
        } else {
            binding?.toolbarLayout?.title = getString(R.string.schedules)
        }
        
        refreshMode()
    }


    private var allSchedules: List<BondScheduleItem> = listOf()
    private var actorTypes: List<BondActor.Type> = listOf()
    var selectedActorType: BondActor.Type? = null

    private fun setupTabLayout() {
        val actorTypes = mutableListOf<BondActor.Type>()
        if (FeatureFlagsHelper.scenesAvailable) {
            actorTypes.add(BondActor.Type.SCENE)
        }
        if (FeatureFlagsHelper.groupsAvailable) {
            actorTypes.add(BondActor.Type.GROUP)
        }
        // CHANNEL and DEVICE are always added, so actorTypes is never empty. With both flags on,
        // the tabs are SCENE, GROUP, CHANNEL and DEVICE at positions 0 to 3.
        actorTypes.addAll(listOf(BondActor.Type.CHANNEL,BondActor.Type.DEVICE))
        this.actorTypes = actorTypes
        // Tabs are added without being selected, so no listener fires before any schedules are
        // stored. The first selection happens in refreshRecyclerView.
        actorTypes.forEach { type ->
            this.binding?.tabLayout?.newTab()?.setText(type.scheduleSectionTitleRes)?.also { tab ->
                this.binding?.tabLayout?.addTab(tab, false)
            }
        }
        binding?.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // tab.position indexes the local list, which matches this.actorTypes because
                    // the tabs were added in the same order.
                    actorTypes[tab.position]?.let {
                        selectedActorType = it
                        updateSelectedActorType()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })
    }

    /**
     * Filters allSchedules by the selected actor type and shows all items when no type is
     * selected.
     */
    fun updateSelectedActorType() {
        val filtered =
            if (selectedActorType != null)
                allSchedules.filter { it.actorShadow.bondActor.type == selectedActorType }
            else
                allSchedules

        val isEmpty = filtered.isEmpty()
        if (isEmpty) {
            // The empty message names the current section using the same title resource as its
            // tab.
            selectedActorType?.let { safeType ->
                val emptyScheduleRes = safeType.scheduleSectionTitleRes
                binding?.emptyStateView?.subtitleTextView?.text = getString(
                    R.string.no_schedules_message_x, getString(emptyScheduleRes)
                )
            }
            binding?.emptyStateView?.addScheduleButton?.gone()
        }
        binding?.emptyStateLayout?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        adapter.updateSchedules(filtered, true, requireContext())
    }

    private var isEditMode = false

    /**
     * The menu is cleared on every call, so repeated calls do not stack menu items.
     */
    private fun refreshMode() {
        binding?.toolbar?.apply {
            menu.clear()
            if (isEditMode) {
                setNavigationIcon(R.drawable.ic_close_black)
                setNavigationOnClickListener {
                    viewModel?.onStopEditTapped()
                    // The close icon is removed at once, without waiting for the view model to
                    // report that edit mode has ended.
                    navigationIcon = null
                }
                inflateMenu(R.menu.delete_schedule_menu)
                setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.delete -> {
                            showDeleteConfirmationDialog()
                            // Edit mode is turned off locally as soon as delete is tapped, before
                            // the user answers the dialog.
                            isEditMode = false
                            true
                        }
                        else -> false
                    }
                }
            } else {
                // Outside edit mode, the base class sets up the normal toolbar.
                navigationIcon = null
                setupToolbar(this, true)
            }
        }
    }

    private fun showDeleteConfirmationDialog() {
        // Any dialog already shown is dismissed first, so the base class only keeps the newest
        // one.
        getBaseDialog()?.dismiss()
        setBaseDialog(MaterialAlertDialogBuilder(requireContext(), R.style.CustomDialogTheme)
            .setTitle(R.string.remove_schedules)
            .setMessage(R.string.remove_schedules_message)
            .setNegativeButton(R.string.remove) { _, _ ->
                AnalyticsHelper.logRemoveScheduleConfirmedTapped()
                // Deletion is confirmed through the negative button, and cancel is the neutral
                // button. Closing the dialog any other way calls neither handler.
                viewModel?.onDeleteConfirmed()
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                viewModel?.onStopEditTapped()
                AnalyticsHelper.logCancelTapped()
            }
            .show())
    }

    private var isBatchDeleteEnabled = false

    /**
     * The adapter outlives each view and is attached again to every new RecyclerView in setupView.
     * It reports clicks back to this fragment as its ScheduleClickListener.
     */
    private var adapter = SchedulesAdapter(this)

    /**
     * Every item event is logged to analytics first and then passed to the view model.
     */
    override fun onScheduleTapped(schedule: BondSchedule) {
        AnalyticsHelper.logScheduleCellTapped(schedule.id)
        viewModel?.onScheduleClicked(requireContext(), schedule)
    }

    override fun onScheduleSwitch(schedule: BondSchedule, checked: Boolean) {
        AnalyticsHelper.logScheduleSwitchTapped(schedule.id, checked)
        viewModel?.onScheduleEnableToggle(schedule = schedule, isEnabledNew = checked)
    }

    override fun onScheduleLongPress(schedule: BondSchedule) {
        AnalyticsHelper.logScheduleLongPress(schedule.id)
        viewModel?.onScheduleItemLongPress(schedule)
    }

    companion object {
        fun newInstance(menuID: Int): SchedulesListFragment {
            val fragment = SchedulesListFragment()
            // The menu ID is stored in the base class field itemID.
            fragment.itemID = menuID
            return fragment
        }
    }
}
