/*
 * Shows a flexbox grid of dashboard items and lets the user choose one for a new schedule.
 * onCreate obtains SchedulesDevicesViewModel, stores it both as baseViewModel and as viewModel,
 * and only then sets up views and observers. The item list is refreshed on every resume and on
 * swipe. Each click callback passes the activity and the tapped item to the view model. Results of
 * screens started from here either close this one once a schedule is created or pass the chosen
 * channel back to the view model.
 */
package io.brivenia.bondapp.modules.schedules.devices

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardItemDecoration
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardListAdapter
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.runAfterAllAnimations
import io.brivenia.bondcommons.extensions.inflate
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class SchedulesDevicesActivity : BaseActivity(Screens.SCHEDULES_DEVICES), DashboardClickListener {

    /**
     * Null until onCreate assigns it, and every use goes through ?., so calls made before then do
     * nothing.
     */
    var viewModel: SchedulesDevicesViewModel? = null
    /**
     * Built on first access, which is setContentView in onCreate, with no lock around the lazy
     * initialisation.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListBinding.inflate(layoutInflater) }
    /**
     * The adapter gets this activity, which implements DashboardClickListener for the item click
     * callbacks.
     */
    private var adapter: DashboardListAdapter = DashboardListAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        baseViewModel = ViewModelProvider(this).get(SchedulesDevicesViewModel::class.java)
        viewModel = baseViewModel as SchedulesDevicesViewModel


        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the screen; the swipe listener calls the same method with true
        // instead.
        viewModel?.refreshData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.ADD_SCHEDULE && resultCode == ResultCodes.SCHEDULE_CREATED) {
            // Once a schedule has been created, this picker closes as well.
            finish()
        } else if (requestCode == RequestCodes.SELECT_CHANNEL && resultCode == Activity.RESULT_OK) {
            // If the result has no data or no "channel" extra, the view model receives channel 0.
            viewModel?.onChannelSelected(this, data?.getIntExtra("channel", 0) ?: 0)
        } else {
            // Any other request and result pair goes to the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupView() {
        // Set up toolbar
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.select_item)

        // Set up recycler view
        binding.recyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.adapter = adapter
        adapter.lightBackground = true
        binding.recyclerView.addItemDecoration(DashboardItemDecoration(this))

        // Set up refresh layout
        binding.swipeRefreshLayout.setOnRefreshListener {
            viewModel?.refreshData(true)
        }
        binding.swipeRefreshLayout.isEnabled = true

        // Set up empty state layout
        prepareEmptyStateLayout()
    }

    private fun prepareEmptyStateLayout() {
        binding.emptyStateLayout.apply {
            inflate(R.layout.part_schedule_devices_empty, true)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.dashboardItemsLiveData?.observe(this) { dashboardItems ->
            val list = dashboardItems ?: emptyList()
            // Item changes wait until the running RecyclerView animations have finished, but the
            // visibility switch below takes effect at once.
            binding.recyclerView.runAfterAllAnimations {
                adapter.prepareItemsForDisplay(list, emptyList(), showAccessories = true)
            }

            binding.let {
                it.emptyStateLayout.isVisible = list.isEmpty()
                it.recyclerView.isVisible = list.isNotEmpty()
            }
        }
        viewModel?.loadingLiveData?.observe(this) {
            // The loading flag drives the swipe refresh spinner for both refresh paths.
            binding.swipeRefreshLayout.isRefreshing = it
        }
    }

    override fun onDeviceClicked(device: DeviceShadow) {
        viewModel?.onDeviceTapped(this, device)
    }

    override fun onSidekickClicked(sidekick: SidekickShadow) {
        viewModel?.onSidekickTapped(this, sidekick)
    }

    override fun onGroupClicked(group: GroupShadow) {
        viewModel?.onGroupTapped(this, group)
    }

    override fun onSceneClicked(scene: SceneShadow) {
        viewModel?.onSceneTapped(this, scene)
    }

    companion object {
        fun buildIntent(context: Context): Intent {
            // Carries no extras; the screen needs no input to start.
            return Intent(context, SchedulesDevicesActivity::class.java)
        }
    }
}
