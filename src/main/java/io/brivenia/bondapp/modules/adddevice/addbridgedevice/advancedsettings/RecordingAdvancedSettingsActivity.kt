/*
 * Settings screen in the add-device flow where the user picks a signal type, a frequency and
 * whether to search the remote database, then saves or asks for help. onCreate creates the view
 * model, hands it the launching intent, wires the listeners and then registers the observers. Taps
 * log an analytics event and pass the choice to the view model. The view model's LiveData streams
 * drive what each row shows, hides or disables. The frequency dialog's starting value is read back
 * from the label on screen, not from the view model.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.advancedsettings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAdvancedSettingsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.SignalType
import io.brivenia.bondapp.shared.extensions.getFloatOrNull
import io.brivenia.bondapp.shared.extensions.getFriendlyRangeDescription
import io.brivenia.bondapp.shared.extensions.numberInput
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.dataclasses.BridgeSupportedFrequencies
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.LazyThreadSafetyMode

class RecordingAdvancedSettingsActivity : BaseActivity(Screens.BRIDGE_DEVICE_ADVANCED_SETTINGS) {

    companion object {
        /**
         * Flow data goes into the intent as a JSON string, alongside the remote-search flag.
         * Anything that reads this intent must use these same two keys.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, preventRemoteSearch: Boolean) =
            Intent(context, RecordingAdvancedSettingsActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                putExtra("prevent_remote_search", preventRemoteSearch)
            }
    }

    /**
     * LazyThreadSafetyMode.NONE skips locking. The binding is first inflated by setContentView in
     * onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityAdvancedSettingsBinding.inflate(layoutInflater) }
    /**
     * Stays null until onCreate. Every use goes through ?., so calls made before then do nothing.
     */
    private var viewModel: RecordingAdvancedSettingsViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this).get(RecordingAdvancedSettingsViewModel::class.java)
        // Gives the base class the same view model instance before it observes anything in
        // super.registerObservers().
        baseViewModel = viewModel

        // The intent is handed over before any listener or observer exists, so no view callback
        // reaches the view model first.
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.advanced_settings)

        // This also fires when the observer below sets isChecked from code. An update that flips
        // the switch is therefore logged and sent back to the view model as well.
        binding.searchRemoteSwitch.setOnCheckedChangeListener { _, isChecked ->
            AnalyticsHelper.logSearchRemoteTapped(isChecked)
            viewModel?.onSearchRemoteChanged(isChecked)
        }

        binding.signalTypeContainer.setOnClickListener {
            AnalyticsHelper.logSignalTypeTapped()
            showSignalTypeDialog()
        }

        binding.frequencyContainer.setOnClickListener {
            AnalyticsHelper.logFrequencyTapped()
            showFrequencyDialog()
        }

        binding.saveButton.setOnClickListener {
            AnalyticsHelper.logSaveTapped()
            viewModel?.saveButtonTapped(this)
        }

        binding.helpButton.setOnClickListener {
            AnalyticsHelper.logGetHelpTapped()
            viewModel?.needHelpButtonTapped(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.isSignalTypeVisibleLiveData?.observe(this, Observer {
            binding.signalTypeContainer.isVisible = it
        })

        viewModel?.signalTypeLiveData?.observe(this, Observer { signalType ->
            binding.signalTypeValueTextView.setText(signalType.nameResource)

            // Only RADIO_FREQUENCY enables the frequency row. Any other type greys the row out but
            // leaves it visible, and a disabled container gets no clicks.
            val isFrequencySettingEnabled = signalType == SignalType.RADIO_FREQUENCY

            binding.frequencyContainer.isEnabled = isFrequencySettingEnabled
            binding.frequencyTextView.isEnabled = isFrequencySettingEnabled
            binding.frequencyValueTextView.isEnabled = isFrequencySettingEnabled
        })

        viewModel?.frequencyLiveData?.observe(this, Observer { frequency ->
            binding.frequencyContainer.visible()
            // A null frequency shows the auto label. The row becomes visible on the first emission
            // of either kind.
            binding.frequencyValueTextView.text = frequency?.toString() ?: getString(R.string.auto)
        })

        viewModel?.searchRemoteDatabaseLiveData?.observe(this, Observer { shouldSearchRemote ->
            binding.searchRemoteContainer.visible()
            // The switch is set only when it differs from the emitted value. This keeps an
            // unchanged value from re-firing the checked listener.
            if (shouldSearchRemote != binding.searchRemoteSwitch.isChecked) binding.searchRemoteSwitch.isChecked =
                shouldSearchRemote
        })

        viewModel?.hideRemoteSearchLiveData?.observe(this, Observer { hideRemoteSearch ->
            binding.searchRemoteContainer.isVisible = hideRemoteSearch != true
        })

        viewModel?.showUnsupportedFrequencyWarningLiveData?.observe(this,
            Observer { supportedFrequencies -> showUnsupportedFrequencyDialog(supportedFrequencies!!) })
    }

    private fun showUnsupportedFrequencyDialog(supportedFrequencies: BridgeSupportedFrequencies) {
        // listOfNotNull drops the range description when it is null. The message is then just the
        // warning text, with no trailing space.
        val message = listOfNotNull(
            getString(R.string.unsupported_frequency_message),
            supportedFrequencies.getFriendlyRangeDescription(this)
        ).joinToString(" ")

        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.unsupported_frequency)
            .setMessage(message)
            .setNeutralButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    private fun showSignalTypeDialog() {
        // The dialog returns the tapped position. Labels are built from this same array in the
        // same order, so signalTypes[selected] is the type whose name was tapped.
        val signalTypes = SignalType.values()
        val items = signalTypes.map { getString(it.nameResource) }.toTypedArray()
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setItems(items) { _, selected ->
                viewModel?.signalTypeSelected(signalTypes[selected])
            }.show()
    }

    private fun showFrequencyDialog() {
        // The prefill is whatever float the label's text parses to. For example, "433.92" gives
        // 433.92f, which is shown again as "433.92".
        val frequency = binding.frequencyValueTextView.text.toString().getFloatOrNull()

        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .numberInput(
                R.string.input_frequency_message,
                frequency?.toString(),
                getString(R.string.frequency_mhz)
            ) { viewModel?.frequencySelected(it) }
            .setTitle(R.string.remote_frequency)
            .show()
    }
}
