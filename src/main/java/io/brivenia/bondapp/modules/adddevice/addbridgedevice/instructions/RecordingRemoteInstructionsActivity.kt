/*
 * Shows the instructions screen that comes before recording a remote command while a device is
 * added through a bridge. buildIntent packs the flow data and command as JSON strings, plus a
 * boolean, under the keys the view model reads back. onCreate shows the layout, hands the
 * launching intent to the view model, and only then wires the buttons to it. Results from the
 * screens the view model opens come back through onActivityResult, where recorded and canceled
 * outcomes go to the view model, which sets this screen's result and finishes it.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.instructions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityRecordingRemoteInstructionsBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import io.brivenia.bondapp.shared.constants.ResultCodes

class RecordingRemoteInstructionsActivity : AddDeviceActivity(
    screenName = Screens.BRIDGE_DEVICE_RECORDING_INSTRUCTIONS
) {
    override var shouldShowExitConfirmation = false
    /**
     * Inflated lazily on first access in onCreate; NONE skips locking because the binding is only
     * touched on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityRecordingRemoteInstructionsBinding.inflate(layoutInflater) }
    private var viewModel: RecordingRemoteInstructionsViewModel? = null

    companion object {
        fun buildIntent(
            context: Context, flowData: DeviceAddFlowData,
            command: DeviceCommand,
            preventRemoteSearch: Boolean = false
        ): Intent {
            val intent = Intent(context, RecordingRemoteInstructionsActivity::class.java)
            // These keys must match the ones read in
            // RecordingRemoteInstructionsViewModel.setupWithIntent, or setup fails and the screen
            // closes.
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            intent.putExtra("device_command", command.toJsonString())
            intent.putExtra("prevent_remote_search", preventRemoteSearch)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = getViewModel<RecordingRemoteInstructionsViewModel>()
        // Setup has to run before the click listeners exist, because the handlers read flowData
        // and deviceCommand, which are set here.
        viewModel?.setupWithIntent(intent)
        setupView()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result codes returned by the recording and advanced settings screens
        when (resultCode) {
            ResultCodes.RECORD_COMMAND_CANCELED -> viewModel?.commandRecordCanceled(this)
            ResultCodes.COMMAND_RECORDED -> viewModel?.commandRecorded(this)
            // Returning without finishing keeps this screen open, so the user can tap start and
            // record again.
            ResultCodes.RECORD_AGAIN -> return
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.recording_remote_start_title)
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        binding.startButton.setOnClickListener {
            AnalyticsHelper.logStartTapped()
            viewModel?.startButtonTapped(this)
        }
        binding.advancedButton.setOnClickListener {
            AnalyticsHelper.logAdvancedTapped()
            viewModel?.advancedButtonTapped(this)
        }
    }
}
