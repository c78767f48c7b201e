/*
 * Shows a firmware update screen for the bond whose ID arrives as an intent extra, driven by a
 * view model that publishes update state, progress and a hide-cancel flag as LiveData. onCreate
 * binds the layout, gets the view model and passes it the launching intent, then wires the buttons
 * and observers. Each state change shows or hides the version panel and the two buttons, then
 * hands the state to the status view. Cancelling goes through a confirmation dialog before the
 * view model is asked to stop.
 */
package io.brivenia.bondapp.modules.remote.firmwareupdate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityFirmwareUpdateBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import kotlin.LazyThreadSafetyMode

class FirmwareUpdateActivity : BaseActivity(Screens.FIRMWARE_UPDATE) {
    /**
     * Assigned in onCreate from the same instance stored in baseViewModel, so this class and
     * BaseActivity share one view model.
     */
    var viewModel: FirmwareUpdateViewModel? = null
    /**
     * NONE mode skips locking, so the binding must only be touched on the main thread;
     * setContentView is its first access.
     */
    private val binding: ActivityFirmwareUpdateBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityFirmwareUpdateBinding.inflate(
            layoutInflater
        )
    }
    /**
     * Keeps the latest flag so a later Updating state leaves the cancel button hidden instead of
     * showing it again.
     */
    private var hideCancelButton = false
    /**
     * Kept so a repeated tap dismisses the earlier dialog before a new one is built.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        baseViewModel = ViewModelProvider(this)[FirmwareUpdateViewModel::class.java]
        // The cast holds because the provider was asked for FirmwareUpdateViewModel.
        viewModel = baseViewModel as FirmwareUpdateViewModel

        // Runs before the click listeners and observers are set up.
        viewModel?.setupWithIntent(intent, this)

        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.firmware_update)

        binding.updateButton.setOnClickListener {
            AnalyticsHelper.logUpdateTapped()
            viewModel?.onUpdateClicked(this)
        }

        binding.cancelUpdateButton.setOnClickListener {
            AnalyticsHelper.logCancelUpdateTapped()
            showCancelUpdateDialog()
        }
    }

    private fun showCancelUpdateDialog() {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.firmware_update_cancel_title)
            .setMessage(R.string.firmware_update_cancel_message)
            .setNegativeButton(R.string.yes) { _, _ ->
                AnalyticsHelper.logCancelUpdateConfirmTapped()
                // Only the "yes" button cancels; "no" just logs the tap.
                viewModel?.cancelUpdate(this)
            }
            .setNeutralButton(R.string.no) { _, _ ->
                AnalyticsHelper.logCancelUpdateCancelTapped()
            }
            .create()

        dialog?.show()
    }

    override fun registerObservers() {
        super.registerObservers()
        // A null state is drawn as CheckingVersion.
        viewModel?.updateStateLiveData?.observe(this) { state -> onStateUpdated(state ?: OtaState.CheckingVersion) }
        viewModel?.progressLiveData?.observe(this) { binding.firmwareStatusView.progress = it!! }
        viewModel?.hideCancelButtonLiveData?.observe(this) {
            hideCancelButton = it!!
            // A false value changes nothing here; visibility is then decided by onStateUpdated.
            if (it) binding.cancelUpdateButton.gone()
        }
    }

    /**
     * For example, Updating with hideCancelButton true hides all three controls, while any state
     * other than the three named ones hides them too.
     */
    private fun onStateUpdated(state: OtaState) {
        when {
            state is OtaState.UpgradeAvailable -> {
                // A missing version is shown as "--".
                binding.currentVersionTextView.text = state.currentVersion ?: "--"
                binding.latestVersionTextView.text = state.latestVersion ?: "--"
                binding.versionsContainer.visible()
                binding.updateButton.visible()
                binding.cancelUpdateButton.gone()
            }
            state is OtaState.DowngradeAvailable -> {
                binding.currentVersionTextView.text = state.currentVersion ?: "--"
                // For a downgrade, the target version fills the latest-version field.
                binding.latestVersionTextView.text = state.downgradeVersion ?: "--"
                binding.versionsContainer.visible()
                binding.updateButton.visible()
                binding.cancelUpdateButton.gone()
            }
            state is OtaState.Updating -> {
                binding.updateButton.gone()
                binding.versionsContainer.gone()

                if (hideCancelButton) {
                    binding.cancelUpdateButton.gone()
                } else {
                    binding.cancelUpdateButton.visible()
                }
            }
            else -> {
                binding.updateButton.gone()
                binding.versionsContainer.gone()
                binding.cancelUpdateButton.gone()
            }
        }

        // The status view receives every state, after the buttons are set.
        binding.firmwareStatusView.state = state
    }

    companion object {
        /**
         * The bond ID goes into the "bond_id" extra of the returned intent.
         */
        fun buildIntent(context: Context, bondID: String): Intent {
            val intent = Intent(context, FirmwareUpdateActivity::class.java)
            intent.putExtra("bond_id", bondID)
            return intent
        }
    }
}
