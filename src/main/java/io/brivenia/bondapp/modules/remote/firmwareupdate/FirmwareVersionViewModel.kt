/*
 * Runs the firmware update screen for one device, whose ID comes from the launching intent. It
 * loads the device state (the shadow), checks whether an upgrade is already running, and otherwise
 * fetches the versions it can install. A started upgrade goes through cloud download, local file
 * serving or a Bluetooth transfer, then a reboot, then a check that the device reports the
 * intended version. Every stage reports to the UI only through LiveData fields. All stages share
 * `compositeDisposable`, and most clear it before subscribing, so starting a stage cancels the one
 * before it. `setupWithIntent` must run first because every later step reads `bondID`.
 */
package io.brivenia.bondapp.modules.remote.firmwareupdate

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.FirmwareUpgradeStep
import io.brivenia.bondapp.shared.analytics.UpgradeSessionManager
import io.brivenia.bondapp.shared.enums.FirmwareUpdateError
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.extensions.logUpdateError
import io.brivenia.bondapp.shared.extensions.getRawVersion
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ChosenVersions
import io.brivenia.bondapp.shared.helpers.LocalFirmwareHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondble.DeviceBleRepository
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.Pair

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.dataclasses.UpgradeResponse
import brivenia.io.bondcommons.datastructures.CircularBufferList
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.FirmwareSource
import brivenia.io.bondcommons.exceptions.BondNotOnLocalNetworkException
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescription
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondsdk.BondSDK

/**
 * Uses `compositeDisposable`, `closeScreenLiveData`, `baseLoadingLiveData`, the snackbar LiveData
 * fields and `app` from `BaseViewModel`.
 */
class FirmwareVersionViewModel(app: Application) : BaseViewModel(app) {
    /**
     * Set by `onShadowReceived`, and its `version` is replaced after each verification in
     * `checkIfCorrectVersion`. `getCurrentVersion` returns null until it is loaded.
     */
    private var bondShadow: BondShadow? = null
    /**
     * Assigned only in `setupWithIntent`. If the intent has no `bond_id`, it stays unassigned, and
     * any later method that reads it throws.
     */
    private lateinit var bondID: String

    /**
     * Derived from the serial. It selects the Bluetooth transfer, the disconnect-and-wait reboot,
     * the Back-as-close behavior and the BLE-specific polling error.
     */
    private var isBLE = false
    /**
     * Filled by `fetchAvailableVersions` and read only when the user taps update.
     */
    private var targetVersions: ChosenVersions? = null
    /**
     * The version currently being installed. The megapack path and the fallback retry replace it.
     * While it is null, `cancelUpdate` re-fetches versions and `checkIfCorrectVersion` has nothing
     * to compare against unless it is given an undo version.
     */
    private var targetVersion: FirmwareVersion? = null
    /**
     * Read only by `startMegapackUpdate` when serving the target fails. The retry passes null as
     * the next fallback, so a fallback is tried at most once.
     */
    private var fallbackVersion: FirmwareVersion? = null

    /**
     * True when the recommended target came from a local source. `checkIfCorrectVersion` uses it
     * to pick the "try on local" mismatch error.
     */
    private var shouldBeUsingLocal = false

    /**
     * Progress values run from 0 to 1000. 1000 marks a finished transfer, and the session step
     * gets the value divided by 10.
     */
    var progressLiveData = MutableLiveData<Int>()
    var updateStateLiveData = MutableLiveData<OtaState?>()
    var hideCancelButtonLiveData = MutableLiveData<Boolean>()
    val showUndoLastFirmwareUpdateLiveData = MutableLiveData<Boolean>()
    val showUndoLastFirmwareUpdateDialogLiveData = MutableLiveData<Pair<String?, String?>>()
    val showBackAsCloseLiveData = MutableLiveData<Boolean>()

