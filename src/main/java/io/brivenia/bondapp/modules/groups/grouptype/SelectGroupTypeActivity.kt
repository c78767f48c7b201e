/*
 * Shows the group-type step of the add-device flow as a flexbox list: a fixed header followed by
 * one selectable row per device type from SelectGroupTypeViewModel. Each deviceTypesLiveData
 * emission rebuilds the rows, shows the continue button once any type is selected and shows the
 * empty-state layout when there are no types. Taps on rows and on the continue button are passed
 * back to the view model.
 */
package io.brivenia.bondapp.modules.groups.grouptype

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.brivenia.bondapp.shared.extensions.nameResource
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.extensions.inflate
import kotlin.LazyThreadSafetyMode

class SelectGroupTypeActivity : AddDeviceActivity(Screens.SELECT_GROUP_TYPE) {

  lateinit var viewModel: SelectGroupTypeViewModel
  /**
   * NONE skips locking, so the binding must only be touched from the main thread.
   */
  private val binding by lazy(LazyThreadSafetyMode.NONE) {
    ActivityGenericListCollapsableBinding.inflate(layoutInflater)
  }

  private val adapter = CommonListAdapter()
  /**
   * Lazy because getString needs the activity's resources, which are not available while fields
   * are initialised.
   */
  private val headerSection by lazy {
    listOf(
      CommonListItem.Header(
        getString(R.string.select_group_type_header)
      )
    )
  }

  override var shouldShowExitConfirmation: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(binding.root)

    viewModel = getViewModel()

    setupView()
    registerObservers()

    // Runs last, once the list and observers are set up, to hand the launch intent to the view
    // model.
    viewModel.setupWithIntent(intent)
  }

  override fun registerObservers() {
    super.registerObservers()

    with(viewModel) {
      // Replaces all sections on each emission, header first; each row's click passes its type to
      // onTypeSelected.
      deviceTypesLiveData.observe(this@SelectGroupTypeActivity) { states: List<SelectGroupTypeViewModel.SelectableType> ->

        adapter.sectionedItems = (
          mutableListOf(
            headerSection,
            states.map { state ->
              CommonListItem.Selectable(
                getString(state.deviceType.nameResource),
                null,
                state.isSelected,
                ImageSource.DrawableResource(state.deviceType.iconImageResource),
                clickListener = { viewModel.onTypeSelected(state.deviceType) }
              )

            }
          )
        )

        binding.bottomButton.isVisible = states.any { it.isSelected }
        // An empty list leaves only the header on screen and reveals the empty-state layout filled
        // in prepareEmptyStateLayout.
        binding.emptyStateLayout.isVisible = states.isEmpty()
      }
    }
  }

  private fun setupView() {
    closeFlowOnBack = false
    setSupportActionBar(binding.toolbar)
    showBackButton()
    title = getString(R.string.group_type)

    with(binding.bottomButton) {
      text = getText(R.string.button_continue)
      setOnClickListener { viewModel.onContinueButtonTapped(this@SelectGroupTypeActivity) }
    }

    // Row direction lets the selectable items sit side by side and wrap onto new lines.
    binding.recyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
    binding.recyclerView.adapter = adapter
    binding.recyclerView.animateListChanges(false)
    binding.recyclerView.addItemDecoration(CommonItemDecoration(this))

    // Shows the header alone until the view model first emits.
    adapter.sectionedItems = mutableListOf(headerSection)

    prepareEmptyStateLayout()
  }

  private fun prepareEmptyStateLayout() {
    binding.emptyStateLayout.inflate(R.layout.part_groups_choose_type_empty, true)
  }

  companion object {
    /**
     * The intent carries no extras, so setupWithIntent receives it bare.
     */
    fun buildIntent(context: Context): Intent {
      return Intent(context, SelectGroupTypeActivity::class.java)
    }
  }
}
