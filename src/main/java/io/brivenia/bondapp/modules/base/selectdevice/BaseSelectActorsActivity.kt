/*
 * Shows scenes, groups and devices as a sectioned, selectable list and rebuilds that list each
 * time the view model publishes a new state. onCreate sets the content view, configures the
 * toolbar, list, empty view and Done button, and then subscribes to the view model's state and
 * refreshing LiveData. buildActorsList turns each state into a header section followed by scene,
 * group and per-location device sections. Taps on rows, section buttons and Done are all forwarded
 * to the view model. Subclasses can change the screen through selectAll, titleRes, buildItem and
 * viewModel.
 */
package io.brivenia.bondapp.modules.base.selectdevice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.getIconImage
import io.brivenia.bondapp.shared.pokos.CheckableBondActor
import io.brivenia.bondapp.shared.pokos.DeviceActorShadow
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.extensions.inflate
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceBondActor
import brivenia.io.bondcommons.dataclasses.GroupBondActor
import brivenia.io.bondcommons.dataclasses.SceneBondActor
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

/**
 * A null screen argument falls back to SELECT_DEVICE, both here and in the call to the
 * BaseActivity constructor.
 */
open class BaseSelectActorsActivity(activityScreen: Screens? = Screens.SELECT_DEVICE) :
    BaseActivity(activityScreen ?: Screens.SELECT_DEVICE) {

    protected val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }
    /**
     * On first access the view model is also stored in baseViewModel. Because registerObservers
     * reads viewModel before calling super, that assignment is in place before the base class
     * registers its own observers.
     */
    open val viewModel: BaseSelectActorViewModel by lazy {
        ViewModelProvider(this).get(BaseSelectActorViewModel::class.java).apply { baseViewModel = this }
    }

    /**
     * The same adapter is kept for the activity's lifetime; each state only replaces its
     * sectionedItems.
     */
    private var adapter = CommonListAdapter()
    /**
     * When true, device sections whose rows are all enabled get a header button that checks or
     * unchecks every device in that location.
     */
    open val selectAll = false
    open val titleRes = R.string.select_items

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is propagated: the returned intent is passed to this activity's caller
        // and the screen closes. Any other result leaves the screen open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout has to be set before setupView, because setupView configures the toolbar,
        // list and button inside it.
        setContentView(binding.root)

        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        // The empty-state layout is shown only when state.isEmpty is true, and the bottom button
        // only when showBottomButton is true. The list is then rebuilt from scratch.
        viewModel.stateLiveData.observe(this, Observer { state ->
            binding.emptyStateLayout.visibility = if (state.isEmpty) View.VISIBLE else View.GONE

            binding.bottomButton.visibility = if (!state.showBottomButton) View.GONE else View.VISIBLE

            adapter.sectionedItems = buildActorsList(state!!)
        })
        viewModel.isRefreshingLiveData.observe(this, Observer {
            binding.swipeRefreshLayout.isRefreshing = it
        })

        // The base observers are registered last, after the lazy viewModel has assigned
        // baseViewModel.
        super.registerObservers()
    }

    /**
     * By default each row is a Selectable item; subclasses may override this to build a different
     * row type.
     */
    open fun buildItem(
        title: CharSequence,
        subtitle: CharSequence?,
        isSelected: Boolean,
        imageSource: ImageSource? = null,
        isEnabled: Boolean = true,
        clickListener: () -> Unit
    ): CommonListItem =
        CommonListItem.Selectable(title, subtitle, isSelected, imageSource, isEnabled, clickListener)

    private fun setupView() {
        // Set toolbar
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(getString(titleRes))

        // Set recyclerview
        val recyclerView = binding.recyclerView
        recyclerView.adapter = adapter
        recyclerView.animateListChanges(false)
        recyclerView.addItemDecoration(CommonItemDecoration(this, binding.bottomButton))

        // Set empty view
        binding.emptyStateLayout.inflate(R.layout.part_select_devices_empty, true)

        // Set bottom button
        binding.bottomButton.text = getString(R.string.done)
        // The tap is logged to analytics first, and then the view model handles Done with this
        // activity.
        binding.bottomButton.setOnClickListener {
            AnalyticsHelper.logDoneTapped()
            viewModel.onDoneTapped(this)
        }
    }

    /**
     * Returns one inner list per section, in this order: header, scenes, groups, then one section
     * per device location. Sections that have no actors are skipped. Each actor's subtitle is
     * rebuilt on every call.
     */
    private fun buildActorsList(state: BaseSelectActorViewModel.State): List<List<CommonListItem>> {
        val allActors = state.actorsWithActions

        val items = mutableListOf<List<CommonListItem>>()

        // Add title invitation
        items.add(listOf(CommonListItem.Header(state.message)))

        // Build subtitle for each actor
        allActors.forEach { checkable -> checkable.subtitle = checkable.buildActorsSubtitle(this) }

        // Add scenes section if there are not empty
        val scenes = allActors.filter { it.actorShadow.bondActor is SceneBondActor }
        if (scenes.isNotEmpty()) {
            val scenesList = arrayListOf<CommonListItem>(
                CommonListItem.SectionTitle(getString(R.string.scenes))
            )

            // Scene rows are ordered by name using sortedNaturalOrderBy.
            scenesList.addAll(scenes.sortedNaturalOrderBy { it.actorShadow.name }.map { buildActor(it) })

            items.add(scenesList)
        }

        // Add groups section if there are not empty
        val groups = allActors.filter { it.actorShadow.bondActor is GroupBondActor }
        if (groups.isNotEmpty()) {
            val groupsList = arrayListOf<CommonListItem>(
                CommonListItem.SectionTitle(getString(R.string.groups))
            )

            groupsList.addAll(groups.sortedNaturalOrderBy { it.actorShadow.name }.map { buildActor(it) })

            items.add(groupsList)
        }

        // Add devices section if there are not empty
        val devices = allActors.filter { it.actorShadow.bondActor is DeviceBondActor }
        if (devices.isNotEmpty()) {
            // Devices are sorted by name before groupBy, which keeps encounter order. As a result,
            // rows inside each location section stay in name order, while the sections themselves
            // are ordered by location.
            val mapByLocation = devices.sortedNaturalOrderBy { it.actorShadow.name }
                .groupBy { (it.actorShadow as? DeviceActorShadow)?.deviceShadow?.location }

            // Add each section by location
            mapByLocation.keys.sortedNaturalOrderBy { it }.forEach { location ->
                val locationList = mapByLocation[location]

                val sectionList = mutableListOf<CommonListItem>()

                // If allows many devices to be selected
                if (selectAll) {
                    // With three devices of which two are checked, areAllChecked is false, so the
                    // button reads "select all" and a tap passes true. Once all three are checked,
                    // the button reads "none" and a tap passes false.
                    val areAllChecked = locationList?.all { it.isChecked } ?: false
                    val buttonRes = if (areAllChecked) R.string.none else R.string.select_all
                    val areAllEnabled = locationList?.all { it.isEnabled } ?: false

                    // In select-all mode a device with no location is titled with the not_set
                    // string; in the other branch it gets an empty title.
                    val locationLabel = location ?: getString(R.string.not_set)

                    // Show all or none button only if all the items of the section are enabled
                    if (locationList != null && areAllEnabled) {
                        // The header button is added only when every row in the section is
                        // enabled; otherwise the section gets a plain title.
                        sectionList.add(
                            CommonListItem.SectionTitleButton(locationLabel, getString(buttonRes)) {
                                locationList?.let { list ->
                                    viewModel.onSelectAllOrNoneClicked(list, !areAllChecked)
                                }
                            }
                        )
                    } else {
                        sectionList.add(CommonListItem.SectionTitle(locationLabel))
                    }
                } else {
                    sectionList.add(CommonListItem.SectionTitle(location ?: ""))
                }

                if (locationList != null) {
                    sectionList.addAll(locationList.map { buildActor(it) })
                } else {
                    // This branch reports an error through BondLogger, using a LoggerFakeException
                    // and the file and line of the current stack frame. The section is still
                    // added, with only its title.
                    val message = "Created location '$location' section, but there are no devices in it"
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        message,
                        LoggerFakeException(message),
                        "${element.fileName}:${element.lineNumber}"
                    )
                }

                // Each location section is appended even if it holds nothing but its title.
                items.add(sectionList)
            }
        }

        return items
    }

    /**
     * Maps a CheckableBondActor onto buildItem, using the actor's icon, checked state and enabled
     * state. A tap sends the underlying bond actor to onActorSelected.
     */
    private fun buildActor(
        checkable: CheckableBondActor
    ): CommonListItem = buildItem(
        checkable.actorShadow.name, checkable.subtitle, checkable.isChecked,
        checkable.actorShadow.bondActor.getIconImage(this), checkable.isEnabled
    ) {
        viewModel.onActorSelected(this, checkable.actorShadow.bondActor)
    }
}
