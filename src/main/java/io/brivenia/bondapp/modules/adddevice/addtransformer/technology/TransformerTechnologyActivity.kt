/*
 * Runs the tap-mode step of the add-transformer flow, where the user picks smart (PLC), legacy or
 * mixed mode from three cards. Card clicks only report the choice to
 * TransformerTechnologyViewModel. The highlighted card follows the view model's selected-mode
 * LiveData, and its image LiveData sets the banner. The view model reads the intent only after the
 * views and observers are in place. A CLOSE_FLOW result from a later step is passed back to the
 * caller and this screen finishes.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.technology

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityTransformerTechnologyBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import brivenia.io.bondcommons.enums.TapMode
import io.brivenia.bondapp.shared.constants.ResultCodes

class TransformerTechnologyActivity : AddDeviceActivity(Screens.TRANSFORMER_TECHNOLOGY) {

    /**
     * Inflated on first use without locking, since onCreate, observers and click listeners all
     * touch it on the UI thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityTransformerTechnologyBinding.inflate(layoutInflater) }
    /**
     * Assigned in onCreate, so every use goes through a safe call.
     */
    private var viewModel: TransformerTechnologyViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = getViewModel<TransformerTechnologyViewModel>()
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pass this result code back to the caller and close this step
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            setResult(resultCode, data)
            finish()
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // A null mode here means mixed, so the mixed card is the one highlighted.
        viewModel?.selectedTapModeLiveData?.observe(this, { tapMode ->
            updateSelectionState(tapMode)
        })
        viewModel?.deviceImageLiveData?.observe(this, { imageRes ->
            binding.bannerImageView.setImageResource(imageRes)
        })
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.technology_settings)

        binding.smartCard.setup(
            title = getString(R.string.smart_mode_title),
            subtitle = getString(R.string.smart_mode_card_description),
            false
        ) {
            viewModel?.onTapModeSelected(TapMode.PLC)
        }

        binding.legacyCard.setup(
            title = getString(R.string.legacy_mode_title),
            subtitle = getString(R.string.legacy_mode_card_description),
            false
        ) {
            viewModel?.onTapModeSelected(TapMode.LEGACY)
        }

        binding.mixedCard.setup(
            title = getString(R.string.mixed_mode_title),
            subtitle = getString(R.string.mixed_mode_card_description),
            false
        ) {
            viewModel?.onTapModeSelected(null) // null selects mixed mode
        }

        // Logs the tap before the view model handles it, so the event is recorded whatever happens
        // next.
        binding.continueButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            viewModel?.onContinueButtonTapped(this)
        }
    }

    /**
     * Exactly one card is selected for PLC, LEGACY or null; for example, LEGACY selects only the
     * legacy card, and any other TapMode value selects none.
     */
    private fun updateSelectionState(selectedMode: TapMode?) {
        binding.smartCard.setSelected(selectedMode == TapMode.PLC, false)
        binding.legacyCard.setSelected(selectedMode == TapMode.LEGACY, false)
        binding.mixedCard.setSelected(selectedMode == null, false)
    }

    companion object {
        /**
         * Other screens call this to start this step with the current flow data, through the base
         * activity's intent builder.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            return AddDeviceActivity.buildIntent(
                context = context,
                activityClass = TransformerTechnologyActivity::class.java,
                flowData = flowData,
                false
            )
        }
    }
}
