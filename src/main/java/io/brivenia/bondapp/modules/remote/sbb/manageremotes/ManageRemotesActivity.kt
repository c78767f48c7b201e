/*
 * Shows the paired remote addresses for one Bond, identified by the "bond_id" extra, and lets the
 * user refresh the list, forget an address, learn a new remote or restore the factory remote.
 * onCreate builds the views and subscribes to the view model's LiveData before handing it the
 * intent. Every user action is forwarded to the view model, which sends new remote info back
 * through remoteInfoLiveData to rebuild the sectioned adapter. All three confirmation dialogs
 * share one dialog field, so opening one dismisses whichever was showing.
 */
package io.brivenia.bondapp.modules.remote.sbb.manageremotes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityManageRemotesBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter.PairedRemotesAdapter
import io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter.RemoteAddressListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.getText
import java.util.Locale
import kotlin.LazyThreadSafetyMode

class ManageRemotesActivity : BaseActivity(Screens.MANAGE_REMOTES) {

    companion object {
        /**
         * The "bond_id" key must match the one ManageRemotesViewModel.setupWithIntent reads, or
         * the screen asks to close itself.
         */
        fun buildIntent(context: Context, bondID: String): Intent {
            return Intent(context, ManageRemotesActivity::class.java).apply {
                putExtra("bond_id", bondID)
            }
        }
    }

    /**
     * The same instance as baseViewModel, kept with its concrete type; it is null until onCreate
     * assigns it.
     */
    private var viewModel: ManageRemotesViewModel? = null
    /**
     * Inflated lazily without locking because it is only touched on the main thread; the first
     * access is setContentView in onCreate.
     */
    private val binding: ActivityManageRemotesBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityManageRemotesBinding.inflate(layoutInflater)
    }
    /**
     * Holds the confirmation dialog that is currently open, so each show method can dismiss it
     * before opening another.
     */
    private var dialog: AlertDialog? = null
    private var adapter = PairedRemotesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // The instance is stored in the base field and cast back below, so both references point
        // at one view model.
        baseViewModel = ViewModelProvider(this).get(ManageRemotesViewModel::class.java)
        viewModel = baseViewModel as ManageRemotesViewModel

        // The views and observers are ready before the view model reads the intent and starts
        // publishing values.
        setupView()
        registerObservers()

        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, including the first one after onCreate and each return from
        // the learn screen, so the list is reloaded each time.
        viewModel?.refreshAddresses()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.manage_remotes_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Returns true to mark the item as handled; any other item goes to the base class.
            R.id.restore_factory_remote -> {
                showRestoreFactoryDialog()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        with(viewModel) {
            // Each emission rebuilds the whole list as two sections: one header and the address
            // rows.
            this?.remoteInfoLiveData?.observe(this@ManageRemotesActivity) { remoteInfo ->

                val remotesString = resources.getQuantityString(R.plurals.paired_remotes_header,
                    remoteInfo.slots ?: 1, remoteInfo.slots ?: 1)

                val pairedRemotesHeader = listOf(CommonListItem.Header(remotesString))

                // This parses as (size ?: 0) > 1 because elvis binds tighter than comparison, so
                // rows get true only when two or more addresses exist; for example, one address
                // gives false, and null addresses give 0 and then false.
                val isEnabled = remoteInfo.addresses?.size ?: 0 > 1

                val remoteItems = remoteInfo.addresses?.map {
                    // Each row's callback receives its address text and opens the forget
                    // confirmation for it.
                    RemoteAddressListItem.AddressItem(it, isEnabled) { text ->
                        showRemoveDialog(text)
                    }
                } ?: listOf()

                adapter.sectionedItems = listOf(pairedRemotesHeader, remoteItems)
            }

            // This fires when the user asks to learn a remote while every slot is used, and it
            // carries the address to replace.
            this?.remoteToOverrideLiveData?.observe(this@ManageRemotesActivity) { remote ->
                showOverrideDialog(remote)
            }

            this?.refreshingLiveData?.observe(this@ManageRemotesActivity) { isRefreshing ->
                binding.refreshLayout.isRefreshing = isRefreshing
            }
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))

        // The spinner is switched off through refreshingLiveData once the fetch succeeds or fails.
        binding.refreshLayout.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel?.refreshAddresses()
        }

        binding.linkSidekickButton.setOnClickListener {
            AnalyticsHelper.logLearnNewRemoteTapped()
            // Passing false lets the view model show the override dialog instead of opening the
            // learn screen when all slots are full.
            viewModel?.showLearnNewRemoteScreen(this, false)
        }
    }

    private fun showRemoveDialog(address: String) {
        // Any open dialog is replaced, so only one confirmation shows at a time.
        dialog?.dismiss()

        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).apply {
            setTitle(R.string.remove_remote_address_title)
            setMessage(R.string.remove_remote_address_message)
            setNegativeButton(R.string.forget) { _, _ ->
                AnalyticsHelper.logForgetRemoteYesTapped(address)
                // The removal result comes back through remoteInfoLiveData, which rebuilds the
                // list.
                viewModel?.removeRemote(address)
            }
            setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logForgetRemoteCancelTapped()
            }
        }.show()
    }

    private fun showOverrideDialog(address: String) {
        dialog?.dismiss()

        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).apply {
            setTitle(R.string.override_remote_title)
            // The address is upper-cased with the default locale before it is placed in the
            // message.
            setMessage(this@ManageRemotesActivity.getText(R.string.override_remote_description, address.uppercase(Locale.getDefault())))
            setNegativeButton(R.string.yes) { _, _ ->
                AnalyticsHelper.logOverrideRemoteYesTapped(address)
                // Passing true skips the slot-limit check, so the learn screen opens even when
                // every slot is used.
                viewModel?.showLearnNewRemoteScreen(this@ManageRemotesActivity, true)
            }
            setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logOverrideRemoteCancelTapped()
            }
        }.show()
    }

    private fun showRestoreFactoryDialog() {
        dialog?.dismiss()

        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).apply {
            setTitle(R.string.restore_factory_remote)
            setMessage(R.string.restore_factory_remote_dialog_message)
            setNegativeButton(R.string.yes) { _, _ ->
                AnalyticsHelper.logRestoreFactoryRemoteYesTapped()
                // The reset result arrives through remoteInfoLiveData, just as a removal does.
                viewModel?.restoreFactoryRemote()
            }
            setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logRestoreFactoryRemoteCancelTapped()
            }
        }.show()
    }
}
