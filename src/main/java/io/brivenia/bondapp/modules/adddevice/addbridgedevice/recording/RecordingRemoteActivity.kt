/*
 * Runs the screen shown while a bridge records a remote command. It gets the recording view model,
 * hands it the launching intent, and then mirrors the view model's state, countdown and progress
 * LiveData onto a progress bar and label. States that end a step go back to the view model, which
 * decides where to navigate. Results from follow-up screens (command recorded or record again) are
 * also forwarded to it.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityRecordingRemoteBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import io.brivenia.bondapp.shared.constants.ResultCodes

class RecordingRemoteActivity : AddDeviceActivity(Screens.BRIDGE_DEVICE_RECORDING_REMOTE) {

    /**
     * Turned off because this screen handles exit itself: back presses open its own cancel dialog
     * in onBackPressed.
     */
    override var shouldShowExitConfirmation: Boolean = false

    /**
     * Unsynchronized lazy init is enough because the binding is only touched from activity
     * callbacks on the main thread; setContentView forces the first inflation.
     */
    private val binding: ActivityRecordingRemoteBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityRecordingRemoteBinding.inflate(layoutInflater)
    }
    private var viewModel: RecordingRemoteViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Reuse the shared add-device view model if there is one, otherwise create and register it
        val model: BaseViewModel
        // This check compares two fixed classes, so the same branch is taken on every run: the
        // shared path only applies while RecordingRemoteViewModel extends AddDeviceViewModel.
        if (AddDeviceViewModel::class.java.isAssignableFrom(RecordingRemoteViewModel::class.java)) {
            val addViewModel = addBaseViewModel
            if (addViewModel != null) {
                // The cast assumes that the shared model set up earlier in the add-device flow is
                // this screen's view model type.
                model = addViewModel as RecordingRemoteViewModel
            } else {
                model = ViewModelProvider(this).get(RecordingRemoteViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    // A new shared model only gets the base intent setup here, when it is first
                    // created, so later screens in the flow can reuse it as it is.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(RecordingRemoteViewModel::class.java)
            baseViewModel = model
        }
        // setupWithIntent runs on every onCreate, including for a reused model. registerObservers
        // must come after this assignment: its safe calls on a null viewModel would attach no
        // observers.
        viewModel = model as RecordingRemoteViewModel
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    /**
     * Back never finishes the screen directly; it logs the tap and asks for confirmation first.
     */
    override fun onBackPressed() {
        AnalyticsHelper.logCloseTapped()
        showCancelConfirmation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 8362: command recorded, 8363: record the command again
        when (resultCode) {
            ResultCodes.COMMAND_RECORDED -> {
                viewModel?.commandRecorded(this)
            }
            ResultCodes.RECORD_AGAIN -> {
                viewModel?.recordCommandAgain(this)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        title = getString(R.string.recording_remote_title)
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        binding.cancelButton.setOnClickListener {
            AnalyticsHelper.logCancelTapped()
            viewModel?.cancelButtonTapped(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.stateLiveData?.observe(this) {
            handleState(it)
        }
        viewModel?.timerLiveData?.observe(this) { seconds ->
            binding.progressTextView.text = seconds.toString()
        }
        viewModel?.progressLiveData?.observe(this) { progress ->
            binding.progressBar.progress = progress
        }
    }

    /**
     * A null state is ignored. The progress-only states just reconfigure the bar and label, while
     * the other states hand control back to the view model.
     */
    private fun handleState(state: RecordingState?) {
        when (state) {
            null -> Unit
            RecordingState.LOADING -> {
                binding.progressTextView.invisible()
                binding.progressBar.isIndeterminate = true
            }
            RecordingState.SCANNING -> {
                binding.progressTextView.visible()
                // Scanning switches to a determinate bar, starting at 1 and restarting its
                // animation, while the timer observer fills in the countdown text.
                binding.progressBar.progress = 1f
                binding.progressBar.isIndeterminate = false
                binding.progressBar.resetAnimation()
            }
            RecordingState.CHECKING_RESULT -> {
                binding.progressTextView.text = getString(R.string.checking)
                binding.progressTextView.visible()
                binding.progressBar.isIndeterminate = true
                binding.progressBar.resetAnimation()
            }
            RecordingState.CANCELLING -> {
                binding.progressTextView.text = getString(R.string.cancelling)
                binding.progressTextView.visible()
                binding.progressBar.isIndeterminate = true
                binding.progressBar.resetAnimation()
            }
            // All three failure states share one handler, and the state is passed along so the
            // view model can tell them apart.
            RecordingState.ERROR, RecordingState.WRONG_SIGNAL, RecordingState.TIMEOUT ->
                viewModel?.showError(this, state)

            RecordingState.COMMAND_CREATED -> {
                viewModel?.showTestTheCommandScreen(this)
            }
            RecordingState.FOUND_REMOTE -> {
                viewModel?.showRemoteList(this)
            }
        }
    }

    private fun showCancelConfirmation() {
        // Dismissing any open dialog first keeps repeated back presses from stacking several
        // confirmations.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.cancel)
            .setMessage(R.string.recording_cancel_confirmation)
            .setPositiveButton(R.string.yes) { _, _ ->
                viewModel?.cancelButtonTapped(this)
            }
            .setNeutralButton(R.string.no) { _, _ ->
                dialog?.dismiss()
            }
            .show()
    }

    companion object {
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            command: DeviceCommand
        ): Intent {
            return Intent(context, RecordingRemoteActivity::class.java).apply {
                // Both objects are sent as JSON strings under these keys, so the receiving side
                // must read the same keys.
                putExtra("device_add_flow_data", flowData.toJsonString())
                putExtra("device_command", command.toJsonString())
            }
        }
    }

}
