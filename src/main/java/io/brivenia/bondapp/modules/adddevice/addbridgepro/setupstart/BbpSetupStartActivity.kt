/*
 * Runs the screen that starts Bridge Pro setup: it inflates the layout, gets its view model, hands
 * the launching intent to it, and then draws itself from what the view model publishes. The
 * connection-type observer picks the body text, the help-button text and whether the bridge
 * animation plays. The scan-result observer hands each result back to the view model, which opens
 * the next screen. The buttons log an analytics event and then call the view model, and the two
 * buildIntent overloads fill the extras that setupWithIntent reads.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.setupstart

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBbpSetupStartBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

class BbpSetupStartActivity : AddDeviceActivity(Screens.BBP_SETUP_START) {

    override var shouldShowExitConfirmation = false
    private var viewModel: BbpSetupStartViewModel? = null
    /**
     * No locking is used, so the binding must only be read on the main thread, where onCreate, the
     * observers and the click listeners run.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityBbpSetupStartBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The provider returns the same view model after a configuration change, so the state
        // parsed from the intent and a running scan carry over.
        val model = ViewModelProvider(this).get(BbpSetupStartViewModel::class.java)
        // The same instance is kept both as the base class's baseViewModel and as the typed
        // reference this screen uses.
        baseViewModel = model
        viewModel = model
        viewModel?.setupWithIntent(intent)

        registerObservers()
        setupView()
    }

    override fun registerObservers() {
        super.registerObservers()

        // If the type is ETHERNET, the screen shows the Ethernet message and "not solid green",
        // with the animation stopped; any other type shows the Wi-Fi message and "not flashing
        // green", with the animation playing.
        viewModel?.connectionTypeLiveData?.observe(this) { connectionType ->
            val isEthernet = connectionType == SetupConnectionType.ETHERNET
            binding.bodyTextView.setText(
                if (isEthernet) R.string.setup_new_bbp_start_message_eth else R.string.setup_new_bbp_start_message_wifi
            )
            binding.helpButton.setText(
                if (isEthernet) R.string.it_s_not_solid_green else R.string.it_s_not_flashing_green
            )

            if (isEthernet) {
                binding.bridgeImageView.pauseAnimation()
                // Pausing alone would freeze the animation on its current frame, so resetting to
                // frame 0 gives the same still image each time.
                binding.bridgeImageView.setFrame(0)
            } else {
                binding.bridgeImageView.playAnimation()
            }
        }

        viewModel?.localBbpsFoundLiveData?.observe(this) { found ->
            viewModel?.showLocalBondsScreen(this, found)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.setup_your_new_bond_bridge_pro)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.nextButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            viewModel?.startNextStep(this@BbpSetupStartActivity)
        }

        binding.helpButton.setOnClickListener {
            AnalyticsHelper.logNotFlashingTapped()
            viewModel?.onHelpRequested(this@BbpSetupStartActivity)
        }
    }


    companion object {
        /**
         * Stores the type as its int value; setupWithIntent falls back to this extra only when no
         * flow data parses or the parsed data has no type.
         */
        fun buildIntent(context: Context, connectionType: SetupConnectionType): Intent {
            return Intent(context, BbpSetupStartActivity::class.java).apply {
                putExtra("connection_type", connectionType.value)
            }
        }

        /**
         * Flow data travels as a JSON string, and setupWithIntent checks it before the int extra.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData
        ): Intent {
            return Intent(context, BbpSetupStartActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
            }
        }
    }

}
