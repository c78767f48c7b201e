/*
 * Lists bond bridges for the user to choose from while setting up a group. onCreate sets the
 * layout, gets the view model, wires the list and swipe-to-refresh, registers observers, then
 * loads cached data. onResume and each swipe ask for a refresh. Item updates fill the adapter
 * under one header and switch between the list and an empty-state view. Loading updates drive the
 * refresh spinner, and a tapped bridge is logged and passed to the view model.
 */
package io.brivenia.bondapp.modules.groups.choosebridge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardItemDecoration
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardListAdapter
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.modules.groups.logGroupBondSelected
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondcommons.extensions.inflate
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.BondShadow

class GroupChooseBondActivity : AddDeviceActivity(Screens.GROUPS_CHOOSE_BOND), DashboardClickListener {

    companion object {
        fun buildIntent(context: Context): Intent {
            return Intent(context, GroupChooseBondActivity::class.java)
        }
    }

    /**
     * Null until onCreate assigns it; every use is a safe call, so calls made before then do
     * nothing.
     */
    var viewModel: GroupChooseBondViewModel? = null

    private val binding: ActivityGenericListCollapsableBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }
    /**
     * Takes this activity, the DashboardClickListener that handles bond taps.
     */
    private var adapter = DashboardListAdapter(this)
    /**
     * Lazy because getString needs the activity's resources, which are not ready at construction.
     */
    private val headers: List<CommonListItem.Header> by lazy {
        listOf(CommonListItem.Header(getString(R.string.group_choose_bond_header)))
    }

    //region + Lifecycle-Methods
    //==================================================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Set before registerObservers, whose safe calls would otherwise skip both observers.
        viewModel = getViewModel<GroupChooseBondViewModel>()
        setupView()
        registerObservers()

        viewModel?.loadCachedData()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on each return to the screen, after the cached load from onCreate.
        viewModel?.refreshData(false)
    }
    //endregion

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        title = getString(R.string.choose_a_bond_bridge)

        binding.recyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.adapter = adapter
        adapter.lightBackground = true
        binding.recyclerView.addItemDecoration(DashboardItemDecoration(this))

        binding.swipeRefreshLayout.setOnRefreshListener {
            viewModel?.refreshData(false)
        }

        prepareEmptyStateLayout()
    }

    private fun prepareEmptyStateLayout() {
        // Built once here; the items observer only toggles its visibility.
        binding.emptyStateLayout.inflate(R.layout.part_schedule_devices_empty, true)
    }

    //region + Observers
    //==================================================================================================================
    override fun registerObservers() {
        super.registerObservers()

        viewModel?.itemsLiveData?.observe(this, Observer {
            // A null value counts as empty and shows the empty state.
            val items = it ?: emptyList()
            adapter.prepareItemsForDisplay(items, headers)

            // show / hide empty state
            binding.emptyStateLayout.isVisible = items.isEmpty()
            binding.recyclerView.isVisible = items.isNotEmpty()
        })

        viewModel?.loadingLiveData?.observe(this, Observer {
            // Each loading value starts or stops the pull-to-refresh spinner.
            binding.swipeRefreshLayout.isRefreshing = it
        })
    }

    //region + Clicklisteners
    //==================================================================================================================
    override fun onBondClicked(bond: BondShadow) {
        // Records the chosen bond's ID before the view model handles the tap with this activity.
        AnalyticsHelper.logGroupBondSelected(bond.bondID)
        viewModel?.onBondTapped(this, bond)
    }
    //endregion
}
