/*
 * Firmware update screen of the add-device flow: it shows the device's current and offered
 * firmware versions, starts the update when the button is tapped, and moves on once no update is
 * needed or the update succeeds. onCreate obtains the view model, hands it the launching intent,
 * then builds the toolbar and button before observing. Each state emitted on updateStateLiveData
 * sets which controls are visible and is passed to the status view, while progressLiveData feeds
 * that view's progress.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.legacy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityFirmwareUpdateBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class LegacyFirmwareUpdateActivity : AddDeviceActivity(Screens.LEGACY_FIRMWARE_UPDATE) {

    /**
     * Inflated on first access, which happens in onCreate; no thread locking is used, so it must
     * only be touched from the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityFirmwareUpdateBinding.inflate(layoutInflater)
    }
    /**
     * Stays null until onCreate assigns it, so the null-safe calls on it do nothing before then.
     */
    var viewModel: LegacyFirmwareUpdateViewModel? = null

    companion object {
        /**
         * The flow data travels as a JSON string. The whole intent is later given to the view
         * model through setupWithIntent in onCreate.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, requiresAPConnection: Boolean) =
            Intent(context, LegacyFirmwareUpdateActivity::class.java)
                .apply {
                    putExtra("device_add_flow_data", flowData.toJsonString())
                    putExtra("requires_ap_connection", requiresAPConnection)
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val model: BaseViewModel
        // Both classes are fixed, so this check has the same result on every run and only one
        // branch is ever taken.
        if (AddDeviceViewModel::class.java.isAssignableFrom(LegacyFirmwareUpdateViewModel::class.java)) {
            // Reuse the add-flow view model when one is already attached to this activity
            val existing = addBaseViewModel
            if (existing != null) {
                // The cast assumes the attached add-flow view model is this screen's own type.
                model = existing as LegacyFirmwareUpdateViewModel
            } else {
                // The provider keeps one instance per activity across configuration changes.
                // baseSetupWithIntent runs only in this branch, where the model was not already
                // attached.
                model = ViewModelProvider(this).get(LegacyFirmwareUpdateViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(LegacyFirmwareUpdateViewModel::class.java)
            baseViewModel = model
        }
        // The model is set up with the intent before the view and observers are wired, so the
        // first observed state comes from a configured model.
        viewModel = model as LegacyFirmwareUpdateViewModel
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.firmware_update)
        binding.apply {
            // The tap is logged to analytics before the update starts.
            updateButton.setOnClickListener {
                AnalyticsHelper.logUpdateTapped()
                viewModel?.startUpdate()
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.updateStateLiveData?.observe(this) { state ->
            val otaState = state ?: OtaState.CheckingVersion
            when (otaState) {
                is OtaState.NoNeedToUpdate -> {
                    // Leaving the screen returns early, so the status view is never set to
                    // NoNeedToUpdate or Success.
                    viewModel?.showNextScreen(this)
                    return@observe
                }

                is OtaState.CheckingVersion -> {
                    binding.apply {
                        updateButton.gone()
                        versionsContainer.gone()
                        cancelUpdateButton.gone()
                    }
                }

                is OtaState.DowngradeAvailable, is OtaState.UpgradeAvailable -> {
                    // The inner when smart-casts the state so each branch can read its own version
                    // field. A missing version shows as "--".
                    when (otaState) {
                        is OtaState.DowngradeAvailable -> {
                            binding.apply {
                                currentVersionTextView.text = otaState.currentVersion ?: "--"
                                latestVersionTextView.text = otaState.downgradeVersion ?: "--"
                            }
                        }

                        is OtaState.UpgradeAvailable -> {
                            binding.apply {
                                currentVersionTextView.text = otaState.currentVersion ?: "--"
                                latestVersionTextView.text = otaState.latestVersion ?: "--"
                            }
                        }

                        else -> {}
                    }
                    binding.apply {
                        updateButton.visible()
                        versionsContainer.visible()
                        cancelUpdateButton.gone()
                    }
                }

                is OtaState.Updating -> {
                    binding.apply {
                        updateButton.gone()
                        versionsContainer.gone()
                        cancelUpdateButton.gone()
                    }
                }

                is OtaState.Rebooting -> {
                    binding.apply {
                        updateButton.gone()
                        versionsContainer.gone()
                        cancelUpdateButton.gone()
                    }
                }

                is OtaState.Success -> {
                    viewModel?.showNextScreen(this)
                    return@observe
                }

                is OtaState.Error -> {
                    binding.apply {
                        updateButton.gone()
                        versionsContainer.gone()
                        cancelUpdateButton.gone()
                    }
                }

                is OtaState.DisconnectedFromConfigNetwork -> {
                    // Losing the configuration network sends the user to the rebooting screen
                    // instead of updating this view.
                    viewModel?.showRebootingScreen(this)
                    return@observe
                }

                is OtaState.WaitingToReconnect -> {
                    // nothing to do! Let's just wait
                    return@observe
                }
            }
            // Reached only by CheckingVersion, DowngradeAvailable, UpgradeAvailable, Updating,
            // Rebooting and Error; every other state has returned already.
            binding.firmwareStatusView.state = otaState
        }

        // Progress values are passed to the status view unchanged.
        viewModel?.progressLiveData?.observe(this) { progress ->
            binding.firmwareStatusView.progress = progress
        }
    }
}
