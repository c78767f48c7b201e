/*
 * Base for the screens of the add-device flow: onCreate reads the flow data and setup flags from
 * the launching intent, and each screen started for result gets those flags passed on. When any
 * screen in the chain returns the close-flow result, every screen above it finishes in turn. If a
 * screen needs the device's access-point network, it watches Wi-Fi status from onResume to onPause
 * and shows a non-cancelable dialog that ends the flow when the phone leaves that network. The
 * exit, buy and disconnect dialogs share one field, so a new one dismisses the previous.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AnalyticsEventTypes
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.removeEnclosing
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper
import brivenia.io.bondwifi.WifiManagerHelper
import io.brivenia.bondapp.shared.constants.ResultCodes

abstract class AddDeviceActivity(screenName: Screens) : BaseActivity(screenName) {

    /**
     * Set only by getViewModel when the requested type is an AddDeviceViewModel. While null,
     * close-flow observing and the remove-on-exit call do nothing.
     */
    protected var addBaseViewModel: AddDeviceViewModel? = null

    /**
     * When true, back shows the exit confirmation instead of leaving, and the up arrow is shown as
     * close. The intent extra overrides the default only when the extra is present.
     */
    protected open var closeFlowOnBack = false
    private var flowData: DeviceAddFlowData? = null
    private var isCloudDevice = false
    protected var requiresAPConnection = false
    /**
     * Subclasses can override this to skip Wi-Fi monitoring even when an access-point connection
     * is required.
     */
    protected open val observeConfigWifi = true
    protected open var shouldShowExitConfirmation = true
    private var connectionType: SetupConnectionType? = null

    private var bondID: String? = null
    private var deviceID: String? = null
    private var sidekickID: String? = null

    private var wifiListenerDisposable: Disposable? = null

    /**
     * Reports close whenever either the base value or closeFlowOnBack is true.
     */
    override var showBackAsClose = false
        get() = field || closeFlowOnBack

    fun finishAndCloseFlow() {
        // Only access-point flows drop the config network, matched by a pattern on its name, and
        // clear the devices found so far.
        if(requiresAPConnection) {
            WifiHelper.disconnectFromNetworkMatching(this, Regex("^B[oO][nN][dD] Config \\w+"))
            BondSDK.clearAllFoundBonds()
        }
        // Result code that makes the calling screens of the flow close as well
        setResult(ResultCodes.CLOSE_FLOW)
        finish()
    }

    fun setFullScreen() {
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            systemBarsBehavior = BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This makes closing cascade: this screen finishes with the same code, so its own caller
        // receives it too, up the chain.
        if(resultCode == ResultCodes.CLOSE_FLOW) {
            finishAndCloseFlow()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        val data = intent?.getStringExtra("device_add_flow_data")

        // A missing extra leaves flowData and the three ID fields null. A null bondID later makes
        // the Wi-Fi check accept any parseable network.
        flowData = if (intent != null && data != null) {
            DeviceAddFlowData.fromJsonString(data)
        } else {
            null
        }

        flowData?.let {
            setFlowData(it)
        }

        isCloudDevice = intent?.getBooleanExtra("is_cloud_device", false) ?: false
        if(intent.hasExtra("close_flow_on_back")) {
            closeFlowOnBack = intent.getBooleanExtra("close_flow_on_back", false)
        }
        requiresAPConnection = intent?.getBooleanExtra("requires_ap_connection", false) ?: false
        // A missing extra gives -1, which is passed to SetupConnectionType.fromInt as it is.
        connectionType = intent?.getIntExtra("connection_type", -1)?.let {
            SetupConnectionType.fromInt(it)
        }
    }

    override fun onResume() {
        // The monitor restarts on every resume because onPause disposes it.
        if(requiresAPConnection && observeConfigWifi) {
            dropFlowIfConfigWifiDisconnects()
        }
        super.onResume()
    }

    override fun onPause() {
        wifiListenerDisposable?.dispose()
        super.onPause()
    }

    override fun onBackPressed() {
        if (closeFlowOnBack) {
            AnalyticsHelper.logCloseTapped()
            showExitFlowDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // Lets the view model end the whole flow from its side.
        addBaseViewModel?.finishAndCloseFlowLiveData?.observe(this) { shouldCloseFlow ->
            if (shouldCloseFlow) {
                finishAndCloseFlow()
            }
        }
    }

    fun setFlowData(flowData: DeviceAddFlowData) {
        this.flowData = flowData
        bondID = flowData.bondID
        deviceID = flowData.deviceID
        sidekickID = flowData.sidekickID
    }

    // Reuses the add-device view model once created and sets it up with the intent on first creation
    protected inline fun <reified T: BaseViewModel> AddDeviceActivity.getViewModel(): T {
        // When addBaseViewModel already exists, it is returned cast to T, and the provider is not
        // asked again.
        return if(AddDeviceViewModel::class.java.isAssignableFrom(T::class.java)) {
            addBaseViewModel?.let {
                it as T
            } ?: ViewModelProvider(this).get(T::class.java).also {
                baseViewModel = it
                (it as? AddDeviceViewModel)?.let { addDeviceViewModel ->
                    addBaseViewModel = addDeviceViewModel
                    // Intent setup runs only when the instance is first stored here, not on later
                    // calls.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            // Other view model types come from the provider on each call and replace
            // baseViewModel.
            ViewModelProvider(this).get(T::class.java).also {
                baseViewModel = it
            }
        }
    }

    private fun dropFlowIfConfigWifiDisconnects() {
        // Disposing first keeps repeated resumes from stacking listeners.
        wifiListenerDisposable?.dispose()

        // The debounce passes a status only after 3 seconds with no newer one, so brief changes
        // while joining a network are skipped. An error is only logged and stops monitoring until
        // the next resume.
        wifiListenerDisposable =
            WifiManagerHelper.monitorConnectionStatus()
                .debounce(3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { connectionStatus ->
                        BondLogger.logDebug("[dropFlowIfConfigWifiDisconnects] connectionStatus: $connectionStatus")

                        // Quotes around the SSID are removed before the device ID is parsed from
                        // the network name.
                        val bondIDFromWifi = WifiHelper.parseBondID(connectionStatus.ssid.removeEnclosing("\""))
                        // The dialog shows when the name yields no ID, when the phone is not
                        // connected, or when the parsed ID differs from a known bondID. For
                        // example, bondID "X" and a network yielding "Y" shows it.
                        if(bondIDFromWifi != null) {
                            if (!connectionStatus.isConnected) {
                                showWifiDisconnectedDialog()
                            } else {
                                bondID?.let {
                                    if(bondID != bondIDFromWifi) {
                                        showWifiDisconnectedDialog()
                                    }
                                }
                            }
                        } else {
                            showWifiDisconnectedDialog()
                        }
                    },
                    { error ->
                        BondLogger.logError("Error monitoring wifi connection status", error)
                    }
                )
    }

    fun cancelDropFlowIfConfigWifiDisconnects() {
        // Clearing the flag also stops onResume from restarting the monitor and stops
        // finishAndCloseFlow from dropping the network.
        requiresAPConnection = false
        wifiListenerDisposable?.dispose()
    }

    /**
     * Holds whichever of the three dialogs is showing, so each builder can dismiss the previous
     * one first.
     */
    var dialog: AlertDialog? = null

    fun showExitFlowDialog() {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.discard_changes)
            .setMessage(R.string.discard_changes_message)
            .setPositiveButton(R.string.confirm) { _, _ ->
                AnalyticsHelper.logExitSetupTapped(true)
                // Confirming passes the flow's sidekick and device IDs for removal. This screen is
                // not finished here, so closing depends on finishAndCloseFlowLiveData.
                addBaseViewModel?.onRemoveConfirmed(flowData?.sidekickID, flowData?.deviceID)
            }
            .setNeutralButton(R.string.no) { _, _ ->
                AnalyticsHelper.logExitSetupTapped(false)
            }
            .show()
    }

    fun showBuyBridgeProAlert(titleRes: Int, messageRes: Int) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(R.string.buy_a_bond_bridge_pro_now) { _, _ ->
                AnalyticsHelper.logBuyBridgeProTapped()
                val url = "https://vendor.example/product/bridge-pro/"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Opens the product page with a generic view intent, normally handled by a
                // browser.
                startActivity(intent)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .show()
    }

    private fun showWifiDisconnectedDialog() {
        dialog?.dismiss()
        // The dialog is not cancelable, so OK is the only way out, and OK always closes the flow.
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.disconnected_from_config_wifi_title)
            .setMessage(R.string.disconnected_from_config_wifi_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ ->
                AnalyticsHelper.logConnectionLostOKTapped()
                finishAndCloseFlow()
            }
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if(item.itemId == android.R.id.home) {
            AnalyticsHelper.logBackTapped(AnalyticsEventTypes.UP_BUTTON)
            // When closeFlowOnBack is true but shouldShowExitConfirmation is false, onBackPressed
            // still shows the same dialog.
            if(shouldShowExitConfirmation && closeFlowOnBack) {
                showExitFlowDialog()
            } else {
                onBackPressed()
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // is_cloud_device is always overwritten, while the other two flags keep any value the
        // caller already set.
        intent.putExtra("is_cloud_device", isCloudDevice)
        if(!intent.hasExtra("requires_ap_connection")) {
            intent.putExtra("requires_ap_connection", requiresAPConnection)
        }
        if(!intent.hasExtra("connection_type")) {
            connectionType?.let {
                intent.putExtra("connection_type", it.value)
            }
        }
        // Only intents started for result receive the flags. Their results come back through
        // onActivityResult, which handles the close-flow code.
        super.startActivityForResult(intent, requestCode)
    }

    companion object {
        fun buildIntent(context: Context, activityClass: Class<*>, flowData: DeviceAddFlowData, showBackAsClose: Boolean = false): Intent {
            val intent = BaseActivity.buildIntent(context, activityClass, showBackAsClose)
            // Flow data travels as a JSON string and is parsed back in onCreate.
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            return intent
        }
    }

}
