/*
 * Runs a local firmware upgrade of a legacy bridge during device setup and reports each step
 * through two LiveData fields. setupWithIntent starts serving a bundled firmware file and asks the
 * bridge whether an upgrade is already running; if one is, it resumes polling, otherwise it reads
 * the installed version and compares it with the served one. startUpdate then triggers the upgrade
 * and polls progress until it reaches 1000, after which the bridge is rebooted and the phone waits
 * to leave its config network. All chains share compositeDisposable, which is cleared at each
 * hand-off so that only one chain runs at a time.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.legacy

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.restarting.BondRestartingActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.UpgradeSessionManager
import io.brivenia.bondapp.shared.enums.FirmwareUpdateError
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.extensions.logUpdateError
import io.brivenia.bondapp.shared.helpers.LocalFirmwareHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondlegacy.BondLegacySDK
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.enums.BondTarget
import brivenia.io.bondcommons.enums.FirmwareSource
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.removeEnclosingQuotes
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper
import brivenia.io.bondwifi.WifiManagerHelper

class LegacyFirmwareUpdateViewModel(app: Application) : BaseViewModel(app)  {

    /**
     * Screen state, moving from CheckingVersion through UpgradeAvailable or Updating to Rebooting
     * and DisconnectedFromConfigNetwork, or to Success or Error.
     */
    var updateStateLiveData = MutableLiveData<OtaState>()
    /**
     * Upgrade progress as reported by the bridge, where 1000 means finished and a negative value
     * means failure.
     */
    var progressLiveData = MutableLiveData<Int>()
    /**
     * Version read from the bridge; it stays null until checkVersion succeeds, and every error log
     * sends it as well.
     */
    private var currentVersion: String? = null
    /**
     * Version of the firmware file being served, or null until startServers succeeds.
     */
    private var targetVersion: String? = null

    /**
     * Set only by setupWithIntent; any method that reads it after an early return there throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var flowData: DeviceAddFlowData
    private var targetVersionInfo: FirmwareVersion? = null
    private var requiresAPConnection = false

    /**
     * Must run before anything else. If the flow data or its bondID is missing, it closes the
     * screen and returns without starting a session or the servers.
     */
    fun setupWithIntent(intent: Intent?, activity: Context) {
        val json = intent?.getStringExtra("device_add_flow_data")
        val flowData = json?.let { DeviceAddFlowData.fromJsonString(it) }
        if (flowData == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            return
        }
        this.flowData = flowData
        this.bondID = flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            return
        }

        // Only passed on to the setup info screen in startBridgeFlow.
        this.requiresAPConnection = intent!!.getBooleanExtra("requires_ap_connection", false)

        UpgradeSessionManager.startSession(bondID, FirmwareSource.LOCAL)

        // Serving and the in-progress check start together; neither waits for the other.
        startServers(activity)
        checkIfUpdateIsInProgress()
    }

    override fun onCleared() {
        // Stops the local firmware server along with the subscriptions.
        BondSDK.firmwareUpdater.stopServing()
        super.onCleared()
    }

    private fun startServers(activity: Context) {
        val key = BondTarget.SNOWBIRD.value
        compositeDisposable.add(LocalFirmwareHelper.getFirmwareFile(key, activity)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The returned FirmwareVersion describes the served file and is what startUpdate
                // later sends to the bridge.
                targetVersionInfo = BondSDK.firmwareUpdater.startServing(it, true, false)
                targetVersion = targetVersionInfo?.version
            }, {
                BondLogger.reportError("No firmware file for $key",
                    LoggerFakeException("No firmware file for $key"),
                    Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })

                FirmwareUpdateError.FAILED_TO_GET_AVAILABLE_VERSIONS.logUpdateError(
                    bondID, "startServers", "No firmware file for $key", currentVersion)
                updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.FAILED_TO_GET_AVAILABLE_VERSIONS)
            }))
    }

    fun startUpdate() {
        // Cancels any chain still running, such as a pending version check, before the upgrade
        // begins.
        compositeDisposable.clear()

        val targetVersionInfo = targetVersionInfo
        // This is null if serving has not succeeded yet or failed, so there is nothing to send.
        if (targetVersionInfo == null) {
            BondLogger.reportError("targetVersionInfo is NULL!",
                LoggerFakeException("targetVersionInfo is NULL!"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })

            FirmwareUpdateError.UNKNOWN.logUpdateError(bondID, "startUpdate", "targetVersionInfo is NULL", currentVersion)
            updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.UNKNOWN)
            return
        }

        updateStateLiveData.value = OtaState.Updating(true)
        progressLiveData.value = 0

        UpgradeSessionManager.startUpgrade(
            bondID = bondID,
            mode = FirmwareSource.LOCAL,
            fwVersionSource = currentVersion,
            fwVersionTarget = targetVersion,
            fwVersionTargetUrl = targetVersionInfo.path
        )

        compositeDisposable.add(BondLegacySDK.upgradeFirmware(targetVersionInfo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // Success and failure both go on to polling, so the outcome is judged by the
                // status the bridge reports.
                pollUpgradeStatus()

            }, {
                BondLogger.logError(it)
                pollUpgradeStatus()
            }))
    }

    fun showRebootingScreen(activity: Activity) {
        startBridgeRebootingFlow(activity, bondID)
    }

    fun showNextScreen(activity: Activity) {

        BondSDK.firmwareUpdater.stopServing()

        // Stays in the setup flow only if the phone is still on the config network of this same
        // bridge. Any other case, including a different bridge's SSID, goes to the restarting
        // screen.
        if (WifiHelper.isConfigNetwork(activity) && WifiHelper.isConnected(activity)) {

            val currentBondID = WifiHelper.parseBondID(WifiHelper.getCurrentSSID())
            if (currentBondID == bondID) {
                startBridgeFlow(activity, bondID)
                return
            }
        }
        startBridgeRebootingFlow(activity, bondID)
    }

    private fun checkIfUpdateIsInProgress() {
        compositeDisposable.add(BondLegacySDK.getUpgradeStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ progress ->

                if (progress > 0) {
                    pollUpgradeStatus()
                    handleUpgradeResponse(progress)

                } else {
                    checkVersion()
                }
            }, {
                BondLogger.logError(it)

                val errorMessage = it.message
                FirmwareUpdateError.FAILED_TO_CHECK_IF_UPDATE_IN_PROGRESS.logUpdateError(
                    bondID, "checkIfUpdateIsInProgress", errorMessage, currentVersion)
                updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.FAILED_TO_CHECK_IF_UPDATE_IN_PROGRESS)
            }))
    }

    private fun checkVersion() {
        updateStateLiveData.value = OtaState.CheckingVersion

        // Asks for the version through both the current and the legacy API at once. A null v2
        // version is turned into an error so that only a real value can win.
        val v2Version = BondSDK.communication.getVersion(bondID)
            .toObservable()
            .map { it.firmwareVersion ?: throw Throwable("Unknown v2 version") }
            .subscribeOn(Schedulers.io())

        val v1Version = BondLegacySDK.getVersion()
            .toObservable()
            .map { it.firmwareVersion.split(" ").first() }
            .subscribeOn(Schedulers.io())

        // The first version from either source is used and the other request is disposed. Errors
        // are delayed, so the check fails only when neither source gives a value.
        compositeDisposable.add(Observable.mergeDelayError(listOf(v2Version, v1Version))
            .firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                currentVersion = it
                checkIfNeedsUpdate()

            }, {
                BondLogger.logError(it)

                val errorMessage = it.message
                FirmwareUpdateError.UPDATED_VERSION_CHECK_FAILED.logUpdateError(
                    bondID, "checkVersion", errorMessage, currentVersion)
                updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.UPDATED_VERSION_CHECK_FAILED)
            }))
    }

    private fun pollUpgradeStatus() {
        // Cancels the upgrade request or status check that led here, so only one poll runs.
        compositeDisposable.clear()

        // Asks for status every 1.5 seconds. Whatever retryAfter does with errors, the timeout
        // below it ends the stream once no status has arrived for 8 seconds.
        compositeDisposable.add(Observable.interval(1500, TimeUnit.MILLISECONDS)
            .flatMapSingle {
                BondLegacySDK.getUpgradeStatus()
            }
            .retryAfter(2, TimeUnit.SECONDS)
            .timeout(8, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ progress ->
                handleUpgradeResponse(progress)

            }, {
                // A failure after progress has passed 200 is taken as the bridge going down to
                // reboot rather than as an error. For example, a timeout at progress 850 leads to
                // Rebooting, while one at 150 reports FAILED_TO_POLL_UPDATE_STATUS.
                if ((progressLiveData.value ?: 0) > 200) {
                    updateStateLiveData.value = OtaState.Rebooting
                    waitForWifiDisconnection(app.applicationContext)

                } else {
                    BondLogger.logError(it)

                    val errorMessage = it.message
                    FirmwareUpdateError.FAILED_TO_POLL_UPDATE_STATUS.logUpdateError(
                        bondID, "pollUpgradeStatus", errorMessage, currentVersion)
                    updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.FAILED_TO_POLL_UPDATE_STATUS)
                }
            }))
    }

    private fun handleUpgradeResponse(progress: Int) {
        // Progress below 0 is a firmware error and ends polling. Exactly 1000 means complete, and
        // any other value, such as 450, is shown as ongoing progress.
        if (progress < 0) {
            compositeDisposable.clear()

            FirmwareUpdateError.FIRMWARE_RETURNED_ERROR.logUpdateError(
                bondID, "handleUpgradeResponse", "Firmware returned error (progress < 0)", currentVersion)
            updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.FIRMWARE_RETURNED_ERROR)

        } else if (progress == 1000) {
            compositeDisposable.clear()
            progressLiveData.value = 1000

            AnalyticsHelper.logFirmwareUpdate(true, bondID, null, null,
                currentVersion to targetVersion)

            rebootBond()

        } else {
            updateStateLiveData.value = OtaState.Updating(true)
            progressLiveData.value = progress
        }
    }

    private fun rebootBond() {
        // A timeout or error is handled the same way as success, since a rebooting bridge may drop
        // the connection before it answers.
        compositeDisposable.add(BondLegacySDK.reboot()
            .subscribeOn(Schedulers.io())
            .timeout(10, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updateStateLiveData.value = OtaState.Rebooting
                waitForWifiDisconnection(app.applicationContext)

            }, {
                BondLogger.logError(it)

                updateStateLiveData.value = OtaState.Rebooting
                waitForWifiDisconnection(app.applicationContext)
            }))
    }

    private fun checkIfNeedsUpdate() {
        val currentVersion = currentVersion
        // Equal versions mean the bridge is already current. For example, a current "2.3.1" and a
        // target "2.3.1" give Success, while a null target, because serving has not finished,
        // gives UpgradeAvailable.
        if (currentVersion != null && currentVersion == targetVersion) {
            AnalyticsHelper.logFirmwareUpdate(true, bondID, null, null,
                currentVersion to targetVersion)

            UpgradeSessionManager.completeUpgrade(bondID)
            updateStateLiveData.value = OtaState.Success(currentVersion)
        } else {
            updateStateLiveData.value = OtaState.UpgradeAvailable(currentVersion, targetVersion)
        }
    }

    private fun startBridgeRebootingFlow(activity: Activity, bondID: String) {
        val intent = BondRestartingActivity.buildIntent(activity, bondID).apply {
            // Passes the caller's pending result request on to the restarting screen, which will
            // answer it in place of this activity.
            addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        }
        compositeDisposable.clear()
        activity.finish()
        activity.startActivity(intent)
    }

    private fun startBridgeFlow(activity: Activity, bondID: String) {
        val intent = SetupInfoActivity.buildIntent(activity, flowData, requiresAPConnection).apply {
            addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        }
        compositeDisposable.clear()
        activity.finish()
        activity.startActivity(intent)
    }

    /**
     * Clears all work first because this is the last step of the upgrade.
     */
    private fun waitForWifiDisconnection(context: Context) {
        compositeDisposable.clear()

        // Done once the phone has left the Bond config network or lost its connection
        compositeDisposable.add(WifiManagerHelper.monitorConnectionStatus()
            .filter {
                BondLogger.logDebug("Current connection status: $it")

                // True when the current SSID no longer parses to a bond ID, meaning the phone has
                // moved to another network.
                val ssid = WifiHelper.parseBondID(it.ssid.removeEnclosingQuotes()) == null
                val disconnected = !it.isConnected
                ssid || disconnected
            }
            .firstOrError()
            .timeout(60, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updateStateLiveData.value = OtaState.DisconnectedFromConfigNetwork

            }, {
                BondLogger.logError(it)

                updateStateLiveData.value = OtaState.DisconnectedFromConfigNetwork
            }))

        // Called after subscribing so that the drop it causes is seen by the monitor. It matches
        // SSIDs that begin with "Bond Config " followed by word characters, where the letters
        // after the leading B may be in either case.
        WifiHelper.disconnectFromNetworkMatching(context, Regex("^B[oO][nN][dD] Config \\w+"))
    }
}
