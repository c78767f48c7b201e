/*
 * Runs a firmware update of one device inside the add-device flow, then opens the next setup
 * screen. setupWithIntent reads the flow data, device ID and reported version. startServers then
 * finds a target firmware, either from BondHelper for BLE devices or as a local file served by
 * BondSDK.firmwareUpdater. checkIfUpdateIsInProgress either resumes polling or offers the update.
 * startUpdate sends the update, handleUpgradeResponse turns replies into state, and a finished
 * transfer goes through rebootBond and waitForReboot to checkIfCorrectVersion. Screens observe the
 * LiveData fields, and many steps clear the shared disposables before starting, so usually only
 * the current stage stays subscribed.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface.BbpConnectionTypeActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.restarting.BondRestartingActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports.ConfigureDevicePortsActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.multideviceresume.SBBMultiDeviceSetupResumeActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.testdevice.TestDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.info.BondSidekickInfoActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.FirmwareUpgradeStep
import io.brivenia.bondapp.shared.analytics.UpgradeSessionManager
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.FirmwareUpdateError
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.extensions.logUpdateError
import io.brivenia.bondapp.shared.extensions.setDefaultNewActivityTransition
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.LocalFirmwareHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondble.DeviceBleRepository
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.ConnectException
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.dataclasses.UpgradeResponse
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.FirmwareSource
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.removeEnclosingQuotes
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper
import brivenia.io.bondwifi.WifiManagerHelper
import brivenia.io.bondwifi.ssid
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * setupWithIntent must succeed before any other public method is used. bondID, bondVersion and
 * flowData are lateinit and are read by nearly every step, so touching them earlier throws
 * UninitializedPropertyAccessException. On each early exit in setupWithIntent, the ones not yet
 * reached stay unset.
 */
class LocalFirmwareUpdateViewModel(app: Application) : AddDeviceViewModel(app) {

    /**
     * Read from the intent. When true, a successful or skipped update finishes this screen with
     * ResultCodes.MOTOR_PAIRING_FW_COMPLETED instead of opening a setup screen.
     */
    private var isMotorPairingFlow = false
    /**
     * When true, waitForReboot follows the device off and back onto its config Wi-Fi network, and
     * showNextScreen requires the phone to still be joined to that network before continuing
     * directly.
     */
    private var requiresAPConnection = false
    /**
     * Read from the intent; for BRIDGE_PRO devices it selects SetupInfoActivity instead of
     * BbpConnectionTypeActivity in startSetupFlow.
     */
    private var bbpConnectionAlreadySet = false
    /**
     * Firmware target name taken from the reported version. The non-BLE path needs it to locate
     * the local firmware file.
     */
    private var firmwareTarget: String? = null
    /**
     * Version the device reported at setup. It is compared with targetVersion to decide whether an
     * update is needed, and it is logged as the source version.
     */
    private var currentVersion: String? = null
    private lateinit var bondVersion: BondVersion
    private lateinit var bondID: String
    /**
     * Derived from the BondType of the device ID. It switches the target lookup, the BLE file
     * transfer, the reboot behaviour and which polling error is reported.
     */
    private var isBLE = false
    /**
     * The setter keeps an offer already on screen current. If updateStateLiveData holds
     * UpgradeAvailable with a non-null currentVersion, that state is replaced with the same
     * current version and the new target. Example: state UpgradeAvailable(A, null) plus a target
     * with version B gives UpgradeAvailable(A, B). In any other state only the field changes.
     */
    private var targetVersion: FirmwareVersion? = null
        set(value) {
            field = value

            updateStateLiveData.value?.let {
                if (it is OtaState.UpgradeAvailable && it.currentVersion != null) {
                    updateStateLiveData.value = OtaState.UpgradeAvailable(it.currentVersion, value?.version)
                }
            }
        }
    /**
     * Holds only the update request and the status polling. Those subscriptions are also added to
     * compositeDisposable, so clearing either container cancels them.
     */
    private val firmwareUpdateCompositeDisposable = CompositeDisposable()
    private lateinit var flowData: DeviceAddFlowData
    /**
     * Progress on a 0 to 1000 scale as sent by the device. handleUpgradeResponse divides it by 10
     * for the session step, and it is forced to 1000 when a transfer ends.
     */
    var progressLiveData = MutableLiveData<Int>()
    /**
     * Drives the screen. Nearly every stage writes here, including the targetVersion setter and
     * handleUpdateError.
     */
    var updateStateLiveData = MutableLiveData<OtaState>()
    /**
     * Set to true to ask the screen to show the skip confirmation dialog.
     */
    var skipUpdateDialogLiveData = MutableLiveData<Boolean>()

    private var currentTargetName: String? = null

