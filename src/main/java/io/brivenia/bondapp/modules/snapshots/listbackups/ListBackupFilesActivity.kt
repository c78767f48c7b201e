/*
 * Shows a bond's backup snapshots as a sectioned list and lets the user create, restore or delete
 * them through the view model. onCreate builds the view model from the launch intent, then sets up
 * views and observers. Each onResume starts a refresh, and every content emission is stored in
 * listContent and drawn by refreshRecyclerView. That method rebuilds the whole list from
 * listContent plus two expansion flags; header callbacks and the FAB flip those flags and rebuild
 * again. Tapping or long-pressing a snapshot row opens a confirmation dialog, and only one dialog
 * is referenced at a time.
 */
package io.brivenia.bondapp.modules.snapshots.listbackups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityListBackupFilesBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.snapshots.logDeleteBackupConfirmedTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.readableDate
import io.brivenia.bondapp.shared.extensions.timeAgo
import java.util.Date
import brivenia.io.bondcommons.dataclasses.BondSnapshot

class ListBackupFilesActivity : BaseActivity(Screens.LIST_BACKUP_FILES) {

    companion object {
        /**
         * Key under which buildIntent attaches the bond ID to the launch intent.
         */
        private const val EXTRA_BOND_ID: String = "bond_id"

        /**
         * Builds the intent that starts this screen for bondID; onCreate hands that same intent to
         * the view model.
         */
        fun buildIntent(context: Context, bondID: String): Intent {
            return Intent(context, ListBackupFilesActivity::class.java).apply {
                putExtra(EXTRA_BOND_ID, bondID)
            }
        }
    }

    /**
     * Unsynchronized lazy, since the binding is first inflated in onCreate and then used from
     * lifecycle, listener and observer callbacks.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityListBackupFilesBinding.inflate(layoutInflater) }
    /**
     * Null until onCreate; every use goes through ?. so an earlier call does nothing.
     */
    private var viewModel: ListBackupFilesViewModel? = null

    private val adapter = CommonListAdapter()

    /**
     * Both sections start collapsed, and the flags survive content reloads, so an opened section
     * stays open after a refresh.
     */
    private var isExistingBackupsSectionExpanded = false
    private var isOtherBackupsSectionExpanded = false
    /**
     * Latest content from the view model; while null, refreshRecyclerView draws only the main
     * header.
     */
    private var listContent: BackupListContent? = null

