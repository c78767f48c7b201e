/*
 * Walks an Android screen through the steps needed before Bluetooth LE can be used, then scans for
 * bond devices. setupBluetoothHandler stores the activity, permission helper and callbacks in this
 * singleton's shared fields and starts watching the repository's BLE state. Each new state either
 * requests runtime permissions, launches the system enable-Bluetooth or location dialog, passes a
 * SystemRequestData to onSystemRequestData, or calls onBLEReady. Dialog results come back through
 * onActivityResult, and the request screen's button comes back through
 * onSystemPrimaryButtonTapped; both depend on lastBleState and the stored callbacks, so setup must
 * run first and clear or clearBluetoothHandler ends the cycle.
 */
package io.brivenia.bondapp.shared.helpers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.bluetoothpermissions.BluetoothPermissionsActivity
import io.brivenia.bondapp.shared.pokos.SystemRequestData
import io.brivenia.bondble.BleState
import io.brivenia.bondble.DeviceBleRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * This class enables devices to check for bluetooth permissions and enable.
 * Follow this flow:
 *   1. BluetoothHelper.setupBluetoothHandler
 *   2. BluetoothHelper.scanForBluetoothDevices
 *   3. BluetoothHelper.clearBluetoothHandler
 *
 */
object BluetoothHelper {
    private const val ENABLE_BLUETOOTH_CODE = 0x10B
    /**
     * Holds the most recent request screen passed to showSystemRequestScreen. It is reset to null
     * by clearBluetoothHandler.
     */
    var lastData: SystemRequestData? = null
    private val deviceBleRepository = DeviceBleRepository.instance
    /**
     * A getter, so it is evaluated on each read; it is true below Android 12 (API 31), where BLE
     * scanning is gated by location permission instead of the Bluetooth runtime permissions.
     */
    private val isOlderThanS: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    /**
     * Computed once, when the object is first initialised, and requested as a group by
     * requestBlePermissions.
     */
    private val requiredPermissions: Array<String> =
        if (isOlderThanS) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        }

    /**
     * Set by setupBluetoothHandler and compared in clear. While it is null, every state handler
     * that needs an activity does nothing.
     */
    private var currentActivity: BaseActivity? = null
    private var permissionHelper: NativePermissionHelper? = null
    private var onBLEReady: (() -> Unit)? = null
    private var onError: ((String) -> Unit)? = null
    private var onSystemRequestData: ((SystemRequestData) -> Unit)? = null
    /**
     * Holds the permission-request subscriptions. clearBluetoothHandler calls clear(), not
     * dispose(), so the same container stays usable after the next setup.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * This is the BLE state observation subscription, not a device scan. It is replaced on each
     * observeBluetoothState call.
     */
    private var scanDisposable: Disposable? = null
    /**
     * The last state acted upon. It suppresses repeated emissions and tells
     * onSystemPrimaryButtonTapped which action the visible request screen stands for.
     */
    private var lastBleState: BleState? = null

    private val enableBluetoothRequest =
        SystemRequestData(
            iconRes = R.drawable.ic_bluetooth,
            titleRes = R.string.turn_on_bluetooth,
            descriptionRes = R.string.please_enable_bluetooth,
            primaryButtonRes = R.string.turn_on_bluetooth,
        )

    /**
     * Below S this reuses the location permission screen. It is shown after denied permissions,
     * after permission-request errors, and when Bluetooth is reported as not available.
     */
    val systemRequestPermission =
        if (isOlderThanS) {
            LocationHelper.locationPermissionRequest
        } else {
            SystemRequestData(
                iconRes = R.drawable.ic_bluetooth,
                titleRes = R.string.bluetooth_permissions_required,
                descriptionRes = R.string.bluetooth_permissions_required_message,
                primaryButtonRes = R.string.open_settings,
            )
        }

    private const val REQUEST_ENABLE_SYSTEM = 268

    /**
     * Clears the Bluetooth handler
     * @param activity The activity to clear
     */
    fun clear(activity: BaseActivity) {
        // Only the activity that registered can tear down, so an older activity finishing after a
        // newer one called setup leaves the newer registration intact.
        if (activity == currentActivity) {
            deviceBleRepository.clear()
            clearBluetoothHandler()
            permissionHelper?.clear()
        }
    }

    /**
     * Seconds elapsed since the current scan was subscribed, counted on the main thread by
     * timerDisposable and read in the scan filter.
     */
    private var timeSinceWindowOpened = 0
    private var timerDisposable: Disposable? = null

    /**
     * Scans for BLE devices
     * @param bondType The type of bond to scan for
     * @return A [io.reactivex.Observable] emitting the matching bond devices.
     */
    internal fun scanForBluetoothDevices(bondType: BondType? = null): Observable<DeviceBleRepository.BondPeripheral> {
        BondLogger.logDebug("[BLE Helper] Scanning for bond devices with bond type: $bondType")
        // Disconnect errors are logged and swallowed, and ignoreElements keeps only completion, so
        // the scan from andThen starts whether or not disconnecting succeeded. subscribeOn(io)
        // applies to the disconnect step.
        return deviceBleRepository.disconnectAll()
            .doOnNext { BondLogger.logDebug("[BLE Helper] Disconnected all BLE devices") }
            .doOnError { e ->
                BondLogger.logError(
                    "[BLE Helper] Failed to disconnect BLE devices: $e",
                )
            }
            .onErrorResumeNext(Observable.empty())
            .ignoreElements()
            .subscribeOn(Schedulers.io())
            .andThen(deviceBleRepository.scanForBondDevices(true))
            .doOnSubscribe {
                // Dispose the previous timer if it exists
                timerDisposable?.dispose()
                // Runs on every subscription: the old timer is dropped, the counter restarts at
                // zero and a new one-second interval increments it.
                timeSinceWindowOpened = 0
                timerDisposable =
                    Observable.interval(1, TimeUnit.SECONDS)
                        .timeout(60, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {
                                timeSinceWindowOpened++
                                BondLogger.logDebug("[BLE Helper] Time since window opened: $timeSinceWindowOpened seconds")
                            },
                            { e ->
                                // Handle timeout error
                                BondLogger.logError(e)

                                timeSinceWindowOpened = 0

                                // Dispose the subscription
                                timerDisposable?.dispose()
                                BondLogger.logDebug("[BLE Helper] Timer disposed")
                            },
                        )
            }
            .filter {
                // A device passes only if the type matches, or no bondType was given, and 0 <
                // discoveryAge <= timeSinceWindowOpened. For example, 5 seconds in, a discoveryAge
                // of 3 passes and 7 is dropped. Ages of 0 and 255 never pass, and during the first
                // second nothing passes because the counter is still 0.
                val discoveryAge = it.advertisementData.discoveryAge
                val bondTypeMatches = bondType == null || BondType.fromSerial(it.bondID) == bondType
                val isTimeBasedOnDiscoveryAge =
                    discoveryAge > 0 && discoveryAge != 255 && discoveryAge <= timeSinceWindowOpened
                (bondTypeMatches && isTimeBasedOnDiscoveryAge)
                    .also { found ->
                        if (found) {
                            BondLogger.logDebug("[BLE Helper] Found bond device - bondID: ${it.bondID}, discoveryAge: $discoveryAge")
                        }
                    }
            }
            .doOnDispose {
                // doOnDispose fires only when the subscriber disposes, not on completion or error.
                // Disposing stops the repository scan and the timer and resets the counter.
                BondLogger.logDebug("[BLE Helper] Scanning disposed")
                DeviceBleRepository.instance.clearScan()

                // Dispose the timer
                timerDisposable?.dispose()
                timeSinceWindowOpened = 0
            }
    }

    /**
     * Sets up the Bluetooth handler
     * @param activity The activity to use
     * @param permissionsHelper The permission helper to use
     * @param onSystemRequestData The callback to handle system request data
     * @param onError The callback to handle errors
     * @param onBLEReady The callback when BLE is ready
     */
    fun setupBluetoothHandler(
        activity: BaseActivity,
        permissionsHelper: NativePermissionHelper,
        onSystemRequestData: (SystemRequestData) -> Unit = {
            activity.startActivityForResult(
                BluetoothPermissionsActivity.buildIntent(
                    activity,
                ),
                6112,
            )
        },
        onError: (String) -> Unit = {
            activity.showErrorInSnackbar(it)
            activity.finish()
        },
        onBLEReady: (() -> Unit)? = null,
    ) {
        // Overwrites any earlier registration without clearing it. By default, request screens
        // launch BluetoothPermissionsActivity, and errors show a snackbar and finish the activity.
        BondLogger.logDebug("Setting up Bluetooth handler")
        currentActivity = activity
        permissionHelper = permissionsHelper
        this.onSystemRequestData = onSystemRequestData
        this.onBLEReady = onBLEReady
        this.onError = onError

        observeBluetoothState()
    }

    fun onActivityResult(
        activity: BaseActivity,
        requestCode: Int,
        resultCode: Int,
    ) {
        // Handles the enable-Bluetooth and location dialogs. On RESULT_OK no callback runs here.
        // Otherwise the matching request screen is shown; for example, cancelling the Bluetooth
        // dialog yields ENABLE_BLUETOOTH_CODE with a non-OK result, so enableBluetoothRequest is
        // shown.
        if (requestCode == ENABLE_BLUETOOTH_CODE || requestCode == REQUEST_ENABLE_SYSTEM) {
            var data: SystemRequestData? = null
            if (resultCode == Activity.RESULT_OK) {
                BondLogger.logDebug("Bluetooth or location enabled")
            } else {
                when (requestCode) {
                    ENABLE_BLUETOOTH_CODE -> {
                        BondLogger.logDebug("Bluetooth not enabled")
                        data = enableBluetoothRequest
                    }
                    REQUEST_ENABLE_SYSTEM -> {
                        BondLogger.logDebug("Location not enabled")
                        data = LocationHelper.enableLocationRequest
                    }
                }
            }
            data?.let { showSystemRequestScreen(it) }
        }
        // Checked independently of the block above. A non-OK permissions result closes the flow by
        // setting CLOSE_FLOW and finishing the activity.
        if (requestCode == RequestCodes.BLUETOOTH_PERMISSIONS) {
            if (resultCode != Activity.RESULT_OK) {
                activity.setResult(ResultCodes.CLOSE_FLOW)
                activity.finish()
            }
        }
    }

    fun onSystemPrimaryButtonTapped(activity: Activity) {
        // Chooses the action from the state that produced the current request screen. Any other
        // state, including null after clearBluetoothHandler, goes to the error branch.
        when (lastBleState) {
            BleState.PERMISSION_NOT_GRANTED -> {
                openSettings(activity)
            }

            // Retries the system dialog. If BLUETOOTH_CONNECT is still missing on S or later, the
            // request screen is shown again.
            BleState.BLUETOOTH_NOT_ENABLED -> {
                showEnableBluetoothDialog(activity) {
                    showSystemRequestScreen(enableBluetoothRequest)
                }
            }

            BleState.LOCATION_SERVICES_NOT_ENABLED -> {
                LocationHelper.showEnableLocationDialog(activity) {
                    showSystemRequestScreen(LocationHelper.enableLocationRequest)
                }
            }

            else -> {
                onError?.invoke(activity.getString(R.string.default_error_message))
                // Frame 0 of a freshly created Throwable is the method that created it, which
                // gives a file and line for the report.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Should not get here",
                    LoggerFakeException("Should not get here"),
                    "${element.fileName}:${element.lineNumber}",
                )
            }
        }
    }

    /**
     * Clears the Bluetooth handler
     */
    fun clearBluetoothHandler() {
        // Leaves the repository itself and any subscriptions returned by scanForBluetoothDevices
        // to their owners; only clear() also calls deviceBleRepository.clear().
        BondLogger.logDebug("Clearing Bluetooth handler")
        onBLEReady = null
        onError = null
        currentActivity = null
        permissionHelper = null
        onSystemRequestData = null
        lastBleState = null
        lastData = null
        scanDisposable?.dispose()
        scanDisposable = null
        compositeDisposable.clear()
    }

    private fun getDefaultErrorMessage(): String {
        // Falls back to the application-wide string source when no activity is registered, for
        // example after clearing.
        return currentActivity?.getString(R.string.default_error_message)
            ?: AppContextProvider.getString(R.string.default_error_message)
    }

    private fun showSystemRequestScreen(data: SystemRequestData) {
        // Stored before the callback runs, so the callback can already read lastData.
        lastData = data
        onSystemRequestData?.invoke(data)
    }

    private fun observeBluetoothState() {
        // Disposes any earlier observation, so repeated setup calls never leave two subscribers
        // reacting to the same state.
        scanDisposable?.dispose()

        BondLogger.logDebug("Starting Bluetooth state observation")
        // Nothing is observed without a registered activity. The repository receives the
        // application context rather than the activity.
        val context: Context = currentActivity?.applicationContext ?: return
        deviceBleRepository.startBluetooth(context)
        scanDisposable =
            deviceBleRepository
                .observeBluetoothState()
                .filter { bleState ->
                    BondLogger.logDebug("Bluetooth state: $bleState")
                    // Compares against the last handled state, not merely the previous emission.
                    // READY followed by READY calls onBLEReady once, and after clearing,
                    // lastBleState is null so the first state always passes.
                    return@filter bleState != lastBleState
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bleState ->
                    BondLogger.logDebug("BLE state changed: $bleState")
                    // Recorded before handling, so a button tap on the screen shown below sees
                    // this state.
                    lastBleState = bleState
                    when (bleState) {
                        BleState.PERMISSION_NOT_GRANTED -> {
                            BondLogger.logDebug("Bluetooth permissions not granted $currentActivity")
                            currentActivity?.let { requestBlePermissions(it) }
                        }
                        BleState.BLUETOOTH_NOT_ENABLED -> {
                            currentActivity?.let { showEnableBluetoothDialog(it) { showSystemRequestScreen(enableBluetoothRequest) } }
                        }
                        BleState.LOCATION_SERVICES_NOT_ENABLED -> {
                            currentActivity?.let { LocationHelper.showEnableLocationDialog(it) { showSystemRequestScreen(LocationHelper.enableLocationRequest) } }
                        }
                        BleState.BLUETOOTH_NOT_AVAILABLE -> {
                            val element = Throwable().stackTrace[0]
                            BondLogger.reportError(
                                "Bluetooth not available",
                                LoggerFakeException("Bluetooth not available"),
                                "${element.fileName}:${element.lineNumber}",
                            )
                            // Reports the condition and then shows the permission request screen.
                            showSystemRequestScreen(systemRequestPermission)
                        }
                        BleState.READY -> {
                            BondLogger.logDebug("BLE is ready")
                            onBLEReady?.invoke()
                        }
                        else -> {
                            // Reached for any BleState not handled above: the user gets the
                            // default error and the state is reported.
                            onError?.invoke(getDefaultErrorMessage())
                            val message = "Unknown BLE state: $bleState"
                            val element = Throwable().stackTrace[0]
                            BondLogger.reportError(
                                message,
                                LoggerFakeException(message),
                                "${element.fileName}:${element.lineNumber}",
                            )
                        }
                    }
                }, {
                    // An error ends the subscription, so no further states are handled until
                    // setupBluetoothHandler runs again.
                    BondLogger.logError(it)
                    onError?.invoke(getDefaultErrorMessage())
                })
    }

    /**
     * The subscription is added to compositeDisposable, so clearBluetoothHandler cancels a pending
     * request. With no permission helper, the safe-call chain yields null and the error path runs.
     */
    private fun requestBlePermissions(activity: Activity) {
        val disposable =
            permissionHelper?.requestPermissions(requiredPermissions)
                ?.subscribe({
                    if (it.allGranted) {
                        BondLogger.logDebug("Bluetooth permissions granted")
                    } else {
                        BondLogger.logDebug("Bluetooth permissions denied or dialog dismissed")
                        // Permissions denied
                        showSystemRequestScreen(systemRequestPermission)
                    }
                }, { error -> onRequestPermissionError(error, activity) })?.also { compositeDisposable.add(it) }

        if (disposable == null) {
            // Handle the case where permissionHelper is null
            onRequestPermissionError(Throwable("Permission helper is null"), activity)
        }
    }

    /**
     * Reports the error, invokes onError (whose default finishes the activity) and still shows the
     * permission request screen.
     */
    private fun onRequestPermissionError(
        error: Throwable,
        activity: Activity,
    ) {
        BondLogger.reportError(error)
        onError?.invoke(activity.getString(R.string.default_error_message))
        showSystemRequestScreen(systemRequestPermission)
    }

    /**
     * The lint warning is suppressed because the permission check is made inside. On S or later,
     * launching ACTION_REQUEST_ENABLE needs BLUETOOTH_CONNECT; without it, onNotGranted runs
     * instead, and the dialog result returns to onActivityResult with ENABLE_BLUETOOTH_CODE.
     */
    @SuppressLint("MissingPermission")
    private fun showEnableBluetoothDialog(
        activity: Activity,
        onNotGranted: () -> Unit,
    ) {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        if (isOlderThanS ||
            ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            activity.startActivityForResult(intent, ENABLE_BLUETOOTH_CODE)
        } else {
            onNotGranted()
        }
    }

    private fun openSettings(activity: Activity) {
        // Opens this app's details page in system settings, where denied permissions can be
        // granted manually.
        val intent =
            Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null),
            )
        // Launches the settings screen in its own task rather than on top of this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}
