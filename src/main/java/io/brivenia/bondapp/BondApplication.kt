/*
 * Bootstraps the app process and reacts to Wi-Fi changes. onCreate sets up logging, analytics,
 * remote config and certificates, builds the MQTT, HTTP and BLE device repositories, and hands
 * them to BondSDK along with the database, backend, firmware updater and discoverers. A Wi-Fi
 * status stream then drives handleConnectionStatus, which decides whether the phone is on a
 * device's config network, reports the device it finds there, and restarts network discovery.
 * Backend callbacks push the user's identity to analytics and every repository, or clear it.
 * Process lifecycle callbacks resume or pause the MQTT broker and clear BLE.
 */
package io.brivenia.bondapp

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.brivenia.bondapp.modules.loginflow.login.LoginActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.FirebaseClient
import io.brivenia.bondapp.shared.analytics.PinpointHelper
import io.brivenia.bondapp.shared.helpers.AppContextProvider
import io.brivenia.bondapp.shared.helpers.CrashlyticsHelper
import io.brivenia.bondapp.shared.helpers.FCMHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.helpers.LocalFirmwareHelper
import io.brivenia.bondapp.shared.helpers.MqttBleRelayHelper
import io.brivenia.bondapp.shared.helpers.NotificationHelper
import io.brivenia.bondapp.shared.helpers.PortalHelper
import io.brivenia.bondapp.shared.helpers.ScreenRecorderHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import io.brivenia.bondapp.shared.helpers.WidgetHelper
import io.brivenia.bondapp.shared.log.CrashlyticsLogger
import io.brivenia.bondapp.shared.log.FirebaseLogger
import io.brivenia.bondbackend.BackendListener
import io.brivenia.bondbackend.BondBackend
import io.brivenia.bondbackend.helpers.ConnectivityHelper
import io.brivenia.bondble.DeviceBleRepository
import io.brivenia.bondcommons.extensions.runOnMainThread
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.log.TimberLogger
import io.brivenia.bonddatabase.BondDatabaseRepository
import io.brivenia.bondhttp.DeviceHttpRepository
import io.brivenia.bondhttp.MdnsDiscoverer
import io.brivenia.bondhttp.bpup.BpupDiscoverer
import io.brivenia.bondlegacy.BondLegacySDK
import io.brivenia.bondserver.BondLocalFirmwareUpdater
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.DeviceRepository
import brivenia.io.bondcommons.dataclasses.DiscoveredBond
import brivenia.io.bondcommons.helpers.UserAgentHelper
import brivenia.io.bondmqtt.DeviceMqttRepository
import brivenia.io.bondmqtt.MqttCertificateHelper
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.BondWifiInfo
import brivenia.io.bondwifi.WifiHelper
import brivenia.io.bondwifi.WifiManagerHelper
import brivenia.io.bondwifi.WifiManagerHelper.WifiConnectionStatus

/**
 * `this` is passed to BondBackend as its BackendListener, so the token and login callbacks below
 * come from the backend. It is also added as a process lifecycle observer at the end of onCreate.
 */
class BondApplication : Application(), BackendListener, DefaultLifecycleObserver {

    private var wifiDisposable: Disposable? = null
    var currentConnectionStatus: WifiConnectionStatus? = null
    val currentWifiSubject: BehaviorSubject<BondWifiInfo> = BehaviorSubject.create()
    var currentWifiInfo: BondWifiInfo? = null
        /**
         * Each assignment also publishes to currentWifiSubject. Null is published as a
         * BondWifiInfo with all-null fields, so subscribers never receive null, and the
         * BehaviorSubject replays the latest value to late subscribers.
         */
        private set(value) {
            field = value

            val wifiInfo = field ?: BondWifiInfo(null, null, null)
            currentWifiSubject.onNext(wifiInfo)
        }

    /**
     * This list stays empty until onCreate fills it. Login and logout notify the repositories in
     * this same order: MQTT, HTTP, then BLE.
     */
    var deviceRepositories: List<DeviceRepository> = listOf()

