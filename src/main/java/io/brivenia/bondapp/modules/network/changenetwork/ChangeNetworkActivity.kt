/*
 * Lets the user change or forget the Wi‑Fi network of the bond whose ID arrives as an intent
 * extra. onCreate gets ChangeNetworkViewModel, hands it the intent, builds the toolbar and list,
 * and then subscribes to the view model's LiveData. List taps, menu taps and dialog buttons call
 * into the view model. Its LiveData in turn drives the title, the current-network row, the forget
 * menu item, the network list and which dialog is open. At most one dialog is tracked in `dialog`,
 * and each show method dismisses the previous one first.
 */
package io.brivenia.bondapp.modules.network.changenetwork

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityChangeNetworkBinding
import io.brivenia.bondapp.databinding.DialogCustomWifiBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.cells.wifilist.WifiListAdapter
import io.brivenia.bondapp.shared.cells.wifilist.WifiListClickListener
import io.brivenia.bondapp.shared.enums.BondConnectionType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.addMaskTextWatcher
import io.brivenia.bondapp.shared.extensions.passwordInputField
import brivenia.io.bondcommons.dataclasses.WifiScanResult
import brivenia.io.bondcommons.enums.WifiSecurityType
import brivenia.io.bondcommons.extensions.isValidMacAddress
import brivenia.io.bondcommons.extensions.nullIfBlank

class ChangeNetworkActivity : BaseActivity(Screens.CHANGE_NETWORK) {