    /**
     * Must run first. A missing piece (flow data, device ID or firmware version JSON) clears work,
     * closes the screen and reports an error, leaving the later lateinit fields unset.
     */
    fun setupWithIntent(intent: Intent?, activity: Context) {
        val flowData = intent
                ?.getStringExtra("device_add_flow_data")
                ?.let { DeviceAddFlowData.fromJsonString(it) }
        if (intent == null || flowData == null)
        {
            // Stops a possible firmware server and drops subscriptions before the screen closes.
            onCleared()
            closeScreenLiveData.value = true
            // The first stack frame of a new Throwable is this method, so the tag carries this
            // file name and line.
            val stackInfo = Throwable().stackTrace[0]
            BondLogger.reportError(
                    "Flow data is null",
                    LoggerFakeException("Flow data is null"),
                    tag = "${stackInfo.fileName}:${stackInfo.lineNumber}"
            )
            return
        }
        this.flowData = flowData

        isMotorPairingFlow = intent.getBooleanExtra("is_motor_pairing_flow", false)

        // An explicit target ID in the intent wins over the one stored in the flow data.
        bondID = intent.getStringExtra("fw_target_bond_id") ?: this.flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true

            val stackInfo = Throwable().stackTrace[0]
            BondLogger.reportError(
                    "BondID is null",
                    LoggerFakeException("BondID is null"),
                    tag = "${stackInfo.fileName}:${stackInfo.lineNumber}"
            )
            return
        }

        // A serial with no known BondType gives null, which counts as non-BLE.
        isBLE = BondType.fromSerial(bondID)?.isBLE == true

        // Opens the analytics session before any later error can be logged against it.
        UpgradeSessionManager.startSession(bondID, FirmwareSource.LOCAL)

        val firmwareVersionJson = intent
                .getStringExtra("firmware_version")
                ?.toJsonObject()
        if (firmwareVersionJson == null) {
            onCleared()
            closeScreenLiveData.value = true

            val stackInfo = Throwable().stackTrace[0]
            BondLogger.reportError(
                    "Firmware version is null",
                    LoggerFakeException("Firmware version is null"),
                    tag = "${stackInfo.fileName}:${stackInfo.lineNumber}"
            )
            return
        }
        // Wraps the JSON as a topic-tree node named version, so BondVersion can read
        // firmwareVersion and firmwareTarget from it.
        bondVersion = BondVersion(TopicTreeNode.fromJson("", "version", null, firmwareVersionJson))
        currentVersion = bondVersion.firmwareVersion
        firmwareTarget = bondVersion.firmwareTarget

        requiresAPConnection = intent.getBooleanExtra("requires_ap_connection", false)
        bbpConnectionAlreadySet = intent.getBooleanExtra("bbp_connection_set", false)

