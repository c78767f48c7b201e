/*
 * Shows one user integration as a list: a header with a learn-more link, then one toggle row per
 * technology integration, and a Done button. The intent carries the integration as JSON plus two
 * flags, and onCreate hands it to the view model. Each state emission rebuilds the whole list and
 * sets the refresh spinner and Done visibility. Data is refreshed on every resume. Toggles, row
 * taps, the header link and Done are all forwarded to the view model with this activity as
 * context.
 */
package io.brivenia.bondapp.modules.integrations.technologyintegrationdetails

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBottomButtonBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dashboardIcon
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.extensions.statusLabel
import io.brivenia.bondapp.shared.pokos.ImageSource

import kotlin.LazyThreadSafetyMode

import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

class TechnologyIntegrationDetailsActivity : BaseActivity(Screens.TECHNOLOGY_INTEGRATION_DETAILS) {
  //region Companion Object
  companion object {
    fun buildIntent(
      context: Context,
      userIntegration: UserIntegration,
      isSetupFlow: Boolean = false,
      isHiddenInOthers: Boolean = false
    ): Intent {
      return Intent(
        context, TechnologyIntegrationDetailsActivity::class.java
      ).apply {
        // These extra keys are the contract with whatever reads the intent, so renaming one here
        // needs the same change where it is read.
        putExtra("user_integration", userIntegration.toJsonString())
        putExtra("is_setup_flow", isSetupFlow)
        putExtra("is_hidden_in_others", isHiddenInOthers)
      }
    }
  }//endregion

  // region Field Declarations
  private val binding by lazy(LazyThreadSafetyMode.NONE) {
    ActivityGenericListBottomButtonBinding.inflate(layoutInflater)
  }
  private val adapter = CommonListAdapter()
  private var viewModel: TechnologyIntegrationDetailsViewModel? = null

  /**
   * Assigned in onCreate before any list is built; buildItems reads it for the header, and reading
   * it before assignment would throw.
   */
  private lateinit var linkCallback: () -> Unit
  //endregion

  // region View Initialization
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)
    linkCallback = {
      viewModel?.openIntegrationLeanMore(this)
    }
    // Must be set before setupView and registerObservers, because both use it through safe calls;
    // if it were still null, the observer would silently never attach.
    viewModel =
      ViewModelProvider(this).get(TechnologyIntegrationDetailsViewModel::class.java).also {
        baseViewModel = it
      }
    setupView()
    registerObservers()
    // Runs last, after the observer is registered.
    viewModel?.setupWithIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    // Also runs on first display right after onCreate, so a refresh follows the intent setup.
    viewModel?.refreshData()
  }

  override fun registerObservers() {
    super.registerObservers()
    viewModel?.stateLiveData?.observe(this) { state ->
      adapter.sectionedItems = listOf(buildItems(state))
      binding.swipeRefreshLayout.isRefreshing = state.refreshing
      binding.bottomButton.isVisible = state.showDone
    }
  }

  private fun setupView() {
    setSupportActionBar(binding.toolbar)
    showBackButton()
    binding.recyclerView.adapter = adapter
    binding.bottomButton.apply {
      // Starts hidden and is shown only when the state's showDone flag is true.
      isVisible = false
      setText(getText(R.string.done))
      setOnClickListener {
        AnalyticsHelper.logDoneTapped()
        viewModel?.doneTapped(this@TechnologyIntegrationDetailsActivity)
      }
    }
  }
  //endregion

  // region Other Functions
  private fun buildItems(state: TechnologyIntegrationDetailsViewModel.State): List<CommonListItem> {
    val items = mutableListOf<CommonListItem>()
    // Setting the title here is a side effect of building the list; a null name also skips the
    // header.
    this.title = state.integrationName

    state.integrationName?.let {
      val header = getText(R.string.integrations_details_header, it)
      header?.let {
        items += CommonListItem.Header(
          title = header, linkCallback = linkCallback,
        )
      }
    }

    // map is used only to append to items. A null list leaves just the header. Rows are sorted by
    // name, and a row with no name falls back to its bondID as the title.
    state.techIntegrations?.sortedNaturalOrderBy { it.name }?.map { techIntegration ->
      items += CommonListItem.Toggle(
        title = techIntegration.name ?: techIntegration.bondID,
        description = techIntegration.statusLabel(this@TechnologyIntegrationDetailsActivity),
        state = techIntegration.enabled,
        listener = CommonListItem.Toggle.Listener(
          onToggleChanged = { isSwitched ->
            viewModel?.changeIntegration(techIntegration, isSwitched, this@TechnologyIntegrationDetailsActivity)
          }
        ),
        iconImage = ImageSource.DrawableResource(
          BondType.fromSerial(techIntegration.bondID)?.dashboardIcon ?: R.drawable.ic_bond
        )
      ) {
        // This trailing lambda handles a tap on the row itself, separate from flipping the switch.
        viewModel?.openTechIntegrationEndpoint(techIntegration, this@TechnologyIntegrationDetailsActivity)
      }
    }
    return items
  }
  //endregion
}
