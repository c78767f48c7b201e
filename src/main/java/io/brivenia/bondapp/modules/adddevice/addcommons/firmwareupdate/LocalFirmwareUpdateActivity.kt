/*
 * Shows the firmware update step of the add-device flow and turns each update state from the view
 * model into which buttons and version rows are visible, plus what the status view shows. onCreate
 * gets the view model and feeds it the launching intent before it wires the views and observers.
 * States that move the user on hand navigation back to the view model and skip the status view.
 * The companion builds the launching intent, either from a BondVersion or from raw version and
 * target strings wrapped into one.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityFirmwareUpdateBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.datastructures.TopicTreeNode

class LocalFirmwareUpdateActivity :
    AddDeviceActivity(Screens.LOCAL_FIRMWARE_UPDATE) {
    override val observeConfigWifi = false

    /**
     * Created on first access in onCreate. NONE does no locking, so this must only be touched from
     * the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityFirmwareUpdateBinding.inflate(layoutInflater)
    }

    /**
     * Assigned in onCreate. Every use goes through ?., so calls made before that are silently
     * dropped.
     */
    var viewModel: LocalFirmwareUpdateViewModel? = null

    override var closeFlowOnBack = true

    private var permissionHelper: NativePermissionHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model must exist before setupView and registerObservers run, or their click
        // handlers and observers would be wired to null.
        viewModel = getViewModel<LocalFirmwareUpdateViewModel>()
        viewModel?.setupWithIntent(intent, this)

        setupView()
        registerObservers()
        // Created last in onCreate. onResume always follows onCreate, so the view model receives a
        // non-null helper.
        permissionHelper = NativePermissionHelper(this)
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume(this, permissionHelper)
    }

    override fun onDestroy() {
        // Bluetooth state is cleared before the superclass tears the activity down.
        BluetoothHelper.clear(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.local_firmware_update_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true consumes the skip item. Any other item, such as the back button, falls
        // through to the superclass.
        if (item.itemId == R.id.skip_firmware_update) {
            AnalyticsHelper.logSkipFirmwareUpdateTapped()
            viewModel?.onSkipFirmwareUpdateTapped()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.firmware_update)

        binding.updateButton.setOnClickListener {
            AnalyticsHelper.logUpdateTapped()
            viewModel?.startUpdate(this)
        }
        binding.cancelUpdateButton.setOnClickListener {
            AnalyticsHelper.logCancelUpdateTapped()
            showCancelUpdateDialog()
        }
    }

    private fun showCancelUpdateDialog() {
        // The dialog field is shared with showSkipUpdateDialog, so any open dialog is closed first
        // and only one shows at a time.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.firmware_update_cancel_title)
            .setMessage(R.string.firmware_update_cancel_message)
            .setNegativeButton(R.string.yes) { _, _ ->
                AnalyticsHelper.logCancelUpdateConfirmTapped()
                // "Yes" sits on the negative button, so confirming the cancel goes through this
                // branch.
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
        // A null state is treated as CheckingVersion, which hides all three controls until the
        // check finishes.
        viewModel?.updateStateLiveData?.observe(this) { otaState ->
            when (val state: OtaState = otaState ?: OtaState.CheckingVersion) {
                OtaState.CheckingVersion -> {
                    binding.updateButton.gone()
                    binding.versionsContainer.gone()
                    binding.cancelUpdateButton.gone()
                }

                // States that leave this screen don't update the status view
                is OtaState.NoNeedToUpdate -> {
                    // Returning here skips the status view update at the end, because the screen
                    // is being left.
                    viewModel?.showNextScreen(this)
                    return@observe
                }

                is OtaState.UpgradeAvailable -> {
                    // A missing version shows as "--" rather than an empty field.
                    binding.currentVersionTextView.text = state.currentVersion ?: "--"
                    binding.latestVersionTextView.text = state.latestVersion ?: "--"

                    binding.updateButton.visible()
                    binding.versionsContainer.visible()
                    binding.cancelUpdateButton.gone()
                }

                is OtaState.DowngradeAvailable -> {
                    binding.currentVersionTextView.text = state.currentVersion ?: "--"
                    // For a downgrade, the target version is shown in the latest-version slot, and
                    // the same update button starts it.
                    binding.latestVersionTextView.text = state.downgradeVersion ?: "--"

                    binding.updateButton.visible()
                    binding.versionsContainer.visible()
                    binding.cancelUpdateButton.gone()
                }

                is OtaState.Updating -> {
                    binding.updateButton.gone()
                    binding.versionsContainer.gone()
                    binding.cancelUpdateButton.visible()
                }

                is OtaState.Success -> {
                    viewModel?.showNextScreen(this)
                    return@observe
                }

                is OtaState.Error -> {
                    binding.updateButton.gone()
                    binding.versionsContainer.gone()
                    binding.cancelUpdateButton.gone()
                }

                is OtaState.Rebooting -> {
                    // Rebooting hides every control. The base class is asked to watch for the
                    // config Wi-Fi dropping.
                    cancelDropFlowIfConfigWifiDisconnects()
                    binding.updateButton.gone()
                    binding.versionsContainer.gone()
                    binding.cancelUpdateButton.gone()
                }

                is OtaState.DisconnectedFromConfigNetwork -> {
                    // Losing the config network during an update routes to the rebooting screen
                    // instead of showing an error here.
                    viewModel?.showRebootingScreen(this)
                    return@observe
                }

                is OtaState.WaitingToReconnect -> {
                    binding.updateButton.gone()
                    binding.versionsContainer.gone()
                    binding.cancelUpdateButton.gone()
                }
            }

            // This is reached only by states that keep the user on this screen, and it applies the
            // same null-to-CheckingVersion fallback as above.
            binding.firmwareStatusView.state = otaState ?: OtaState.CheckingVersion
        }

        viewModel?.progressLiveData?.observe(this) {
            // Progress is pushed straight to the status view. The observer does not check which
            // state is active.
            binding.firmwareStatusView.progress = it
        }

        viewModel?.skipUpdateDialogLiveData?.observe(this) { show ->
            showSkipUpdateDialog(show!!)
        }
    }

    private fun showSkipUpdateDialog(show: Boolean) {
        dialog?.dismiss()
        // A false value only closes whatever dialog is open. This lets the view model hide the
        // dialog as well as show it.
        if (show) {
            // show() both builds and displays the dialog and returns it, so it can be dismissed
            // later.
            dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(R.string.skip_firmware_update)
                .setMessage(R.string.skip_firmware_update_message)
                .setNegativeButton(R.string.skip) { _, _ ->
                    AnalyticsHelper.logSkipFirmwareUpdateConfirmTapped()
                    viewModel?.onSkipFirmwareUpdateConfirmed(this)
                }
                .setNeutralButton(R.string.cancel) { _, _ ->
                    AnalyticsHelper.logCancelTapped()
                }
                .show()
        }
    }

    companion object {
        /**
         * Every value is stored as a primitive or a JSON string. The version is serialized from
         * its node, and the flow data from its own JSON form.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            requiresAPConnection: Boolean,
            version: BondVersion,
            bbpConnectionSet: Boolean = false,
            fwTargetBondID: String? = null,
            isMotorPairingFlow: Boolean = false
        ): Intent {
            val intent = Intent(context, LocalFirmwareUpdateActivity::class.java)

            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            intent.putExtra("requires_ap_connection", requiresAPConnection)
            intent.putExtra("firmware_version", version.node.toJsonObject().toString())
            intent.putExtra("bbp_connection_set", bbpConnectionSet)
            // The key is written only when an ID is given, so a reader sees the extra as absent
            // rather than null.
            fwTargetBondID?.let { intent.putExtra("fw_target_bond_id", it) }
            intent.putExtra("is_motor_pairing_flow", isMotorPairingFlow)

            return intent
        }

        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            firmwareVersion: String?,
            firmwareTarget: String?,
            fwTargetBondID: String,
            isMotorPairingFlow: Boolean
        ): Intent {
            // Null arguments leave their property out. For example, a version string with a null
            // target yields an object holding only fw_ver.
            val data = JsonObject()
            if (firmwareVersion != null) {
                data.addProperty("fw_ver", firmwareVersion)
            }
            if (firmwareTarget != null) {
                data.addProperty("target", firmwareTarget)
            }
            // The raw fields are wrapped in a node named "version", which gives the same shape as
            // a BondVersion passed to the other builder.
            val bondVersion = BondVersion(
                TopicTreeNode.fromJson(
                    "",
                    "version",
                    null,
                    data
                )
            )
            // This path always launches with no AP connection requirement and no BBP connection
            // set, and it always passes a target ID.
            return buildIntent(
                context,
                flowData,
                requiresAPConnection = false,
                version = bondVersion,
                bbpConnectionSet = false,
                fwTargetBondID = fwTargetBondID,
                isMotorPairingFlow = isMotorPairingFlow
            )
        }
    }
}
