/*
 * Decides where to send the user after a device QR code has been read, based on the add-device
 * flow data passed in the launching intent. setupWithIntent parses that data and looks for an
 * already-known device in the local database. It then either asks the user to read the sleeve,
 * reports a mismatched config Wi-Fi, or loads the account's bonds. From there the bond type
 * chooses a path: open existing bridge, SBB, remote or sidekick screens, fetch branding and start
 * setup screens, or create a weather sensor. The UI observes state changes through
 * qrCodeCheckerStateLiveData, and flowData must be set by setupWithIntent before any other method
 * runs, because every later step reads it.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.qrcodechecker

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridge.setupstart.BridgeSetupStartActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.choosebond.AddChooseBondActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchingForDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupanimatedinstruction.SetupAnimatedInstructionActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuphints.SetupHintsActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.info.BondSidekickInfoActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.link.LinkSidekickActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.bridge.settings.BridgeSettingsActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.remote.actions.RemoteActionsActivity
import io.brivenia.bondapp.modules.sidekick.details.SidekickDetailsActivity
import io.brivenia.bondapp.modules.sidekick.weathersensor.WeatherSensorActivity
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.AnimatedInstructionType
import io.brivenia.bondapp.shared.extensions.fetchBoxMetadata
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.extensions.defaultLocation
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondapp.shared.helpers.BlocklistHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper
import io.brivenia.bondapp.shared.constants.ResultCodes

class QrCodeCheckerViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Emits LOADING, CONNECTING, READ_SLEEVE, WRONG_CONFIG_WIFI, DEVICE_NOT_FOUND or ERROR for the
     * screen to render; navigation cases start activities instead of emitting a state.
     */
    val qrCodeCheckerStateLiveData = MutableLiveData<QrCodeCheckerState>()

    private lateinit var flowData: DeviceAddFlowData
    /**
     * Set only by createWeatherSensor; it switches the primary button from closing the screen to
     * restarting the weather sensor setup.
     */
    private var isAddingWeatherSensor = false

    /**
     * A missing intent or extra throws straight away, while an extra that fails to parse is logged
     * and sends the user to the dashboard.
     */
    fun setupWithIntent(intent: Intent?, activity: BaseActivity) {
        val jsonString = intent?.getStringExtra("device_add_flow_data")
            ?: throw IllegalArgumentException("Missing flow data")
        val flowData = DeviceAddFlowData.fromJsonString(jsonString) ?: run {
            onError(IllegalArgumentException("Missing flow data"), activity)
            return
        }

        this.flowData = flowData

        // Runs alongside the checks below. If the device is already stored, this fetch opens its
        // remote screen and clears every pending subscription, including the one started by
        // checkInAccount.
        flowData.bondID?.let { bondID ->
            flowData.deviceID?.let { deviceID ->
                fetchDeviceFromLocalDatabase(bondID, deviceID, activity)
            }
        }

        // With no bond, sidekick or PIN in the flow data there is nothing to check, so the user is
        // asked to read the sleeve code instead.
        val isReadSleeveFlow =
            flowData.bondID == null && flowData.sidekickID == null && flowData.pinNumber == null
        if (isReadSleeveFlow) {
            qrCodeCheckerStateLiveData.value = QrCodeCheckerState.READ_SLEEVE
            return
        }

        val requiresLocalNetwork = BondSDK.isInConfigNetwork()
        // While the phone is on a bond's config network, its SSID names that bond. Example: the
        // SSID parses to a bond other than flowData.bondID, so the state becomes
        // WRONG_CONFIG_WIFI. A null SSID parse or missing Wi-Fi info lets the flow continue.
        if (requiresLocalNetwork) {
            val wifiInfo = WifiHelper.getWifiInfo(activity)
            wifiInfo?.let {
                val currentBondID = WifiHelper.parseBondID(wifiInfo.ssid)
                if (currentBondID != null && currentBondID != flowData.bondID) {
                    qrCodeCheckerStateLiveData.value = QrCodeCheckerState.WRONG_CONFIG_WIFI
                    return
                }
            }
        }

        checkInAccount(activity)
    }

    fun onPrimaryButtonClicked(activity: BaseActivity) {
        // After a failed weather sensor creation, the error's primary button ("set up without QR
        // code") leads here into the animated setup instead of closing.
        if (isAddingWeatherSensor) {
            showAddWeatherSensorFlow(activity)
        } else {
            activity.finish()
        }
    }

    fun onSecondaryButtonClicked(activity: BaseActivity) {
        // CLOSE_FLOW tells the calling activity to end the whole add-device flow, not just this
        // screen.
        activity.setResult(ResultCodes.CLOSE_FLOW, null)
        activity.finish()
    }

    private fun showAddWeatherSensorFlow(activity: BaseActivity) {
        val animatedInstructionType =
            AnimatedInstructionType.initialBreezeProScreen(flowData.sidekickID)
        startAndFinish(
            activity,
            SetupAnimatedInstructionActivity.buildIntent(activity, flowData, animatedInstructionType)
        )
    }

    private fun checkInAccount(activity: BaseActivity) {
        qrCodeCheckerStateLiveData.value = QrCodeCheckerState.LOADING
        // Loads the account's bonds with DONT_SYNC, then branches on device type using that list.
        val disposable = BondHelper.getAllBonds(true, BondHelper.SyncType.DONT_SYNC)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    when (flowData.addDeviceType) {
                        AddDeviceType.BRIDGE,
                        AddDeviceType.BRIDGE_PRO,
                        AddDeviceType.TRANSFORMER,
                        AddDeviceType.SBB,
                        AddDeviceType.REMOTE -> {
                            // A bond already in the account is probed for reachability. An unknown
                            // bond skips the probe and goes to branding and first-time setup, and
                            // a missing flow bond ID ends in the dashboard.
                            val userBond = it.firstOrNull { it.bondID == flowData.bondID }
                            userBond?.bondID?.let { bondID ->
                                checkIsOnline(bondID, activity)
                            } ?: run {
                                flowData.bondID?.let { bondID ->
                                    getBrandingFromPortal(bondID, activity)
                                } ?: onError(IllegalArgumentException("Missing bond id"), activity)
                            }
                        }
                        AddDeviceType.SIDEKICK ->
                            checkIsLinkedToBond(it, activity)
                        else -> showDashboard(activity)
                    }
                },
                {
                    onError(it, activity)
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Only a match has an effect: a missing device does nothing, and a fetch error is only logged.
     */
    private fun fetchDeviceFromLocalDatabase(bondID: String, deviceID: String, activity: BaseActivity) {
        qrCodeCheckerStateLiveData.value = QrCodeCheckerState.LOADING
        val disposable = BondSDK.database.fetch(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { shadow ->
                    shadow.devices[deviceID]?.let {
                        val actor = BondActor(BondActor.Type.DEVICE, ActorID.Device(deviceID, bondID))
                        startAndFinish(activity, RemoteActionsActivity.buildIntent(activity, actor, true))
                        // Disposes the other in-flight checks so they cannot also navigate once
                        // the remote screen is opening.
                        compositeDisposable.clear()
                    }
                },
                {
                    BondLogger.logError(it)
                }
            )
        compositeDisposable.add(disposable)
    }

    private fun checkIsOnline(bondID: String, activity: BaseActivity) {
        qrCodeCheckerStateLiveData.value = QrCodeCheckerState.CONNECTING
        // fetchBoxMetadata is given a lambda that reads the bridge info and keeps the name and
        // location pair. Any failure is treated as the bond being unreachable.
        bondID.let { bondID ->
            fetchBoxMetadata(bondID, true) {
                BondSDK.communication.getBridgeInfo(bondID)
                    .map { it.name to it.location }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        when (flowData.addDeviceType) {
                            AddDeviceType.BRIDGE,
                            AddDeviceType.BRIDGE_PRO,
                            AddDeviceType.TRANSFORMER -> showBridgeDetails(bondID, activity)
                            AddDeviceType.SBB -> showSbbDetails(bondID, activity)
                            AddDeviceType.REMOTE -> showDeviceDetails(bondID, activity)
                            else -> showDashboard(activity)
                        }
                    },
                    {
                        // An owned bond that can't be reached goes down the same setup path as a
                        // bond new to the account.
                        getBrandingFromPortal(bondID, activity)
                    }
                )
        }.also { compositeDisposable.add(it) }
    }

    /**
     * The profile result is not used. Success and failure both continue the same way, so a failed
     * branding fetch never blocks setup.
     */
    private fun getBrandingFromPortal(bondID: String, activity: BaseActivity) {
        val disposable =
            AssetsProfileHelper.getAssetsProfile(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        afterGettingBranding(activity)
                    },
                    {
                        afterGettingBranding(activity)
                    }
                )
        compositeDisposable.add(disposable)
    }

    private fun afterGettingBranding(activity: BaseActivity) {
        // Set before any branch, so every setup screen started next receives flow data asking it
        // to connect to the bond automatically.
        flowData.autoConnectToBond = true
        when (flowData.addDeviceType) {
            AddDeviceType.BRIDGE,
            AddDeviceType.BRIDGE_PRO -> showSetupHints(activity)
            AddDeviceType.TRANSFORMER -> showTransformerSetup(activity)
            AddDeviceType.SBB -> showSearchForDeviceScreen(activity)
            // The bond could not be reached, so there is no way to find the remote's device, and
            // the screen reports it as not found.
            AddDeviceType.REMOTE -> qrCodeCheckerStateLiveData.value = QrCodeCheckerState.DEVICE_NOT_FOUND
            else -> showDashboard(activity)
        }
    }

    /**
     * Chooses between showing an already linked sidekick, adding a weather sensor directly,
     * linking to one Bridge Pro, or letting the user pick a bond. The branches are checked in that
     * order, so being linked wins over everything else.
     */
    private fun checkIsLinkedToBond(userBonds: List<BondShadow>, activity: BaseActivity) {
        val sidekickID = flowData.sidekickID ?: run {
            onError(IllegalArgumentException("Missing device id"), activity)
            return
        }

        val isLinked = userBonds.any {
            it.sidekicks.keys.contains(sidekickID)
        }

        val isWeatherSensor = flowData.sidekickType == SidekickType.WEATHER_SENSOR

        // Bond type comes from the serial in bondID. A bridge is eligible only when it reports the
        // capability needed for this sidekick type; a null capability counts as unsupported.
        val bridgePros = userBonds.filter { BondType.fromSerial(it.bondID) == BondType.BRIDGE_PRO }
        val eligibleBridgePros =
            bridgePros.filter {
                if (isWeatherSensor) {
                    it.supportsWeatherSensor == true
                } else {
                    it.supportsBondSidekicks == true
                }
            }

        // Prefer the bridge named in the flow data, otherwise the only eligible one
        val preferredBridgePro: BondShadow? = flowData.bondID?.let { preferredBondID ->
            eligibleBridgePros.firstOrNull { it.bondID == preferredBondID }
        } ?: if (eligibleBridgePros.size == 1) {
            // Example: the flow names no bond and exactly one of three account bonds is an
            // eligible Bridge Pro, so that one is used. If the named bond is not eligible, the
            // size check still applies; with two or more eligible bridges and no match, the result
            // is null and the user picks a bond.
            eligibleBridgePros.first()
        } else null

        when {
            isLinked -> {
                showSidekickDetails(sidekickID, activity)
            }
            isWeatherSensor && preferredBridgePro != null -> {
                // Stored in flowData so the screens started next target the chosen bridge.
                flowData.bondID = preferredBridgePro.bondID
                // Blocklisted sensors skip automatic creation and go through the animated manual
                // setup.
                if (BlocklistHelper.isSidekickOnBlocklist(sidekickID)) {
                    showAnimatedInstruction(activity)
                } else {
                    val bondID = preferredBridgePro.bondID
                    // Uses the bridge's display location, or the weather sensor's default location
                    // string when the bridge has none.
                    val sensorLocation =
                        preferredBridgePro.displayLocation
                            ?: app.getString(SidekickType.WEATHER_SENSOR.defaultLocation)
                    createWeatherSensor(activity, bondID, sidekickID, sensorLocation)
                }
            }
            preferredBridgePro != null -> {
                showLinkSidekickScreen(activity, preferredBridgePro.bondID)
            }
            else -> {
                showChooseBondScreen(activity)
            }
        }
    }

    /**
     * Unlike showAddWeatherSensorFlow, this runs before any creation attempt and leaves the
     * isAddingWeatherSensor flag unchanged.
     */
    private fun showAnimatedInstruction(activity: BaseActivity) {
        val animatedInstructionType =
            AnimatedInstructionType.initialBreezeProScreen(flowData.sidekickID)
        activity.startActivityForResult(
            SetupAnimatedInstructionActivity.buildIntent(activity, flowData, animatedInstructionType),
            0
        )
    }

    private fun createWeatherSensor(activity: BaseActivity, bondID: String, sensorID: String, sensorLocation: String) {
        // Set before the request, so the later error screen's primary button leads into the manual
        // weather sensor setup.
        isAddingWeatherSensor = true
        // The CONNECTING state carries the Breeze Pro label as the device being connected to.
        qrCodeCheckerStateLiveData.value = QrCodeCheckerState.CONNECTING.apply {
            this.deviceResID = R.string.breeze_pro
        }

        val disposable = BondHelper.createWeatherSensor(bondID, sensorID, sensorID, sensorLocation)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // A result with no sidekicks is treated as a failed creation, the same as an
                    // error from the request.
                    if (it.sidekicks.isNotEmpty()) {
                        activity.startActivityForResult(
                            BondSidekickInfoActivity.buildIntent(activity, flowData),
                            0
                        )
                    } else {
                        showCreateWeatherSensorError()
                    }
                },
                {
                    showCreateWeatherSensorError()
                }
            )
        compositeDisposable.add(disposable)
    }

    private fun showCreateWeatherSensorError() {
        // The ERROR state's texts are filled in for this case. The buttons match
        // onPrimaryButtonClicked and onSecondaryButtonClicked: manual setup, or closing the flow.
        val state = QrCodeCheckerState.ERROR.apply {
            this.titleResID = R.string.could_not_find_weather_sensor
            this.subtitleResID = R.string.could_not_find_weather_sensor_message
            this.primaryButtonTextRes = R.string.set_up_without_qr_code
            this.secondaryButtonTextRes = R.string.done
        }
        qrCodeCheckerStateLiveData.value = state
    }

    /**
     * Every unrecoverable case in this class ends here: the error is logged and the dashboard
     * opens.
     */
    private fun onError(e: Throwable, activity: BaseActivity) {
        BondLogger.logError(e)
        showDashboard(activity)
    }

    private fun showSidekickDetails(sidekickID: String, activity: BaseActivity) {
        val disposable = BondHelper.getCachedSidekickShadow(sidekickID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { sidekickShadow ->
                    val intent = if (flowData.sidekickType == SidekickType.WEATHER_SENSOR) {
                        // A weather sensor screen needs the bond it belongs to, taken from the
                        // first bond shadow. If there is no shadow or no ID, the dashboard opens
                        // instead.
                        val bondShadow = sidekickShadow.bondShadows.firstOrNull()
                        if (bondShadow == null) {
                            showDashboard(activity)
                            return@subscribe
                        }
                        val bondID = bondShadow.bondID
                        if (bondID == null) {
                            showDashboard(activity)
                            return@subscribe
                        }
                        WeatherSensorActivity.buildIntent(activity, bondID, sidekickID)
                    } else {
                        // Other sidekicks open their details screen from the cached shadow itself.
                        SidekickDetailsActivity.buildIntent(activity, sidekickShadow, true)
                    }
                    startAndFinish(activity, intent)
                },
                {
                    showDashboard(activity)
                }
            )
        compositeDisposable.add(disposable)
    }

    private fun showLinkSidekickScreen(activity: BaseActivity, bondID: String?) {
        // Written into flowData so the link screen receives the chosen bond; this overwrites any
        // bond ID from the QR code.
        flowData.bondID = bondID
        activity.startActivityForResult(
            LinkSidekickActivity.buildIntent(activity, flowData),
            0
        )
    }

    private fun showChooseBondScreen(activity: BaseActivity) {
        startAndFinish(activity, AddChooseBondActivity.buildIntent(activity, flowData, true))
    }

    private fun showSetupHints(activity: BaseActivity) {
        activity.startActivityForResult(
            SetupHintsActivity.buildIntent(activity, flowData, true),
            0
        )
    }

    private fun showTransformerSetup(activity: BaseActivity) {
        activity.startActivityForResult(
            BridgeSetupStartActivity.buildIntent(activity, flowData, true),
            0
        )
    }

    private fun showSearchForDeviceScreen(activity: BaseActivity) {
        startAndFinish(activity, SearchingForDeviceActivity.buildIntent(activity, flowData, true))
    }

    /**
     * Used for bridges, Bridge Pros and transformers that are already in the account and
     * reachable.
     */
    private fun showBridgeDetails(bondID: String, activity: BaseActivity) {
        startAndFinish(activity, BridgeSettingsActivity.buildIntent(activity, bondID, true))
    }

    private fun showSbbDetails(bondID: String, activity: BaseActivity) {
        startAndFinish(
            activity,
            RemoteActionsActivity.buildIntent(
                activity,
                BondActor(BondActor.Type.DEVICE, ActorID.Device("1", bondID)),
                true
            )
        )
    }

    private fun showDeviceDetails(bondID: String, activity: BaseActivity) {
        val disposable = BondSDK.database.fetch(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { shadow ->
                    val deviceID = flowData.deviceID
                    // The device ID comes from the QR data. A missing ID, a device absent from
                    // this bond's stored shadow, or a fetch error all show DEVICE_NOT_FOUND.
                    if (deviceID != null && shadow.devices[deviceID] != null) {
                        val actor = BondActor(BondActor.Type.DEVICE, ActorID.Device(deviceID, bondID))
                        startAndFinish(activity, RemoteActionsActivity.buildIntent(activity, actor, true))
                    } else {
                        qrCodeCheckerStateLiveData.value = QrCodeCheckerState.DEVICE_NOT_FOUND
                    }
                },
                {
                    qrCodeCheckerStateLiveData.value = QrCodeCheckerState.DEVICE_NOT_FOUND
                }
            )
        compositeDisposable.add(disposable)
    }

    private fun showDashboard(activity: BaseActivity) {
        // The intent is built from the application context. CLEAR_TOP removes any add-flow
        // activities above an existing dashboard in its task.
        activity.startActivity(
            DashboardActivity.buildIntent(app.baseContext).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }

    /**
     * Every navigation that goes through here launches with request code 0, the same code used by
     * the direct startActivityForResult calls in this class.
     */
    private fun startAndFinish(activity: BaseActivity, intent: Intent) {
        activity.startActivityForResult(intent, 0)
    }
}
