/*
 * Shows a selectable list of Graber motors found by a scan and lets the user pick one before
 * continuing the add-device flow. The activity hands the launch intent to
 * GraberDiscoveryViewModel, wires the toolbar, list and buttons, then observes the view model's
 * LiveData. Scan state, motor list and selected MAC all feed one renderState pass, which rebuilds
 * the overlay and list from their current values together. Taps go back to the view model.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.graber

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGraberDiscoveryBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.setCollapsible
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader

/**
 * Scans for Graber motors and lets the user select one to add.
 */
class GraberDiscoveryActivity : AddDeviceActivity(Screens.GRABER_DISCOVERY) {

  /**
   * Inflated on first access, which happens in setContentView; NONE is used because it is only
   * touched on the main thread.
   */
  private val binding by lazy(LazyThreadSafetyMode.NONE) {
    ActivityGraberDiscoveryBinding.inflate(layoutInflater)
  }
  private val adapter = CommonListAdapter()

  /**
   * Null until onCreate assigns it, so observers and click handlers reach it through safe calls.
   */
  private var viewModel: GraberDiscoveryViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)
    viewModel = getViewModel<GraberDiscoveryViewModel>()
    // The intent is handed over before observers exist, and onViewAppeared is called only after
    // registerObservers has run.
    viewModel?.setupWithIntent(intent)
    setupView()
    registerObservers()
    viewModel?.onViewAppeared()
  }

  override fun onResume() {
    super.onResume()
    viewModel?.onResume()
  }

  override fun onPause() {
    super.onPause()
    viewModel?.onPause()
  }

  private fun setupView() {
    setSupportActionBar(binding.toolbar)
    title = getString(R.string.graber_select_device_title)
    showBackAsClose = closeFlowOnBack
    showBackButton()
    binding.appBar.setCollapsible(false)

    binding.recyclerView.layoutManager = LinearLayoutManager(this)
    binding.recyclerView.adapter = adapter
    binding.recyclerView.addItemDecoration(CommonItemDecoration(this))

    binding.retryButton.setOnClickListener { viewModel?.onRescanTapped() }
    binding.continueButton.setOnClickListener { viewModel?.onContinueTapped(this) }
  }

  override fun registerObservers() {
    super.registerObservers()
    viewModel?.deviceAssetsProfileLiveData?.observe(this) { profile ->
      ImageLoader.loadImage(
        binding.deviceImageView,
        profile.images?.banner?.asImageLoadable(),
        R.drawable.banner_shades,
      )
    }
    // These three observers all trigger the same full render, since renderState reads every value
    // again rather than using the one that changed.
    viewModel?.scanStateLiveData?.observe(this) { renderState() }
    viewModel?.motorsLiveData?.observe(this) { renderState() }
    viewModel?.selectedMacLiveData?.observe(this) { renderState() }
    // A null value hides the button, just as false does.
    viewModel?.continueEnabledLiveData?.observe(this) { enabled ->
      binding.continueButton.isVisible = enabled == true
    }
  }

  private fun renderState() {
    val vm = viewModel ?: return
    // Before the first emission, a missing scan state counts as IDLE and a missing motor list
    // counts as empty.
    val scanState = vm.scanStateLiveData.value ?: GraberDiscoveryViewModel.ScanState.IDLE
    val motors = vm.motorsLiveData.value.orEmpty()
    val selectedMac = vm.selectedMacLiveData.value
    // The view model chooses the overlay, spinner, retry affordance and label text from the scan
    // state and whether any motors exist.
    val render = vm.renderFor(scanState, hasMotors = motors.isNotEmpty())

    // The list and the empty-state overlay are never visible at the same time.
    binding.recyclerView.isVisible = !render.showOverlay
    binding.emptyStateView.isVisible = render.showOverlay
    binding.loadingSpinner.isVisible = render.showSpinner
    binding.emptyStateIconImageView.isVisible = render.showAffordance
    binding.retryButton.isVisible = render.showAffordance
    binding.emptyStateLabel.text = getString(render.emptyLabelRes)

    // A row is marked selected when its MAC equals selectedMac. Tapping the row selects that
    // motor, and the action button asks the view model to identify it.
    val items = motors.map { motor ->
      CommonListItem.SelectableWithAction(
        uniqueID = motor.mac,
        title = motor.displayName,
        isSelected = motor.mac == selectedMac,
        actionTitle = getString(R.string.graber_identify),
        onActionClicked = { viewModel?.onIdentifyTapped(motor.mac) },
        clickListener = { viewModel?.onMotorSelected(motor.mac) },
      )
    }
    // All motors go into a single section.
    adapter.sectionedItems = listOf(items)
  }

  companion object {
    fun buildIntent(
      context: Context,
      flowData: DeviceAddFlowData,
      closeFlowOnBack: Boolean,
    ): Intent =
      Intent(context, GraberDiscoveryActivity::class.java).apply {
        // The flow data travels as a JSON string, and the back-button mode travels as a boolean,
        // under fixed keys.
        putExtra("device_add_flow_data", flowData.toJsonString())
        putExtra("close_flow_on_back", closeFlowOnBack)
      }
  }
}
