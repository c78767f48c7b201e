/*
 * Shows a system request view built from BluetoothHelper data during the add-device flow and
 * passes its button taps to BluetoothHelper and analytics. onCreate inflates the layout, draws the
 * view and creates the permission helper. Each onResume then registers a Bluetooth handler that
 * redraws the view when new request data arrives, and finishes with RESULT_OK once BLE is ready.
 * Back, cancel and a CLOSE_FLOW result from a child screen all end the screen with CLOSE_FLOW, and
 * finish and onDestroy both clear BluetoothHelper for this activity.
 */
package io.brivenia.bondapp.modules.commons.bluetoothpermissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.brivenia.bondapp.databinding.ActivityBluetoothPermissionsBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.SystemRequestData
import io.brivenia.bondapp.shared.constants.ResultCodes

class BluetoothPermissionsActivity : AddDeviceActivity(Screens.BLUETOOTH_PERMISSION) {

    // region Properties

    private val binding by lazy(mode = LazyThreadSafetyMode.NONE) { ActivityBluetoothPermissionsBinding.inflate(layoutInflater) }
    private var viewModel: BaseViewModel? = null
    /**
     * Stays null until the end of onCreate, and setupBluetoothHelper skips handler registration
     * while it is null.
     */
    private var permissionHelper: NativePermissionHelper? = null

    // endregion

    // region Activity life cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // set view
        setContentView(binding.root)

        viewModel = getViewModel()

        setupView()
        registerObservers()

        // onResume runs after onCreate, so the helper already exists the first time
        // setupBluetoothHelper runs.
        permissionHelper = NativePermissionHelper(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the handler is registered again each time the screen comes back
        // to the foreground.
        setupBluetoothHelper()
    }

    override fun onDestroy() {
        BluetoothHelper.clear(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A CLOSE_FLOW result is passed up to the caller with its data, and the screen finishes
        // without giving that result to BluetoothHelper. Any other result goes to super and then
        // to BluetoothHelper.
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            // Forward the code to the caller
            setResult(resultCode, data)
            finish()
            return
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

        BluetoothHelper.onActivityResult(this, requestCode, resultCode)
    }

    override fun onBackPressed() {
        // CLOSE_FLOW tells the caller to close the whole flow, and the overridden finish below
        // also clears BluetoothHelper.
        setResult(ResultCodes.CLOSE_FLOW)
        finish()
        super.onBackPressed()
    }

    override fun finish() {
        // Clearing here as well as in onDestroy releases the helper as soon as finishing starts,
        // not only when the activity is destroyed.
        BluetoothHelper.clear(this)
        super.finish()
    }

    // endregion

    // region Setup

    private fun setupView() {
        // --- NAVIGATION
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setAppBarStyle(isDark = false)
        title = ""

        // --- LAYOUT
        val systemRequestData = BluetoothHelper.lastData
            ?: BluetoothHelper.systemRequestPermission
        // Uses the helper's last data if it has any, otherwise its permission request, so the view
        // has content before the handler reports anything.
        setupSystemRequestView(systemRequestData)
    }

    private fun setupBluetoothHelper() {
        permissionHelper?.let {
            BluetoothHelper.setupBluetoothHandler(this, permissionsHelper = it,
                onSystemRequestData = { systemRequestData ->
                    setupSystemRequestView(systemRequestData)
                },
                onBLEReady = {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            )
        }
    }

    // endregion

    // region Logic

    private fun setupSystemRequestView(systemRequestData: SystemRequestData) {
        // The primary button hands control to BluetoothHelper, and the cancel button goes through
        // onBackPressed, so cancelling ends the flow with CLOSE_FLOW.
        binding.systemRequestView.setup(systemRequestData, {
            AnalyticsHelper.logOKTapped()
            BluetoothHelper.onSystemPrimaryButtonTapped(this)
        }) {
            AnalyticsHelper.logCancelTapped()
            onBackPressed()
        }
    }

    // endregion

    companion object {
        /**
         * The intent carries no extras, so the screen's starting state comes only from
         * BluetoothHelper.
         */
        fun buildIntent(context: Context)
                = Intent(context, BluetoothPermissionsActivity::class.java)
    }
}