    /**
     * Stays null until onCreate runs; every caller uses a safe call, so a tap arriving before
     * setup does nothing.
     */
    var viewModel: ChangeNetworkViewModel? = null

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityChangeNetworkBinding.inflate(layoutInflater) }

    /**
     * The adapter is built when the activity is constructed, before the view model exists, so its
     * listener reads the viewModel field only at tap time.
     */
    private val adapter = WifiListAdapter(object : WifiListClickListener {
        override fun onWifiSelected(wifi: WifiScanResult) {
            // Analytics counts a network as secure for any auth value other than NONE.
            AnalyticsHelper.logWiFiCellTapped(isSecure = wifi?.auth != WifiSecurityType.NONE)
            viewModel?.onWifiSelected(wifi)
        }

        override fun onOtherWifiSelected() {
            AnalyticsHelper.logOtherWiFiTapped()
            viewModel?.onOtherWifiSelected()
        }
    })

    /**
     * Read by onPrepareOptionsMenu; the observer updates it and calls invalidateOptionsMenu so the
     * menu is prepared again with the new value.
     */
    private var showForgetNetworkMenuItem = false

    /**
     * The single tracked dialog; each show method replaces it, and a false from either
     * other-network LiveData dismisses whatever dialog it currently holds.
     */
    private var dialog: AlertDialog? = null

    companion object {
        /**
         * The bond ID goes under the "bond_id" extra; the view model receives the whole intent
         * through setupWithIntent.
         */
        fun buildIntent(context: Context, bondID: String): Intent {
            return Intent(context, ChangeNetworkActivity::class.java).apply {
                putExtra("bond_id", bondID)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // ViewModelProvider scopes the instance to this activity. It is stored both as
        // baseViewModel for BaseActivity and in the local field.
        val viewModel = ViewModelProvider(this).get(ChangeNetworkViewModel::class.java)
        baseViewModel = viewModel
        this.viewModel = viewModel
        // The intent is passed before observers are registered. setupView runs first so the
        // toolbar and adapter exist when values are delivered.
        viewModel.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.change_network_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The forget item stays hidden until the view model reports true; a null menu is skipped.
        menu?.findItem(R.id.forgetWifi)?.isVisible = showForgetNetworkMenuItem
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.forgetWifi -> {
            AnalyticsHelper.logForgetWifiTapped()
            viewModel?.onForgetWifiTapped()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Lifecycle events are forwarded to the view model in this order: super first, then the view
     * model.
     */
    override fun onResume() {
        super.onResume()
        viewModel?.onResume()
    }

    override fun onPause() {
        super.onPause()
        viewModel?.onPause()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.change_network)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
    }

    override fun registerObservers() {
        super.registerObservers()
        // A null value means there is no connected Wi‑Fi. The title then reads "set up" and the
        // current-network row is hidden.
        viewModel?.connectedWifiLiveData?.observe(this) {
            if (it != null) {
                title = getString(R.string.change_network)
                binding.currentNetworkContainer.isVisible = true
                binding.connectedSSIDTextView.text = it.ssid
                // Signal is bucketed into three icons. For example, 50 gives ic_wifi_02 and 80
                // gives ic_wifi_03. Anything outside 34..100, such as 20 or 120, falls to
                // ic_wifi_01.
                val signalIcon = when (it.signal) {
                    in 34..66 -> R.drawable.ic_wifi_02
                    in 67..100 -> R.drawable.ic_wifi_03
                    else -> R.drawable.ic_wifi_01
                }
                binding.connectedWifiSignalImageView.setImageResource(signalIcon)
            } else {
                title = getString(R.string.set_up_wifi)
                binding.currentNetworkContainer.isVisible = false
            }
        }
        viewModel?.shouldShowForgetWifiOptionLiveData?.observe(this) {
            showForgetNetworkMenuItem = it
            invalidateOptionsMenu()
        }
        // Null emissions are ignored, so only a non-null connection type opens the dialog.
        viewModel?.showForgetWifiDialogLiveData?.observe(this) {
            if (it != null) {
                showForgetWifiConfirmationDialog(it)
            }
        }
        viewModel?.availableNetworksLiveData?.observe(this) { networks ->
            adapter.listItems = networks
        }
        viewModel?.showInsecureDialogLiveData?.observe(this) { networkName ->
            showInsecureDialog(networkName)
        }
        viewModel?.showPasswordDialogLiveData?.observe(this) { networkName ->
            showPasswordDialog(networkName)
        }
        // True opens the other-network dialog with the BSSID field; false dismisses the current
        // dialog.
        viewModel?.showOtherWifiPopupRequiringBSSIDLiveData?.observe(this) { shouldShow ->
            if (shouldShow) {
                showOtherWifiDialog(true)
            } else {
                dialog?.dismiss()
            }
        }
        viewModel?.showOtherWifiPopupLiveData?.observe(this) { shouldShow ->
            if (shouldShow) {
                showOtherWifiDialog(false)
            } else {
                dialog?.dismiss()
            }
        }
    }

    private fun showForgetWifiConfirmationDialog(connectionType: BondConnectionType) {
        dialog?.dismiss()
        val isEthernetConnection = connectionType == BondConnectionType.ETHERNET
        val message = if (isEthernetConnection) {
            R.string.forget_wifi_confirmation_message
        } else {
            R.string.forget_wifi_not_allowed_message
        }
        val builder = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.forget_wifi)
            .setMessage(getString(message))
        // The Forget button is added only for ETHERNET. Any other type shows the not-allowed
        // message with Cancel as the only button.
        if (isEthernetConnection) {
            builder.setNegativeButton(R.string.forget) { _, _ ->
                AnalyticsHelper.logForgetWifiConfirmedTapped()
                // The activity is passed along as the context for the forget request.
                viewModel?.forgetWifi(this)
            }
        }
        builder.setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
        dialog = builder.create()
        dialog?.show()
    }

    private fun showInsecureDialog(networkName: String) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.insecure_network_title)
            .setMessage(getString(R.string.insecure_network_message, networkName))
            .setPositiveButton(R.string.yes) { _, _ ->
                AnalyticsHelper.logInsecureWifiConfirmTapped()
                // Reached only when the user answers yes; answering no only logs analytics.
                viewModel?.onInsecureNetworkConfirmed(this)
            }
            .setNeutralButton(R.string.no) { _, _ ->
                AnalyticsHelper.logInsecureWifiCancelTapped()
            }
            .create()
        dialog?.show()
    }

    private fun showPasswordDialog(networkName: String) {
        dialog?.dismiss()
        val builder = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
        dialog = builder
            .passwordInputField(
                getString(R.string.input_the_network_password, networkName),
                getString(R.string.password),
                true,
                { password ->
                    AnalyticsHelper.logWifiPasswordOkTapped()
                    // The entered password goes to the view model together with this activity.
                    viewModel?.onPasswordInput(this, password)
                },
                {
                    AnalyticsHelper.logWifiPasswordCancelTapped()
                }
            ).create()
        dialog?.show()
    }

    private fun showOtherWifiDialog(requiresBSSID: Boolean) {
        dialog?.dismiss()
        // Inflated without a parent because the root is attached later through setView.
        val bindingForPopup = DialogCustomWifiBinding.inflate(layoutInflater, null, false)
        bindingForPopup.passwordInputLayout.passwordVisibilityToggleRequested(true)
        bindingForPopup.bssidTextInputLayout.isVisible = requiresBSSID
        // The mask lays input out as six colon-separated pairs, the shape isValidMacAddress is
        // checked against below.
        bindingForPopup.bssidEditText.addMaskTextWatcher("##:##:##:##:##:##")
        val builder = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.other_network)
            .setPositiveButton(R.string.save) { _, _ ->
                AnalyticsHelper.logSaveTapped()
                // Null text becomes "", so a blank SSID makes Save simply close the dialog without
                // calling the view model.
                val ssid = bindingForPopup.ssidEditText.text?.toString() ?: ""
                val password = bindingForPopup.passwordEditText.text?.toString()
                // A blank BSSID becomes null and is sent on as null.
                val bssid = bindingForPopup.bssidEditText.text?.toString()?.nullIfBlank()
                if (ssid.isNotBlank()) {
                    // extra BSSID validation if required
                    if (requiresBSSID) {
                        // BSSID is validated only when the field is required and something was
                        // typed, so an empty BSSID still passes. On an invalid value a snackbar is
                        // shown and the view model is not called, but the button's default
                        // behavior still closes the dialog.
                        if (bssid != null && !bssid.isValidMacAddress()) {
                            showErrorInSnackbar(getString(R.string.invalid_mac_address))
                            return@setPositiveButton
                        }
                    }
                    // The password may be null if the field had no text.
                    viewModel?.onCustomWifiSelected(ssid, password, bssid, this)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .setView(bindingForPopup.root)
        dialog = builder.create()
        dialog?.show()
    }
}
