/*
 * Shows the sidekicks linked to one bond as a sectioned list grouped by location, and offers
 * linking, removing, renaming and relocating them. onCreate inflates the layout, gets the
 * ViewModel, wires views and observers, then passes the launch intent to the ViewModel. Each
 * emission of sidekicksLiveData is sorted, wrapped in list items with three action callbacks,
 * grouped by location and handed to the adapter. Sidekicks reload on every resume except one that
 * follows a handled location selection. The remove and rename dialogs report their results back to
 * the ViewModel.
 */
package io.brivenia.bondapp.modules.bridge.settings.sidekick.manage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityManageSidekicksBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logLinkBondSidekickTapped
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logUnlinkBondSidekickCancelTapped
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logUnlinkBondSidekickTapped
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter.PairedRemotesAdapter
import io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter.RemoteAddressListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.pokos.ImageSource
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.extensions.nullIfBlank
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class ManageBondSidekicksActivity : BaseActivity(Screens.MANAGE_BOND_SIDEKICKS) {

    /**
     * Unsynchronized lazy; first accessed by setContentView in onCreate.
     */
    private val binding: ActivityManageSidekicksBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityManageSidekicksBinding.inflate(layoutInflater)
    }

    /**
     * Assigned in onCreate, so every later use goes through a safe call.
     */
    private var viewModel: ManageBondSidekicksViewModel? = null
    private var adapter = PairedRemotesAdapter()
    /**
     * Holds only the remove dialog, so opening another one dismisses the previous one; rename
     * dialogs are not tracked.
     */
    private var dialog: AlertDialog? = null

    /**
     * Tracks whether the activity is returning from a screen that was launched for a result.
     *
     * `onActivityResult` is called right before `onResume`, so when the returned data was
     * already handled there, `onResume` skips reloading the sidekicks.
     */
    private var returningFromResult: Boolean = false

    companion object {
        /**
         * The ViewModel receives this intent through setupWithIntent in onCreate.
         */
        fun buildIntent(context: Context, bondID: String) = Intent(context, ManageBondSidekicksActivity::class.java).apply {
            putExtra("bond_id", bondID)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The same instance is also stored as baseViewModel for the base class.
        viewModel = ViewModelProvider(this).get(ManageBondSidekicksViewModel::class.java).also {
            baseViewModel = it
        }

        // Views and the adapter are set up before the observers are registered, and the intent is
        // passed to the ViewModel only after both steps.
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, so the first load happens here.
        if (!returningFromResult) {
            viewModel?.reloadSidekicks()
        }
        // Reset so that the next ordinary resume reloads again.
        returningFromResult = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request or result code falls through to super. The flag is set even if the
        // extra is missing, so that resume still skips the reload.
        if (requestCode == RequestCodes.SELECT_LOCATION) {
            if (resultCode == ResultCodes.LOCATION_SELECTED) {
                returningFromResult = true
                data?.getStringExtra("selected_location")?.let { selectedLocation ->
                    viewModel?.onLocationSelected(selectedLocation)
                }
                return
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.sidekicksLiveData?.observe(this) { sidekicks ->
            val sidekickItems = sidekicks
                .sortedNaturalOrderBy { it.name ?: it.id }
                .map { RemoteAddressListItem.BondSidekickItem(it, ::showRemoveDialog, ::showRenameDialog) { shard ->
                    viewModel?.showChangeLocationScreen(this, shard)
                }}

            // An empty list shows only the empty state, which has its own link button, so the
            // bottom link button appears only when sidekicks exist.
            binding.emptyStateView.isVisible = sidekicks.isEmpty()
            binding.recyclerView.isVisible = sidekicks.isNotEmpty()
            binding.linkSidekickButton.isVisible = sidekicks.isNotEmpty()

            val header = getString(R.string.linked_bond_sidekicks_header)
            // The first section holds just the header.
            val items = arrayListOf<List<CommonListItem>>(listOf(CommonListItem.Header(header)))

            // Group the sidekicks by the location field in its shard.
            val sidekicksByLocation = mutableMapOf<String, MutableList<RemoteAddressListItem.BondSidekickItem>>()
            sidekickItems.forEach {
                // A null or blank location goes under the "not set" string, so null and " " end up
                // in the same section.
                val location =
                    it.sidekick.location?.nullIfBlank() ?: getString(R.string.not_set)
                sidekicksByLocation.getOrPut(location) { mutableListOf() }.add(it)
            }
            // Keys sort in case-sensitive String order, for example "Garage", "Office", "kitchen".
            val sortedSidekicksByLocationMap = sidekicksByLocation.toSortedMap()

            val sectionLists = sortedSidekicksByLocationMap.map { mapEntry ->
                arrayListOf<CommonListItem>(
                    CommonListItem.SectionTitle(
                        title = mapEntry.key,
                        iconImage = ImageSource.DrawableResource(R.drawable.ic_home_light_grey)
                    )
                ).apply {
                    // Each section's items are ordered by name, or by id when the name is null,
                    // after its title.
                    val value = mapEntry.value
                        .sortedNaturalOrderBy { it.sidekick.name ?: it.sidekick.id }
                    addAll(value)
                }
            }
            // Final shape: the header section, then one section per location.
            items.addAll(sectionLists)

            adapter.sectionedItems = items
        }

        viewModel?.refreshingLiveData?.observe(this) { refreshing ->
            binding.refreshLayout.isRefreshing = refreshing
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()


        binding.emptyStateTitleTextView.setText(R.string.bond_sidekicks_empty_state_title)
        binding.emptyStateDescriptionTextView.setText(R.string.bond_sidekicks_empty_state_description)
        binding.linkSidekickButton.setText(R.string.link_bond_sidekick_button_text)
        binding.emptyStateLinkButton.setText(R.string.link_bond_sidekick_button_text)

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))

        // The refreshingLiveData observer drives the spinner, so stopping it depends on the
        // ViewModel.
        binding.refreshLayout.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel?.reloadSidekicks()
        }

        // This button and the one below log the same event and open the same screen.
        binding.emptyStateLinkButton.setOnClickListener {
            AnalyticsHelper.logLinkBondSidekickTapped()
            viewModel?.showLinkBondSidekickScreen(this)
        }
        binding.linkSidekickButton.setOnClickListener {
            AnalyticsHelper.logLinkBondSidekickTapped()
            viewModel?.showLinkBondSidekickScreen(this)
        }
    }

    private fun showRemoveDialog(sidekick: SidekickShard) {
        // Closes any remove dialog still showing before a new one replaces it.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.remove_bond_sidekick_title)
            .setMessage(R.string.remove_bond_sidekick_message)
            .setNegativeButton(R.string.remove) { _, _ ->
                AnalyticsHelper.logUnlinkBondSidekickTapped(sidekick.id)
                // Removal is by id. The Remove action sits on the negative button and Cancel on
                // the neutral one.
                viewModel?.removeSidekick(sidekick.id)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logUnlinkBondSidekickCancelTapped()
            }.show()
    }

    private fun showRenameDialog(sidekick: SidekickShard) {
        // Prefilled with the current name, or with the id if no name is set.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                R.string.rename_your_sidekick,
                sidekick.name ?: sidekick.id,
                getString(R.string.name),
                {
                    // Trims the input. Blank or null input falls back to the id, so "  Den "
                    // becomes "Den" and "   " becomes sidekick.id.
                    val name = it?.trim()?.nullIfBlank() ?: sidekick.id
                    viewModel?.onNameChanged(sidekick, name)
                },
                inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
            )
            .setTitle(R.string.sidekick_name)
            .show()
    }
}