    /**
     * Current confirmation dialog, dismissed before a new one is built.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Scoped to this activity through ViewModelProvider, so it outlives configuration changes;
        // the same instance is also stored as baseViewModel.
        viewModel = ViewModelProvider(this)[ListBackupFilesViewModel::class.java]
            .also { this.baseViewModel = it }
        // Runs before observers are registered and before onResume's first refresh.
        viewModel?.setupWithIntent(intent, this)

        setupView()
        registerObservers()


    }

    override fun onResume() {
        super.onResume()
        // The spinner is set on each resume and cleared at the end of refreshRecyclerView, which
        // can also run earlier from a header toggle.
        binding.refreshLayout.isRefreshing = true
        viewModel?.refreshData(activity = this@ListBackupFilesActivity)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.backup_and_restore)

        binding.recyclerView.apply {
            adapter = this@ListBackupFilesActivity.adapter
            addItemDecoration(CommonItemDecoration(this@ListBackupFilesActivity))
            animateListChanges(false)
        }

        // Creating a backup also expands the existing-backups section, which only appears when
        // this bond has snapshots; the list is rebuilt only if the section was collapsed.
        binding.fab.setOnClickListener {
            viewModel?.onCreateBackupTapped(this)
            if (!isExistingBackupsSectionExpanded) {
                isExistingBackupsSectionExpanded = true
                refreshRecyclerView()
            }
        }

        // Pull-to-refresh asks for the same reload as onResume; the spinner clears when
        // refreshRecyclerView next runs.
        binding.refreshLayout.setOnRefreshListener { viewModel?.refreshData(this) }
    }

    override fun registerObservers() {
        super.registerObservers()

        // Each emission replaces listContent and rebuilds every section from scratch.
        viewModel?.contentLiveData?.observe(this) {
            listContent = it
            refreshRecyclerView()
        }
    }

    /**
     * Rebuild the sectioned list every time the content or a section's expanded state changes.
     */
    private fun refreshRecyclerView() {
        // Each inner list is one adapter section, added in display order: main header, this bond's
        // header and rows, then the other bonds' header and rows.
        val sectionedList = mutableListOf<List<CommonListItem>>()

        // Main header
        sectionedList.add(
            arrayListOf(
                CommonListItem.Header(title = getText(R.string.snapshot_list_title))
            )
        )

        // Section: This bond.
        listContent?.let { content ->
            if (content.thisBondSnapshots.isNotEmpty()) {
                // The header's callback saves the new expanded state and rebuilds, so toggling it
                // adds or removes the rows section below it.
                sectionedList.add(
                    arrayListOf(
                        CommonListItem.ExpandableHeader(
                            title = getString(R.string.restore_from_existing_backup),
                            subtitle = listContent?.thisBondTitle
                                ?: getString(R.string.this_bond),
                            isExpanded = isExistingBackupsSectionExpanded,
                            callback = { isExpanded ->
                                isExistingBackupsSectionExpanded = isExpanded
                                refreshRecyclerView()
                            }
                        )
                    )
                )

                // Only add the group list if needed.
                if (isExistingBackupsSectionExpanded) {
                    // One Info row per snapshot, in the order the content lists them.
                    sectionedList.add(content.thisBondSnapshots.map { bondSnapshot ->
                        makeItemFromSnapshot(bondSnapshot)
                    })
                }
            }
        }

        // Section: Other bond(s).
        listContent?.let { content ->
            if (content.showOtherBondsSection) {
                // Shown whenever the flag is set, even if otherBondSnapshots is empty; expanding
                // it then adds an empty section.
                sectionedList.add(
                    arrayListOf(
                        CommonListItem.ExpandableHeader(
                            title = getString(R.string.other_backups),
                            subtitle = getString(R.string.other_backups_subtitle),
                            isExpanded = isOtherBackupsSectionExpanded,
                            callback = { isExpanded ->
                                isOtherBackupsSectionExpanded = isExpanded
                                refreshRecyclerView()
                            }
                        )
                    )
                )

                if (isOtherBackupsSectionExpanded) {
                    listContent?.let { content ->
                        val list = mutableListOf<CommonListItem>()
                        // Flattens the map into one section. For example, {A: [s1, s2], B: [s3]}
                        // gives A, s1, s2, B, s3, following the map's iteration order.
                        content.otherBondSnapshots.forEach { (bondName, snapshots) ->
                            list.add(CommonListItem.SectionTitle(title = bondName))
                            list.addAll(snapshots.map { makeItemFromSnapshot(it) })
                        }
                        sectionedList.add(list)
                    }
                }
            }
        }

        // A freshly built list is assigned on every call rather than the old one being changed.
        adapter.sectionedItems = sectionedList
        // The spinner is cleared here even when a toggle or the FAB, and not a reload, triggered
        // the rebuild.
        binding.refreshLayout.isRefreshing = false
    }

    private fun makeItemFromSnapshot(bondSnapshot: BondSnapshot): CommonListItem {
        // The title is the snapshot's readable date and the value is its age relative to now; a
        // tap offers restore and a long press offers delete.
        return CommonListItem.Info(
            title = bondSnapshot.readableDate,
            value = Date(bondSnapshot.timestamp).timeAgo(context = this@ListBackupFilesActivity),
            onLongPress = { showDeleteDialog(snapshot = bondSnapshot) },
            onTapped = { showRestoreDialog(snapshot = bondSnapshot) }
        )
    }

    private fun showDeleteDialog(snapshot: BondSnapshot) {
        // Dismissing the previous dialog keeps at most one confirmation dialog on screen.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.delete_backup_file)
            .setMessage(R.string.are_you_sure_delete_backup)
            .setNegativeButton(R.string.delete) { _, _ ->

                // Analytics
                AnalyticsHelper.logDeleteBackupConfirmedTapped(snapshot.bondID)

                // Runs after the delete event is logged with the snapshot's bond ID; cancel only
                // logs analytics.
                viewModel?.deleteSnapshot(activity = this@ListBackupFilesActivity, snapshot)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                // Analytics
                AnalyticsHelper.logCancelTapped()
            }
            .show()
    }

    private fun showRestoreDialog(snapshot: BondSnapshot) {
        dialog?.dismiss()
        // Follows the same one-dialog rule as showDeleteDialog. Confirming hands the snapshot to
        // the view model together with this activity.
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.restore_backup)
            .setMessage(R.string.are_you_sure_restore_backup)
            .setNegativeButton(R.string.restore) { _, _ ->
                viewModel?.onRestoreBackupConfirmed(this, snapshot)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                // Analytics
                AnalyticsHelper.logCancelTapped()
            }
            .show()
    }

}
