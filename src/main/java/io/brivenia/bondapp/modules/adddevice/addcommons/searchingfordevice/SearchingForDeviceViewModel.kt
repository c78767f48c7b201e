/*
 * Drives the device-search step of the add-device flow. It scans Wi-Fi for access points whose
 * SSIDs match the config pattern and, for Bridge Pro, merges in devices already visible on the
 * local network, publishing the combined ID list through LiveData. When a device is picked, or an
 * auto-connect target appears, control runs through onDeviceSelected and proceedToNextStep, which
 * either prepares the device locally or joins its access point. From there it goes to
 * prepareDeviceForSetup, startSetupFlow and a type-specific flow that launches the next activity.
 * setupWithIntent must run before anything else because flowData, connectionType and
 * permissionsHelper are lateinit; onResume then starts listening and checking permissions, and
 * onPause stops the listeners.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface.BbpConnectionTypeActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.legacy.LegacyFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.devicesetupstart.SBBDeviceSetupStartActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.PermissionState
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.exceptions.BondLockedException
import io.brivenia.bondapp.shared.exceptions.BondRequiresUpdateException
import io.brivenia.bondapp.shared.exceptions.BondV1CommunicationException
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.helpers.LocationHelper
import io.brivenia.bondapp.shared.helpers.PermissionsHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondDiscoverability
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.removeEnclosingQuotes
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.ssid
import brivenia.io.bondwifi.WifiHelper
import brivenia.io.bondwifi.WifiManagerHelper
import io.brivenia.bondapp.shared.constants.ZendeskConstants

class SearchingForDeviceViewModel(app: Application) : BaseViewModel(app) {

    companion object {
        const val SCAN_PERIOD_SECONDS = 30L
        /**
         * Used only by isDeviceTypeSupported, which checks devices reached through their access
         * point. It lists ten types; devices prepared over the local network are not checked
         * against it.
         */
        val SUPPORTED_DEVICE_TYPES = listOf(BondType.SBB_CEILING_FAN, BondType.SBB_LIGHTS, BondType.SBB_HEATER, BondType.SBB_PLUG, BondType.FIREFLY_AURA,
            BondType.FIREFLY_PIXEL, BondType.BRIDGE_SNOWBIRD, BondType.BRIDGE_ZERMATT, BondType.BRIDGE_PRO, BondType.TRANSFORMER)

        /**
         * Passed both to the state check on resume and to the request made from the location
         * button. On Android 13 (TIRAMISU) and later NEARBY_WIFI_DEVICES is appended, so that list
         * has six entries instead of five.
         */
        val REQUIRED_PERMISSIONS = arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE
        ).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
            }
        }
    }

    private lateinit var permissionsHelper: PermissionsHelper
    /**
     * Kept separately from permissionLiveData because searchForDevice and onLocationButtonClicked
     * branch on it synchronously. Null until the first check completes, and while null
     * searchForDevice does nothing.
     */
    private var permissionState: PermissionState? = null

    val connectingLiveData = MutableLiveData<Boolean>()
    val scanningLiveData = MutableLiveData<Boolean>()
    val nearbyDevicesLiveData = MutableLiveData<List<String>>()
    val showManualWifiAPConnectionMessageLiveData = MutableLiveData<Boolean>()
    val permissionLiveData = MutableLiveData<PermissionState>()
    val wifiIsOffLiveData = MutableLiveData<Boolean>()
    val wrongDeviceTypeConnectedLiveData = MutableLiveData<Pair<AddDeviceType, String>>()
    val askForPinCodeLiveData = MutableLiveData<PinCodeRequest>()

    /**
     * Insertion-ordered, so refreshDevicesList lists scanned devices in the order they were first
     * seen. Only the first ScanResult per ID is kept, because addToWifiList ignores IDs already
     * present.
     */
    private var scannedDevicesMap = linkedMapOf<String, ScanResult>() // This is bond id to wifi scan result
    /**
     * Replaced wholesale on each emission of the SDK's network subject, never appended to. It
     * holds only discoverable IDs whose serial maps to BRIDGE_PRO.
     */
    private var localNetworkDevices = listOf<String>()

    private lateinit var flowData: DeviceAddFlowData
    private var addDeviceType: AddDeviceType? = null
    private lateinit var connectionType: SetupConnectionType

    private var wifiScanDisposable: Disposable? = null
    private var wifiListenerDisposable: Disposable? = null
    private var localNetworkListenerDisposable: Disposable? = null
    private var connectToNetworkDisposable: Disposable? = null
    /**
     * The 60-second wait started by showWaitingForDevice. It is not added to compositeDisposable,
     * so it is cancelled only by onPause or when the auto-connect target is found.
     */
    private var timerDisposable: Disposable? = null

    private var selectedSSID: String? = null
    private var isScanning = false

    /**
     * Resumes the heater path that onDeviceSelected paused to show the safety warning.
     * onDeviceSelected stored bondID before the warning, so null here is reported as an error and
     * shown as the generic snackbar.
     */
    override fun onSafetyWarningConfirmed(activity: Activity){
        super.onSafetyWarningConfirmed(activity)
        flowData.bondID?.let {
            proceedToNextStep(it, activity)
        } ?: run {
            val message = "Bond ID is null on safety warning confirmed"
            // The first stack frame of a fresh Throwable is this method, so the report is tagged
            // with this file name and line. The same pattern is used in startSetupFlow,
            // onHelpClicked and onConnectedToConfigWifi.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        }
    }


    /**
     * Paired with onPause. The local-network listener is restarted on every resume. The permission
     * check then starts the Wi-Fi search only when the state is GRANTED.
     */
    fun onResume(activity: AppCompatActivity){
        startListeningForLocalNetworkDevices()
        checkPermissionState(activity)
    }

    fun onPause(){
        stopListeningForWifi()
        stopListeningForLocalNetworkDevices()
        timerDisposable?.dispose()
    }

    fun onDestroy(){
        // Keys are already bond IDs; only those that parseBondID still accepts are sent to
        // analytics.
        AnalyticsHelper.logDiscoveryResponse(scannedDevicesMap.keys.mapNotNull { WifiHelper.parseBondID(it) })
    }

    /**
     * Precedence is: values in the serialized flow data first, then the "device_filter_type" and
     * "connection_type" extras. For example, with no flow-data extra and no "connection_type"
     * extra, fromInt receives ANY.value; if fromInt returns null, ANY is used, and the result is
     * written back into flowData.
     */
    fun setupWithIntent(intent: Intent, activity: AppCompatActivity){
        val loadedData = intent.getStringExtra("device_add_flow_data")?.let {
            DeviceAddFlowData.fromJsonString(it)?.also { data ->
                this.addDeviceType = data.addDeviceType
                data.connectionType?.let { type -> this.connectionType = type }
            }
        }
        this.flowData = loadedData ?: DeviceAddFlowData()
        if (this.addDeviceType == null){
            this.addDeviceType = intent.getStringExtra("device_filter_type")?.let {
                AddDeviceType.from(it)
            }
            this.flowData.addDeviceType = addDeviceType
        }
        // isInitialized is checked because connectionType is set only when the flow data carried
        // one.
        if (!this::connectionType.isInitialized){
            this.connectionType = SetupConnectionType.fromInt(intent.getIntExtra("connection_type", SetupConnectionType.ANY.value))
            ?: SetupConnectionType.ANY // Default fallback value
            this.flowData.connectionType = connectionType
        }

        permissionsHelper = PermissionsHelper(activity)
    }

    /**
     * Disposing only cancels the pending connect; the disposed subscription stays in
     * compositeDisposable until the next clear.
     */
    fun connectingCancelled(){
        connectToNetworkDisposable?.dispose()
        connectingLiveData.value = false
    }

    private fun startListeningForLocalNetworkDevices(){
        // Only the Bridge Pro flow can be prepared over the local network. A connection type
        // forced to WIFI skips this listener, so every device goes through its access point. The
        // type check comes first, so other flows never read connectionType.
        if (addDeviceType != AddDeviceType.BRIDGE_PRO) return
        if (connectionType == SetupConnectionType.WIFI) return
        // Disposing the previous subscription keeps repeated resumes from stacking listeners on
        // the subject.
        localNetworkListenerDisposable?.dispose()
        localNetworkListenerDisposable = BondSDK.bondsInTheNetworkSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bonds ->
                    localNetworkDevices = bonds
                        .filter { it.discoverability != BondDiscoverability.NOT_DISCOVERABLE }
                        .map { it.bondID }
                        .filter { BondType.fromSerial(it) == BondType.BRIDGE_PRO }

                    // Each emission merges the new local list with the scanned access points, so a
                    // device seen both ways appears once.
                    refreshDevicesList()
                },
                {
                    BondLogger.logError(it)
                }
            )
            .also { compositeDisposable.add(it) }
    }

    private fun searchForDevice(activity: Activity){
        // Until permissions are GRANTED, neither the connection listener nor the scan starts.
        // checkPermissionState and requestPermissions call this again once the state is GRANTED.
        if (permissionState != PermissionState.GRANTED) return
        // Runs before the isScanning guard, so the connection listener is re-armed on every call.
        // Through stopListeningForWifi it also disposes the current scan, whose doOnDispose clears
        // isScanning.
        waitForWifi(activity)

        if (isScanning) return
        isScanning = true
        scanningLiveData.value = true
        // The pattern needs a capital B, the letters o-n-d in any case, then " Config " and at
        // least one word character.
        val regex = Regex("^B[oO][nN][dD] Config \\w+")
        wifiScanDisposable = WifiHelper.searchWifi(app.applicationContext, regex, true)
            .filter {
                // Uses the ssid extension when it is non-null and the raw SSID field otherwise.
                // Results whose name yields no bond ID are dropped.
                val ssid = it.ssid ?: it.SSID
                val bondID = WifiHelper.parseBondID(ssid)
                // With no type filter every parsable device passes. With a filter, an ID whose
                // type cannot be derived compares unequal and is dropped, because the let returns
                // false rather than null.
                if (bondID == null) false else this.addDeviceType?.let { type ->
                    type == AddDeviceType.fromBondID(bondID)
                } ?: true
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose {
                // Clearing the flag on dispose lets the next searchForDevice start a fresh scan
                // after stopListeningForWifi or a retry.
                isScanning = false
                scanningLiveData.postValue(false)
            }
            .subscribe(
                { wifi ->
                    addToWifiList(wifi, activity)
                    scanningLiveData.value = false
                },
                {
                    isScanning = false
                    scanningLiveData.postValue(false)
                    BondLogger.logError(it)

                    // Only a disabled-Wi-Fi error is shown to the user; every other scan error is
                    // just logged. The scan stops either way.
                    if (it is WifiHelper.WifiDisabledException) {
                        wifiIsOffLiveData.value = true
                    }

                }
            )
            .also { compositeDisposable.add(it) }

    }

    private fun checkPermissionState(activity: Activity) {
        permissionsHelper.checkPermissionState(REQUIRED_PERMISSIONS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { state ->
                    setPermissionState(state)
                    if (state == PermissionState.GRANTED) {
                        // With auto-connect set, the connecting indicator and its 60-second timer
                        // start before scanning, so addToWifiList can pick the target as soon as
                        // it appears.
                        if (flowData.autoConnectToBond == true) showWaitingForDevice()
                        searchForDevice(activity)
                    }
                },
                {
                    BondLogger.reportError(it)
                }
            )
            .also { compositeDisposable.add(it) }
    }

    private fun setPermissionState(value: PermissionState?){
        this.permissionState = value
        // A null state is stored but not published, so observers never receive null.
        if (value != null) permissionLiveData.value = value
    }

    private fun stopListeningForWifi() {
        wifiListenerDisposable?.dispose()
        // In RxJava, removing a disposable from a CompositeDisposable also disposes it, so this
        // stops the scan as well as the connection listener.
        wifiScanDisposable?.let { compositeDisposable.remove(it) }
    }

    private fun stopListeningForLocalNetworkDevices(){
        localNetworkListenerDisposable?.dispose()
    }

    fun onDeviceClicked(device: SearchDeviceItem, activity: Activity){
        when (device.type) {
            // Only NEARBY_DEVICE items with a bond ID start setup; every other item type, and a
            // nearby device without an ID, is ignored.
            SearchDeviceType.NEARBY_DEVICE -> device.bondID?.let { onDeviceSelected(it, activity) }
            else -> {}
        }
    }

    /**
     * Called after the user accepts a device whose type differs from the one being added.
     */
    fun onWrongDeviceTypeSetupConfirmed(bondID: String, activity: Activity){
        val connectedTo = WifiHelper.parseBondID(WifiHelper.getCurrentSSID())
        // Test if we are already connected to that bond (for example, it could have changed type
        // without us reconnecting to a new AP)
        if (connectedTo == bondID) {
            prepareDeviceForSetup(bondID, activity, true)
        } else {
            connectToDeviceAP(bondID, activity)
        }
    }

    private fun onDeviceSelected(bondID: String, activity: Activity) {
        // An ID whose type cannot be derived is silently ignored.
        val selectedDeviceType = AddDeviceType.fromBondID(bondID) ?: return
        // Written before the type check so the confirmation and safety-warning paths can resume
        // from flowData.
        flowData.bondID = bondID
        flowData.addDeviceType = selectedDeviceType

        // If this is differs from the type we are adding, we need to confirm it before proceeding
        if (this.addDeviceType != null && this.addDeviceType != selectedDeviceType) {
            wrongDeviceTypeConnectedLiveData.value = Pair(selectedDeviceType, bondID)
            return
        }

        // Only SBB IDs yield a DeviceType here; the heater case waits for
        // onSafetyWarningConfirmed.
        if (selectedDeviceType == AddDeviceType.SBB) {
            val deviceType = DeviceType.fromSBBBondID(bondID)
            flowData.deviceType = deviceType

            // Check if this requires a warning
            if (deviceType == DeviceType.HEATER) {
                safetyWarningLiveData.value = true
                return
            }
        }
        proceedToNextStep(bondID, activity)
    }

    /**
     * Local preparation is chosen only when the ID was reported on the local network and the
     * connection type is not forced to WIFI. Every other case joins the device's access point.
     * connectToDeviceAP does nothing for an ID that is not among the scanned access points.
     */
    private fun proceedToNextStep(bondID: String, activity: Activity) {
        // Check if this device is connected to the local network
        if (localNetworkDevices.contains(bondID)) {
            // We could prepare this device the local way
            // If the intent was forced to connect via Wi-Fi,
            // we won't do that, and we will connect via the Wi-Fi AP instead.
            if (connectionType != SetupConnectionType.WIFI) {
                prepareDeviceForSetup(bondID, activity, false)
                return
            }
        }

        // If connection type is undefined or defaults to Wi-Fi,
        // we will connect to the device via Wi-Fi AP
        connectToDeviceAP(bondID, activity)
    }

    /**
     * requiresAPConnection records whether this phone is joined to the device's own access point.
     * It is forwarded to every screen launched from here and decides whether a failed local
     * attempt may fall back to the access point.
     */
    private fun prepareDeviceForSetup(bondID: String, activity: Activity, requiresAPConnection: Boolean) {
        flowData.bondID = bondID

        // The 5 is passed through to the helper unchanged.
        BondSetupHelper.prepareBondForSetup(bondID, app, 5)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                baseLoadingLiveData.value = true
            }
            .subscribe(
                {
                    startSetupFlow(bondID, activity, requiresAPConnection)
                },
                { err ->
                    BondLogger.logError(err)
                    if (err is BondV1CommunicationException) {
                        // Clearing before the handoff stops the scan, listeners and pending
                        // connects so they cannot drive this screen while the next activity runs.
                        compositeDisposable.clear()
                        baseLoadingLiveData.value = false

                        // If this was running V1, we send the user to the legacy firmware update.
                        val intent = LegacyFirmwareUpdateActivity.buildIntent(activity, flowData, requiresAPConnection)
                        activity.startActivityForResult(intent, 0)
                        clearDevicesList()
                    } else if (err is BondRequiresUpdateException) {
                        compositeDisposable.clear()
                        baseLoadingLiveData.value = false
                        val isBridgePro = addDeviceType == AddDeviceType.BRIDGE_PRO
                        // The required firmware version carried by the exception is forwarded,
                        // along with whether the flow is adding a Bridge Pro.
                        val intent = LocalFirmwareUpdateActivity.buildIntent(activity, flowData, requiresAPConnection, err.version, isBridgePro)
                        activity.startActivityForResult(intent, 0)
                        clearDevicesList()
                    } else if (err is BondLockedException) {
                        // Locked bridges and transformers need a PIN before setup. The PIN dialog
                        // answer returns through setPinCode, which runs this preparation again.
                        // Other locked types continue to setup.
                        val deviceTypeType = AddDeviceType.fromBondID(bondID)
                        // If the device is a Bridge or transformer - ask for pin code first
                        if (deviceTypeType?.isBridgeOrTransformer == true){
                            askForPinCodeLiveData.value = PinCodeRequest(bondID, requiresAPConnection)
                        } else {
                            // Otherwise, we start the setup flow
                            startSetupFlow(bondID, activity, requiresAPConnection)
                        }
                    } else {
                        BondLogger.logError(err)
                        // A failed local attempt for a device also seen as an access point retries
                        // through that access point. The early return skips the loading reset
                        // below, so loading stays on while connecting.
                        if (!requiresAPConnection && scannedDevicesMap.containsKey(bondID)) {
                            // Retry connecting via AP
                            connectToDeviceAP(bondID, activity)
                            return@subscribe
                        }

                        // We don't have any other option if we can't get the version from the device, so connect again
                        this.waitForWifi(activity)
                        this.searchForDevice(activity)
                        snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                    }
                    // Every branch except the access-point retry above ends here, clearing the
                    // loading indicator.
                    baseLoadingLiveData.value = false
                }
            )
            .also { compositeDisposable.add(it) }
    }

    /**
     * The branch follows the type encoded in the bond ID, not the type being added, so an accepted
     * wrong-type device takes its own flow. flowData is reset to the requested type first.
     */
    private fun startSetupFlow(bondID: String, activity: Activity, requiresAPConnection: Boolean) {
        flowData.addDeviceType = addDeviceType
        when (AddDeviceType.fromBondID(bondID)) {
            AddDeviceType.SBB -> startSBBSetupFlow(bondID, activity, requiresAPConnection)
            AddDeviceType.TRANSFORMER -> {
                // Transformer and Bridge Pro need no further query and hand off at once. SBB and
                // bridge first make a network call in their own helpers.
                compositeDisposable.clear()
                baseLoadingLiveData.value = false
                val intent = SetupInfoActivity.buildIntent(activity, flowData, requiresAPConnection)
                activity.startActivityForResult(intent, 0)
                clearDevicesList()
            }
            AddDeviceType.BRIDGE -> startBridgeSetupFlow(bondID, activity, requiresAPConnection)
            AddDeviceType.BRIDGE_PRO -> {
                compositeDisposable.clear()
                baseLoadingLiveData.value = false

                // If this is a desired BBP device, we just send to info.
                // If not, we go to the connection type page first.
                val intent = if (addDeviceType == AddDeviceType.BRIDGE_PRO) {
                    SetupInfoActivity.buildIntent(activity, flowData, requiresAPConnection)
                } else {
                    BbpConnectionTypeActivity.buildIntent(activity, flowData)
                }
                activity.startActivityForResult(intent, 0)
                clearDevicesList()
            }
            else -> {
                // Reached when the bond ID maps to no add-device type, including null.
                baseLoadingLiveData.value = false
                val message = "Bond ID not parsed to AddDeviceType: $bondID"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
                snackbarErrorLiveData.value = activity.getString(R.string.default_error_message)
            }
        }
    }

    private fun startBridgeSetupFlow(bondID: String, activity: Activity, requiresAPConnection: Boolean) {
        BondLogger.logDebug("Starting bridge setup flow")
        flowData.addDeviceType = addDeviceType
        // The shadow fetched here decides the next screen. The bridge's subscription stays in
        // compositeDisposable until success clears it.
        BondHelper.getAndSyncShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { newShadow ->
                    baseLoadingLiveData.value = false
                    compositeDisposable.clear()
                    // If we weren't able to get the bond info, then this is a bridge we need to set up, so we redirect to the Wi-Fi setup
                    val intent = if (newShadow.bondInfo == null && newShadow.bridgeInfo == null){
                        SetupWifiActivity.buildIntent(activity, flowData)
                    } else {
                        SetupInfoActivity.buildIntent(activity, flowData, requiresAPConnection)
                    }
                    activity.startActivityForResult(intent, 0)
                    clearDevicesList()
                },
                { err ->
                    baseLoadingLiveData.value = false
                    BondLogger.logError(err)
                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                }
            )
            .also { compositeDisposable.add(it) }
    }

    private fun startSBBSetupFlow(bondID: String, activity: Activity, requiresAPConnection: Boolean) {
        BondSDK.communication
            .getVersion(bondID)
            .toSingle()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { deviceVersion ->
                    baseLoadingLiveData.value = false
                    compositeDisposable.clear()
                    // The device reports a branding profile. Its matching assets from remote
                    // config are stored in flowData for the screens that follow.
                    val brandingProfile = deviceVersion.brandingProfile
                    RemoteConfigsHelper.getBrandAssetsProfile(brandingProfile).also { brand ->
                        flowData.embeddedBrandAssetsProfile = brand
                    }

                    val intent = SBBDeviceSetupStartActivity.buildIntent(activity, flowData, requiresAPConnection)
                    activity.startActivityForResult(intent, 0)
                    clearDevicesList()
                },
                { err ->
                    baseLoadingLiveData.value = false
                    BondLogger.logError(err)
                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                }
            )
            .also { compositeDisposable.add(it) }
    }

    /**
     * Only devices found by the Wi-Fi scan can be joined; an ID present only on the local network
     * is ignored here.
     */
    private fun connectToDeviceAP(bondID: String, activity: Activity){
        scannedDevicesMap[bondID]?.let{ wifiResult ->
            val ssid = wifiResult.SSID

            // The check uses the raw SSID field, while forgetting and connecting use the ssid
            // extension. An unsupported type resets the connecting indicator and stops.
            if (!isDeviceTypeSupported(ssid)) {
                snackbarErrorLiveData.value = app.applicationContext.getString(R.string.unsupported_device_on_this_app)
                connectingLiveData.value = false
                return@let
            }

            val loading = connectingLiveData.value?: false
            if (!loading) connectingLiveData.value = true
            wifiResult.ssid?.let {
                // Any saved network with this SSID is forgotten before connecting.
                WifiHelper.forgetNetwork(it, app.applicationContext)
            }

            connectToNetwork(wifiResult, activity)
        }
    }

    private fun isDeviceTypeSupported(ssid: String): Boolean {
        val bondID = WifiHelper.parseBondID(ssid) ?: return false
        return BondType.fromSerial(bondID)?.let {
            SUPPORTED_DEVICE_TYPES.contains(it)
        } ?: false
    }

    /**
     * The order matters: listeners are torn down and the scanned list emptied before scanning
     * restarts, so no stale access point survives a retry. The local-network listener is restarted
     * last, so its next emission repopulates the Bridge Pro entries.
     */
    fun onScanRetryTriggered(activity: Activity){
        stopListeningForWifi()
        stopListeningForLocalNetworkDevices()
        clearDevicesList()
        searchForDevice(activity)
        startListeningForLocalNetworkDevices()
    }

    fun onHelpClicked(context: Context) {
        // Bridges, Bridge Pro and transformers share one reset article; SBB has its own. Any other
        // type, including null, is reported and no article opens.
        val zendeskId = when (this.addDeviceType) {
            AddDeviceType.BRIDGE, AddDeviceType.BRIDGE_PRO, AddDeviceType.TRANSFORMER -> ZendeskConstants.RESET_BRIDGE_ARTICLE_ID
            AddDeviceType.SBB -> ZendeskConstants.RESET_SBB_ARTICLE_ID
            else -> {
                val message = "Trying to get setup help for unsupported device type: ${this.addDeviceType}"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
                return
            }
        }

        ZendeskHelper.showArticle(context, zendeskId)
    }

    fun onLocationButtonClicked(activity: Activity){
        // GRANTED and GO_TO_SETTINGS need no action here. NEVER_ASK_AGAIN only publishes
        // GO_TO_SETTINGS; the observer opens the settings screen.
        when(permissionState){
            PermissionState.DENIED -> {
                AnalyticsHelper.logRequestPermissionTapped()
                requestPermissions(activity)
            }
            PermissionState.NEVER_ASK_AGAIN -> {
                AnalyticsHelper.logOpenSettingsTapped()
                setPermissionState(PermissionState.GO_TO_SETTINGS)
            }
            PermissionState.LOCATION_OFF -> {
                AnalyticsHelper.logOpenLocationSettingsTapped()
                LocationHelper.goToLocationSettings(activity)
            }
            else -> {}
        }
    }

    /**
     * A successful unlock runs preparation again for the same device and access-point mode, so
     * version and update checks happen on the unlocked device.
     */
    fun setPinCode(pinCodeRequest: PinCodeRequest, pinCode: String, activity: Activity) {
        BondSDK.communication
            .unlock(pinCodeRequest.bondID, pinCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    flowData.bondID = pinCodeRequest.bondID
                    prepareDeviceForSetup(pinCodeRequest.bondID, activity, pinCodeRequest.requiresAPConnection)
                },
                {
                    // On failure the dialog is not shown again; the user sees the generic error.
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = activity.getString(R.string.default_error_message)
                    BondLogger.logError(it)
                }
            )
            .also { compositeDisposable.add(it) }
    }

    // Private methods
    private fun connectToNetwork(ssid: ScanResult, activity: Activity) {
        val ssidToConnect = ssid.ssid
        if (ssidToConnect != null) {
            BondLogger.logDebug("Connecting to network: $ssidToConnect")
            // The scan and connection listener are stopped before the explicit connect, so the
            // success handler is the only caller of onConnectedToConfigWifi for this attempt.
            stopListeningForWifi()
            WifiManagerHelper.connectToNetwork(ssidToConnect)
                .timeout(60, TimeUnit.SECONDS)
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        wifiListenerDisposable?.dispose()
                        BondLogger.logDebug("Connected to network: $ssidToConnect")
                        selectedSSID = ssidToConnect
                        onConnectedToConfigWifi(activity, ssidToConnect)
                    },
                    {
                        BondLogger.logError(it)
                        baseLoadingLiveData.value = false
                        showManualWifiAPConnectionMessageLiveData.value = true
                        this.searchForDevice(activity)
                    }
                )
                .also {
                    compositeDisposable.add(it)
                    // The reference is kept so connectingCancelled and waitForWifi can abort this
                    // attempt.
                    connectToNetworkDisposable = it
                }
        } else {
            BondLogger.logError("SSID is null")
            baseLoadingLiveData.value = false
            showManualWifiAPConnectionMessageLiveData.value = true
            this.searchForDevice(activity)
        }
    }

    /**
     * The auto-connect target is selected the first time its access point is scanned. The flag is
     * cleared first, so later scans do not select it again.
     */
    private fun addToWifiList(wifi: ScanResult?, activity: Activity){
        if (wifi == null) return
        val ssid = wifi.SSID
        val bondID = WifiHelper.parseBondID(ssid)

        // A repeated scan result for a known ID leaves the map and list unchanged.
        if (bondID != null && scannedDevicesMap[bondID] == null){
            scannedDevicesMap[bondID] = wifi
            refreshDevicesList()

            if (flowData.autoConnectToBond == true && bondID == flowData.bondID){
                timerDisposable?.dispose()
                flowData.autoConnectToBond = false
                onDeviceSelected(bondID, activity)
            }
        }
    }

    /**
     * Local-network IDs are listed before scanned ones, and distinct drops repeats. For example,
     * local ["A"] and scanned ["A", "B"] give ["A", "B"].
     */
    private fun refreshDevicesList(){
        val list = arrayListOf<String>()
        list.addAll(localNetworkDevices)
        list.addAll(scannedDevicesMap.keys.toList())
        nearbyDevicesLiveData.value = list.distinct()
    }

    /**
     * Only the scanned access points are cleared; localNetworkDevices stays until the next
     * local-network emission.
     */
    private fun clearDevicesList(){
        scannedDevicesMap.clear()
        refreshDevicesList()
    }

    /**
     * Waits for the phone to land on any config access point, whether joined by this screen or by
     * the user in system settings.
     */
    private fun waitForWifi(activity: Activity) {
        stopListeningForWifi()
        wifiListenerDisposable?.dispose()

        // Wait for the new bond
        wifiListenerDisposable = WifiManagerHelper.monitorConnectionStatus()
            .filter {
                BondLogger.logDebug("Got wifi ${it.ssid}. Checking if passes the filter...")
                val regex = Regex("^B[oO][nN][dD] Config \\w+")
                // Regex.matches needs the whole SSID to match, so "Bond Config AB12" passes but a
                // name with a space after the ID does not.
                regex.matches(it.ssid)
            }
            .filter { it.isConnected && it.isValidated != false }
            .subscribeOn(Schedulers.io())
            .firstElement()
            .doOnSuccess {
                // This stops the pending attempt to connect to this SSID
                connectToNetworkDisposable?.dispose()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    BondLogger.logDebug("Got wifi ${it.ssid} with status $it.")
                    onConnectedToConfigWifi(activity, it.ssid)
                },
                {
                    connectingLiveData.value = false
                    snackbarErrorLiveData.value = activity.getString(R.string.default_error_message)
                    this.searchForDevice(activity)
                    BondLogger.logError(it)
                }
            )
            .also {
                compositeDisposable.add(it)
            }
    }

    /**
     * Shared by both ways of joining an access point. It binds communication to the device's
     * network before preparing it with requiresAPConnection set to true.
     */
    private fun onConnectedToConfigWifi(activity: Activity, ssid: String) {
        // Quotes are stripped because Android reports connected SSIDs wrapped in double quotes. A
        // name without a bond ID throws here rather than returning.
        val bondID = WifiHelper.parseBondID(ssid.removeEnclosingQuotes())
            ?: throw Throwable("Bond ID not valid")
        flowData.bondID = bondID
        BondLogger.logDebug("Bond ID is $bondID")
        //Bind to network
        BondSDK.communication.bondConfigNetwork(bondID)
        connectingLiveData.value = false
        AnalyticsHelper.logConnectToBondWifi(bondID)

        val deviceType = AddDeviceType.fromBondID(bondID)
        if (deviceType != null) {
            flowData.addDeviceType = deviceType
            // If this is differs from the type we are adding, we need to confirm it before proceeding
            if (this.addDeviceType != null && this.addDeviceType != deviceType) {
                // A device of another type waits for onWrongDeviceTypeSetupConfirmed, which sees
                // the same SSID and goes straight to preparation.
                connectingLiveData.value = false
                wrongDeviceTypeConnectedLiveData.value = Pair(deviceType, bondID)
            } else {
                prepareDeviceForSetup(bondID, activity, true)
            }
        } else {
            val message = "Could not parse device type from bond ID: $bondID"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
            // An ID whose type cannot be derived is reported, and searching starts again.
            searchForDevice(activity)
        }
    }

    private fun requestPermissions(activity: Activity){
        permissionsHelper.requestPermissions(REQUIRED_PERMISSIONS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { state ->
                    setPermissionState(state)
                    // Reads the field just set, so this matches checkPermissionState's handling of
                    // GRANTED.
                    if (permissionState == PermissionState.GRANTED) {
                        if (flowData.autoConnectToBond == true) showWaitingForDevice()
                        searchForDevice(activity)
                    }
                },
                {
                    BondLogger.reportError(it)
                }
            )
            .also { compositeDisposable.add(it) }
    }

    private fun showWaitingForDevice(){
        // Without a target ID there is nothing to wait for, so the indicator is not shown.
        if (flowData.bondID == null) return

        connectingLiveData.value = true
        // After 60 seconds the indicator is hidden, but autoConnectToBond stays true, so the
        // target is still selected if its access point appears later.
        timerDisposable = Observable.timer(60, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { connectingLiveData.value = false },
                { BondLogger.logError(it) }
            )
    }
}
