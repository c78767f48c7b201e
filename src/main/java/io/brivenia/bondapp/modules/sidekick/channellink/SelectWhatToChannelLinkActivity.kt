/*
 * Shows a checkable list of groups and devices so the user can choose what to link to a sidekick
 * channel, and sends every choice to SelectWhatToChannelLinkViewModel. onCreate gets the view
 * model, reusing the flow's attached one when there is one, then builds the view and registers
 * observers, and only after that calls setupWithIntent. The view model sends CheckableBondActor
 * lists through itemsLiveData, and reloadItems rebuilds every section from them. Row taps and
 * select-all buttons go back to the view model instead of changing the list here, so the next
 * emission redraws the screen.
 */
package io.brivenia.bondapp.modules.sidekick.channellink

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.logDeviceToLinkSelected
import io.brivenia.bondapp.modules.sidekick.logGroupToLinkSelected
import io.brivenia.bondapp.modules.sidekick.logSelectAllOrNoneToLink
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.getIconImage
import io.brivenia.bondapp.shared.extensions.getSectionName
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.pokos.CheckableBondActor
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceBondActor
import brivenia.io.bondcommons.dataclasses.GroupBondActor
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

class SelectWhatToChannelLinkActivity : AddDeviceActivity(Screens.SELECT_WHAT_TO_CHANNEL_LINK) {
    override var shouldShowExitConfirmation: Boolean = false
    lateinit var viewModel: SelectWhatToChannelLinkViewModel
    /**
     * Created on first use in onCreate and not thread-safe, so it must only be touched on the main
     * thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }

    private var adapter = CommonListAdapter()

    /**
     * Built once and reused on every reload; a missing "channel" extra makes the header show
     * channel 0.
     */
    private val headerSection by lazy {
        val channel = intent.getIntExtra("channel", 0)
        val headerText = getText(
            R.string.select_what_to_link_sidekick_channel_header,
            channel
        )

        listOf(
            CommonListItem.Header(
                headerText
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the flow's shared view model when one is already attached
        val model: BaseViewModel
        // True only when the view model type extends AddDeviceViewModel; then an already attached
        // addBaseViewModel is reused, and it must actually be a SelectWhatToChannelLinkViewModel
        // or the cast below throws ClassCastException.
        if (AddDeviceViewModel::class.java.isAssignableFrom(SelectWhatToChannelLinkViewModel::class.java)) {
            val addViewModel = addBaseViewModel
            if (addViewModel != null) {
                model = addViewModel as SelectWhatToChannelLinkViewModel
            } else {
                model = ViewModelProvider(this)[SelectWhatToChannelLinkViewModel::class.java]
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    // Runs only for a newly created model, so a shared model already set up
                    // earlier in the flow is not set up again.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this)[SelectWhatToChannelLinkViewModel::class.java]
            baseViewModel = model
        }
        viewModel = model as SelectWhatToChannelLinkViewModel
        setupView()
        registerObservers()

        // Comes after registerObservers so that values the view model emits while setting up reach
        // the observers.
        viewModel.setupWithIntent(intent)
    }

    private fun setupView() {
        closeFlowOnBack = false
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.select_items)

        binding.bottomButton.text = getText(R.string.button_continue)

        binding.bottomButton.setOnClickListener { viewModel.onSaveButtonTapped(this) }
        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.addItemDecoration(
            CommonItemDecoration(
                context = this,
                bottomButton = binding.bottomButton
            )
        )

        // With null input only the header section is shown until itemsLiveData delivers data.
        reloadItems(null)
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel.itemsLiveData.observe(this) { items ->
            reloadItems(items)
        }

        viewModel.refreshingLiveData.observe(this) { isRefreshing ->
            binding.swipeRefreshLayout.isRefreshing = isRefreshing
        }

        viewModel.showSaveButtonLiveData.observe(this) { shouldShow ->
            if (shouldShow) {
                binding.bottomButton.visible()
            } else {
                binding.bottomButton.gone()
            }
        }
    }

    /**
     * Replaces adapter.sectionedItems completely on each call, in this order: header, the groups
     * section if any groups exist, then one section per device location. groupBy keeps the order
     * in which keys first appear, so locations follow the name-sorted order of their first device,
     * and devices stay sorted by name inside each location.
     */
    private fun reloadItems(items: List<CheckableBondActor>?) {
        val allItems = mutableListOf<List<CommonListItem>>()

        allItems.add(headerSection)

        val groups: List<CheckableBondActor>? = items?.filter {
            it.actorShadow.bondActor is GroupBondActor }?.sortedNaturalOrderBy { it.actorShadow.name }

        val devices: Map<String?, List<CheckableBondActor>>? = items?.filter {
            it.actorShadow.bondActor is DeviceBondActor
        }?.sortedNaturalOrderBy { it.actorShadow.name }?.groupBy {
            it.actorShadow.bondActor.getSectionName(this)
        }

        if (!groups.isNullOrEmpty()) {
            allItems.add(buildList {
                this.add(CommonListItem.SectionTitle(getString(R.string.groups)))
                this.addAll(groups.map { buildActor(it) { isOn ->
                    AnalyticsHelper.logGroupToLinkSelected(isSelected = isOn)
                }})
            })
        }

        devices?.keys?.forEach { locationName ->
            val capabilities = mutableListOf<CommonListItem>()

            val itemsInLocation = devices[locationName]
            // For example, with two devices that are both checked this is true, so the button
            // reads "none" and tapping it passes false. An empty list also yields true, because
            // all() on no items is true.
            val shouldSelectAll = itemsInLocation?.all { it.isChecked }
                ?: false
            val selectAllString =
                (if (shouldSelectAll) R.string.none else R.string.select_all)

            // When every device here is already linked, nothing can be toggled, so a plain title
            // is shown without a button.
            if (itemsInLocation?.all { it.isAlreadyLinked } == true) {
                capabilities.add(
                    CommonListItem.SectionTitle(
                        title = locationName ?: getString(R.string.not_set)
                    )
                )
            } else {
                capabilities.add(
                    CommonListItem.SectionTitleButton(
                        title = locationName ?: getString(R.string.not_set),
                        buttonText = getString(selectAllString),
                        onButtonClicked = {
                            itemsInLocation?.let {
                                // Already linked devices are left out, so select-all and none only
                                // change devices that are not yet linked.
                                val allIdsToCheck = itemsInLocation.filter { !it.isAlreadyLinked }
                                AnalyticsHelper.logSelectAllOrNoneToLink(
                                    isSelectAll = !shouldSelectAll
                                )
                                // shouldSelectAll is captured when the section is built; it stays
                                // correct because every change triggers a full reload that builds
                                // new closures.
                                viewModel.onSelectAllOrNoneClicked(allIdsToCheck, !shouldSelectAll)
                            }
                        }
                    )
                )
            }

            if (itemsInLocation != null) {
                capabilities.addAll(itemsInLocation.map {
                    buildActor(it) { isOn ->
                        AnalyticsHelper.logDeviceToLinkSelected(isSelected = isOn)
                    }
                })
            } else {
                val message = "Created location '$locationName' section, but there are no devices in it"
                // The first stack frame of a new Throwable gives the file and position of this
                // call, which is sent along with the report.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    message,
                    LoggerFakeException(message),
                    "${element.fileName}:${element.lineNumber}"
                )
            }

            allItems.add(capabilities)
        }

        adapter.sectionedItems = allItems
    }

    /**
     * Turns one CheckableBondActor into a Checkable row. When the name is null, the actor's id is
     * used as the title.
     */
    private fun buildActor(
        checkable: CheckableBondActor,
        analyticsCall: (Boolean) -> Unit
    ): CommonListItem = CommonListItem.Checkable(
        title = checkable.actorShadow.name
            ?: checkable.actorShadow.bondActor.actorID.id,
        subtitle = checkable.subtitle,
        isChecked = checkable.isChecked,
        imageSource = checkable.actorShadow.bondActor.getIconImage(this),
        isEnabled = checkable.isEnabled,
        clickListener = {
            analyticsCall(!checkable.isChecked)
            viewModel.onItemChecked(checkable)
        }
    )

    companion object {

        // The extra keys must match the ones this screen reads; "channel" feeds the header text.
        fun buildIntent(
            context: Context,
            bondID: String,
            sidekickID: String,
            channel: Int
        ): Intent {
            return Intent(context, SelectWhatToChannelLinkActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("sidekick_id", sidekickID)
                putExtra("channel", channel)
            }
        }
    }
}