        // Called last, because startServers reads bondID, bondVersion and firmwareTarget, which
        // are set above.
        startServers(activity)
    }

    /**
     * Called directly from setupWithIntent on invalid input as well as by the lifecycle.
     */
    override fun onCleared() {
        BondSDK.firmwareUpdater.stopServing()
        firmwareUpdateCompositeDisposable.clear()
        super.onCleared()
    }

    /**
     * Only BLE devices get the Bluetooth handler, and only when a permission helper is supplied.
     */
    fun onResume(activity: BaseActivity, permissionHelper: NativePermissionHelper?) {
        if (isBLE && null != permissionHelper) {
            BluetoothHelper.setupBluetoothHandler(activity, permissionHelper)
        }
    }

    /**
     * Finds the firmware to install, then checks whether an update is already running. BLE devices
     * ask BondHelper for a target version. Other devices load the local file for firmwareTarget
     * and start serving it, and the returned FirmwareVersion becomes the target. Either failure
     * ends in an UNKNOWN error state.
     */
    private fun startServers(activity: Context) {
        if (isBLE) {
            compositeDisposable.add(
                    BondHelper
                            .getTargetFirmwareVersion(bondID, bondVersion, activity)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ firmwareVersions ->
                                targetVersion = firmwareVersions.targetVersion.firmwareVersion
                                // targetVersion is assigned before this call, so its setter runs
                                // before the in-progress check.
                                checkIfUpdateIsInProgress(activity)
                            }, {
                                handleUpdateError(
                                        "getFirmwareVersion",
                                        FirmwareUpdateError.UNKNOWN,
                                        "Failed to get the firmware version"
                                )
                            })
            )
            return
        }

        val firmwareTarget = firmwareTarget ?: run {
            handleUpdateError(
                    "startServers",
                    FirmwareUpdateError.UNKNOWN,
                    "targetVersion is NULL!"
            )
            return
        }

        compositeDisposable.add(
                LocalFirmwareHelper
                        .getFirmwareFile(firmwareTarget, activity)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ file ->
                            targetVersion = BondSDK.firmwareUpdater.startServing(file, true, true)
                            checkIfUpdateIsInProgress(activity)
                        }, {
                            handleUpdateError(
                                    "getFirmwareFile",
                                    FirmwareUpdateError.UNKNOWN,
                                    "No firmware file for $firmwareTarget"
                            )
                        })
        )
    }

    /**
     * Stops the upload and polling first, then asks the device to cancel. On success the screen
     * returns to the update offer with the same versions; on failure it shows
     * FAILED_TO_CANCEL_UPDATE. The loading flag set here is cleared in doFinally on either
     * outcome.
     */
    fun cancelUpdate() {
        baseLoadingLiveData.value = true
        firmwareUpdateCompositeDisposable.clear()
        compositeDisposable.clear()

        UpgradeSessionManager.cancelUpgrade(bondID, currentVersion)

        compositeDisposable.add(
                BondSDK.communication.cancelFirmwareUpgrade(bondID)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally { baseLoadingLiveData.value = false }
                        .subscribe({ isTopicTreeUpdated ->
                            AnalyticsHelper.logFirmwareUpdateCancel(
                                    isTopicTreeUpdated,
                                    bondID
                            )
                            updateStateLiveData.value = OtaState.UpgradeAvailable(
                                    currentVersion,
                                    targetVersion?.version
                            )
                        }, { throwable ->
                            BondLogger.logError(throwable)
                            handleUpdateError(
                                    "cancelUpdate",
                                    FirmwareUpdateError.FAILED_TO_CANCEL_UPDATE
                            )
                        })
        )
    }

    /**
     * Clears earlier work, then sends the upgrade request. A BLE device whose target has a
     * downloaded file gets that file over BLE next. Otherwise status is polled, and it is also
     * polled when the request fails.
     */
    fun startUpdate(context: Context) {
        firmwareUpdateCompositeDisposable.clear()
        compositeDisposable.clear()

        // Without a target there is nothing to send, and the error state is shown instead of
        // Updating.
        val targetVersion = targetVersion ?: run {
            handleUpdateError(
                    "startUpdate",
                    FirmwareUpdateError.FAILED_TO_GET_AVAILABLE_VERSIONS,
                    "targetVersion is NULL!"
            )
            return
        }

        // Shows the updating UI at zero before the first response arrives.
        updateStateLiveData.value = OtaState.Updating(true)
        progressLiveData.value = 0

        UpgradeSessionManager.startUpgrade(
                bondID = bondID,
                mode = FirmwareSource.LOCAL,
                fwTargetName = currentTargetName,
                fwVersionSource = currentVersion,
                fwVersionTarget = targetVersion.version,
                fwVersionTargetUrl = targetVersion.path
        )

        val upgradeFirmwareCompletable = BondSDK.communication
                .upgradeFirmware(
                        bondID = bondID,
                        firmwareVersion = targetVersion,
                        rebootAfter = isBLE
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        upgradeFirmwareCompletable.subscribe({ upgradeResponse ->
            handleUpgradeResponse(upgradeResponse, context)
            // Uses the local targetVersion captured above rather than the field, so a later setter
            // call does not change which file is sent.
            if (isBLE && targetVersion.downloadedFile != null) {
                startBLEUpdate(targetVersion, context)
                return@subscribe
            }

            pollUpgradeStatus(context)
        }, { error ->
            BondLogger.logError(error)
            pollUpgradeStatus(context)
        }).also {
            // Added to both containers, so whichever one cancelUpdate, pollUpgradeStatus or
            // handleUpgradeResponse clears also stops this request.
            firmwareUpdateCompositeDisposable.add(it)
            compositeDisposable.add(it)
        }
    }

    /**
     * Opens the restarting screen and finishes this one through startIntent.
     */
    fun showRebootingScreen(activity: Activity) {
        startBridgeRebootingFlow(activity, bondID)
    }

    /**
     * Stops serving firmware, then continues. With a config-network connection, the phone must
     * still be on this device's config network to go straight on; otherwise the restarting screen
     * is opened.
     */
    fun showNextScreen(activity: Activity) {
        BondSDK.firmwareUpdater.stopServing()

        if (requiresAPConnection) {
            if (
                    WifiHelper.isConfigNetwork(activity)
                    && WifiHelper.isConnected(activity)
                    && WifiHelper.parseBondID(WifiHelper.getCurrentSSID()) == bondID)
            {
                onUpdateSuccessOrSkip(activity)
                return
            }
            startBridgeRebootingFlow(activity, bondID)
            return
        }

        onUpdateSuccessOrSkip(activity)
    }

    /**
     * Resumes an update that the device reports as in progress with a progress other than -1.
     * Otherwise versions are compared through checkIfNeedsUpdate.
     */
    private fun checkIfUpdateIsInProgress(context: Context) {
        compositeDisposable.add(
                BondSDK.communication
                        .getFirmwareUpgradeStatus(bondID)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ firmwareUpgrade ->
                            if (firmwareUpgrade.upgradeInProgress && firmwareUpgrade.progress != -1) {
                                // Polling starts first because pollUpgradeStatus clears both
                                // containers. If called afterwards, it would dispose whatever
                                // handleUpgradeResponse had just started.
                                pollUpgradeStatus(context)
                                handleUpgradeResponse(firmwareUpgrade, context)
                            } else {
                                checkIfNeedsUpdate()
                            }
                        }, {
                            BondLogger.logError(it)
                            handleUpdateError(
                                    "checkIfUpdateIsInProgress",
                                    FirmwareUpdateError.FAILED_TO_CHECK_IF_UPDATE_IN_PROGRESS
                            )
                        })
        )
    }

    /**
     * Sends the whole file over BLE. Progress values are wrapped as in-progress UpgradeResponses
     * and throttled to at most one every 500 ms. A BLE failure falls back to pollUpgradeStatus.
     */
    private fun startBLEUpdate(targetVersion: FirmwareVersion, context: Context) {
        BondLogger.logInfo("Starting BLE update for $bondID with target version ${targetVersion.version}")

        val firmwareFile = targetVersion.downloadedFile ?: run {
            handleUpdateError(
                    "startBLEUpdate",
                    FirmwareUpdateError.FAILED_TO_DOWNLOAD_FIRMWARE_FILE,
                    "Failed to get the firmware file",
                    targetVersion = targetVersion
            )
            // handleUpdateError has already shown Error. Once the device confirms the cancel,
            // cancelUpdate replaces that state with UpgradeAvailable.
            cancelUpdate()
            return
        }

        compositeDisposable.add(
                DeviceBleRepository.instance
                        .startFirmwareUpdate(bondID, targetVersion, firmwareFile.name, firmwareFile.readBytes())
                        .map<UpgradeResponse> { progress -> UpgradeResponse(progress, null, true) }
                        .throttleLatest(500, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { response ->
                                    handleUpgradeResponse(
                                            response,
                                            context
                                    )
                                },
                                {
                                    pollUpgradeStatus(context)
                                }
                        )
        )
    }

    /**
     * Polls upgrade status until disposed or failed. After each reply the Single is re-subscribed
     * 1.5 s later, and failures go through the shared retryAfter with a 2-second delay.
     * Observable.timeout fails the chain when no reply arrives for 30 s, or for 60 s while waiting
     * for a reboot.
     */
    private fun pollUpgradeStatus(context: Context, waitForReboot: Boolean = false) {
        firmwareUpdateCompositeDisposable.clear()
        compositeDisposable.clear()

        val timeout = if (waitForReboot) 60L else 30L

        Single.defer {
            BondSDK.communication.getFirmwareUpgradeStatus(bondID)
        }
                .repeatWhen { c ->
                    c.delay(1500, TimeUnit.MILLISECONDS)
                }
                .toObservable()
                .retryAfter(2, TimeUnit.SECONDS)
                .timeout(timeout, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ upgradeResponse ->
                    handleUpgradeResponse(upgradeResponse, context)
                }, { error ->
                    BondLogger.logDebug("Lost contact with Bond while state: ${updateStateLiveData.value?.name}")
                    // Losing contact late is treated as the device rebooting after a good
                    // transfer. Example: progress 850 with waitForReboot false moves to Rebooting
                    // and waits. Progress 400, or any loss while already waiting for a reboot,
                    // becomes an error, so this path runs at most once in a chain.
                    if ((progressLiveData.value ?: 0) > 700 && !waitForReboot) {
                        updateStateLiveData.value = OtaState.Rebooting
                        BondLogger.logDebug("Lost contact with Bond with progress ${progressLiveData.value}, assuming upgrade succeeded...")
                        waitForReboot(context)
                    } else {
                        BondLogger.logError(error)
                        handleUpdateError(
                                "pollUpgradeStatus",
                                if (isBLE) FirmwareUpdateError.FAILED_TO_POLL_BLE_UPDATE_STATUS
                                else FirmwareUpdateError.FAILED_TO_POLL_UPDATE_STATUS
                        )
                    }
                }).also {
                    firmwareUpdateCompositeDisposable.add(it)
                    compositeDisposable.add(it)
                }
    }

    /**
     * The order of the checks matters. -1 and 1000 are tested before errorMessage, so a message on
     * such a response is not looked at. -1 goes to version verification, 1000 logs success and
     * reboots, a message shows FIRMWARE_RETURNED_ERROR, and anything else is progress. Example:
     * progress 450 sets Updating, progressLiveData 450 and a session step of 45.0.
     */
    private fun handleUpgradeResponse(upgradeResponse: UpgradeResponse, context: Context) {
        BondLogger.logDebug("Handle upgrade response. in progress: ${upgradeResponse.upgradeInProgress} | progress: ${upgradeResponse.progress} | error: ${upgradeResponse.errorMessage}")
        when {
            upgradeResponse.progress == -1 -> {
                compositeDisposable.clear()
                // A -1 is shown as full progress before the version is verified.
                progressLiveData.value = 1000
                checkIfCorrectVersion()
            }
            upgradeResponse.progress == 1000 -> {
                compositeDisposable.clear()
                progressLiveData.value = 1000
                AnalyticsHelper.logFirmwareUpdate(
                        successful = true,
                        bondID = bondID,
                        error = null,
                        fwSource = null,
                        firmwareVersions = Pair(currentVersion, targetVersion?.version)
                )
                rebootBond(context)
            }

            upgradeResponse.errorMessage != null -> {
                compositeDisposable.clear()
                // The device's message is stored on the enum constant, which is a single shared
                // object, so it stays attached until it is overwritten.
                FirmwareUpdateError.FIRMWARE_RETURNED_ERROR.customMessage = upgradeResponse.errorMessage
                handleUpdateError(
                        "handleUpgradeResponse",
                        FirmwareUpdateError.FIRMWARE_RETURNED_ERROR
                )
            }

            else -> {
                updateStateLiveData.value = OtaState.Updating(true)
                progressLiveData.value = upgradeResponse.progress

                UpgradeSessionManager.updateStep(
                        bondID,
                        FirmwareUpgradeStep.Updating(
                                progress = upgradeResponse.progress / 10.0
                        )
                )
            }
        }
    }

    /**
     * Restarts the device after a complete transfer. BLE devices are disconnected and given 5 s;
     * other devices get a reboot command limited to 3 s. Success and failure both continue to
     * waitForReboot, so a reboot call that times out or errors does not stop the flow.
     */
    private fun rebootBond(context: Context) {
        updateStateLiveData.value = OtaState.Rebooting

        var rebootCompletable = if (isBLE) {
            BondLogger.logDebug("Waiting for BLE device to reboot...")
            BondSDK.communication
                    .disconnect(bondID)
                    .delay(5, TimeUnit.SECONDS)
                    .ignoreElement()
        } else {
            BondSDK.communication
                    .reboot(bondID)
                    .timeout(3, TimeUnit.SECONDS)
                    .ignoreElement()
        }

        val bondType = BondType.fromSerial(bondID)
        // For SBB devices the stored Wi-Fi settings are forgotten first. If forgetWifi succeeds,
        // its completion is used on its own. Only when it fails does the chain wait 5 s and run
        // the disconnect or reboot step kept in rebootComp.
        if (bondType?.isSBB == true) {
            BondLogger.logDebug("Forget existing wifi settings and rebooting...")
            // Copied into a val because rebootCompletable is reassigned on the next line, and the
            // lambda must use the earlier value.
            val rebootComp = rebootCompletable
            rebootCompletable = BondSDK.communication
                    .forgetWifi(bondID)
                    .onErrorResumeNext {
                        BondLogger.logError(it)
                        Completable.timer(5, TimeUnit.SECONDS)
                                .andThen(rebootComp)
                    }
        }

        compositeDisposable.add(
                rebootCompletable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            updateStateLiveData.value = OtaState.Rebooting
                            waitForReboot(context)
                        }, {
                            BondLogger.logError(it)
                            updateStateLiveData.value = OtaState.Rebooting
                            waitForReboot(context)
                        })
        )
    }

    /**
     * Reads the version back from the device and accepts the update only when it equals the
     * target. The read goes through retryAfter with arguments 2 s and 4, plus a predicate that
     * matches only ConnectException. A null target counts as a mismatch.
     */
    private fun checkIfCorrectVersion() {
        UpgradeSessionManager.updateStep(bondID, FirmwareUpgradeStep.VerifyingVersion)

        compositeDisposable.add(
                BondSDK.communication
                        .getVersion(bondID)
                        .toObservable()
                        .retryAfter(2, TimeUnit.SECONDS, 4) { it is ConnectException }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ version ->
                            val targetFirmwareVersion = targetVersion?.version
                            when {
                                targetFirmwareVersion != null && targetFirmwareVersion == version.firmwareVersion -> {
                                    AnalyticsHelper.logFirmwareUpdate(
                                            successful = true,
                                            bondID = bondID,
                                            error = null,
                                            fwSource = null,
                                            firmwareVersions = Pair(currentVersion, targetVersion?.version)
                                    )
                                    UpgradeSessionManager.completeUpgrade(bondID)
                                    updateStateLiveData.value = OtaState.Success(targetFirmwareVersion)
                                }

                                else -> {
                                    handleUpdateError(
                                            "checkIfCorrectVersion", FirmwareUpdateError.UPDATED_MISMATCH_TARGETED_VERSION
                                    )
                                }
                            }
                        }, {
                            BondLogger.logError(it)
                            handleUpdateError(
                                    "checkIfCorrectVersion", FirmwareUpdateError.UPDATED_VERSION_CHECK_FAILED
                            )
                        })
        )
    }

    /**
     * Decides the initial state once no update is running. Equal versions count as an already
     * successful update: it is logged, the session is completed and Success is shown. Example:
     * current A with target A gives Success(A); current A with target B, or with no target, gives
     * UpgradeAvailable.
     */
    private fun checkIfNeedsUpdate() {
        val currentVersion = currentVersion

        if (currentVersion != null && currentVersion == targetVersion?.version) {
            AnalyticsHelper.logFirmwareUpdate(
                    successful = true,
                    bondID = bondID,
                    error = null,
                    fwSource = null,
                    firmwareVersions = Pair(currentVersion, targetVersion?.version)
            )
            UpgradeSessionManager.completeUpgrade(bondID)
            updateStateLiveData.value = OtaState.Success(currentVersion)
            return
        }

        updateStateLiveData.value = OtaState.UpgradeAvailable(currentVersion, targetVersion?.version)
    }

    /**
     * On a config-network connection the phone must follow the device off and back onto its
     * network. Otherwise the device is polled again with the longer 60 s reboot timeout.
     */
    private fun waitForReboot(context: Context) {
        UpgradeSessionManager.updateStep(bondID, FirmwareUpgradeStep.Rebooting)

        if (requiresAPConnection) {
            BondLogger.logDebug("Waiting for bond to reboot...")
            waitForWifiDisconnection(context)
            return
        }

        BondLogger.logDebug("Local network setup mode, waiting for bond to reboot...")
        pollUpgradeStatus(context, true)
    }

    /**
     * Clears work, then waits up to 60 s for the phone to leave this device's config network,
     * meaning an SSID that parseBondID recognises. If the current SSID is already not one, it
     * continues at once. The status subscription is made before the disconnect call below, so the
     * change cannot happen before anything listens.
     */
    private fun waitForWifiDisconnection(context: Context) {
        compositeDisposable.clear()

        val currentSSID = WifiHelper.getCurrentSSID().removeEnclosingQuotes()

        compositeDisposable.add(
                (if (WifiHelper.parseBondID(currentSSID) == null) {
                    BondLogger.logDebug("Already disconnected from Config Wi-Fi (currently: $currentSSID)")
                    Single.just(true)
                } else {
                    BondLogger.logDebug("Waiting for Config Wi-Fi to disconnect...")
                    WifiManagerHelper.monitorConnectionStatus()
                            .filter { status ->
                                BondLogger.logDebug("Current connection status: $status")
                                // Either a non-config SSID or a dropped connection counts as
                                // disconnected.
                                WifiHelper.parseBondID(status.ssid.removeEnclosingQuotes()) == null || !status.isConnected
                            }
                            .firstOrError()
                })
                        .timeout(60, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            startWifiReconnectAttempts(context)
                        }, {
                            BondLogger.logError(it)
                            handleUpdateError(
                                    "waitForWifiDisconnection", FirmwareUpdateError.WAIT_FOR_WIFI_DISCONNECTION_FAILED, localizedMessage = it.localizedMessage
                            )
                        })
        )

        // The pattern allows either case for the three letters after the leading B, and it needs
        // the word Config followed by at least one word character.
        WifiHelper.disconnectFromNetworkMatching(context, Regex("^B[oO][nN][dD] Config \\w+"))
    }

    /**
     * Waits 10 s, then scans for SSIDs that match the pattern and parse to this bondID. retry(1)
     * resubscribes the whole chain once after a failure, timer included. timeout fails after 60 s
     * without a matching result, and the first match is delayed 1 s before reconnecting.
     */
    private fun startWifiReconnectAttempts(context: Context) {
        BondLogger.logDebug("Start scanning for $bondID config network...")

        val configNetworkSearch = WifiHelper.searchWifi(
                context, Regex("^B[oO][nN][dD] Config \\w+"), true
        )
                .filter {
                    // Prefers the imported ssid extension and falls back to the deprecated SSID
                    // field. If both are null, the !! below throws, which fails the stream and
                    // triggers the single retry.
                    val ssid: String? = it.ssid ?: run {
                        @Suppress("DEPRECATION")
                        it.SSID
                    }

                    val parsedID: String = WifiHelper.parseBondID(ssid!!)
                            ?: return@filter false

                    parsedID == bondID
                }

        compositeDisposable.add(
                Observable.timer(10, TimeUnit.SECONDS)
                        .flatMap { configNetworkSearch }
                        .retry(1)
                        .timeout(60, TimeUnit.SECONDS)
                        .firstOrError()
                        .delay(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            BondLogger.logDebug("Found bond config network: ${it.SSID}")
                            reconnectWiFi(it)
                        }, {
                            BondLogger.logError(it)
                            handleUpdateError(
                                    "startWifiReconnectAttempts", FirmwareUpdateError.SCANNING_FOR_BOND_IN_WIFI_FAILED, localizedMessage = it.localizedMessage
                            )
                        })
        )
    }

    /**
     * Joins the found network. Errors are logged, a 60 s timeout applies, and retryAfter is
     * applied with 2 s and 2. After a 1.5 s pause the version is read back, and
     * checkIfCorrectVersion finishes the update.
     */
    private fun reconnectWiFi(scanResult: ScanResult) {
        BondLogger.logDebug("waiting for bond config wifi to connect...")

        compositeDisposable.add(
                WifiManagerHelper.connectToNetwork(
                        scanResult.ssid ?: run {
                            @Suppress("DEPRECATION")
                            scanResult.SSID
                        }
                )
                        .doOnError { t ->
                            BondLogger.logError("[reconnectWiFi] Error connecting to the network", t)
                        }
                        .timeout(60, TimeUnit.SECONDS)
                        .retryAfter(2, TimeUnit.SECONDS, 2)
                        .delay(1500, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            checkIfCorrectVersion()
                        }, {
                            BondLogger.logError(it)
                            handleUpdateError(
                                    "reconnectWiFi", FirmwareUpdateError.WIFI_RECONNECTION_FAILED, localizedMessage = it.localizedMessage
                            )
                        })
        )
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT passes the result set by the new screen back to whoever started
     * this one, since this activity finishes right after. Subscriptions are cleared so nothing
     * posts to the closing screen.
     */
    private fun startIntent(activity: Activity, intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        compositeDisposable.clear()
        activity.apply {
            startActivity(intent)
            setDefaultNewActivityTransition()
            finish()
        }
    }

    private fun startBridgeRebootingFlow(activity: Activity, bondID: String) {
        startIntent(
                activity,
                BondRestartingActivity.buildIntent(activity, bondID)
        )
    }

    /* Firmware Update Skipping Pipeline:
     * onSkipFirmwareUpdateTapped -> show confirmation dialog
     * if user confirmed -> onSkipFirmwareUpdateConfirmed
     * start setup flow of skipped fw update.
     */

    fun onSkipFirmwareUpdateTapped() {
        skipUpdateDialogLiveData.value = true
    }

    /**
     * Records the skip in the session, then continues the same way as after a successful update.
     */
    fun onSkipFirmwareUpdateConfirmed(activity: Activity) {
        UpgradeSessionManager.skipUpgrade(bondID, currentVersion)
        onUpdateSuccessOrSkip(activity)
    }

    /**
     * Motor pairing returns to its caller with a result code. Otherwise the version is read again
     * and passed to startSetupFlow, which uses its branding profile. A read failure shows a
     * snackbar and keeps this screen open.
     */
    private fun onUpdateSuccessOrSkip(activity: Activity) {
        if (isMotorPairingFlow) {
            activity.setResult(ResultCodes.MOTOR_PAIRING_FW_COMPLETED)
            activity.finish()
            return
        }

        compositeDisposable.add(
                BondSDK.communication
                        .getVersion(bondID)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            startSetupFlow(bondID, activity, it, requiresAPConnection)
                        }, {
                            BondLogger.logError(it)
                            snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                        })
        )
    }

    /**
     * Picks the next screen by device kind. Firefly serials are tested first, before
     * AddDeviceType. BRIDGE_PRO uses bbpConnectionAlreadySet, SBB and the default case read the
     * synced shadow first, and SIDEKICK goes to startMateSetupFlow.
     */
    private fun startSetupFlow(bondID: String, activity: Activity, bondVersion: BondVersion, requiresAPConnection: Boolean) {
        when {
            BondType.fromSerial(bondID)?.isFirefly == true -> {
                flowData.embeddedBrandAssetsProfile = RemoteConfigsHelper.getBrandAssetsProfile(bondVersion.brandingProfile)
                startIntent(
                        activity = activity,
                        intent = ConfigureDevicePortsActivity.buildIntent(activity, flowData)
                )
            }
            else -> {
                when (AddDeviceType.fromBondID(bondID)) {
                    AddDeviceType.BRIDGE_PRO -> {
                        val intent = if (bbpConnectionAlreadySet) {
                            SetupInfoActivity.buildIntent(activity, flowData, requiresAPConnection)
                        } else {
                            BbpConnectionTypeActivity.buildIntent(activity, flowData)
                        }

                        startIntent(activity, intent)
                    }
                    AddDeviceType.SBB -> {
                        compositeDisposable.add(
                                BondHelper
                                        .getAndSyncShadow(bondID)
                                        .subscribe({ shadow ->
                                            flowData.embeddedBrandAssetsProfile = RemoteConfigsHelper.getBrandAssetsProfile(bondVersion.brandingProfile)

                                            // An SBB with more than one device resumes
                                            // multi-device setup. With one device or none it goes
                                            // to the device test screen.
                                            val intent =
                                                    if (AddDeviceType.fromBondID(bondID) == AddDeviceType.SBB && shadow.devices.size > 1) {
                                                        // More than one device on the SBB
                                                        SBBMultiDeviceSetupResumeActivity.buildIntent(
                                                                activity,
                                                                flowData,
                                                                requiresAPConnection
                                                        )
                                                    } else {
                                                        TestDeviceActivity.buildIntent(activity, flowData, requiresAPConnection)
                                                    }

                                            startIntent(activity, intent)
                                        }, {
                                            BondLogger.logError(it)
                                            snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                                        })
                        )
                    }
                    AddDeviceType.SIDEKICK -> {
                        startMateSetupFlow(activity, bondID, flowData)
                    }
                    else -> {
                        // The Wi-Fi setup screen is chosen only when bondInfo, bridgeInfo and
                        // transformerInfo are all null in the synced shadow, and that case is also
                        // logged. Any of the three being present leads to the setup info screen.
                        compositeDisposable.add(
                                BondHelper
                                        .getAndSyncShadow(bondID)
                                        .subscribe({ shadow ->
                                            val intent: Intent =
                                                    if (shadow.bondInfo == null && shadow.bridgeInfo == null && shadow.transformerInfo == null) {
                                                        AnalyticsHelper.logBridgeInfoNullOnSetupSkip(bondID)
                                                        SetupWifiActivity.buildIntent(activity, flowData)
                                                    }
                                                    else {
                                                        SetupInfoActivity.buildIntent(activity, flowData, requiresAPConnection)
                                                    }

                                            startIntent(activity, intent)
                                        }, {
                                            BondLogger.logError(it)
                                            snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                                        })
                        )
                    }
                }
            }
        }
    }

    /**
     * The sidekick screen opens only when the synced shadow lists this bondID among its sidekicks.
     * It is started for a result with request code 0, and this screen stays open. A missing entry
     * is reported and shown as a generic error. The loading flag clears either way through
     * doFinally.
     */
    private fun startMateSetupFlow(activity: Activity, bondID: String, flowData: DeviceAddFlowData) {
        baseLoadingLiveData.value = true

        compositeDisposable.add(
                BondHelper.getAndSyncShadow(bondID)
                        .doFinally { baseLoadingLiveData.value = false }
                        .subscribe({ shadow ->
                            if (shadow.sidekicks.containsKey(bondID)) {
                                activity.startActivityForResult(BondSidekickInfoActivity.buildIntent(activity, flowData), 0)
                            } else {
                                val errorMessage = "Could not get the sidekick shard in $bondID"
                                val stackInfo = Throwable().stackTrace[0]
                                BondLogger.reportError(
                                        errorMessage,
                                        LoggerFakeException(errorMessage),
                                        tag = "${stackInfo.fileName}:${stackInfo.lineNumber}"
                                )
                                snackbarErrorLiveData.value = activity.getString(R.string.default_error_message)
                            }
                        }, {
                            BondLogger.logError(it)
                            snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                        })
        )
    }

    /**
     * Central error handler. Missing version arguments fall back to the fields. With fWUpdateError
     * true, the error goes to logUpdateError and Error(updateError) is shown. Otherwise the
     * message is reported, an analytics failure is logged and DisconnectedFromConfigNetwork is
     * shown.
     */
    private fun handleUpdateError(
        stepName: String,
        updateError: FirmwareUpdateError,
        errorMessage: String? = null,
        currentVersion: String? = null,
        targetVersion: FirmwareVersion? = null,
        localizedMessage: String? = null,
        fWUpdateError: Boolean = true,
    ) {
        val targetFirmwareVersion = targetVersion ?: this.targetVersion
        val currentFirmwareVersion = currentVersion ?: this.currentVersion

        if (fWUpdateError) {
            updateError.logUpdateError(
                bondID = bondID,
                stepName = stepName,
                errorMessage = errorMessage,
                currentVersion = currentFirmwareVersion,
                targetVersion = targetFirmwareVersion,
                localizedMessage = localizedMessage
            )
        } else {
            errorMessage?.let {
                val stackInfo = Throwable().stackTrace[0]
                BondLogger.reportError(
                    it,
                    LoggerFakeException(it),
                    tag = "${stackInfo.fileName}:${stackInfo.lineNumber}"
                )
            }
            // Example: with localizedMessage null, code C, name N and customMessage M, the text is
            // "C - N - M". Without customMessage the last part is dropped.
            val errorMessageText = localizedMessage ?: "${updateError.code} - ${updateError.name}" + (updateError.customMessage?.let { " - $it" } ?: "")
            AnalyticsHelper.logFirmwareUpdate(
                successful = false,
                bondID = bondID,
                error = errorMessageText,
                fwSource = targetFirmwareVersion?.fwSource?.name,
                firmwareVersions = Pair(currentFirmwareVersion, targetFirmwareVersion?.version)
            )
        }

        updateStateLiveData.value = if (fWUpdateError) OtaState.Error(updateError) else OtaState.DisconnectedFromConfigNetwork
    }
}
