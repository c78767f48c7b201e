/*
 * Shows the dashboard's scene list. The view model's scene and loading LiveData drive the
 * recycler, the empty state and the refresh spinner. Taps and pull-to-refresh are logged to
 * analytics and then forwarded to the view model. The view model is fetched in onCreate, and the
 * binding and adapter are built in onViewCreated before the observers are registered.
 */
package io.brivenia.bondapp.modules.dashboard.scenes

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.FragmentScenesBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.dashboard.DashboardFragment
import io.brivenia.bondapp.modules.dashboard.FragmentID
import io.brivenia.bondapp.modules.dashboard.scenes.adapter.ScenesAdapter
import io.brivenia.bondapp.modules.dashboard.scenes.adapter.ScenesItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.setLightStatusBar
import androidx.lifecycle.ViewModelProvider

class ScenesFragment : DashboardFragment(R.layout.fragment_scenes, FragmentID.SCENES, Screens.SCENES), ScenesListener {

    companion object {
        fun newInstance(menuID: Int): ScenesFragment =
                ScenesFragment().apply { itemID = menuID }
    }

    private var binding: FragmentScenesBinding? = null
    private var viewModel: ScenesViewModel? = null
    private var adapter: ScenesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ViewModelProvider(this).get(ScenesViewModel::class.java)
        // The same instance is kept as baseViewModel for the parent class and as a typed reference
        // here.
        baseViewModel = model
        viewModel = model
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentScenesBinding.bind(view)
        // setupView must run first because LiveData delivers its current value on observe, and
        // with no adapter yet the null-safe call would drop that scene list.
        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        // Tied to viewLifecycleOwner, so the observers stop when the view is destroyed and are
        // added again on the next onViewCreated.
        viewModel?.scenesLiveData?.observe(viewLifecycleOwner) { scenes ->
            binding?.recyclerView?.isVisible = scenes.isNotEmpty()
            binding?.emptyStateLayout?.isVisible = scenes.isEmpty()
            // The whole list goes in as a single section; for example, three scenes give one
            // section of three items.
            adapter?.sectionedItems = listOf(buildScenesItems(scenes))
        }
        viewModel?.loadingLiveData?.observe(viewLifecycleOwner) { isLoading ->
            binding?.refreshLayout?.isRefreshing = isLoading
        }
    }

    override fun onDestroyView() {
        // Clearing the binding lets go of the destroyed view; any callback that still runs uses
        // null-safe access and does nothing.
        binding = null
        super.onDestroyView()
    }

    override fun onAddTapped() {
        AnalyticsHelper.logAddSceneTapped()
        viewModel?.onAddSceneTapped(activity = requireActivity())
    }

    override fun onFragmentHidden() {
        viewModel?.stopLoading()
    }

    override fun onFragmentActive() {
        activity?.setLightStatusBar(isLight = false)
        viewModel?.onFragmentActive()
    }

    fun setupView() {
        adapter = ScenesAdapter(listener = this)
        binding?.toolbar?.let { setupToolbar(it) }
        binding?.recyclerView?.adapter = adapter
        // The spinner is switched off through loadingLiveData, not in this listener.
        binding?.refreshLayout?.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel?.loadScenes()
        }
    }

    override fun onSceneTapped(scene: ScenesItem) {
        AnalyticsHelper.logSceneTapped(sceneID = scene.id)
        viewModel?.onSceneTapped(scene = scene, activity = requireActivity())
    }

    override fun onPlaySceneTapped(scene: ScenesItem) {
        AnalyticsHelper.logPlaySceneTapped(sceneID = scene.id)
        viewModel?.onPlaySceneTapped(scenesItem = scene)
    }

    //#region Building methods for items in list
    private fun buildScenesItems(scenes: List<ScenesItem>): List<CommonListItem> {
        // Copies the scenes into a new list; an empty input gives an empty list, which the
        // observer pairs with the empty-state layout.
        val list = mutableListOf<CommonListItem>()
        if (scenes.isNotEmpty()) {
            list.addAll(scenes)
        }
        return list
    }
    //#endregion
}
