/*
 * Shows one row per transformer tap, each offering a choice between two tap modes, and forwards
 * each pick and each continue/save tap to TapSettingsViewModel. onCreate reads the flow flag,
 * builds the view, subscribes to the view model's LiveData and only then hands it the launching
 * intent, so what it publishes reaches the list, banner and button. The screen serves the
 * add-device flow (buildIntent) and a settings entry (buildSettingsIntent), which swaps toolbars
 * and turns the button into a hidden Save. It closes when the view model reports the save done, or
 * when a child returns CLOSE_FLOW.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.tapsettings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityTapSettingsBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.enums.TapMode
import io.brivenia.bondapp.shared.constants.ResultCodes

class TapSettingsActivity : AddDeviceActivity(Screens.TRANSFORMER_TAP_SETTINGS) {

    private val binding: ActivityTapSettingsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityTapSettingsBinding.inflate(layoutInflater)
    }
    private val adapter = CommonListAdapter()
    private var viewModel: TapSettingsViewModel? = null
    private var isSetupFlow = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // A missing extra counts as the setup flow; only buildSettingsIntent sets it to false.
        isSetupFlow = intent.getBooleanExtra("is_setup_flow", true)

        // Must be assigned before setupView and registerObservers, since the click listener and
        // observers reach it through the nullable reference and would do nothing while it is null.
        viewModel = getViewModel<TapSettingsViewModel>()
        setupView()
        registerObservers()
        // Runs after the observers are attached; the intent carries either add-flow data or a
        // bond_id.
        viewModel?.setupWithIntent(intent)
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.tapSettingsLiveData?.observe(this) { tapSettings ->
            updateRecyclerView(tapSettings)
        }

        viewModel?.saveDoneLiveData?.observe(this) { done ->
            if (done) {
                finish()
            }
        }

        // This only ever shows the button; a later false leaves it visible, and in the setup flow
        // the button is never hidden at all.
        viewModel?.hasChangesLiveData?.observe(this) { hasChanges ->
            if (hasChanges) {
                binding.continueButton.visible()
            }
        }

        viewModel?.deviceImageLiveData?.observe(this) { imageRes ->
            binding.bannerImageView.setImageResource(imageRes)
        }
    }

    private fun setupView() {
        // The setup flow keeps the scrolling toolbar layout and hides the fixed one; the settings
        // flow does the reverse.
        if (isSetupFlow) {
            binding.fixedToolbar.gone()
            setSupportActionBar(binding.toolbar)
        } else {
            binding.toolbarLayout.gone()
            binding.fixedToolbar.visible()
            setSupportActionBar(binding.fixedToolbar)
        }

        title = getString(R.string.tap_settings)
        showBackButton()

        adapter.recyclerView = binding.recyclerView
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.adapter = adapter

        // Outside setup the button reads Save and stays hidden until the view model reports
        // changes.
        if (!isSetupFlow) {
            binding.continueButton.text = getString(R.string.save)
            binding.continueButton.gone()
        }

        binding.continueButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            viewModel?.onContinueButtonTapped(this)
        }
    }

    private fun updateRecyclerView(tapSettings: List<TapSetting>) {
        val items = tapSettings.map { setting ->
            val options = listOf(
                getString(R.string.smart_mode_short),
                getString(R.string.legacy_mode_short)
            )
            // The index must match the order of options: 0 is PLC, 1 is legacy, and a null mode
            // leaves neither selected.
            val selectedIndex = when (setting.mode) {
                TapMode.PLC -> 0
                TapMode.LEGACY -> 1
                null -> null
            }
            // Each tap becomes a choice row keyed by its number, so tap 2 gets key tap_2; choosing
            // index 0 sends PLC and any other index sends LEGACY.
            CommonListItem.Choice(
                getString(R.string.tap_x, setting.tapNumber),
                options,
                selectedIndex,
                "tap_${setting.tapNumber}",
                { index ->
                    val mode = if (index == 0) TapMode.PLC else TapMode.LEGACY
                    viewModel?.onTapModeSelected(setting.tapNumber, mode)
                }
            )
        }
        // All rows go into one section, replacing the previous list on every emission.
        adapter.sectionedItems = listOf(items)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pass this result code on to the caller and close
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            setResult(resultCode, data)
            finish()
        }
    }

    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            // Adds no is_setup_flow extra, so this launch runs as the setup flow.
            return AddDeviceActivity.buildIntent(context, TapSettingsActivity::class.java, flowData, false)
        }

        fun buildSettingsIntent(context: Context, bondID: String): Intent {
            return Intent(context, TapSettingsActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("is_setup_flow", false)
            }
        }
    }
}
