/*
 * Shows the user's groups as a wrapping grid and switches to an empty-state panel when there are
 * none. onCreate fetches the view model, and onViewCreated binds the view, builds the adapter and
 * observes the view model's LiveData. Each groups emission is sorted and turned into items with
 * tap and remote-button handlers. These are handed to the adapter once the list's animations
 * finish. Pull-to-refresh, learn-more and add actions log analytics, then defer to the view model.
 */
package io.brivenia.bondapp.modules.dashboard.groups

import android.os.Bundle
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.GroupsFragmentBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.modules.dashboard.DashboardFragment
import io.brivenia.bondapp.modules.dashboard.FragmentID
import io.brivenia.bondapp.modules.dashboard.groups.adapter.GroupsAdapter
import io.brivenia.bondapp.modules.dashboard.groups.adapter.GroupsItem
import io.brivenia.bondapp.modules.groups.logCreateGroupTapped
import io.brivenia.bondapp.modules.groups.logGroupActionTapped
import io.brivenia.bondapp.modules.groups.logGroupTapped
import io.brivenia.bondapp.modules.groups.logGroupsLearnMoreTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.runAfterAllAnimations
import io.brivenia.bondapp.shared.extensions.setLightStatusBar
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

class GroupsFragment : DashboardFragment(
    R.layout.groups_fragment,
    FragmentID.GROUPS,
    Screens.GROUPS
), DashboardClickListener {

    /**
     * Exists only between onViewCreated and onDestroyView. Every access uses ?. so callbacks
     * arriving without a view do nothing.
     */
    private var binding: GroupsFragmentBinding? = null

    private var adapter: GroupsAdapter? = null

    var viewModel: GroupsViewModel? = null

    companion object {
        /**
         * Sets the inherited itemID from the given menu id.
         */
        fun newInstance(menuID: Int) = GroupsFragment().apply {
            itemID = menuID
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same instance survives configuration changes. It is also
        // handed to the parent class as baseViewModel.
        viewModel = ViewModelProvider(this)[GroupsViewModel::class.java].also {
            baseViewModel = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = GroupsFragmentBinding.bind(view)

        setupView()
        registerObservers()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onAddTapped() {
        AnalyticsHelper.logCreateGroupTapped()

        viewModel?.onCreateGroupTapped(requireContext())
    }

    override fun onFragmentHidden() {
        viewModel?.stopLoading()
    }

    override fun onFragmentActive() {
        activity?.setLightStatusBar(false)
        viewModel?.onFragmentActive()
    }

    private fun setupView() {
        // Relies on viewModel having been set in onCreate, which runs before onViewCreated. The
        // adapter reads the view model's groupShadowsSubject.
        adapter = viewModel?.let { GroupsAdapter(it.groupShadowsSubject) }

        binding?.recyclerView?.adapter = adapter
        // ROW direction lets group cells wrap onto new lines instead of a single column.
        val flexboxLayoutManager = FlexboxLayoutManager(requireContext(), FlexDirection.ROW)
        binding?.recyclerView?.layoutManager = flexboxLayoutManager

        binding?.toolbar?.let { setupToolbar(it) }

        binding?.refreshLayout?.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            // The spinner is not stopped here; loadingLiveData drives it in registerObservers.
            viewModel?.loadBonds(true)
        }

        binding?.learnMoreButton?.setOnClickListener {
            AnalyticsHelper.logGroupsLearnMoreTapped()
            viewModel?.onLearnMoreTapped(requireContext())
        }

        // Renders an initial empty state before any LiveData emission. This shows the empty panel
        // and hides learn-more.
        onItemsUpdated(true, emptyList())
    }

    override fun registerObservers() {
        super.registerObservers()

        // Bound to viewLifecycleOwner, so observers are dropped with the view and registered
        // afresh on the next onViewCreated without piling up.
        viewModel?.groupsLiveData?.observe(viewLifecycleOwner) {
            onItemsUpdated(it.hasCompatibleBonds, it.groups)
        }

        viewModel?.loadingLiveData?.observe(viewLifecycleOwner) {
            binding?.refreshLayout?.isRefreshing = it
        }
    }

    private fun onItemsUpdated(hasCompatibleBonds: Boolean, groups: List<GroupCellData>) {
        // With compatible bonds the texts prompt creating a first group. Otherwise they explain
        // that groups are unsupported, and the learn-more button is shown.
        binding?.emptyStateTitleTextView?.text = getString(if (hasCompatibleBonds) R.string.no_groups_yet else R.string.no_compatible_bonds)
        binding?.emptyStateDescriptionTextView?.text =
            getString(if (hasCompatibleBonds) R.string.create_your_first_group else R.string.groups_not_supported_description)
        binding?.learnMoreButton?.isGone = hasCompatibleBonds

        binding?.emptyStateLayout?.isVisible = groups.isEmpty()

        val items = mutableListOf<GroupsItem>()

        // Sorted by name, with the id as the key when the name is null. Each item's callbacks
        // capture its own group.
        groups.sortedNaturalOrderBy{ it.groupShadow.name ?: it.groupShadow.id }.forEach { group ->
            val item = GroupsItem.Group(group, {
                AnalyticsHelper.logGroupTapped(group.groupShadow.id)
                viewModel?.onGroupTapped(group.groupShadow, requireContext())
            }, object : RemoteControlsClickListener {
                override fun onButtonTapped(remoteButton: RemoteButton) {
                    // Null action or argument is logged as an empty string.
                    AnalyticsHelper.logGroupActionTapped(remoteButton.action ?: "", remoteButton.argument ?: "", group.groupShadow.id)
                    viewModel?.onButtonTapped(group.groupShadow, remoteButton)
                }
            })
            items.add(item)
        }

        // The count both selects the plural form and fills the number, e.g. 3 groups or 1 group.
        val headerTitle = resources.getQuantityString(R.plurals.x_groups, groups.size, groups.size)
        // Replaces both sections at once after running animations end: a one-entry header section
        // and the group items. The header is present even when the list is empty.
        binding?.recyclerView?.runAfterAllAnimations {
            this@GroupsFragment.adapter?.sectionedItems = listOf(
                listOf(GroupsItem.SubtitleHeader(headerTitle)),
                items
            )
        }
    }
}
