/*
 * Shows the "restarting" step of the add-device flow after a firmware upgrade, while the bridge or
 * device reboots. buildIntent packs the bond ID into a JSON extra, and
 * BondRestartingViewModel.setupWithIntent reads it back. The view model then publishes a device
 * type, and the observer uses it to choose the title, banner image and step-2 instructions.
 * Tapping continue logs analytics and passes control to the view model, which starts the next
 * screen and finishes this one.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.restarting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBondRestartingBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

class BondRestartingActivity : AddDeviceActivity(Screens.BRIDGE_RESTARTING_AFTER_UPGRADE) {
    /**
     * NONE skips lazy synchronization, since the binding is only touched from UI callbacks; its
     * first use in setContentView inflates it.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityBondRestartingBinding.inflate(layoutInflater) }
    private var viewModel: BondRestartingViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()
        // The screen stays awake while the user waits for the reboot, so the instructions remain
        // visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The same instance is stored both as baseViewModel and as the typed viewModel, and this
        // happens before setupView and registerObservers, which both read viewModel.
        val model = ViewModelProvider(this)[BondRestartingViewModel::class.java]
        baseViewModel = model
        viewModel = model
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        adjustScrollableViewHeight(
            binding.appBar,
            binding.scrollView
        )

        binding.continueButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            // The activity is passed in because the view model starts the next screen and finishes
            // this one through it.
            viewModel?.continueButtonClicked(this@BondRestartingActivity)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // LiveData replays its latest value, so the type set earlier in setupWithIntent still
        // reaches this observer.
        viewModel?.deviceTypeLiveData?.observe(this) { type ->
            when (type) {
                // BRIDGE and BRIDGE_PRO share the bridge artwork and text. Every other type falls
                // through to the generic device text and the placeholder banner.
                AddDeviceType.BRIDGE,
                AddDeviceType.BRIDGE_PRO -> {
                    this@BondRestartingActivity.title = getString(R.string.reconnect_bridge_title)
                    binding.deviceImageView.setImageResource(R.drawable.banner_bridge)
                    binding.step2InstructionTextView.setText(R.string.restarting_step_2_bridge_description)
                }

                else -> {
                    this@BondRestartingActivity.title = getString(R.string.reconnect_device_title)
                    binding.deviceImageView.setImageResource(R.drawable.banner_sbb_placeholder)
                    binding.step2InstructionTextView.setText(R.string.restarting_step_2_device_description)
                }
            }
        }
    }


    companion object {
        fun buildIntent(context: Context, bondID: String?): Intent {
            val intent = Intent(context, BondRestartingActivity::class.java)
            val deviceAddFlowData = DeviceAddFlowData(bondID)

            // These extra keys must match the ones BondRestartingViewModel.setupWithIntent reads,
            // or the screen closes with an error.
            intent.putExtra("device_add_flow_data", deviceAddFlowData.toJsonString())
            intent.putExtra("requires_ap_connection", false)

            return intent
        }
    }
}