    /**
     * onStart and onStop use this field. It is assigned before the lifecycle observer is
     * registered at the end of onCreate, so those callbacks never see it uninitialized.
     */
    private lateinit var mqttRepository: DeviceMqttRepository

    override fun onCreate() {
        super<Application>.onCreate()

        AppContextProvider.initialize(this)
        UserAgentHelper.setup(this)
        CrashlyticsHelper.setup()
        PinpointHelper.setup(this, "2.65.0-master1")
        // The loggers are registered before any later setup step calls BondLogger.
        BondLogger.setup(listOf(CrashlyticsLogger, TimberLogger, FirebaseLogger))
        AnalyticsHelper.setup(listOf(FirebaseClient(this), PinpointHelper, ScreenRecorderHelper))
        RemoteConfigsHelper.setup(this, WidgetHelper)
        MqttCertificateHelper.setup(this)
        val bondBackend = BondBackend(this, this, BondSDK, MqttCertificateHelper)

        val deviceBleRepository = DeviceBleRepository.instance
        mqttRepository = DeviceMqttRepository(MqttCertificateHelper, AnalyticsHelper)
        deviceBleRepository.initialize(AnalyticsHelper)

        // The relay gets both the BLE and MQTT repositories. It is cleared on logout and in
        // onTerminate.
        MqttBleRelayHelper.setup(deviceBleRepository, mqttRepository)

        deviceRepositories = listOf(mqttRepository, DeviceHttpRepository(AnalyticsHelper, BpupDiscoverer), deviceBleRepository)

        MdnsDiscoverer.setup(this)
        // MdnsDiscoverer must already be set up here because it is one of the discoverers handed
        // to the SDK, along with BPUP and the BLE repository.
        BondSDK.initSDK(deviceRepositories, BondDatabaseRepository(this, BondSDK), bondBackend, BondLocalFirmwareUpdater(this), listOf(MdnsDiscoverer, BpupDiscoverer, deviceBleRepository))

        ConnectivityHelper.setup(this)
        WifiManagerHelper.setup(this)
        SharedPreferencesHelper.setup(this)
        PortalHelper.setup(this)
        NotificationHelper.setup(this)

        // handleConnectionStatus runs on the io scheduler, and the upstream is subscribed on the
        // main thread. retry() resubscribes after each error.
        wifiDisposable = WifiManagerHelper.monitorConnectionStatus()
            .observeOn(Schedulers.io())
            .subscribeOn(AndroidSchedulers.mainThread())
            .retry()
            .subscribe({
                BondLogger.logDebug("monitorConnectionStatus - got: $it")
                handleConnectionStatus(it)
            }, {
                currentWifiInfo = null
                BondLogger.reportError(it)
            })

        FCMHelper.setup()
        LocalFirmwareHelper.setup(this)
        ScreenRecorderHelper.start()

        BondLogger.logDebug("Starting network discovery")
        // Discovery starts once at launch. handleConnectionStatus starts it again on qualifying
        // Wi-Fi changes.
        BondSDK.startNetworkDiscovery()

        // This is registered last, so onStart and onStop only run after mqttRepository and the
        // helpers are set up.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onTerminate() {
        // Forgetting networks needs fine location permission. The regex matches SSIDs such as
        // "BOND Config abc1": a fixed capital B, then any case for "OND".
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            WifiHelper.forgetNetworksMatching("^B[oO][nN][dD] Config \\w+".toRegex())
        }

        wifiDisposable?.dispose()
        MdnsDiscoverer.destroy()
        MqttBleRelayHelper.clear()

