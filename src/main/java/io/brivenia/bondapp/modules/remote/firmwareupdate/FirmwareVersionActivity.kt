/*
 * Shows a device's firmware versions and drives an over-the-air update screen, passing taps to
 * FirmwareVersionViewModel and redrawing from its LiveData. onCreate builds the view model from
 * the launch intent before it sets up views and observers, and onResume hands the view model the
 * permission helper. Observers store flags such as hideCancelButton and
 * showUndoLastFirmwareUpdate, which onStateUpdated and onCreateOptionsMenu read later.
 * invalidateOptionsMenu makes the menu pick up each change. The cancel and revert prompts share
 * one dialog field, and each prompt dismisses the previous one, so at most one is open.
 */
package io.brivenia.bondapp.modules.remote.firmwareupdate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityFirmwareUpdateBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.changeTextColor
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class FirmwareVersionActivity : BaseActivity(Screens.FIRMWARE_VERSION) {

    private val binding: ActivityFirmwareUpdateBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityFirmwareUpdateBinding.inflate(layoutInflater)
    }
    /**
     * Holds whichever confirmation dialog is showing, so the next prompt or a null revert pair can
     * dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Recomputed on every state in onStateUpdated and read by onCreateOptionsMenu to enable and
     * colour the undo item.
     */
    private var undoLastFirmwareEnabled = false
    private var showUndoLastFirmwareUpdate = false
    /**
     * Remembered so that a later Updating state still keeps the cancel button hidden when the view
     * model asked for that.
     */
    private var hideCancelButton = false

    var viewModel: FirmwareVersionViewModel? = null
    private var permissionHelper: NativePermissionHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The same instance is also handed to BaseActivity as baseViewModel.
        viewModel = ViewModelProvider(this)[FirmwareVersionViewModel::class.java].also { baseViewModel = it }
        // Reads launch extras, such as the bond_id put in by buildIntent.
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()

        // onResume always runs after onCreate, so the helper is set by the time it is passed to
        // the view model.
        permissionHelper = NativePermissionHelper(this)
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume(this, permissionHelper)
    }

    override fun onDestroy() {
        BluetoothHelper.clear(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.firmware_version, menu)
        // Runs again on each invalidateOptionsMenu, so the item always reflects the latest
        // observer flags.
        menu?.findItem(R.id.undo_last_firmware_update)?.let { item ->
            item.isVisible = showUndoLastFirmwareUpdate
            item.isEnabled = undoLastFirmwareEnabled
            item.changeTextColor(getColor(if (undoLastFirmwareEnabled) R.color.black else R.color.light_grey))
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.undo_last_firmware_update) {
            AnalyticsHelper.logUndoUpdateTapped()
            viewModel?.onUndoLastFirmwareUpdateTapped()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When showBackAsCloseLiveData has set this flag, back asks to cancel the update instead
        // of leaving the screen.
        if (showBackAsClose) {
            AnalyticsHelper.logCloseTapped()
            showCancelUpdateDialog()
        } else {
            super.onBackPressed()
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.firmware_version)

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
        // Yes is wired as the negative button and is the only choice that calls cancelUpdate. No
        // only logs the tap.
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.firmware_update_cancel_title)
            .setMessage(R.string.firmware_update_cancel_message)
            .setNegativeButton(R.string.yes) { _, _ ->
                AnalyticsHelper.logCancelUpdateConfirmTapped()
                viewModel?.cancelUpdate()
            }
            .setNeutralButton(R.string.no) { _, _ ->
                AnalyticsHelper.logCancelUpdateCancelTapped()
            }
            .create()
        dialog?.show()
    }

    override fun registerObservers() {
        super.registerObservers()

        // A null state is treated as CheckingVersion, which falls to the else branch and hides the
        // versions and both buttons.
        viewModel?.updateStateLiveData?.observe(this) { state ->
            onStateUpdated(state ?: OtaState.CheckingVersion)
        }

        viewModel?.progressLiveData?.observe(this) { progress ->
            binding.firmwareStatusView.progress = progress
        }

        viewModel?.hideCancelButtonLiveData?.observe(this) { hide ->
            hideCancelButton = hide
            // Only hiding is applied here. A false value leaves the button alone until the next
            // Updating state shows it.
            when {
                hide -> binding.cancelUpdateButton.gone()
            }
        }

        viewModel?.showUndoLastFirmwareUpdateLiveData?.observe(this) { show ->
            showUndoLastFirmwareUpdate = show
            invalidateOptionsMenu()
        }

        viewModel?.showUndoLastFirmwareUpdateDialogLiveData?.observe(this) { firmwareVersions ->
            firmwareVersions?.let { showUndoLastFirmwareUpdateDialog(it) } ?: dialog?.dismiss()
        }

        viewModel?.showBackAsCloseLiveData?.observe(this) { show ->
            showBackAsClose = show
            showBackButton()
        }
    }

    private fun onStateUpdated(state: OtaState) {
        when (state) {
            is OtaState.UpgradeAvailable -> {
                // A missing version is shown as "--".
                binding.currentVersionTextView.text = state.currentVersion ?: "--"
                binding.latestVersionTextView.text = state.latestVersion ?: "--"
                binding.versionsContainer.visible()
                binding.updateButton.visible()
                binding.cancelUpdateButton.gone()
            }
            is OtaState.DowngradeAvailable -> {
                binding.currentVersionTextView.text = state.currentVersion ?: "--"
                // For a downgrade, the latest-version field shows the downgrade target.
                binding.latestVersionTextView.text = state.downgradeVersion ?: "--"
                binding.versionsContainer.visible()
                binding.updateButton.visible()
                binding.cancelUpdateButton.gone()
            }
            is OtaState.Updating -> {
                binding.updateButton.gone()
                binding.versionsContainer.gone()
                // A cancel button is offered during Updating only, and only if hideCancelButton is
                // false.
                if (hideCancelButton) binding.cancelUpdateButton.gone() else binding.cancelUpdateButton.visible()
            }
            else -> {
                binding.updateButton.gone()
                binding.versionsContainer.gone()
                binding.cancelUpdateButton.gone()
            }
        }

        // For example, UpgradeAvailable or any else-branch state enables undo, while Rebooting or
        // WaitingToReconnect disables it.
        undoLastFirmwareEnabled = state !is OtaState.CheckingVersion
            && state !is OtaState.Updating
            && state !is OtaState.DisconnectedFromConfigNetwork
            && state !is OtaState.WaitingToReconnect
            && state !is OtaState.Rebooting

        // Required so that onCreateOptionsMenu re-reads undoLastFirmwareEnabled and updates the
        // item.
        invalidateOptionsMenu()

        binding.firmwareStatusView.state = state
    }

    private fun showUndoLastFirmwareUpdateDialog(firmwareVersions: Pair<String?, String?>) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.revert_firmware_version)
            .setMessage(getString(R.string.revert_firmware_update_message, firmwareVersions.first, firmwareVersions.second))
            .setPositiveButton(R.string.revert_firmware_version) { _, _ ->
                AnalyticsHelper.logUndoUpdateConfirmTapped()
                // The same pair shown in the message is passed back unchanged.
                viewModel?.undoLastFirmwareUpdate(firmwareVersions)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .create()
        dialog?.show()
    }

    companion object {
        fun buildIntent(context: Context, bondID: String): Intent {
            val intent = Intent(context, FirmwareVersionActivity::class.java)
            // setupWithIntent receives this intent, so the "bond_id" key is the value it has to
            // read.
            intent.putExtra("bond_id", bondID)
            return intent
        }
    }
}
