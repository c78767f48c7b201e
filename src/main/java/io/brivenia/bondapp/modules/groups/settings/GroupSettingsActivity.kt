/*
 * Shows one group's settings as a sectioned list and handles renaming, opening its devices,
 * copying its ID and deleting it. onCreate hands the launch intent to the view model, wires the
 * toolbar and RecyclerView, then registers observers. Each emission of the view model's state
 * drives reloadList, which rebuilds every row and hands the sections to the adapter. Taps call
 * back into the view model or open a dialog. The delete menu item asks the view model, whose
 * confirmation LiveData then shows the dialog, and a GROUP_DELETED result from a child screen
 * closes this screen too.
 */
package io.brivenia.bondapp.modules.groups.settings

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.groups.base.GroupBaseActivity
import io.brivenia.bondapp.modules.groups.base.GroupsBaseViewModel
import io.brivenia.bondapp.modules.groups.logCancelDeleteGroupTapped
import io.brivenia.bondapp.modules.groups.logDeleteGroupConfirmedTapped
import io.brivenia.bondapp.modules.groups.logGroupDevicesTapped
import io.brivenia.bondapp.modules.groups.logRenameGroupTapped
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsAdapter
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.changeTextColor
import io.brivenia.bondapp.shared.extensions.copyToClipboard
import io.brivenia.bondapp.shared.extensions.statusRes
import io.brivenia.bondapp.shared.extensions.inputField
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.enums.OnlineStatus
import kotlin.LazyThreadSafetyMode
import io.brivenia.bondapp.shared.constants.ResultCodes

class GroupSettingsActivity : GroupBaseActivity(Screens.GROUP_SETTINGS) {

    /**
     * Built without synchronization; it is only read from lifecycle callbacks, which run on the UI
     * thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }
    /**
     * The first read of viewModel creates the instance, stores it in the inherited baseViewModel
     * so the base class shares the same object, then returns it cast back to
     * GroupSettingsViewModel.
     */
    private val viewModelInstance by lazy {
        baseViewModel =
            ViewModelProvider(this).get(GroupSettingsViewModel::class.java); baseViewModel as GroupSettingsViewModel
    }
    override val viewModel: GroupSettingsViewModel
        get() = viewModelInstance

    /**
     * Created with the activity but only attached to the RecyclerView in setupView.
     */
    private val adapter = SettingsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The intent built by buildIntent carries the group ID; it is passed on before any
        // observer is registered.
        viewModel.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass this result code on to the caller and close this screen as well
        if (resultCode == ResultCodes.GROUP_DELETED) {
            setResult(ResultCodes.GROUP_DELETED)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.group_settings_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs each time the menu is prepared, so the delete item is recolored red on every
        // redraw.
        menu?.findItem(R.id.delete_group)?.changeTextColor(Color.RED)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.delete_group) {
            viewModel.onDeleteGroupTapped()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    override fun registerObservers() {
        super.registerObservers()
        // Every state emission rebuilds the whole list rather than patching single rows.
        viewModel.stateLiveData.observe(this, Observer(::reloadList))
        viewModel.showDeleteConfirmationDialogLiveData.observe(
            this,
            Observer(::showDeleteConfirmationDialog)
        )
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.group_settings)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    }

    private fun showNameDialog(groupShadow: GroupShadow) {
        // Any open dialog is dismissed first, so at most one dialog is tracked in baseDialog.
        baseDialog?.dismiss()
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                R.string.rename_your_group,
                groupShadow.name,
                getString(R.string.name),
                { s ->
                    AnalyticsHelper.logRenameGroupTapped(groupShadow.id)
                    // Input is trimmed and blank names are dropped. For example, "  Kitchen "
                    // renames to "Kitchen", while "   " becomes empty and no rename is requested.
                    // The rename analytics event above is logged even then.
                    s?.trim()?.toString()?.let {
                        if (it.isNotBlank()) {
                            AnalyticsHelper.logOKTapped()
                            viewModel.onRenameGroupRequested(groupShadow, it)
                        }
                    }
                },
                { AnalyticsHelper.logCancelTapped() }
            )
            .setTitle(R.string.group_name)
            .show()
    }

    private fun showDeleteConfirmationDialog(groupShadow: GroupShadow) {
        baseDialog?.dismiss()
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.delete_group_dialog_title)
            .setMessage(R.string.delete_group_dialog_message)
            .setNegativeButton(R.string.delete) { _, _ ->
                AnalyticsHelper.logDeleteGroupConfirmedTapped(groupShadow.id)
                // The activity itself is passed along with the group for the view model to use.
                viewModel.onDeleteGroupConfirmationTapped(groupShadow, this)
            }
            .setNeutralButton(R.string.cancel) { _, _ -> AnalyticsHelper.logCancelDeleteGroupTapped() }
            .show()
    }

    private fun reloadList(state: GroupsBaseViewModel.State) {
        val sections = ArrayList<List<CommonListItem>>()
        // Syncing takes precedence over the group's own status. Otherwise the status resource
        // comes from the online status, and a missing shadow or status falls back to offline. For
        // example, isSyncing false with a null groupShadow yields R.string.offline.
        val connectionStatRes =
            if (state.isSyncing) R.string.syncing else state.groupShadow?.onlineStatus?.statusRes
                ?: R.string.offline
        sections.add(
            arrayListOf(
                CommonListItem.ConnectionStatus(
                    getString(R.string.status),
                    value = getString(connectionStatRes),
                    isLoading = state.isSyncing,
                    onlineStatus = state.groupShadow?.onlineStatus ?: OnlineStatus.OFFLINE
                )
            )
        )

        // The shadow may still be null here. The rows are then built with null values, and their
        // tap handlers do nothing.
        val settings = state.groupShadow
        sections.add(
            arrayListOf(
                CommonListItem.Routing(
                    getString(R.string.name),
                    settings?.name,
                    "group_name"
                ) {
                    settings?.let {
                        AnalyticsHelper.logNameTapped()
                        showNameDialog(it)
                    }
                },
                CommonListItem.Routing(
                    getString(R.string.devices),
                    settings?.deviceIDs?.size?.toString(),
                    "devices_count"
                ) {
                    settings?.let {
                        AnalyticsHelper.logGroupDevicesTapped(it.id)
                        viewModel.onGroupDevicesTapped(it, this)
                    }
                },
                CommonListItem.Info(
                    getString(R.string.group_id),
                    settings?.id
                ) {
                    // Copying happens only when an ID exists. The clipboard entry is labelled
                    // "Group ID" and a snackbar confirms it.
                    settings?.id?.let { groupId ->
                        AnalyticsHelper.logBondIDCopyTapped()
                        copyToClipboard("Group ID", groupId)
                        showMessageInSnackbar(getString(R.string.group_id_copied_to_clipboard))
                    }
                }
            )
        )

        // Assigning the two sections replaces everything the adapter showed before.
        adapter.sectionedItems = sections
    }

    companion object {
        /**
         * The only shown way to build this screen's intent: the group ID is put under the
         * "group_id" extra.
         */
        fun buildIntent(context: Context, groupID: String): Intent {
            return Intent(context, GroupSettingsActivity::class.java).apply {
                putExtra("group_id", groupID)
            }
        }
    }
}
