/*
 * Decides which screen follows the connection-type choice in the add-device flow. setupWithIntent
 * must run first. It parses the flow data from the intent and keeps its bond ID, or, when there is
 * no flow data, it closes the screen and reports an error. Each selection records the type in the
 * flow data and goes through nextScreen, which picks a Wi-Fi network check, a bond unlock with the
 * stored PIN, or the regular setup start screen. The asynchronous paths use RxJava, add their
 * subscriptions to compositeDisposable and switch baseLoadingLiveData on and off around the work.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface

import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import io.brivenia.bondapp.modules.adddevice.addbridgepro.setupstart.BbpSetupStartActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.PermissionState
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.extensions.checkPermissions
import io.brivenia.bondapp.shared.extensions.getCurrentConfigNetworkBondID
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper

class BbpConnectionTypeViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Only setupWithIntent assigns this. Reading it before that, or after a failed parse, throws
     * because it is lateinit.
     */
    private lateinit var flowData: DeviceAddFlowData
    private var bondID: String? = null

    fun setupWithIntent(intent: Intent?) {
        intent?.getStringExtra("device_add_flow_data")
            ?.let { DeviceAddFlowData.fromJsonString(it) }
            ?.let {
                flowData = it
                bondID = flowData.bondID
            }
            ?: run {
                onCleared()
                closeScreenLiveData.value = true
                // Frame 0 of a new Throwable is this method, so the report carries the file name
                // and line number of this call site.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Flow data is null",
                    LoggerFakeException("Flow data is null"),
                    "${element.fileName}:${element.lineNumber}"
                )
            }
    }

    fun onEthernetSelected(activity: AppCompatActivity) {
        // Only the Ethernet path starts network discovery before moving on.
        BondSDK.startNetworkDiscovery()

        nextScreen(activity, SetupConnectionType.ETHERNET)
    }

    fun onWiFiSelected(activity: AppCompatActivity) {
        nextScreen(activity, SetupConnectionType.WIFI)
    }

    /**
     * Worked cases: Wi-Fi with a bond ID runs the Wi-Fi check. Ethernet with both a bond ID and a
     * PIN unlocks the bond. Any other case, such as no bond ID or no PIN, opens the setup start
     * screen directly. When the PIN is missing, the PIN let returns null, and that null is what
     * lets the last fallback run.
     */
    private fun nextScreen(activity: AppCompatActivity, connectionType: SetupConnectionType) {
        flowData.connectionType = connectionType

        // The local copy gives the null checks below a stable value to smart-cast.
        val bondID = this.bondID

        bondID
            ?.takeIf { connectionType == SetupConnectionType.WIFI }
            ?.let {
                baseLoadingLiveData.value = true

                checkIfConnectedToBondConfigWifi(it, activity)
            }
            ?: run {
                bondID
                    ?.let { id ->
                        flowData.pinNumber?.let {
                            baseLoadingLiveData.value = true

                            unlockBond(id, it, activity)
                        }
                    }
                    ?: run {
                        val setupIntent = BbpSetupStartActivity.buildIntent(activity, flowData)
                        baseLoadingLiveData.value = false

                        // Every navigation in this class uses request code 0.
                        activity.startActivityForResult(
                            setupIntent,
                            0
                        )
                    }
            }
    }

    /**
     * This is reached only when the type is not Wi-Fi, which from the two callers means Ethernet.
     * So on success the third argument is false. Any unlock error falls back to the setup start
     * screen.
     */
    private fun unlockBond(bondID: String, pin: String, activity: AppCompatActivity) {
        baseLoadingLiveData.value = true

        compositeDisposable.add(
            BondSDK.communication
                .unlock(bondID, pin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        baseLoadingLiveData.value = false

                        activity.startActivityForResult(
                            SetupInfoActivity.buildIntent(
                                activity,
                                flowData,
                                flowData.connectionType != SetupConnectionType.ETHERNET
                            ),
                            0
                        )
                    },
                    {
                        BondLogger.logError(
                            "Failed to unlock bond. Fallback to regular setup",
                            it
                        )
                        baseLoadingLiveData.value = false

                        activity.startActivityForResult(
                            BbpSetupStartActivity.buildIntent(activity, flowData),
                            0
                        )
                    }

                )
        )
    }

    private fun checkIfConnectedToBondConfigWifi(bondID: String, activity: AppCompatActivity) {
        flowData.connectionType = SetupConnectionType.WIFI

        // Both candidate intents are built up front from flow data that is already marked as
        // Wi-Fi.
        val wifiSetupSuccessIntent = SetupInfoActivity.buildIntent(activity, flowData, true)
        val wifiSetupStartIntent = BbpSetupStartActivity.buildIntent(activity, flowData)

        compositeDisposable.add(
            WifiHelper.checkPermissions(activity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { permissionState ->
                        val checkedIntent = if (permissionState == PermissionState.GRANTED)
                            // The setup info screen is chosen only when permission is granted and
                            // the current configuration network belongs to this bond ID. For
                            // example, the network of a different bond leads to the setup start
                            // screen.
                            wifiSetupSuccessIntent.takeIf { WifiHelper.getCurrentConfigNetworkBondID(activity) == bondID }
                                ?: run { wifiSetupStartIntent }
                        else {
                            BondLogger.logError("Wifi permission not granted. Permission state: $permissionState")
                            wifiSetupStartIntent
                        }

                        activity.startActivityForResult(
                            checkedIntent,
                            0
                        )

                        baseLoadingLiveData.value = false
                    },
                    {
                        // An error from the permission check also falls back to the setup start
                        // screen.
                        BondLogger.logError(it)

                        activity.startActivityForResult(
                            BbpSetupStartActivity.buildIntent(activity, flowData),
                            0
                        )

                        baseLoadingLiveData.value = false
                    }
                )
        )
    }
}
