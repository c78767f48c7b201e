/*
 * Shows a recording failure screen for the bridge add-device flow, with a title, a description, an
 * icon, optional tips and an optional contact-support button. onCreate gets or creates the view
 * model, passes the launching intent to it, wires the buttons and then observes its LiveData. The
 * try again, cancel, contact support and back actions all go to the view model, with an analytics
 * event logged first where one applies. buildIntent is the counterpart that packs the extras the
 * view model later reads back from the intent.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.error

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.databinding.ActivityErrorRecordingBinding
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording.RecordingState
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.enums.DeviceType

class ErrorRecordingActivity : AddDeviceActivity(Screens.BRIDGE_DEVICE_RECORDING_ERROR) {

    /**
     * Thread-unsafe lazy is enough because the binding is only touched from lifecycle and UI
     * callbacks on the main thread.
     */
    private val binding: ActivityErrorRecordingBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityErrorRecordingBinding.inflate(layoutInflater)
    }
    private var viewModel: ErrorRecordingViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        AnalyticsHelper.currentScreen = analyticsName

        // Reuse the shared add-device view model if one exists, otherwise create and register it
        viewModel = if (AddDeviceViewModel::class.java.isAssignableFrom(ErrorRecordingViewModel::class.java)) {
            addBaseViewModel?.let { it as ErrorRecordingViewModel } ?: run {
                // A newly created model is stored as both baseViewModel and addBaseViewModel.
                // baseSetupWithIntent runs only on this path, so a reused model keeps its earlier
                // base setup.
                val model = ViewModelProvider(this).get(ErrorRecordingViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
                model
            }
        } else {
            ViewModelProvider(this).get(ErrorRecordingViewModel::class.java).also { baseViewModel = it }
        }
        // This setup runs on both paths, so screen-specific state always comes from the current
        // intent.
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    /**
     * Back is handled like try again, and super is not called. Whether the screen closes therefore
     * depends on tryAgainButtonTapped.
     */
    override fun onBackPressed() {
        AnalyticsHelper.logCloseTapped()
        viewModel?.tryAgainButtonTapped(this)
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.titleLiveData?.observe(this) {
            binding.titleTextView.setText(it)
        }
        viewModel?.descriptionLiveData?.observe(this) {
            binding.descriptionTextView.setText(it)
        }
        viewModel?.iconResourceLiveData?.observe(this) {
            binding.errorImage.setImageResource(it)
        }
        // An empty list leaves the tips list untouched. Each non-empty emission attaches a new
        // layout manager and adapter.
        viewModel?.tipsLiveData?.observe(this) { tips ->
            if (tips.isNotEmpty()) {
                binding.tipsRecyclerView.visible()
                binding.tipsRecyclerView.layoutManager = LinearLayoutManager(this)
                binding.tipsRecyclerView.adapter = TipAdapter(tips)
            }
        }
        viewModel?.showContactSupportLiveData?.observe(this) {
            // The button is only ever made visible, so a later false does not hide it again.
            if (it) binding.contactSupportButton.visible()
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        // Clearing the title keeps the activity label off the toolbar.
        this.title = null
        binding.tryAgainButton.setOnClickListener {
            AnalyticsHelper.logTryAgainTapped()
            viewModel?.tryAgainButtonTapped(this)
        }
        binding.cancelButton.setOnClickListener {
            AnalyticsHelper.logCancelTapped()
            viewModel?.cancelButtonTapped(this)
        }
        binding.contactSupportButton.setOnClickListener {
            viewModel?.contactSupportTapped(this)
        }
    }

    companion object {
        fun buildIntent(
            context: Context,
            recordingState: RecordingState,
            deviceType: DeviceType? = null,
            attemptCount: Int = 0,
            bondID: String? = null,
            deviceID: String? = null,
            firmwareVersion: String? = null
        ): Intent =
            Intent(context, ErrorRecordingActivity::class.java).apply {
                // The state is stored by enum name and the device type by its value. Null optional
                // arguments are left out rather than stored as null. The attempt count is always
                // written, defaulting to 0.
                putExtra("record_state", recordingState.name)
                deviceType?.let { putExtra("device_type", it.value) }
                putExtra("attempt_count", attemptCount)
                bondID?.let { putExtra("bond_id", it) }
                deviceID?.let { putExtra("device_id", it) }
                firmwareVersion?.let { putExtra("firmware_version", it) }
            }
    }
}
