/*
 * Runs the scanning-for-signal screen of the pairing flow, driven by a PairingScanViewModel.
 * onCreate reuses a view model already held by the base activity or creates one scoped to this
 * activity, and runs the scan setup only when that model has no state yet. Observers then render
 * its live data, and recording states switch the progress bar and text. Each terminal state is
 * passed to the view model once, guarded by a resultShown flag that the saved-instance bundle
 * keeps across recreation. Results from launched screens either record again or go back to the
 * caller.
 */
package io.brivenia.bondapp.modules.pairing.pairingscan

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityPairingScanBinding
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.recording.RecordingState
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.pairing.DevicePairingActivity
import io.brivenia.bondapp.modules.pairing.DevicePairingViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import io.brivenia.bondapp.shared.constants.ResultCodes

class PairingScanActivity : DevicePairingActivity(Screens.PAIRING_SCAN) {

    companion object {
        /**
         * Bundle key under which resultShown survives activity recreation.
         */
        private const val KEY_RESULT_SHOWN = "result_shown"
    }

    /**
     * Stays null until onCreate assigns it, and every use goes through ?., so calls made before
     * then do nothing.
     */
    private var viewModel: PairingScanViewModel? = null

    /**
     * True once a terminal state has been handed to the view model. LOADING sets it back to false,
     * so a new attempt can show its own result.
     */
    private var resultShown = false

    /**
     * Reading binding first, in onCreate, inflates the layout and stores it in
     * devicePairingBinding, so the base activity and this class share one view tree.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityPairingScanBinding.inflate(layoutInflater).apply {
            devicePairingBinding = this
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Reuse the shared pairing view model when one exists, otherwise create and register it
        val model: BaseViewModel
        // isAssignableFrom checks whether PairingScanViewModel subclasses DevicePairingViewModel.
        // The answer is fixed by the class hierarchy, so the same branch runs on every launch.
        if (DevicePairingViewModel::class.java.isAssignableFrom(PairingScanViewModel::class.java)) {
            val pairingViewModel = devicePairingViewModel
            if (pairingViewModel != null) {
                // The cast assumes the stored pairing model is this screen's model. Any other
                // subtype would throw ClassCastException.
                model = pairingViewModel as PairingScanViewModel
            } else {
                val addDeviceActivity = this
                if (AddDeviceViewModel::class.java.isAssignableFrom(PairingScanViewModel::class.java)) {
                    val addViewModel = addDeviceActivity.addBaseViewModel
                    if (addViewModel != null) {
                        model = addViewModel as PairingScanViewModel
                    } else {
                        // A provider scoped to this activity returns the same instance after a
                        // configuration change, which keeps an existing scan state alive.
                        model = ViewModelProvider(addDeviceActivity).get(PairingScanViewModel::class.java)
                        addDeviceActivity.baseViewModel = model
                        (model as? AddDeviceViewModel)?.let {
                            addDeviceActivity.addBaseViewModel = it
                            // Base add-device setup runs only for a freshly created model, never
                            // for one that is reused.
                            addDeviceActivity.addBaseViewModel?.baseSetupWithIntent(addDeviceActivity.intent)
                        }
                    }
                } else {
                    model = ViewModelProvider(addDeviceActivity).get(PairingScanViewModel::class.java)
                    addDeviceActivity.baseViewModel = model
                }
                (model as? DevicePairingViewModel)?.let {
                    devicePairingViewModel = it
                    // This is the general pairing setup. The screen-specific
                    // setupWithIntent(intent, this) below runs only when no scan state exists yet.
                    devicePairingViewModel?.setupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(PairingScanViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as PairingScanViewModel
        // Example: a rotation while an error dialog is open restores true here, and the
        // re-delivered ERROR state is then skipped.
        resultShown = savedInstanceState?.getBoolean(KEY_RESULT_SHOWN) ?: false
        // A view model that already holds a state kept its scan through recreation, so the
        // screen-specific setup and the scan it starts run only for a new one.
        if (viewModel?.stateLiveData?.value == null) {
            // A new scan: a flag saved by an ended process belongs to the old one.
            resultShown = false
            viewModel?.setupWithIntent(intent, this)
        }
        // Observers are registered after setup, so the first value they receive already reflects
        // the started scan.
        setupView()
        registerObservers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_RESULT_SHOWN, resultShown)
    }

    override fun onBackPressed() {
        // Back does not finish the screen directly; it logs the close tap and asks for
        // confirmation first.
        AnalyticsHelper.logCloseTapped()
        showCancelConfirmation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RECORD_AGAIN from a launched screen restarts recording here. Any other result code is
        // forwarded to the caller, and this screen closes.
        if (resultCode == ResultCodes.RECORD_AGAIN) {
            viewModel?.onRecordAgain()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
            setResult(resultCode, data)
            finish()
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        title = getString(R.string.scanning_for_signal)
        binding.apply {
            this@PairingScanActivity.adjustScrollableViewHeight(appBar, scrollView)
            cancelButton.setOnClickListener {
                AnalyticsHelper.logCancelTapped()
                viewModel?.cancelButtonTapped(this@PairingScanActivity)
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.pairScreenLiveData?.observe(this) { viewData ->
            binding.apply {
                bodyTextView.text = viewData.text
                // A null negativeAnswer falls back to the plain cancel label.
                cancelButton.text = viewData.negativeAnswer ?: getString(R.string.cancel)
            }
        }
        viewModel?.stateLiveData?.observe(this) {
            handleState(it)
        }
        viewModel?.timerLiveData?.observe(this) {
            binding.progressTextView.text = it.toString()
        }
        viewModel?.progressLiveData?.observe(this) {
            binding.progressBar.progress = it
        }
    }

    private fun handleState(state: RecordingState?) {
        when (state) {
            RecordingState.LOADING -> {
                resultShown = false
                binding.progressTextView.invisible()
                binding.progressBar.isIndeterminate = true
            }
            RecordingState.SCANNING -> {
                binding.progressTextView.visible()
                // Progress is set before leaving indeterminate mode and restarting the animation,
                // so the bar starts from this value rather than a stale one.
                binding.progressBar.progress = 1f
                binding.progressBar.isIndeterminate = false
                binding.progressBar.resetAnimation()
            }
            RecordingState.CHECKING_RESULT -> {
                // CHECKING_RESULT and CANCELLING replace the timer text with a status word and
                // return the bar to indeterminate mode.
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
            // The kept state is delivered again to a recreated screen, which must not open its
            // result a second time.
            RecordingState.ERROR, RecordingState.TIMEOUT, RecordingState.WRONG_SIGNAL -> {
                if (!resultShown) {
                    resultShown = true
                    viewModel?.showError(this, state)
                }
            }
            // This shares the flag with the error states, so only the first terminal state of an
            // attempt is acted on.
            RecordingState.FOUND_REMOTE -> if (!resultShown) {
                resultShown = true
                viewModel?.onRemoteFound(this)
            }
            else -> {}
        }
    }

    private fun showCancelConfirmation() {
        // Dismissing any open dialog first keeps repeated back presses from stacking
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
}
