/*
 * Screen of the add-device flow that shows devices found by a nearby scan and walks the user
 * through location permission, Wi-Fi, connection and pin code prompts. onCreate builds the view,
 * subscribes to the LiveData streams of SearchingForDeviceViewModel, then passes the launch intent
 * to the view model. User actions (pull-to-refresh, retry, device taps, the location and help
 * buttons) and the resume, pause and destroy callbacks are forwarded to the view model, which
 * answers by posting new values. Most alerts share the `dialog` property, so opening one closes
 * the one before it; the pin code dialog is the exception.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityLookingForDeviceBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders.SearchDevicesItemDecoration
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.AnalyticsEventTypes
import io.brivenia.bondapp.shared.enums.PermissionState
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.extensions.pinCodeDialog
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.LazyThreadSafetyMode

class SearchingForDeviceActivity : AddDeviceActivity(Screens.SEARCHING_FOR_DEVICES),
    SearchDeviceClickListener {

    /**
     * LazyThreadSafetyMode.NONE skips locking. The binding is first read by setContentView in
     * onCreate, so it must only be touched from the main thread.
     */
    private val binding: ActivityLookingForDeviceBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityLookingForDeviceBinding.inflate(layoutInflater)
    }

    /**
     * Both fields stay null until onCreate, and every use goes through `?.`, so a callback that
     * runs earlier does nothing.
     */
    private var viewModel: SearchingForDeviceViewModel? = null
    private var adapter: SearchingDevicesAdapter? = null

    override var shouldShowExitConfirmation: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = getViewModel<SearchingForDeviceViewModel>()
        // The adapter must exist before setupView, which attaches it to the RecyclerView. Swapping
        // these two lines would attach a null adapter.
        adapter = SearchingDevicesAdapter(this)
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent, this)
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume(this)
    }

    override fun onDestroy() {
        // The view model is told before the superclass call, while the activity is still set up.
        viewModel?.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        viewModel?.onPause()
        super.onPause()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.add_new_device)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(SearchDevicesItemDecoration(this))
        // The list starts empty until nearbyDevicesLiveData delivers its first result.
        adapter?.nearbyDevices = emptyList()
        // Pull-to-refresh logs PULL_TO_REFRESH, and onScanRetryClicked logs BUTTON. Both lead to
        // the same onScanRetryTriggered call.
        binding.refreshLayout.setOnRefreshListener {
            AnalyticsHelper.logRefreshDiscoverDeviceTapped(AnalyticsEventTypes.PULL_TO_REFRESH)
            viewModel?.onScanRetryTriggered(this)
        }
        binding.locationButton.setOnClickListener {
            viewModel?.onLocationButtonClicked(this)
        }
        binding.helpButton.setOnClickListener {
            AnalyticsHelper.logGetHelpTapped()
            viewModel?.onHelpClicked(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.scanningLiveData?.observe(this) {
            // The spinner follows the view model's scanning state, so it also shows for scans that
            // the pull gesture did not start, and it stops when the scan ends.
            binding.refreshLayout.isRefreshing = it
        }
        viewModel?.nearbyDevicesLiveData?.observe(this) {
            // A null list is shown as an empty one.
            adapter?.nearbyDevices = it ?: emptyList()
        }
        viewModel?.connectingLiveData?.observe(this) {
            // `it == true` treats null as false. That still dismisses whatever is in `dialog`,
            // because showConnectingDialog always dismisses first.
            showConnectingDialog(it == true)
        }
        viewModel?.showManualWifiAPConnectionMessageLiveData?.observe(this) {
            showManualWifiAPConnectionDialog(it == true)
        }
        viewModel?.wrongDeviceTypeConnectedLiveData?.observe(this) {
            // The pair carries the detected device type first and the bond ID second.
            showWrongDeviceTypeDialog(it.first, it.second)
        }
        viewModel?.permissionLiveData?.observe(this) { state ->
            handlePermissionState(state)
        }
        viewModel?.wifiIsOffLiveData?.observe(this) {
            showWifiDisabledDialog(it)
        }
        viewModel?.askForPinCodeLiveData?.observe(this) { request ->
            showPinCodeDialog(request)
        }
    }

    /**
     * GRANTED shows the list and hides the permission panel. DENIED, NEVER_ASK_AGAIN and
     * LOCATION_OFF hide the list and fill the panel's text and button label. GO_TO_SETTINGS opens
     * system settings and leaves the layout as it is. The location button always calls
     * onLocationButtonClicked, whichever state set its label.
     */
    private fun handlePermissionState(state: PermissionState) {
        when (state) {
            PermissionState.GRANTED -> {
                AnalyticsHelper.logPermissionGranted()
                binding.listLayout.visible()
                binding.permissionLayout.gone()
            }
            PermissionState.DENIED -> {
                AnalyticsHelper.logPermissionDenied()
                binding.listLayout.gone()
                binding.permissionText.text = getString(R.string.we_need_location_permission)
                binding.locationButton.text = getString(R.string.allow)
                binding.permissionLayout.visible()
            }
            PermissionState.NEVER_ASK_AGAIN -> {
                AnalyticsHelper.logPermissionNeverAskAgain()
                binding.listLayout.gone()
                binding.permissionText.text = getString(R.string.we_need_location_permission_to_scan_go_to_settings)
                binding.locationButton.text = getString(R.string.allow)
                binding.permissionLayout.visible()
            }
            PermissionState.GO_TO_SETTINGS -> {
                goToAppSettings()
            }
            PermissionState.LOCATION_OFF -> {
                AnalyticsHelper.logLocationOff()
                binding.listLayout.gone()
                binding.permissionText.text = getString(R.string.location_has_to_be_on)
                binding.locationButton.text = getString(R.string.turn_on_location)
                binding.permissionLayout.visible()
            }
        }
    }

    /**
     * Yes sends the bond ID back so setup can go on with this device. Cancel setup ends the whole
     * flow through finishAndCloseFlow.
     */
    private fun showWrongDeviceTypeDialog(deviceType: AddDeviceType, bondID: String) {
        dialog?.dismiss()
        dialog =
            MaterialAlertDialogBuilder(
                this,
                R.style.CustomDialogTheme
            ).setTitle(R.string.wrong_device_type_title)
                .setMessage(getString(R.string.wrong_device_type_description, getString(deviceType.nameResource)))
                .setPositiveButton(R.string.yes) { _, _ ->
                    viewModel?.onWrongDeviceTypeSetupConfirmed(bondID, this)
                }
                .setNegativeButton(R.string.cancel_setup) { _, _ ->
                    finishAndCloseFlow()
                }
                .create()
        dialog?.show()
    }

    /**
     * A false value is ignored here, so an open dialog stays up. By contrast, showConnectingDialog
     * and showWifiDisabledDialog dismiss on false.
     */
    private fun showManualWifiAPConnectionDialog(show: Boolean) {
        if (show) {
            dialog?.dismiss()
            dialog =
                MaterialAlertDialogBuilder(
                    this,
                    R.style.CustomDialogTheme
                ).setTitle(R.string.connection_failed)
                    .setMessage(R.string.manual_wifi_ap_connection_message)
                    .setPositiveButton(R.string.ok, null)
                    .create()
            dialog?.show()
        }
    }

    /**
     * The progress dialog is not cancelable, so the user can only close it with the neutral Cancel
     * button, which calls connectingCancelled. A false value closes whatever `dialog` holds, even
     * if it is not the connecting dialog.
     */
    private fun showConnectingDialog(show: Boolean) {
        dialog?.dismiss()
        if (show) {
            dialog =
                MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                    .progressDialog(R.string.connecting)
                    .setNeutralButton(R.string.cancel) { _, _ ->
                        viewModel?.connectingCancelled()
                    }
                    .setCancelable(false)
                    .show()
        }
    }

    /**
     * Same pattern as the connecting dialog: dismiss first, then rebuild only when true, so false
     * clears the current alert.
     */
    private fun showWifiDisabledDialog(show: Boolean) {
        dialog?.dismiss()
        if (show) {
            dialog =
                MaterialAlertDialogBuilder(
                    this,
                    R.style.CustomDialogTheme
                ).setTitle(R.string.wifi_disabled)
                    .setMessage(R.string.wifi_disabled_message)
                    .setPositiveButton(R.string.ok, null)
                    .create()
            dialog?.show()
        }
    }

    /**
     * This dialog is not stored in `dialog`, so later alerts do not dismiss it and it can stack
     * with them. A null pin code sends nothing to the view model.
     */
    private fun showPinCodeDialog(pinCodeRequest: PinCodeRequest) {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .pinCodeDialog { pinCode ->
                if (pinCode != null) {
                    viewModel?.setPinCode(pinCodeRequest, pinCode, this)
                }
            }
            .show()
    }

    /**
     * Builds a `package:<packageName>` URI so the system opens this app's details page, where the
     * user can grant a permission that was refused with never-ask-again.
     */
    private fun goToAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * The tap is logged before it is forwarded, so the event is recorded even if the view model is
     * null.
     */
    override fun onDeviceClicked(device: SearchDeviceItem) {
        AnalyticsHelper.logFoundDeviceSetupTapped(device)
        viewModel?.onDeviceClicked(device, this)
    }

    override fun onScanRetryClicked() {
        AnalyticsHelper.logRefreshDiscoverDeviceTapped(AnalyticsEventTypes.BUTTON)
        viewModel?.onScanRetryTriggered(this)
    }

    companion object {
        /**
         * Delegates to the shared AddDeviceActivity.buildIntent with this class as the target.
         * showBackAsClose defaults to false.
         */
        fun buildIntent(
            context: Context,
            addFlowData: DeviceAddFlowData,
            showBackAsClose: Boolean = false
        ): Intent {
            return AddDeviceActivity.buildIntent(
                context,
                SearchingForDeviceActivity::class.java,
                addFlowData,
                showBackAsClose
            )
        }
    }
}
