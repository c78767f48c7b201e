/*
 * Shows the sidekick addresses linked to one remote and lets the user link, override or unlink
 * them. onCreate inflates the layout and fetches ManageSidekicksViewModel, which it also hands to
 * BaseActivity as baseViewModel. It then wires the views and observers and only after that passes
 * the launch intent to the view model, so the observers are in place before any data is requested.
 * Three LiveData streams drive the screen: remote info builds the sectioned list, override
 * requests open a confirmation dialog, and the refreshing flag drives the pull-to-refresh spinner.
 * A single dialog field is shared, so at most one dialog is open at a time.
 */
package io.brivenia.bondapp.modules.remote.settings.sidekick.manage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityManageSidekicksBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter.PairedRemotesAdapter
import io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter.RemoteAddressListItem
import io.brivenia.bondapp.modules.remote.settings.sidekick.logLinkSidekickTapped
import io.brivenia.bondapp.modules.remote.settings.sidekick.logOverrideSidekickCancelTapped
import io.brivenia.bondapp.modules.remote.settings.sidekick.logOverrideSidekickYesTapped
import io.brivenia.bondapp.modules.remote.settings.sidekick.logUnlinkSidekickCancelTapped
import io.brivenia.bondapp.modules.remote.settings.sidekick.logUnlinkSidekickTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.getQuantityText
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.pokos.ImageSource
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy
import java.util.Locale

class ManageSidekicksActivity : BaseActivity(Screens.MANAGE_SIDEKICKS) {

  companion object {
    /**
     * Puts the bond and device IDs into the intent as extras under "bond_id" and "device_id";
     * whatever reads the intent must use the same keys.
     */
    fun buildIntent(
      context: Context,
      bondID: String,
      deviceID: String,
    ): Intent {
      return Intent(context, ManageSidekicksActivity::class.java).apply {
        putExtra("bond_id", bondID)
        putExtra("device_id", deviceID)
      }
    }
  }

  /**
   * The binding is created lazily without synchronization, since it is only read from lifecycle
   * callbacks and view listeners on the UI thread.
   */
  private val binding: ActivityManageSidekicksBinding by lazy(LazyThreadSafetyMode.NONE) {
    ActivityManageSidekicksBinding.inflate(layoutInflater)
  }

  private val adapter = PairedRemotesAdapter()
  private var dialog: AlertDialog? = null

  private var viewModel: ManageSidekicksViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)
    with(ViewModelProvider(this)[ManageSidekicksViewModel::class.java]) {
      baseViewModel = this
      viewModel = this
    }
    setupView()
    registerObservers()
    viewModel?.setupWithIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    // Reloading on every resume keeps the list current whenever the activity comes back to the
    // foreground.
    viewModel?.refreshAddresses()
  }

  override fun registerObservers() {
    super.registerObservers()
    viewModel?.remoteInfoLiveData?.observe(this) {
      // A null address list counts as empty. Each address becomes a row, and tapping that row
      // opens the remove dialog for that address.
      val sidekicks = (it.sidekickAddresses ?: emptyList()).map { item ->
        RemoteAddressListItem.SidekickItem(item) { sidekickAddress ->
          showRemoveDialog(sidekickAddress)
        }
      }
      // The bottom link button appears only when there is at least one sidekick; the empty state
      // has its own link button.
      binding.emptyStateView.isVisible = sidekicks.isEmpty()
      binding.recyclerView.isVisible = sidekicks.isNotEmpty()
      binding.linkSidekickButton.isVisible = sidekicks.isNotEmpty()
      // A missing slot count defaults to 1 and is used only for the header. It both picks the
      // plural form and fills the format argument, so with 3 slots the plural for 3 is shown with
      // 3 in the text.
      val maxNumberOfSidekicks = it.slots ?: 1
      val items = mutableListOf<List<CommonListItem>>().apply {
        add(
          listOf(
            CommonListItem.Header(
              resources.getQuantityText(
                R.plurals.linked_sidekicks_header,
                maxNumberOfSidekicks,
                maxNumberOfSidekicks
              )
            )
          )
        )
        // groupBy keeps the order in which each sidekick id first appears. Every id gets its own
        // section, with a title and icon followed by its rows sorted by channel.
        sidekicks.groupBy { item -> item.sidekick.id }
          .map { (id, sidekicks) ->
            mutableListOf<CommonListItem>().apply {
              add(CommonListItem.SectionTitle(id, ImageSource.DrawableResource(R.drawable.ic_sidekick)))
              addAll(
                sidekicks.sortedNaturalOrderBy { item -> item.sidekick.channel }
              )
            }
          }
          .forEach {
            add(it)
          }
      }
      // The first section always holds only the header, and each sidekick section follows it.
      adapter.sectionedItems = items
    }
    // Every emission opens the override dialog for the address it carries.
    viewModel?.remoteToOverrideLiveData?.observe(this) { address ->
      showOverrideDialog(address)
    }
    viewModel?.refreshingLiveData?.observe(this) { isRefreshing ->
      binding.refreshLayout.isRefreshing = isRefreshing
    }
  }

  private fun setupView() {
    binding.apply {
      setSupportActionBar(toolbar)
      showBackButton()
      recyclerView.adapter = adapter
      recyclerView.addItemDecoration(CommonItemDecoration(this@ManageSidekicksActivity))
      refreshLayout.setOnRefreshListener {
        AnalyticsHelper.logPullToRefreshTriggered()
        viewModel?.refreshAddresses()
      }
      linkSidekickButton.setOnClickListener {
        AnalyticsHelper.logLinkSidekickTapped()
        viewModel?.showAssociateSidekickScreen(
          this@ManageSidekicksActivity,
          false
        )
      }
      emptyStateLinkButton.setOnClickListener {
        AnalyticsHelper.logLinkSidekickTapped()
        viewModel?.showAssociateSidekickScreen(
          this@ManageSidekicksActivity,
          false
        )
      }
    }
  }

  private fun showRemoveDialog(address: String) {
    // Dismissing first means the earlier dialog is not left on screen and the field always refers
    // to the visible one.
    dialog?.dismiss()
    dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
      .setTitle(R.string.remove_remote_address_title)
      .setMessage(R.string.remove_remote_address_message)
      .setNegativeButton(R.string.forget) { _, _ ->
        AnalyticsHelper.logUnlinkSidekickTapped(address)
        // The forget action sits on the negative button and cancel on the neutral one; the dialog
        // has no positive button.
        viewModel?.forgetRemote(address)
      }
      .setNeutralButton(R.string.cancel) { _, _ ->
        AnalyticsHelper.logUnlinkSidekickCancelTapped()
      }
      .show()
  }

  private fun showOverrideDialog(address: String) {
    dialog?.dismiss()
    dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
      .setTitle(R.string.override_remote_title)
      .setMessage(
        getText(
          R.string.override_sidekick_description,
          address.uppercase(Locale.getDefault())
        )
      )
      .setNegativeButton(R.string.yes) { _, _ ->
        AnalyticsHelper.logOverrideSidekickYesTapped(address)
        // Confirming an override passes true, while both link buttons pass false.
        viewModel?.showAssociateSidekickScreen(this@ManageSidekicksActivity, true)
      }
      .setNeutralButton(R.string.cancel) { _, _ ->
        AnalyticsHelper.logOverrideSidekickCancelTapped()
      }
      .show()
  }
}
