/*
 * Shows a yes/no choice in the add-device flow and passes each tap to CheckSmartDeviceViewModel
 * after logging an analytics event. onCreate inflates the layout and sets up the toolbar. It then
 * gets the view model and gives it the launching Intent before attaching the click listeners.
 * buildIntent serialises the flow data into the extra that the view model reads back.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.checksmartdevice

import android.content.Context
import android.content.Intent
import android.os.Bundle

import io.brivenia.bondapp.databinding.ActivityCheckSmartDeviceBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import kotlin.LazyThreadSafetyMode

/**
 * Screen to ask the user if they have a smart device.
 */
class CheckSmartDeviceActivity : AddDeviceActivity(Screens.SBB_CHECK_SMART_DEVICE) {

  /**
   * The binding is inflated on first access in onCreate, and NONE skips locking.
   */
  private val binding: ActivityCheckSmartDeviceBinding
      by lazy(LazyThreadSafetyMode.NONE) { ActivityCheckSmartDeviceBinding.inflate(layoutInflater) }
  private var viewModel: CheckSmartDeviceViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)

    setSupportActionBar(binding.toolbar)
    showBackButton()
    setAppBarStyle(false)

    viewModel = getViewModel<CheckSmartDeviceViewModel>()
    // This must run before any tap, because it loads the flow data that both click handlers
    // change. It may also jump straight to the next screen on its own.
    viewModel?.setupWithIntent(intent, this)

    binding.yesCardView.setOnClickListener {
      AnalyticsHelper.logCheckSmartDeviceTapped(isSBB = true)
      viewModel?.onYesClicked(this)
    }
    binding.noCardView.setOnClickListener {
      AnalyticsHelper.logCheckSmartDeviceTapped(isSBB = false)
      viewModel?.onNoClicked(this)
    }
  }

  companion object {

    fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
      val intent = Intent(context, CheckSmartDeviceActivity::class.java)
      // The key must match the one read in CheckSmartDeviceViewModel.setupWithIntent, and the flow
      // data travels as a JSON string.
      intent.putExtra("device_add_flow_data", flowData.toJsonString())
      return intent
    }
  }
}
