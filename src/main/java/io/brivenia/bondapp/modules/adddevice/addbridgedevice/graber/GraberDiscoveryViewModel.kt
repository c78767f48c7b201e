package io.brivenia.bondapp.modules.adddevice.addbridgedevice.graber

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.GraberDiscoveryResult
import brivenia.io.bondcommons.dataclasses.GraberMotor
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.exceptions.GraberError
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondsdk.BondSDK

/**
 * Lists motors discovered by a Graber bridge. Picking a motor seeds
 * `DeviceAddFlowData.graberMac` and opens the bridge device setup info screen.
 */
class GraberDiscoveryViewModel(
    app: Application
) : BaseViewModel(app) {

    enum class ScanState {
        IDLE, // before the subsystem check / scan has started
        ENABLING_SUBSYSTEM, // we issued a lazy-enable and are waiting for it + the scan to start
        SCANNING, // scan in flight; motors stream in
        SCAN_COMPLETE, // discovery finished
        FAILED // start/poll/enable hard-failed; show try-again
    }

    val scanStateLiveData = MutableLiveData<ScanState>()

    /**
     * Render-only display state derived from the scan state and whether any motors were found.
     */
    data class DiscoveryRender(
        val showSpinner: Boolean,
        val showAffordance: Boolean,
        val showOverlay: Boolean,
        val emptyLabelRes: Int
    )

    // Stable, join-order motor list.
    val motorsLiveData = MutableLiveData<List<GraberDiscoveredMotor>>()
    val selectedMacLiveData = MutableLiveData<String?>()
    val continueEnabledLiveData = MutableLiveData<Boolean>()
    val deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()

    private lateinit var bondID: String
    private lateinit var flowData: DeviceAddFlowData
    private var onlineStatus: OnlineStatus = OnlineStatus.UNDEFINED

    // Stable enumeration order: first-seen macs, first-seen order. Refreshed-but-unchanged
    // cells are not re-sorted on every poll.
    private val stableMacOrder = mutableListOf<String>()

    private var pollingDisposable: Disposable? = null
    private var scanDisposable: Disposable? = null

    private var scanStartTimeMs: Long? = null

    // Normalized macs of Graber motors that already have a device row; pushing one of them is
    // refused. Refreshed on every poll.
    private var adoptedGraberMacs: Set<String> = emptySet()

    // Clock used for the scan freshness check; replaceable.
    internal var nowMs: () -> Long = { System.currentTimeMillis() }

    fun setupWithIntent(intent: Intent?) {
        flowData =
            intent?.getStringExtra("device_add_flow_data")?.let {
                DeviceAddFlowData.fromJsonString(it)
            } ?: run {
                // Returning here leaves `bondID` uninitialized, so no other method may be called
                // after this path.
                onCleared()
                closeScreenLiveData.setValue(true)
                // Frame 0 is this method, so the location is the file and line where the Throwable
                // is created.
                val errorLocation = Throwable().stackTrace[0].run { "$fileName:$lineNumber" }
                BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), errorLocation)
                return
            }
        flowData.bondID?.let {
            bondID = it
        } ?: run {
            onCleared()
            closeScreenLiveData.setValue(true)
            val errorLocation = Throwable().stackTrace[0].run { "$fileName:$lineNumber" }
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), errorLocation)
            return
        }
        // Flows without a device type default to SHADES.
        flowData.deviceType = flowData.deviceType ?: DeviceType.SHADES
        flowData.deviceAssetsProfile?.let { deviceAssetsProfileLiveData.setValue(it) }
        scanStateLiveData.setValue(ScanState.IDLE)
        motorsLiveData.setValue(emptyList())
        selectedMacLiveData.setValue(null)
        continueEnabledLiveData.setValue(false)
    }

    fun onViewAppeared() {
        startSubsystemAndScan()
    }

    fun onResume() {
        // Re-attach the poll loop if a scan is still in flight when we return to this screen.
        if (scanStateLiveData.value == ScanState.SCANNING && scanStartTimeMs != null) {
            startPolling()
        }
    }

    fun onPause() {
        pollingDisposable?.dispose()
        pollingDisposable = null
    }

    fun onRescanTapped() {
        // Clear state and re-run subsystem check -> discovery/start.
        stableMacOrder.clear()
        motorsLiveData.setValue(emptyList())
        selectedMacLiveData.setValue(null)
        continueEnabledLiveData.setValue(false)
        startSubsystemAndScan()
    }

    // --- internals ---

    /**
     * Lazy-enable on demand: check the subsystem; enable it only if it is not enabled; then, once
     * that completes, issue `discovery/start`. Failing to enable the subsystem does not proceed
     * to start discovery.
     */
    private fun startSubsystemAndScan() {
        // Disposing the previous chain stops an older start from reporting SCANNING or FAILED over
        // this one.
        scanDisposable?.dispose()
        // SCANNING is set synchronously so the spinner shows while the subsystem state is still
        // being read.
        scanStateLiveData.setValue(ScanState.SCANNING)

        scanDisposable =
            BondSDK.communication
                .getGraberSubsystemState(bondID)
                .flatMapCompletable { state ->
                    if (state.enabled == true) {
                        Completable.complete()
                    } else {
                        // This runs on the io scheduler inside the chain, so it must use
                        // `postValue`. ENABLING_SUBSYSTEM is only reported when the subsystem was
                        // not already enabled.
                        scanStateLiveData.postValue(ScanState.ENABLING_SUBSYSTEM)
                        BondSDK.communication.setGraberSubsystemEnabled(bondID, true)
                    }
                }.andThen(startDiscoverySwallowingBusy())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        scanStartTimeMs = nowMs()
                        scanStateLiveData.postValue(ScanState.SCANNING)
                        AnalyticsHelper.logGraberScanStarted(bondID)
                        startPolling()
                    },
                    { error ->
                        BondLogger.logError(error)
                        (GraberError.from(error) as? GraberError.NotEnabled)?.let {
                            // Only NotEnabled failures log the enable-failure event. Every error
                            // still ends in FAILED.
                            AnalyticsHelper.logGraberSubsystemEnableFailed(bondID, it.code)
                        }
                        scanStateLiveData.postValue(ScanState.FAILED)
                    }
                )
                .also { compositeDisposable.add(it) }
    }

    // SCAN_ALREADY_RUNNING / INTERNAL_SCAN_BUSY are swallowed so polling proceeds.
    private fun startDiscoverySwallowingBusy(): Completable {
        return BondSDK.communication
            .startGraberDiscovery(bondID, SCAN_TIMEOUT_SEC)
            .onErrorResumeNext { error ->
                when (GraberError.from(error)) {
                    is GraberError.ScanAlreadyRunning,
                    is GraberError.InternalScanBusy -> Completable.complete()
                    else -> Completable.error(error)
                }
            }
    }

    private fun startPolling() {
        pollingDisposable?.dispose()
        // `switchMapSingle` drops a still-running request when the next tick fires, so slow
        // responses don't pile up behind each other.
        pollingDisposable =
            Observable
                .interval(0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .switchMapSingle {
                    BondSDK.communication.getGraberDiscoveryResults(bondID).flatMap { results ->
                        // Refresh the already-added macs and the online status from the cached
                        // shadow; keep the last known status if it can't be read.
                        BondHelper.getCachedBondShadow(bondID).doOnSuccess { adoptedGraberMacs = graberMacsWithRows(it) }
                            .map { it.onlineStatus }
                            .onErrorReturnItem(onlineStatus)
                            .map { status -> status to results }
                    }
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { (status, results) ->
                        onlineStatus = status
                        handlePollResult(results)
                    },
                    { error ->
                        // Stop polling and surface the failure.
                        BondLogger.logError(error)
                        pollingDisposable?.dispose()
                        pollingDisposable = null
                        // Any results or shadow error ends the interval, so the loop must be
                        // restarted by a new scan or by `onResume`.
                        scanStateLiveData.value = ScanState.FAILED
                    }
                ).also { compositeDisposable.add(it) }
    }

    private fun handlePollResult(results: GraberDiscoveryResult) {
        // Bridge offline: stop polling and show the failure state.
        if (onlineStatus == OnlineStatus.OFFLINE) {
            pollingDisposable?.dispose()
            pollingDisposable = null
            scanStateLiveData.value = ScanState.FAILED
            return
        }
        publishStableMotors(mapMotors(results.motors))

        // The scan is finished once the bridge no longer reports `scanning`.
        if (results.scanning != true) {
            pollingDisposable?.dispose()
            pollingDisposable = null
            scanStateLiveData.value = ScanState.SCAN_COMPLETE
            // The count is read after this poll's motors were published.
            AnalyticsHelper.logGraberScanCompleted(bondID, motorsLiveData.value.orEmpty().size)
        }
    }

    private fun mapMotors(motors: List<GraberMotor>): List<GraberDiscoveredMotor> =
        motors.mapNotNull { GraberDiscoveredMotor.from(it) }

    /**
     * Publish motors with join-order stability: each newly-seen mac is appended (strongest-RSSI
     * first within the same poll's arrivals); already-seen macs keep their position, and their
     * refreshed data replaces the old entry.
     */
    private fun publishStableMotors(motors: List<GraberDiscoveredMotor>) {
        // Only macs not yet in the order are appended, strongest first. For example, a first poll
        // with A(-70) and B(-50) gives B, A; a later poll adding C(-40) gives B, A, C. Macs are
        // never removed here; one missing from a poll keeps its slot but is left out of the
        // published list.
        val newOnes = motors.filter { it.mac !in stableMacOrder }.sortedByDescending { it.rssi }
        stableMacOrder.addAll(newOnes.map { it.mac })
        val byMac = motors.associateBy { it.mac }
        val ordered = stableMacOrder.mapNotNull { byMac[it] }
        // Unassigned first, already-registered below — position within each group is untouched.
        motorsLiveData.value =
            ordered.filter { it.isUnassigned } + ordered.filterNot { it.isUnassigned }
    }

    fun onMotorSelected(mac: String) {
        val motor = motorsLiveData.value.orEmpty().firstOrNull { it.mac == mac }
        // A mac not in the list logs 0 for rssi and battery.
        AnalyticsHelper.logGraberMotorSelected(bondID, mac, motor?.rssi ?: 0, motor?.battery ?: 0)
        selectedMacLiveData.value = mac
        continueEnabledLiveData.value = true
    }

    fun onIdentifyTapped(mac: String) = performIdentify(mac, allowRescan = true)

    // `allowRescan = false` is the one-shot guard for the IDENTIFY_NOT_IN_SCAN recovery, so it
    // can't turn into an endless rescan loop.
    private fun performIdentify(mac: String, allowRescan: Boolean) {
        BondSDK.communication
            .identifyGraberMotor(bondID, mac)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    snackbarMessageLiveData.setValue(app.getString(R.string.graber_identify_success_toast))
                    AnalyticsHelper.logGraberIdentifyTapped(bondID, mac, "success")
                },
                { error ->
                    // IDENTIFY_NOT_IN_SCAN is recovered: re-scan and retry once.
                    if (allowRescan && GraberError.from(error) is GraberError.IdentifyNotInScan) {
                        // The retry passes `allowRescan = false`, so at most one rescan happens
                        // per tap.
                        rescanThenRetryIdentify(mac)
                    } else {
                        BondLogger.logError(error)
                        snackbarErrorLiveData.setValue(app.getString(R.string.graber_identify_error_toast))
                        AnalyticsHelper.logGraberIdentifyTapped(bondID, mac, "error")
                    }
                }
            ).also { compositeDisposable.add(it) }
    }

    // Re-runs `discovery/start` (rejection-tolerant like the initial start) and retries the
    // identify immediately.
    private fun rescanThenRetryIdentify(mac: String) {
        // This neither restarts polling nor updates the scan start time.
        startDiscoverySwallowingBusy()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { performIdentify(mac, allowRescan = false) },
                { error ->
                    BondLogger.logError(error)
                    snackbarErrorLiveData.setValue(app.getString(R.string.graber_identify_error_toast))
                }
            ).also { compositeDisposable.add(it) }
    }

    /**
     * Continue: the scan counts as fresh for [STALE_THRESHOLD_MS] after it started. A stale scan
     * is restarted once and polled until the selected mac returns, the scan settles, or the
     * attempts run out; then the mac is either pushed or the selection is cleared.
     */
    fun onContinueTapped(activity: Activity) {
        val mac = selectedMacLiveData.value ?: return
        val lastSawAtMs = scanStartTimeMs
        // A scan counts as fresh for 25 000 ms, which is under the 30 s timeout passed to
        // `discovery/start`. For example, a scan started at 10 000 with now at 34 000 gives 24
        // 000, so the motor is pushed directly; at 36 000 it is rescanned. A null start time,
        // meaning no scan has ever started successfully, always takes the rescan path.
        if (lastSawAtMs != null && nowMs() - lastSawAtMs < STALE_THRESHOLD_MS) {
            pushSelected(mac, activity)
            return
        }
        // Disabling Continue blocks a second tap while the rescan runs. On error it stays
        // disabled; only a found mac re-enables it.
        continueEnabledLiveData.value = false
        // The age is floored to whole seconds, e.g. 31 500 ms logs 31. It is logged only when a
        // scan had started.
        lastSawAtMs?.let { AnalyticsHelper.logGraberScanRestaleTriggered(bondID, (nowMs() - it) / 1000) }
        startDiscoverySwallowingBusy()
            .andThen(waitForMotorOrSettle(mac, CONTINUE_RESCAN_MAX_ATTEMPTS))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { results ->
                    scanStartTimeMs = nowMs()
                    val refreshed = mapMotors(results.motors)
                    publishStableMotors(refreshed)
                    // Do not auto-switch the selection to another motor.
                    if (refreshed.any { it.mac == mac }) {
                        continueEnabledLiveData.value = true
                        pushSelected(mac, activity)
                    } else {
                        handleSelectedMotorMissing()
                    }
                },
                { error ->
                    BondLogger.logError(error)
                    scanStateLiveData.value = ScanState.FAILED
                }
            ).also { compositeDisposable.add(it) }
    }

    // Poll results every second while the scan runs; return when the MAC appears, the scan
    // stops running, or the attempts are spent.
    private fun waitForMotorOrSettle(
        mac: String,
        attemptsLeft: Int
    ): Single<GraberDiscoveryResult> {
        return BondSDK.communication.getGraberDiscoveryResults(bondID).flatMap { results ->
            when {
                results.motors.any { it.mac == mac } -> Single.just(results)
                // With 5 attempts and 1000 ms spacing, this runs at most 6 result fetches and
                // about 5 s of waiting. It returns the results even when the mac never appears, so
                // the caller must check for the mac itself.
                results.scanning != true || attemptsLeft <= 0 -> Single.just(results)
                else ->
                    Observable
                        .timer(CONTINUE_RESCAN_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
                        .firstOrError()
                        .flatMap { waitForMotorOrSettle(mac, attemptsLeft - 1) }
            }
        }
    }

    private fun pushSelected(
        mac: String,
        activity: Activity
    ) {
        // The motor is looked up in the published list rather than the raw results. A mac that
        // dropped out of the list clears the selection.
        val motor = motorsLiveData.value.orEmpty().firstOrNull { it.mac == mac } ?: run {
            handleSelectedMotorMissing()
            return
        }
        // A Graber motor that already has a device row must not start a second add flow.
        if (normalizedMac(mac) in adoptedGraberMacs) {
            snackbarMessageLiveData.setValue(app.getString(R.string.graber_shade_already_added))
            return
        }
        // The selected MAC seeds the flow and the motor's display name is passed to the setup screen.
        flowData.graberMac = mac
        activity.startActivityForResult(
            BridgeDeviceSetupInfoActivity.buildIntent(
                activity,
                flowData,
                motor.displayName,
                null
            ),
            0
        )
    }

    /**
     * Colons, dashes and whitespace are stripped, and `Locale.ROOT` keeps the uppercase result
     * independent of the device locale.
     */
    private fun normalizedMac(mac: String) = mac.filterNot { it == ':' || it == '-' || it.isWhitespace() }.uppercase(Locale.ROOT)

    // Normalized macs of every device row in the shadow that carries a `properties.mac`.
    private fun graberMacsWithRows(shadow: BondShadow): Set<String> =
        shadow.devices
            .values
            .mapNotNull { it.properties?.values?.get("mac")?.asStringOrNull() }
            .mapTo(mutableSetOf()) { normalizedMac(it) }

    // Selected motor is no longer in the results: clear the selection, disable Continue, and
    // show a snackbar. The user re-picks or rescans.
    private fun handleSelectedMotorMissing() {
        selectedMacLiveData.value = null
        continueEnabledLiveData.value = false
        snackbarErrorLiveData.setValue(app.getString(R.string.graber_shade_out_of_range_toast))
    }

    // --- render state (pure) ---

    /**
     * Maps `(scanState, hasMotors)` to the screen's display state; the same inputs always give
     * the same result.
     *
     * showSpinner - the scan is active (IDLE, ENABLING_SUBSYSTEM or SCANNING) and no motors
     *   were found yet.
     * showAffordance - no spinner, and the phase is FAILED or SCAN_COMPLETE without motors.
     * showOverlay - `showSpinner || showAffordance`.
     * emptyLabelRes - FAILED → `graber_search_failed`, SCAN_COMPLETE without motors →
     *   `graber_no_shades_found`, otherwise `graber_looking_for_shades`.
     */
    fun renderFor(
        state: ScanState,
        hasMotors: Boolean
    ): DiscoveryRender {
        // FAILED still shows the affordance and overlay when motors exist, because `failed`
        // ignores `hasMotors`. SCAN_COMPLETE with motors shows nothing and keeps the "looking"
        // label.
        val scanning = state == ScanState.IDLE || state == ScanState.ENABLING_SUBSYSTEM || state == ScanState.SCANNING
        val failed = state == ScanState.FAILED
        // This already includes `!hasMotors`, so the label and affordance only switch to "no
        // shades" when the list is empty.
        val scanComplete = state == ScanState.SCAN_COMPLETE && !hasMotors
        val showSpinner = scanning && !hasMotors
        val showAffordance = !showSpinner && (failed || scanComplete)
        val showOverlay = showSpinner || showAffordance
        val emptyLabelRes =
            when {
                failed -> R.string.graber_search_failed
                scanComplete -> R.string.graber_no_shades_found
                else -> R.string.graber_looking_for_shades
            }
        return DiscoveryRender(
            showSpinner = showSpinner,
            showAffordance = showAffordance,
            showOverlay = showOverlay,
            emptyLabelRes = emptyLabelRes
        )
    }

    companion object {
        /**
         * This gives 5 retries, each 1000 ms apart, after a stale Continue.
         */
        private const val CONTINUE_RESCAN_MAX_ATTEMPTS = 5
        private const val CONTINUE_RESCAN_POLL_INTERVAL_MS = 1000L
        private const val POLL_INTERVAL_MS = 2000L
        private const val SCAN_TIMEOUT_SEC = 30
        /**
         * This must stay below `SCAN_TIMEOUT_SEC` (30 s) for a fresh scan to fall inside the
         * requested scan window.
         */
        private const val STALE_THRESHOLD_MS = 25000L
    }
}
