/*
 * Shows a paginated usage history list, optionally limited to one bond and device, split into a
 * "this week" section and an "older" section. onCreate inflates the layout and lets the view model
 * read the intent extras. It then registers observers and only after that asks for the first page,
 * so every LiveData change from that load has an observer. The view model's history list drives
 * the sections and the empty state, and its refresh flag drives the swipe spinner. The endless
 * adapter calls back into loadNextItems to request further pages.
 */
package io.brivenia.bondapp.modules.usagehistory

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.endless.EndlessListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.endless.EndlessListListener
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.date
import io.brivenia.bondapp.shared.extensions.isWithinPast7Days
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.inflate
import io.brivenia.bondcommons.extensions.visible
import kotlin.LazyThreadSafetyMode

class UsageHistoryActivity : BaseActivity(Screens.USAGE_HISTORY), EndlessListListener {

    companion object {
        /**
         * Extras are added only when non-null. The view model reads the same "bond_id" and
         * "device_id" keys and uses the device-scoped request only when both are present.
         */
        fun buildIntent(context: Context, bondID: String? = null, deviceID: String? = null): Intent {
            val intent = Intent(context, UsageHistoryActivity::class.java)
            bondID?.let { intent.putExtra("bond_id", it) }
            deviceID?.let { intent.putExtra("device_id", it) }
            return intent
        }
    }

    // 1. Variables =============================================================================================
    private val binding: ActivityGenericListBinding by lazy(LazyThreadSafetyMode.NONE) {
        // The lazy is unsynchronized: setContentView in onCreate touches it first, and later uses
        // are all in main-thread lifecycle and observer callbacks.
        ActivityGenericListBinding.inflate(layoutInflater)
    }

    private val adapter = EndlessListAdapter(this)
    private var viewModel: UsageHistoryViewModel? = null
    /**
     * Cached from singleDeviceLiveData and passed to each UsageHistory row built in the history
     * observer. Rows already built keep whatever value was current when they were made.
     */
    private var isSingleDevice = false


    // 2. Lifecycle =============================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Stored in the inherited baseViewModel as well as in the typed viewModel field below.
        baseViewModel = ViewModelProvider(this)[UsageHistoryViewModel::class.java]
        viewModel = baseViewModel as UsageHistoryViewModel?

        setupView()
        // Extras must be read before refreshData, because loadItems picks the request from bondID
        // and deviceID.
        viewModel?.setupWithIntent(intent)
        registerObservers()
        viewModel?.refreshData()
    }


    // 3. Setup View ============================================================================================
    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.usage_history)
        showBackButton()

        adapter.showBetaTag = true
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))

        binding.swipeRefreshLayout.isEnabled = true
        // Pull-to-refresh drops the loaded pages and restarts from the first page.
        binding.swipeRefreshLayout.setOnRefreshListener { viewModel?.refreshData() }

        prepareEmptyStateLayout()
    }

    private fun prepareEmptyStateLayout() {
        val emptyLayout = binding.emptyStateLayout
        emptyLayout.inflate(R.layout.part_usage_history_list_empty, true)
    }


    // 4. Observers =============================================================================================
    override fun registerObservers() {
        super.registerObservers()

        viewModel?.singleDeviceLiveData?.observe(this) { isSingleDevice = it }

        viewModel?.refreshLiveData?.observe(this) { isRefreshing ->
            binding.swipeRefreshLayout.isRefreshing = isRefreshing
        }

        viewModel?.historyLiveData?.observe(this) { items ->
            // toggle empty state visibility
            if (items.isEmpty()) {
                binding.recyclerView.gone()
                binding.emptyStateLayout.visible()
                // Returning here leaves the adapter's previous sections in place.
                return@observe
            } else {
                binding.emptyStateLayout.gone()
                binding.recyclerView.visible()
            }

            // map usage history items to common list items
            // group into sections based on date
            val grouped = items.groupBy { item ->
                item.date?.isWithinPast7Days ?: false
            }
            // Items with a null date count as older, and groupBy keeps the view model's order
            // within each group. Example: two items dated within the past 7 days and one undated
            // item give [this week title, 2 rows] then [older title, 1 row]. A group with no items
            // gets no title.
            val sections = ArrayList<List<CommonListItem>>()
            grouped[true]?.let { list ->
                sections.add(
                    mutableListOf<CommonListItem>(
                        CommonListItem.SectionTitle(getString(R.string.this_week))
                    ).apply {
                        addAll(list.map { CommonListItem.UsageHistory(it, isSingleDevice = isSingleDevice) })
                    }
                )
            }
            grouped[false]?.let { list ->
                sections.add(
                    mutableListOf<CommonListItem>(
                        CommonListItem.SectionTitle(getString(R.string.older))
                    ).apply {
                        addAll(list.map { CommonListItem.UsageHistory(it, isSingleDevice = isSingleDevice) })
                    }
                )
            }

            // The whole accumulated list is regrouped on every emission, so the sections are
            // replaced rather than appended.
            adapter.sectionedItems = sections
            adapter.isLoading = false
        }

        viewModel?.nextPageFetchingLiveData?.observe(this) { isFetching ->
            adapter.isFetchingNextPage = isFetching
        }
    }


    // 5. Endless List Delegate =================================================================================
    override fun loadNextItems() {
        // The view model ignores this when it has no next-page cursor.
        viewModel?.loadMoreItems()
    }
}