    /**
     * Holds the most recent 200 progress values for stuck detection. With BLE throttling at 500 ms
     * per value, a full buffer covers at least 100 seconds. With polling every 1.5 s plus request
     * time, it covers at least 300 seconds. It is cleared when each update or undo starts, so
     * values from an earlier run never count.
     */
    private val progressBuffer = CircularBufferList<Int>(200)

    /**
     * Reads the device ID, starts the analytics session, then loads the shadow. BLE devices get a
     * fresh sync; other devices load the copy from the database. Both paths continue in
     * `onShadowReceived`.
     */
    fun setupWithIntent(intent: Intent?) {
        BondLogger.logInfo("setupWithIntent")

        bondID = intent?.getStringExtra("bond_id") ?: kotlin.run {
            // Disposes of any subscriptions and closes the screen. The `return` leaves `bondID`
            // unassigned, so nothing else may run afterwards.
            onCleared()
            closeScreenLiveData.value = true

            // Frame 0 is this method itself, so the report carries the file name and line of this
            // check.
            val stackTraceElement = Throwable().stackTrace[0]
            val errorLocation = "${stackTraceElement.fileName}:${stackTraceElement.lineNumber}"
            BondLogger.reportError("BondID is NULL!", LoggerFakeException("BondID is NULL!"), errorLocation)
            return
        }
        // Serials that `BondType` does not recognise count as non-BLE and load from the database.
        isBLE = BondType.fromSerial(bondID)?.isBLE ?: false
        UpgradeSessionManager.startSession(bondID, FirmwareSource.CLOUD)

        when (isBLE) {
            true -> {
                compositeDisposable += BondHelper.getAndSyncShadow(bondID)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            onShadowReceived(it)
                        }) {
                            BondLogger.logError(it)
                            // Only the BLE path shows an error state. A failed database load just
                            // logs, and the screen keeps its previous state.
                            updateStateLiveData.value = OtaState.Error(FirmwareUpdateError.FAILED_TO_CONNECT_BLUETOOTH)
                        }
            }
            else -> {
                loadBondShadowFromDB(bondID, onDone = { onShadowReceived(it) }) {
                    BondLogger.logError(it)
                }
            }
        }
    }

    /**
     * Runs on every resume, but only for BLE devices and only when a permission helper is
     * supplied.
     */
    fun onResume(activity: BaseActivity, permissionHelper: NativePermissionHelper?) {
        if (isBLE && permissionHelper != null)
            BluetoothHelper.setupBluetoothHandler(activity, permissionHelper)
    }

    /**
     * Uses the result of the last `fetchAvailableVersions`. If no target has arrived yet, or the
     * fetch failed, the user sees the generic error snackbar instead.
     */
    fun onUpdateClicked(context: Context) {
        targetVersions?.targetVersion?.firmwareVersion?.let { target ->
            chooseUpgradeMethod(context, target, targetVersions?.fallbackVersion?.firmwareVersion)
        }
                ?: kotlin.run {
                    val stackTraceElement = Throwable().stackTrace[0]
                    val errorLocation = "${stackTraceElement.fileName}:${stackTraceElement.lineNumber}"
                    BondLogger.reportError("Update clicked but no target version available",
                            LoggerFakeException("Update clicked but no target version available"), errorLocation)
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }
    }

    /**
     * The pair is (current version, undo version). The confirmed pair comes back to
     * `undoLastFirmwareUpdate`, where `second` is the version expected after the revert.
     */
    fun onUndoLastFirmwareUpdateTapped() {
        showUndoLastFirmwareUpdateDialogLiveData.value = Pair(
                getCurrentVersion(),
                bondShadow?.version?.undoFirmwareVersion
        )
    }

    /**
     * Stops every running stage and resets the progress history, then shows an un-cancellable
     * update at 0 before asking the device to revert. The reply goes to
     * `handleUndoUpdateResponse`.
     */
    fun undoLastFirmwareUpdate(firmwareVersions: Pair<String?, String?>) {
        compositeDisposable.clear()
        progressBuffer.clear()
        hideCancelButtonLiveData.value = true
        updateStateLiveData.value = OtaState.Updating()
        progressLiveData.value = 0

        compositeDisposable += BondSDK.communication.undoFirmwareUpgrade(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handleUndoUpdateResponse(firmwareVersions, it) }) {
                    BondLogger.logError(it)
                    // Any failure of the undo request, whether from the network or the device, is
                    // reported as `FIRMWARE_RETURNED_ERROR`.
                    val error = FirmwareUpdateError.FIRMWARE_RETURNED_ERROR
                    AnalyticsHelper.logUndoUpdate(false, bondID, it.bondErrorDescription, firmwareVersions)
                    error.logUpdateError(bondID, "undoLastFirmwareUpdate", it.bondErrorDescription, getCurrentVersion())

                    updateStateLiveData.value = OtaState.Error(error)
                }
    }

    /**
     * Stores the shadow and updates the undo and cancel controls. It then calls
     * `checkIfUpdateIsInProgress`, which either resumes a running upgrade or lists the available
     * versions.
     */
    private fun onShadowReceived(bondShadow: BondShadow) {
        BondLogger.logInfo("done getting bondShadow")
        this.bondShadow = bondShadow
        showUndoLastFirmwareUpdateLiveData.value = bondShadow.version?.undoFirmwareVersion != null
        bondShadow.version?.firmwareVersion?.let {
            // For example, "v1.4.2" hides Cancel and "v2.0.1" shows it. A shadow with no version
            // leaves the flag unchanged.
            hideCancelButtonLiveData.value = it.startsWith("v1")
        }
        checkIfUpdateIsInProgress()
    }

    private fun getCurrentVersion() = bondShadow?.version?.firmwareVersion

    /**
     * Stores the target and fallback so later stages can read them: verification, the fallback
     * retry and cancel. CLOUD targets go straight to `startUpdate`. LOCAL targets first need their
     * file found and served by `startMegapackUpdate`.
     */
    private fun chooseUpgradeMethod(context: Context, target: FirmwareVersion, fallback: FirmwareVersion?) {
        targetVersion = target
        fallbackVersion = fallback

        when (target.fwSource) {
            FirmwareSource.CLOUD -> startUpdate(target)
            FirmwareSource.LOCAL -> startMegapackUpdate(context, target)
        }
    }

    /**
     * Shows loading, stops every stage and asks the device to cancel. `doFinally` hides loading
     * after either outcome. On success, the screen returns to "upgrade available" for the same
     * target so the user can retry. If no target was set, it re-fetches the versions instead.
     */
    fun cancelUpdate() {
        baseLoadingLiveData.value = true
        compositeDisposable.clear()
        UpgradeSessionManager.cancelUpgrade(bondID, getCurrentVersion())

        compositeDisposable += BondSDK.communication.cancelFirmwareUpgrade(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    baseLoadingLiveData.value = false
                }
                .subscribe({
                    showBackAsCloseLiveData.value = false
                    AnalyticsHelper.logFirmwareUpdateCancel(it, bondID)
                    // Null when cancel came from a resumed upgrade that this screen did not start.
                    if (targetVersion == null) {
                        fetchAvailableVersions()
                    } else {
                        updateStateLiveData.value = OtaState.UpgradeAvailable(getCurrentVersion(), targetVersion?.version)
                    }
                }) {
                    BondLogger.logError(it)
                    val error = FirmwareUpdateError.FAILED_TO_CANCEL_UPDATE
                    AnalyticsHelper.logFirmwareUpdateCancel(false, bondID, "${error.code} - ${error.name}")
                    error.logUpdateError(bondID, "cancelUpdate", it.bondErrorDescription, getCurrentVersion())

                    updateStateLiveData.value = OtaState.Error(error)
                }
    }

    /**
     * Needs the current version from the shadow. Without it, only an UNKNOWN error is reported and
     * no request is sent. Otherwise it sets up the UI, records the session, and sends the upgrade
     * request with the given target.
     */
    private fun startUpdate(targetVersion: FirmwareVersion) {
        compositeDisposable.clear()
        progressBuffer.clear()

        getCurrentVersion()?.let { currentVersion ->
            hideCancelButtonLiveData.value = currentVersion.startsWith("v1")
            // Only a v4-to-v3 move is logged as a downgrade. For example, "v4.1" to "v3.9" is
            // logged, but "v3.2" to "v2.9" is not.
            if (currentVersion.startsWith("v4") && targetVersion.version?.startsWith("v3") == true) {
                AnalyticsHelper.logDowngradingMajorVersion()
            }
            // Back acts as close only during a BLE update. `checkIfCorrectVersion` and
            // `cancelUpdate` set it back to false.
            showBackAsCloseLiveData.value = isBLE
            updateStateLiveData.value = OtaState.Updating(isBLE)
            progressLiveData.value = 0

            // A BLE upgrade is recorded as LOCAL even when its target's source is CLOUD.
            val source = if (targetVersion.fwSource == FirmwareSource.LOCAL || isBLE) FirmwareSource.LOCAL else FirmwareSource.CLOUD
            AnalyticsHelper.logFirmwareVersionTapped()
            UpgradeSessionManager.startUpgrade(
                    bondID = bondID,
                    mode = source,
                    fwTargetName = bondShadow?.version?.firmwareTarget,
                    fwVersionSource = currentVersion,
                    fwVersionTarget = targetVersion.version,
                    fwVersionTargetUrl = targetVersion.path
            )

            compositeDisposable += BondSDK.communication.upgradeFirmware(bondID, targetVersion, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Only a BLE upgrade with a downloaded file is transferred over Bluetooth.
                        // Every other case relies on the device fetching the image and reporting
                        // progress through polling. Either starts before the response is handled,
                        // so a terminal response clears it rather than the poll clearing a reboot
                        // or version check that the response started.
                        if (!isBLE || targetVersion.downloadedFile == null)
                            pollUpgradeStatus()
                        else
                            startBLEUpdate(targetVersion)
                        handleUpgradeResponse(it)
                    }, { error ->
                        if (isBLE && targetVersion.downloadedFile != null && error.isBeginPutConflict()) {
                            // A synthetic progress of 100 with no error message lands in the
                            // ordinary progress branch of `handleUpgradeResponse`. It shows
                            // Updating at 100, and the session step becomes 10.0.
                            handleUpgradeResponse(UpgradeResponse(100, null, true))
                            startBLEUpdate(targetVersion)
                        } else {
                            BondLogger.logError(error)
                            pollUpgradeStatus()
                        }
                    })

            return
        }

        // Reached only when the shadow has no firmware version.
        handleUpdateError("startUpdate", FirmwareUpdateError.UNKNOWN, "currentVersion is NULL!", targetVersion = targetVersion)
    }

    /**
     * Gets a locally stored firmware file and serves it to the device, but only when the device is
     * on the local network. Off the network, the `BondNotOnLocalNetworkException` goes to the same
     * error handler as any other failure, so the fallback is tried.
     */
    private fun startMegapackUpdate(context: Context, targetVersion: FirmwareVersion) {
        compositeDisposable.clear()

        compositeDisposable += BondSDK.communication.isOnLocalNetwork(bondID)
                .flatMap {
                    BondLogger.logVerbose("isOnLocalNetwork: $it")

                    if (it) {
                        LocalFirmwareHelper.getFirmwareFile(targetVersion, context)
                    } else {
                        Single.error(BondNotOnLocalNetworkException())
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    BondLogger.logVerbose("got fw file: ${it.fileName}")

                    // A non-null result is the version as served. It replaces `targetVersion` and
                    // is sent to the device through `startUpdate`.
                    val target = BondSDK.firmwareUpdater.startServing(it, true, true)
                    if (target == null) {
                        BondLogger.logError("Failed to serve the target version, retrying with fallback...")
                        // The fallback may have a CLOUD source, in which case it skips serving and
                        // goes straight to `startUpdate`.
                        fallbackVersion?.let {
                            chooseUpgradeMethod(context, it, null)
                        } ?: handleUpdateError("startMegapackUpdate", FirmwareUpdateError.UNKNOWN,
                                "Failed to serve the target version and there's no fallback", targetVersion = targetVersion)
                    } else {
                        this.targetVersion = target
                        startUpdate(target)
                    }
                }) {
                    BondLogger.logError(it)
                    fallbackVersion?.let {
                        chooseUpgradeMethod(context, it, null)
                    } ?: handleUpdateError("startMegapackUpdate", FirmwareUpdateError.UNKNOWN, targetVersion = targetVersion)
                }
    }

    /**
     * Reads the whole firmware file into memory and streams the transfer progress as upgrade
     * responses, at most one every 500 ms. Unlike most stages, it adds to the shared disposable
     * without clearing it. A transfer error switches to polling, and the device status then
     * decides the outcome.
     */
    private fun startBLEUpdate(targetVersion: FirmwareVersion) {
        BondLogger.logInfo("Starting BLE update for $bondID with target version ${targetVersion.version}")

        targetVersion.downloadedFile?.let { firmwareFile ->
            compositeDisposable += DeviceBleRepository.instance
                    .startFirmwareUpdate(bondID, targetVersion, firmwareFile.name, firmwareFile.readBytes())
                    .map { UpgradeResponse(it, null, true) }
                    .throttleLatest(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        handleUpgradeResponse(it)
                    }, {
                        pollUpgradeStatus()
                    })

            return
        }

        // Without a downloaded file, it reports the error and then also asks the device to cancel
        // through `cancelUpdate`.
        handleUpdateError("checkIfUpdateIsInProgress", FirmwareUpdateError.FAILED_TO_DOWNLOAD_FIRMWARE_FILE, "Firmware file is NULL!", targetVersion = targetVersion)
        cancelUpdate()
    }

    /**
     * Decides what the screen shows after the shadow loads or an undo succeeds. A running upgrade
     * is resumed: polling starts first and then the current response is handled, so a terminal
     * value can stop the poll. In every other case, the available versions are fetched.
     */
    private fun checkIfUpdateIsInProgress() {
        compositeDisposable.clear()

        compositeDisposable += BondSDK.communication.getFirmwareUpgradeStatus(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A progress of -1 means finished in `handleUpgradeResponse`, so it does not
                    // count as running here.
                    if (it.upgradeInProgress && it.progress != -1) {
                        pollUpgradeStatus()
                        handleUpgradeResponse(it)
                    } else {
                        fetchAvailableVersions()
                    }
                }) {
                    BondLogger.logError(it)
                    handleUpdateError("checkIfUpdateIsInProgress", FirmwareUpdateError.FAILED_TO_CHECK_IF_UPDATE_IN_PROGRESS)
                }
    }

    /**
     * Needs the shadow. On success, it stores the choices, shows the target's own OTA state and
     * records whether local installation was recommended. It adds to the shared disposable without
     * clearing it.
     */
    private fun fetchAvailableVersions() {
        val shadow = bondShadow
        if (shadow == null) {
            handleUpdateError("fetchAvailableVersions", FirmwareUpdateError.UNKNOWN, "bondShadow is NULL!")
            return
        }

        compositeDisposable += BondHelper.getTargetFirmwareVersion(shadow.bondID, shadow.version, app.applicationContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    targetVersions = it
                    updateStateLiveData.value = it.targetVersion.otaState
                    shouldBeUsingLocal = it.targetVersion.source == FirmwareSource.LOCAL
                }) {
                    BondLogger.logError(it)
                    handleUpdateError("fetchAvailableVersions", FirmwareUpdateError.FAILED_TO_GET_AVAILABLE_VERSIONS, currentVersion = shadow.version?.firmwareVersion)
                }
    }

    /**
     * Polls the status until something disposes of the stream. `defer` issues a new request on
     * each repeat, and `repeatWhen` waits 1.5 s after each reply. Errors go through `retryAfter`
     * with 2 s. Rx `timeout` fails the stream if 30 s pass without a reply. Only
     * `handleUpgradeResponse`, or another stage clearing the disposable, stops a healthy poll.
     */
    private fun pollUpgradeStatus() {
        compositeDisposable.clear()

        compositeDisposable += Single.defer { BondSDK.communication.getFirmwareUpgradeStatus(bondID) }
                .repeatWhen { completed -> completed.delay(1500, TimeUnit.MILLISECONDS) }
                .toObservable()
                .retryAfter(2, TimeUnit.SECONDS)
                .timeout(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleUpgradeResponse(it)
                }, {
                    val currentUpdateState = updateStateLiveData.value
                    BondLogger.logDebug("Lost contact with Bond while state: ${currentUpdateState?.name}")
                    // Losing contact late is taken as the device rebooting into the new firmware.
                    // For example, a last progress of 850 moves to Rebooting and verification,
                    // while 400 ends in a polling error.
                    if ((progressLiveData.value ?: 0) > 700) {
                        BondLogger.logDebug("Lost contact with Bond with progress ${progressLiveData.value.toString()}, assuming upgrade succeeded...")
                        updateStateLiveData.value = OtaState.Rebooting
                        checkIfCorrectVersion()
                    } else {
                        BondLogger.logError(it)
                        handleUpdateError("pollUpgradeStatus", if (isBLE) FirmwareUpdateError.FAILED_TO_POLL_BLE_UPDATE_STATUS else FirmwareUpdateError.FAILED_TO_POLL_UPDATE_STATUS)
                    }
                })
    }

    /**
     * Every upgrade, resume, BLE transfer and poll response passes through here.
     */
    private fun handleUpgradeResponse(upgradeResponse: UpgradeResponse) {
        progressBuffer.add(upgradeResponse.progress)
        // The same progress value filled the whole buffer: the update is stuck
        if (upgradeResponse.progress > 100 && progressBuffer.isFull && progressBuffer.all { it == progressBuffer.first() }) {
            compositeDisposable.clear()
            handleUpdateError("handleUpgradeResponse", FirmwareUpdateError.UPDATE_PROGRESS_STUCK)
            return
        }

        when {
            // -1 means the device already finished: progress shows full and the version is checked
            // without a reboot.
            upgradeResponse.progress == -1 -> {
                compositeDisposable.clear()
                progressLiveData.value = 1000
                checkIfCorrectVersion()
            }
            // The branches are checked in order, so a response with progress 1000 counts as
            // complete even if it carries an error message.
            upgradeResponse.progress == 1000 -> {
                compositeDisposable.clear()
                progressLiveData.value = upgradeResponse.progress
                rebootBond()
            }
            upgradeResponse.errorMessage != null -> {
                compositeDisposable.clear()
                // `customMessage` is set on the enum constant itself before it is reported.
                FirmwareUpdateError.FIRMWARE_RETURNED_ERROR.apply {
                    customMessage = upgradeResponse.errorMessage
                    handleUpdateError("handleUpgradeResponse", this)
                }
            }
            else -> {
                updateStateLiveData.value = OtaState.Updating(isBLE)
                progressLiveData.value = upgradeResponse.progress
                // For example, a progress of 455 records the step as 45.5.
                UpgradeSessionManager.updateStep(bondID, FirmwareUpgradeStep.Updating(upgradeResponse.progress.toDouble() / 10.0))
            }
        }
    }

    /**
     * Only 999 and 1000 count as success. 999 means the device is already rebooting: the screen
     * waits 5 s, then verifies. 1000 goes through `rebootBond`. In both cases the expected version
     * is the undo version from the pair.
     */
    private fun handleUndoUpdateResponse(firmwareVersions: Pair<String?, String?>, upgradeResponse: UpgradeResponse) {
        if (upgradeResponse.progress in listOf(999, 1000)) {
            AnalyticsHelper.logUndoUpdate(true, bondID, firmwareVersions = firmwareVersions)

            when {
                upgradeResponse.progress == 999 -> {
                    updateStateLiveData.value = OtaState.Rebooting

                    // Added without clearing, so it runs alongside the finished undo subscription.
                    compositeDisposable += Observable.timer(5, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                checkIfCorrectVersion(firmwareVersions.second)
                            }
                }
                upgradeResponse.progress == 1000 -> {
                    progressLiveData.value = 100
                    updateStateLiveData.value = OtaState.Updating(isBLE)
                    rebootBond(firmwareVersions.second)
                }
            }
        } else {
            val error = FirmwareUpdateError.UNKNOWN
            AnalyticsHelper.logUndoUpdate(false, bondID, "Undo returned success but progress is not 999 or 1000", firmwareVersions)

            val stackTraceElement = Throwable().stackTrace[0]
            val errorLocation = "${stackTraceElement.fileName}:${stackTraceElement.lineNumber}"
            BondLogger.reportError("Should never get here! Undo returned success but progress is not 999 or 1000",
                    LoggerFakeException("Should never get here! Undo returned success but progress is not 999 or 1000"), errorLocation)
            error.logUpdateError(bondID, "handleUndoUpdateResponse", "Should never get here! Undo returned success but progress is not 999 or 1000", getCurrentVersion())

            updateStateLiveData.value = OtaState.Error(error)
        }
    }

    /**
     * Any reboot ends in verification. For BLE, the app disconnects and waits 5 s, and
     * `onErrorComplete` turns a failed disconnect into completion. Other devices get a reboot
     * command limited to 10 s. Both the success and error handlers still go on to
     * `checkIfCorrectVersion`.
     */
    private fun rebootBond(undoVersion: String? = null) {
        UpgradeSessionManager.updateStep(bondID, FirmwareUpgradeStep.Rebooting)
        val rebootCall = if (isBLE) {
            BondLogger.logDebug("Waiting for BLE device to reboot...")
            updateStateLiveData.value = OtaState.Rebooting
            BondSDK.communication.disconnect(bondID).delay(5, TimeUnit.SECONDS).onErrorComplete()
        } else {
            BondSDK.communication.reboot(bondID).timeout(10, TimeUnit.SECONDS)
        }
        compositeDisposable += rebootCall
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateStateLiveData.value = OtaState.Rebooting
                    checkIfCorrectVersion(undoVersion)
                }) {
                    BondLogger.logError(it)
                    updateStateLiveData.value = OtaState.Rebooting
                    checkIfCorrectVersion(undoVersion)
                }
    }

    /**
     * Reads the device version, retrying through `retryAfter` for up to 2 minutes, and takes the
     * first reply. The undo version takes priority over `targetVersion` as the expected version.
     * If neither exists, it only refreshes the version list. `doFinally` resets Back to its normal
     * behavior after either outcome.
     */
    private fun checkIfCorrectVersion(undoVersion: String? = null) {
        UpgradeSessionManager.updateStep(bondID, FirmwareUpgradeStep.VerifyingVersion)
        // Read before the shadow's version is overwritten below, so it still holds the pre-update
        // version.
        val currentVersion = getCurrentVersion()
        compositeDisposable += BondSDK.communication.getVersion(bondID)
                .toObservable()
                .retryAfter(2, TimeUnit.SECONDS)
                .timeout(2, TimeUnit.MINUTES)
                .firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    showBackAsCloseLiveData.value = false
                }
                .subscribe({
                    // Stores the device's reported version in the shadow, so `getCurrentVersion`
                    // returns it from here on.
                    bondShadow?.version = it
                    showUndoLastFirmwareUpdateLiveData.value = it.undoFirmwareVersion != null
                    it.firmwareVersion?.let { firmwareVersion ->
                        hideCancelButtonLiveData.value = firmwareVersion.startsWith("v1")
                    }
                    val intendedVersion = undoVersion ?: targetVersion?.version ?: run {
                        fetchAvailableVersions()
                        // Leaves the success lambda without any comparison.
                        return@subscribe
                    }

                    // Both sides are compared after `getRawVersion`. A device that reports no
                    // firmware version never matches.
                    if (intendedVersion.getRawVersion() == it.firmwareVersion?.getRawVersion()) {
                        onUpdateSuccess(intendedVersion, currentVersion, undoVersion)
                    } else {
                        var error = FirmwareUpdateError.UPDATED_MISMATCH_TARGETED_VERSION
                        // For example, if the recommendation was LOCAL but the installed target
                        // came from CLOUD, the user is told to try on local.
                        if (shouldBeUsingLocal && targetVersion?.fwSource != FirmwareSource.LOCAL)
                            error = FirmwareUpdateError.UPDATED_MISMATCH_TARGETED_VERSION_TRY_ON_LOCAL

                        if (undoVersion != null)
                            AnalyticsHelper.logUndoUpdate(false, bondID, error = error.name)

                        error.logUpdateError(bondID, "checkIfCorrectVersion", errorMessage = null,
                                currentVersion = it.firmwareVersion ?: getCurrentVersion(), targetVersion = targetVersion)
                        updateStateLiveData.value = OtaState.Error(error)
                    }
                }) {
                    BondLogger.logError(it)

                    val error = FirmwareUpdateError.UPDATED_VERSION_CHECK_FAILED
                    if (undoVersion != null)
                        AnalyticsHelper.logUndoUpdate(false, bondID, error = "${error.code} - ${error.name}")

                    error.logUpdateError(bondID, "checkIfCorrectVersion", errorMessage = it.bondErrorDescription,
                            currentVersion = getCurrentVersion(), targetVersion = targetVersion)

                    updateStateLiveData.value = OtaState.Error(error)
                }
    }

    /**
     * A normal update records analytics, completes the session and shows Success. A successful
     * undo does none of these: it shows a snackbar and re-runs `checkIfUpdateIsInProgress`, which
     * refreshes the version list.
     */
    private fun onUpdateSuccess(intendedVersion: String, previousVersion: String?, undoVersion: String? = null) {
        if (undoVersion == null) {
            AnalyticsHelper.logFirmwareUpdate(true, bondID, fwSource = targetVersion?.fwSource?.name, firmwareVersions = Pair(getCurrentVersion(), targetVersion?.version))
            UpgradeSessionManager.completeUpgrade(bondID)
            updateStateLiveData.value = OtaState.Success(intendedVersion)
        } else {
            checkIfUpdateIsInProgress()
            snackbarMessageLiveData.value = app.getString(R.string.firmware_successfully_reverted)
        }
    }

    /**
     * Fills in the current shadow version and the stored target when the caller passes none, then
     * shows the error. It does not clear subscriptions; callers that need that do it first.
     */
    private fun handleUpdateError(stepName: String, error: FirmwareUpdateError, errorMessage: String? = null, currentVersion: String? = null, targetVersion: FirmwareVersion? = null) {
        error.logUpdateError(bondID, stepName, errorMessage, currentVersion ?: getCurrentVersion(), targetVersion ?: this.targetVersion)
        updateStateLiveData.value = OtaState.Error(error)
    }
}
