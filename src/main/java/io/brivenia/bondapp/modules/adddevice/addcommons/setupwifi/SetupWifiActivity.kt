package io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySetupWifiBinding
import io.brivenia.bondapp.databinding.DialogCustomWifiBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.cells.wifilist.WifiListAdapter
import io.brivenia.bondapp.shared.cells.wifilist.WifiListClickListener
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.addMaskTextWatcher
import io.brivenia.bondapp.shared.extensions.passwordInputField
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import brivenia.io.bondcommons.dataclasses.WifiScanResult
import brivenia.io.bondcommons.enums.WifiSecurityType
import brivenia.io.bondcommons.extensions.isValidMacAddress
import brivenia.io.bondcommons.extensions.nullIfBlank

/**
 * Lists the Wi-Fi networks for the device being added and drives each connection step through
 * SetupWifiViewModel, turning its LiveData signals into dialogs that all share the inherited
 * dialog slot.
 */
class SetupWifiActivity : AddDeviceActivity(Screens.SETUP_WIFI) {

    /**
     * Inflated lazily with no locking, so it may only be touched from the UI thread, where
     * onCreate and the LiveData observers run.
     */
    private val binding: ActivitySetupWifiBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivitySetupWifiBinding.inflate(layoutInflater)
    }

    /**
     * Built at construction, before onCreate assigns viewModel, so the safe calls below turn any
     * tap before then into a no-op apart from the analytics event.
     */
    private val adapter = WifiListAdapter(object : WifiListClickListener {
        override fun onWifiSelected(wifi: WifiScanResult) {
            // Logs whether the tapped network is secured, true for any auth value other than NONE.
            AnalyticsHelper.logWiFiCellTapped(wifi?.auth != WifiSecurityType.NONE)
            viewModel?.onWifiSelected(wifi)
        }

        override fun onOtherWifiSelected() {
            AnalyticsHelper.logOtherWiFiTapped()
            viewModel?.onOtherWifiSelected()
        }
    })

    private var viewModel: SetupWifiViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The view model must exist before setupView and registerObservers, since both read it.
        viewModel = getViewModel<SetupWifiViewModel>()
        setupView()
        registerObservers()
        // Runs last so that every observer is already registered when the view model processes the
        // launch intent built by buildIntent.
        viewModel?.setupWithIntent(intent)
    }

    private fun setupView() {
        setTitle(getString(R.string.connection_to_wifi))
        setSupportActionBar(binding.toolbar)
        showBackButton()

        val layoutManager = LinearLayoutManager(this)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.availableNetworksLiveData?.observe(this) {
            // Copies the emitted list so the adapter holds its own ArrayList rather than the view
            // model's instance.
            adapter.listItems = ArrayList(it)
        }
        viewModel?.showInsecureDialogLiveData?.observe(this) {
            // The !! means a null network name posted here throws, so the view model must only
            // post non-null values.
            showInsecureDialog(it!!)
        }
        viewModel?.showPasswordDialogLiveData?.observe(this) {
            showPasswordDialog(it!!)
        }
        viewModel?.showConnectingDialogLiveData?.observe(this) {
            // A null value counts as false, so it dismisses the current dialog just as false does.
            showConnectingDialog(it == true)
        }
        viewModel?.showErrorDialogLiveData?.observe(this) {
            showErrorDialog(it)
        }
        // A false value dismisses whatever dialog is current, not only the one this observer
        // opened.
        viewModel?.showOtherWifiPopupRequiringBSSIDLiveData?.observe(this) { show ->
            if (show) showOtherWifiDialog(true) else dialog?.dismiss()
        }
        viewModel?.showOtherWifiPopupLiveData?.observe(this) { show ->
            if (show) showOtherWifiDialog(false) else dialog?.dismiss()
        }
        viewModel?.deviceImageLiveData?.observe(this) {
            // A null resource id is ignored and the previous image stays.
            it?.let {
                binding.deviceImageView.setImageResource(it)
            }
        }
    }

    private fun showInsecureDialog(network: String) {
        // The dialog slot holds one dialog at a time, so the previous one is closed before it is
        // replaced.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.insecure_network_title)
            .setMessage(getString(R.string.insecure_network_message, network))
            .setPositiveButton(R.string.yes) { _, _ ->
                AnalyticsHelper.logInsecureWifiConfirmTapped()
                // The activity is passed as the context the view model needs for the connection.
                viewModel?.onInsecureNetworkConfirmed(this)
            }
            .setNeutralButton(R.string.no) { _, _ ->
                AnalyticsHelper.logInsecureWifiCancelTapped()
            }
            .create()
        dialog?.show()
    }

    private fun showConnectingDialog(show: Boolean) {
        if (!show) {
            dialog?.dismiss()
        } else {
            // Not cancelable, so it stays until the view model posts false or null to
            // showConnectingDialogLiveData.
            dialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
                .progressDialog(R.string.setting_up_network)
                .setCancelable(false)
                .create()
            dialog?.show()
        }
    }

    private fun showPasswordDialog(network: String) {
        dialog?.dismiss()
        // The callback receives the entered password and hands it to the view model only after
        // cancelDropFlowIfConfigWifiDisconnects is called.
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).passwordInputField(
            getString(R.string.input_the_network_password, network),
            getString(R.string.password),
            true,
            callback = {
                AnalyticsHelper.logWifiPasswordOkTapped()
                cancelDropFlowIfConfigWifiDisconnects()
                viewModel?.onPasswordInput(this, it)
            },
            neutralCallback = {
                AnalyticsHelper.logWifiPasswordCancelTapped()
            }
        ).create()
        dialog?.show()
    }

    private fun showOtherWifiDialog(requiresBSSID: Boolean) {
        dialog?.dismiss()
        // No parent is given because the dialog supplies the container through setView below.
        val dialogBinding = DialogCustomWifiBinding.inflate(layoutInflater, null, false)
        dialogBinding.passwordInputLayout.passwordVisibilityToggleRequested(true)
        // The BSSID field is shown only for the variant that requires it; otherwise it is hidden
        // and takes no space.
        dialogBinding.bssidTextInputLayout.visibility = if (requiresBSSID) View.VISIBLE else View.GONE
        // The mask has six two-character groups split by colons, the layout that the save handler
        // validates.
        dialogBinding.bssidEditText.addMaskTextWatcher("##:##:##:##:##:##")
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.other_network)
            .setPositiveButton(R.string.save) { _, _ ->
                AnalyticsHelper.logSaveTapped()
                val ssid = dialogBinding.ssidEditText.text?.toString() ?: ""
                val password = dialogBinding.passwordEditText.text?.toString()
                // A blank BSSID becomes null, so an empty field skips MAC validation even when a
                // BSSID is required.
                val bssid = dialogBinding.bssidEditText.text?.toString()?.nullIfBlank()

                // With a blank SSID nothing is sent, and the dialog still closes because the
                // positive button dismisses it.
                if (ssid.isNotBlank()) {
                    // For example, "AA:BB" is non-null and is checked here; if the check fails, a
                    // snackbar is shown and the view model is never called.
                    if (requiresBSSID && bssid != null && !bssid.isValidMacAddress()) {
                        return@setPositiveButton showErrorInSnackbar(
                            getString(R.string.invalid_mac_address)
                        )
                    }
                    cancelDropFlowIfConfigWifiDisconnects()
                    // The password is passed as typed, so it can be null or empty.
                    viewModel?.onCustomWifiSelected(ssid, password, bssid, this)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .setView(dialogBinding.root)
            .create()
        dialog?.show()
    }

    private fun showErrorDialog(message: String?) {
        if (message == null) {
            dialog?.dismiss()
        } else {
            dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(R.string.failed_to_connect)
                .setMessage(message)
                .setNeutralButton(R.string.ok) { _, _ ->
                    viewModel?.disconnectFromWiFi(this)
                    // Disconnects from the network before the flow closes, since the OK button is
                    // the only way out of this dialog.
                    finishAndCloseFlow()
                }
                .create()
            dialog?.show()
        }
    }

    companion object {

        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            val intent = Intent(context, SetupWifiActivity::class.java)
            // The flow data is serialized to a JSON string under the key that the launched screen
            // reads back through setupWithIntent.
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            // Marks that pressing back on this screen should close the whole add-device flow.
            intent.putExtra("close_flow_on_back", true)
            return intent
        }
    }
}