        super.onTerminate()
    }

    override fun onTokenExpired() {
        // The backend may call this off the main thread. NEW_TASK is needed because an Application
        // context starts the activity, and CLEAR_TASK empties the back stack so the user cannot
        // navigate back to signed-in screens.
        runOnMainThread {
            startActivity(LoginActivity.buildIntent(this).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
        }
    }

    override fun onUserLoggedIn(
        email: String?,
        userID: String?,
        accountCode: String?
    ) {
        CrashlyticsHelper.setCrashlyticsUserID(userID)
        AnalyticsHelper.userEmail = email
        AnalyticsHelper.userID = userID

        // onStart checks this flag before resuming the MQTT broker connection.
        MqttCertificateHelper.isUserLoggedIn = true

        deviceRepositories.forEach { repository ->
            repository.onUserLogin(accountCode, userID)
        }

        MqttBleRelayHelper.onUserLogin()

        ScreenRecorderHelper.setUserIdentity()
    }

    override fun onUserLoggedOut() {
        CrashlyticsHelper.setCrashlyticsUserID(null)
        AnalyticsHelper.userEmail = null
        AnalyticsHelper.userID = null

        // The relay and homes are cleared, and the repositories notified, before the SDK's device
        // tokens are dropped.
        MqttBleRelayHelper.clear()
        HomesHelper.clear()
        MqttCertificateHelper.isUserLoggedIn = false
        deviceRepositories.forEach {
            it.onUserLogout()
        }

        BondSDK.clearAllBondTokens()
    }

    private fun handleConnectionStatus(connectionStatus: WifiConnectionStatus) {
        val regex = "^B[oO][nN][dD] Config \\w+".toRegex()
        // matches() must cover the whole SSID, so plain "Bond Config" with no word-character
        // suffix is not treated as a config network.
        val isConfigNet = connectionStatus.ssid.matches(regex)
        val isConnected = connectionStatus.isConnected

        var bondId: String? = null
        BondLogger.logDebug("BondWifi ${connectionStatus.ssid} - isConnected: $isConnected | isConfigNet: $isConfigNet")

        when {
            // The bond ID comes from the SSID, and the router's IP becomes the device address. If
            // no router IP is available, bondId is still set but no device is reported.
            isConfigNet && isConnected -> {
                // refresh bond ID
                bondId = WifiHelper.parseBondID(connectionStatus.ssid)

                // refresh bond IP
                WifiManagerHelper.getRouterIpAddress()?.let { ip ->
                    BondLegacySDK.bondIP = ip
                    bondId?.let {
                        BondSDK.onDeviceFound(DiscoveredBond(it, networkType = DiscoveredBond.NetworkType.LocalNetwork(ip)))
                    }
                }
            }

            else -> {
                // This branch covers both a normal network and being disconnected. It releases any
                // forced Wi-Fi binding and flushes pending Pinpoint events.
                WifiHelper.forceUseWifiNetwork(this, null)
                RemoteConfigsHelper.syncIfNeeded(this) // trigger remote config sync when wifi connection changes
                PinpointHelper.submitEvents()
            }
        }

        // bondId is null unless the phone is connected to a config network, so every other status
        // passes null here.
        BondSDK.communication.bondConfigNetwork(bondId)

        // Discovery runs when connected, or on a config SSID whose isValidated is true or null
        // even if not connected. For example, a config SSID with isConnected false and isValidated
        // false skips discovery.
        if (isConnected || (isConfigNet && connectionStatus.isValidated != false)) {
            BondLogger.logDebug("Starting network discovery")
            BondSDK.startNetworkDiscovery()
        } else {
            BondLogger.logDebug("Skipping network discovery")
        }

        // The field is stored only after handling, so it still holds the previous status while the
        // steps above run.
        this.currentConnectionStatus = connectionStatus
    }

    override fun onStart(owner: LifecycleOwner) {
        // If we are not in config mode, we can resume the mqtt connection
        if (MqttCertificateHelper.isUserLoggedIn && !BondSDK.isInConfigNetwork()) {
            mqttRepository.resumeBrokerConnection()
        }
    }

    /**
     * When the app goes to the background, BLE is cleared and the broker paused whether or not a
     * user is logged in.
     */
    override fun onStop(owner: LifecycleOwner) {
        DeviceBleRepository.instance.clear()
        mqttRepository.pauseBrokerConnection()
    }
}
