/*
 * Drives the screen that links a new sidekick to a bond, by one of two paths chosen from the
 * sidekick type. For MATE it scans Bluetooth for a MATE bridge, unlocks it if needed, stores its
 * shadow and reports that bridge's id. For every other type it records the sidekicks already on
 * the bridge and opens a learn window. It then polls the link status once a second until the
 * window closes, and compares the bridge's sidekicks before and after to find the new one.
 * Progress and outcome reach the UI only through the `state` setter and the LiveData fields. The
 * next screen is then opened by `showNextScreen` or `showErrorScreen`.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.link

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorType
import io.brivenia.bondapp.modules.adddevice.addsbb.devicesetupstart.SBBDeviceSetupStartActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.info.BondSidekickInfoActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.extensions.learnPattern
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.dataclasses.SidekickLearnResponse
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class LinkSidekickViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Empty string when neither the flow data nor the intent carries a bond id; set by
     * `setupWithIntent`, which must run before any other call.
     */
    private lateinit var bondID: String
    /**
     * Shared by the BLE countdown and the learn-status polling, so disposing it stops whichever of
     * the two is running.
     */
    private var timerDisposable: Disposable? = null
    private var scanDisposable: Disposable? = null
    /**
     * Sidekicks on this bridge just before the learn window opened; the baseline that
     * `checkForNewSidekicks` diffs against.
     */
    private var existingSidekicksInBridge: List<SidekickShard>? = null
    private lateinit var sidekickType: SidekickType
    private var flowData: DeviceAddFlowData = DeviceAddFlowData(
        addDeviceType = AddDeviceType.SIDEKICK,
    )
    /**
     * Cached sidekicks of all bonds, used to spot a learned id that was already known before this
     * link.
     */
    private var allExistingSidekicks: List<SidekickShadow>? = null
    /**
     * Learn count reported when the window opened; a different count in the closing response means
     * something was learned.
     */
    private var learnCount: Int = 0

    /**
     * Default window length, replaced by `learnWindowInMillis` from any learn response.
     */
    private var maxTimerValueInMillis = 60_000
    private var timeRemaining = maxTimerValueInMillis

    fun setupWithIntent(intent: Intent) {
        // Flow data from the intent takes priority; the separate `bond_id` and `sidekick_type`
        // extras only fill gaps and are written back into `flowData` so later screens receive
        // them.
        flowData =
            intent.getStringExtra("device_add_flow_data")?.let { jsonString ->
                DeviceAddFlowData.fromJsonString(jsonString)
            } ?: DeviceAddFlowData(addDeviceType = AddDeviceType.SIDEKICK)
        bondID = flowData.bondID ?: (intent.getStringExtra("bond_id")
            .also { flowData.bondID = it } ?: "")
        sidekickType = flowData.sidekickType
            ?: (intent.getStringExtra("sidekick_type")?.let { SidekickType.from(it) }
                ?: SidekickType.SHADES).also { flowData.sidekickType = it }
        sidekickTypeLiveData.value = sidekickType
    }

    /**
     * Every assignment to `state` is pushed here synchronously, so `state` must only be set on the
     * main thread.
     */
    val stateLiveData: MutableLiveData<LinkSidekickState> = MutableLiveData()
    private var state: LinkSidekickState = LinkSidekickState.Learning("")
        set(value) {
            field = value
            stateLiveData.value = field
        }
    val sidekickTypeLiveData: MutableLiveData<SidekickType> = MutableLiveData()
    val showSidekickDetailsLiveData: MutableLiveData<SidekickShadow> = MutableLiveData()

    fun onResume(activity: BaseActivity, permissionHelper: NativePermissionHelper?) {
        // Non-MATE types restart pairing on every resume.
        if (sidekickType == SidekickType.MATE) {
            permissionHelper?.let {
                BluetoothHelper.setupBluetoothHandler(activity = activity,
                    permissionsHelper = it,
                    onError = { errorMsg -> onBLEError(errorMsg) },
                    onBLEReady = { onBLEReady() })
            }
            // Resumes a scan that `onPause` stopped; the countdown continues from `timeRemaining`
            // instead of restarting.
            if (isScanningBLE) {
                scanForBluetoothDevices()
            }
        } else {
            startPairing()
        }
    }

    /**
     * Stops both the scan and the timer, which also halts learn-status polling while paused.
     */
    fun onPause() {
        disposeScan()
    }

    private fun scanForBluetoothDevices() {
        startCountdownTimerForBle()
        scanDisposable?.dispose()
        // Each distinct bridge is unlocked if locked, then its shadow is fetched and saved.
        // Lock-check or unlock failures are swallowed, and an empty result becomes true, so they
        // never block the shadow fetch.
        scanDisposable = BluetoothHelper.scanForBluetoothDevices(BondType.MATE)
            .distinct { it.bondID }
            .flatMapSingle {
                // A bridge was found, so the countdown stops while it is processed.
                timerDisposable?.dispose()
                baseLoadingLiveData.postValue(true)
                val id = it.bondID
                BondSDK.communication.isLocked(id).flatMap { isLocked ->
                    when {
                        isLocked -> BondSDK.communication.unlock(id, null).map { true }
                        else -> Maybe.just(true)
                    }
                }.onErrorResumeNext(Maybe.just(true)).toSingle(true)
                    .flatMap {
                        BondSDK.communication.getBondShadow(id)
                            .flatMap { bondShadow ->
                                BondSDK.database.insertOrUpdate(bondShadow = bondShadow)
                                    .andThen(Single.just(bondShadow))
                            }
                    }
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { baseLoadingLiveData.value = false }.subscribe({ shadow ->
                BondLogger.logDebug("[BLE] Selected device: ${shadow.bondID}")
                // The first stored bridge ends the search; its bond id is passed on as the
                // sidekick id.
                state = LinkSidekickState.Success(shadow.bondID)
                disposeScan()
            }, {
                BondLogger.logError(it)
                state = LinkSidekickState.Error()
                BondLogger.logError("[BLE] Scanning error: $it")
                disposeScan()
                // Resets the countdown so the next scan starts a full window.
                timeRemaining = maxTimerValueInMillis
            })
    }

    private fun startCountdownTimerForBle() {
        timerDisposable?.dispose()
        // Starts from what remains, e.g. 60000 shows "60 seconds", then 59000 after the first
        // tick.
        val milliSeconds = timeRemaining
        updatePairingState(milliSeconds)
        // RxJava's `timeout` here limits the gap between ticks rather than the total, so with
        // one-second ticks it only fires when the remaining time is under a second.
        timerDisposable = Observable.interval(1_000, TimeUnit.MILLISECONDS)
            .timeout(
                milliSeconds.toLong(),
                TimeUnit.MILLISECONDS
            )
            .subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val newValue = timeRemaining - 1_000
                // The window ends on the tick that would reach zero, e.g. the 60th tick from
                // 60000.
                if (newValue <= 0) {
                    disposeScan()
                    state = LinkSidekickState.Error(SetupErrorType.SIDEKICK_TIMEOUT)
                } else {
                    updatePairingState(newValue)
                }
            }, { error ->
                BondLogger.reportError(error)
                disposeScan()
                state = when (error) {
                    is TimeoutException -> LinkSidekickState.Error(SetupErrorType.SIDEKICK_TIMEOUT)
                    else -> LinkSidekickState.Error()
                }
                timeRemaining = maxTimerValueInMillis
            }).also { compositeDisposable.add(it) }
    }

    private fun disposeScan() {
        scanDisposable?.dispose()
        timerDisposable?.dispose()
    }

    fun onBLEReady() {
        if (sidekickType == SidekickType.MATE) {
            isScanningBLE = true
            scanForBluetoothDevices()
        }
    }

    fun onBLEError(errorMsg: String) {
        isScanningBLE = false
        timerDisposable?.dispose()
        scanDisposable?.dispose()
        // Element 0 of a fresh stack trace is this method itself, giving a file:line tag for the
        // report.
        val line = Throwable().stackTrace[0].run { "$fileName:$lineNumber" }
        BondLogger.reportError(errorMsg, LoggerFakeException(errorMsg), line)
        snackbarErrorLiveData.value = errorMsg
        state = LinkSidekickState.Error()
    }

    fun cancelPairing() {
        timerDisposable?.dispose()
        // Polling is stopped first so no status response overwrites the canceling state.
        state = LinkSidekickState.Canceling
        BondSDK.communication.stopSidekickLink(bondID).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                when {
                    // Only an explicit false counts as closed; true or null is treated as a failed
                    // stop.
                    it.learnWindowOpen == false -> {
                        state = LinkSidekickState.Canceled
                    }
                    else -> {
                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                        val line = Throwable().stackTrace[0].run { "$fileName:$lineNumber" }
                        BondLogger.reportError(
                            "stop associate sidekick failed!",
                            LoggerFakeException("stop associate sidekick failed!"),
                            line
                        )
                        // The response is handled like a poll result. If the window is open the
                        // countdown resumes. Otherwise `onLearningWindowFinished` sees the
                        // non-Learning Canceling state and reports an error.
                        onLearnResponseReceived(it)
                        startPollingState()
                    }
                }
            }, { error ->
                state = LinkSidekickState.Error()
                BondLogger.logError(error)
            }).also { compositeDisposable.add(it) }
    }

    private fun startPairing() {
        // Order matters: both sidekick snapshots are taken before the link starts. Otherwise a
        // sidekick learned early would already be in the baseline and never be detected as new.
        BondHelper.getCachedSidekickShadows()
            .flatMapSingle { allExistingSidekicks = it; BondHelper.getAndSyncShadow(bondID) }
            .doOnSuccess { shadow ->
                val sidekicks = shadow.sidekicks.values.toList()
                BondLogger.logDebug("existing Sidekicks: ${sidekicks.map { it.id }}")
                existingSidekicksInBridge = sidekicks
            }
            .toMaybe()
            .flatMap<SidekickLearnResponse> { BondSDK.communication.startSidekickLink(bondID, pattern = sidekickType.learnPattern) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A missing count keeps the previous value of 0.
                it.learnCount?.let { count -> learnCount = count }
                onLearnResponseReceived(it)
                startPollingState()
            }, { error ->
                state = LinkSidekickState.Error()
                BondLogger.logError(error)
            }).also { compositeDisposable.add(it) }
    }

    private fun startPollingState() {
        timerDisposable?.dispose()
        // Each second asks the bridge for status on the IO scheduler, retrying failed requests
        // without limit.
        timerDisposable = Observable.interval(1_000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.io())
            .flatMap { BondSDK.communication.getSidekickLinkStatus(bondID = bondID).toObservable().retry() }
            .timeout(
                maxTimerValueInMillis.toLong(),
                TimeUnit.MILLISECONDS
            )
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                onLearnResponseReceived(it)
            }, {
                BondLogger.reportError(it)
                state = when (it) {
                    is TimeoutException -> LinkSidekickState.Error(SetupErrorType.SIDEKICK_TIMEOUT)
                    else -> LinkSidekickState.Error()
                }
            }).also { compositeDisposable.add(it) }
    }

    /**
     * Status responses from polling, from the start call and from a failed cancel all end up here.
     */
    private fun onLearnResponseReceived(learnResponse: SidekickLearnResponse) {
        // Later resets and poll timeouts use the bridge's window length.
        learnResponse.learnWindowInMillis?.let { maxTimerValueInMillis = it }
        when {
            learnResponse.learnWindowOpen == true -> updatePairingState(
                learnResponse.learnRemainingInMillis
            )
            else -> onLearningWindowFinished(learnResponse)
        }
    }

    /**
     * Set when Bluetooth becomes ready and cleared on a Bluetooth error; `onResume` uses it to
     * restart the scan.
     */
    private var isScanningBLE: Boolean = false

    private fun onLearningWindowFinished(learnResponse: SidekickLearnResponse) {
        // Polling stops here, so each open window is finished at most once.
        timerDisposable?.dispose()
        // A close arriving while not Learning (e.g. after cancel) is reported as a generic error.
        if (state !is LinkSidekickState.Learning) {
            state = LinkSidekickState.Error()
            baseLoadingLiveData.value = false
            return
        }

        baseLoadingLiveData.value = true
        // True when a weather sensor's learn produced an id and the learn count changed or is
        // absent. Combined with a match in the cached list, that id belongs to a sensor that was
        // already known.
        val besideWeatherSensorAlreadyLinkedHandling =
            sidekickType == SidekickType.WEATHER_SENSOR
                    && learnResponse.newId != null
                    && (learnResponse.learnCount == null || learnResponse.learnCount != learnCount)
        val addedSidekick = allExistingSidekicks.orEmpty().find { it.id == learnResponse.newId }

        if (besideWeatherSensorAlreadyLinkedHandling && addedSidekick != null) {
            handleAlreadyLinkedWeatherSensor(addedSidekick)
        } else {
            checkForNewSidekicks(learnResponse)
        }
    }

    private fun handleAlreadyLinkedWeatherSensor(addedSidekick: SidekickShadow) {
        // Looks for any bond other than this one holding the sensor.
        val notLinkedToThisBond = addedSidekick.bondShadows.find { it.bondID != bondID }
        if (notLinkedToThisBond != null) {
            // If another bond holds the sensor, it is removed from this bridge before reporting.
            // The error is shown after the removal ends, whether it succeeded or failed.
            BondSDK.communication.removeSidekick(bondID, sidekickID = addedSidekick.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
                    state = LinkSidekickState.Error(SetupErrorType.SIDEKICK_ALREADY_LINKED)
                    baseLoadingLiveData.value = false
                }
                .subscribe({ BondLogger.logDebug("Sidekick removed: ${addedSidekick.id}") }, {
                    BondLogger.reportError(it)
                }).also { compositeDisposable.add(it) }
        } else {
            state = LinkSidekickState.Error(SetupErrorType.SIDEKICK_ALREADY_LINKED)
            baseLoadingLiveData.value = false
        }
    }

    private fun checkForNewSidekicks(learnResponse: SidekickLearnResponse) {
        BondHelper.getAndSyncShadow(bondID).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ shadow ->
                val sidekicks = shadow.sidekicks.values.toList()
                BondLogger.logDebug("Sidekicks after learning: ${sidekicks.map { it.id }}")
                // New sidekicks are those whose ids are missing from the pre-link baseline, e.g.
                // before [A,B] and after [A,B,C] gives [C].
                val newSidekicksAfterLearning =
                    sidekicks.filter { !existingSidekicksInBridge.orEmpty().map { it.id }.contains(it.id) }

                val newSidekick =
                    if (newSidekicksAfterLearning.size == 1) newSidekicksAfterLearning.firstOrNull() else null
                // Success needs both a changed (or absent) learn count and exactly one new
                // sidekick, e.g. count 3 to 4 with [C].
                if ((learnResponse.learnCount == null || learnCount != learnResponse.learnCount) && newSidekick != null) {
                    state = LinkSidekickState.Success(newSidekick.id)
                } else {
                    when {
                        // Less than a second remained at the last update (0 when no remaining time
                        // was reported), so this is a timeout.
                        timeRemaining < 1_000 -> state =
                            LinkSidekickState.Error(SetupErrorType.SIDEKICK_TIMEOUT)
                        else -> {
                            val addedSidekick =
                                allExistingSidekicks.orEmpty()
                                    .find { it.id == learnResponse.newId }?.id
                            // The learned id matches an already-known sidekick, so its details are
                            // shown instead of an error.
                            if (addedSidekick != null) {
                                showSidekickDetails(addedSidekick)
                                baseLoadingLiveData.value = false
                                return@subscribe
                            }
                            state = LinkSidekickState.Error()
                        }
                    }
                }
                baseLoadingLiveData.value = false
            }, {
                state = LinkSidekickState.Error()
                baseLoadingLiveData.value = false
            }).also { compositeDisposable.add(it) }
    }

    private fun showSidekickDetails(sidekickID: String) {
        BondHelper.getCachedSidekickShadow(sidekickID = sidekickID).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ shadow ->
                showSidekickDetailsLiveData.value = shadow
                // Clearing stops every timer and request this view model added, since details end
                // the link flow.
                compositeDisposable.clear()
            }, { state = LinkSidekickState.Error() }).also { compositeDisposable.add(it) }
    }

    private fun updatePairingState(learnRemaining: Int?) {
        // Keeps the countdown in step with the bridge; null counts as 0.
        timeRemaining = learnRemaining ?: 0
        // Integer division rounds down, e.g. 59999 ms shows 59 seconds.
        val seconds = (learnRemaining ?: 0) / 1_000
        val secondsString = app.getString(
            R.string.seconds_left, seconds
        )
        state = LinkSidekickState.Learning(secondsString)
    }

    fun showNextScreen(id: String, activity: Activity) {
        flowData.sidekickID = id
        val navigationIntent = when {
            sidekickType == SidekickType.MATE -> {
                // For MATE the success id is the bridge's own bond id, so later steps run against
                // that bridge.
                flowData.bondID = id // id of new mate bridge
                SBBDeviceSetupStartActivity.buildIntent(
                    context = activity, flowData = flowData
                )
            }
            else -> BondSidekickInfoActivity.buildIntent(
                context = activity, flowData = flowData
            )
        }
        activity.startActivityForResult(navigationIntent, 0)
        // Pending timers and requests are dropped once navigation starts.
        compositeDisposable.clear()
    }

    fun showErrorScreen(errorType: SetupErrorType, activity: Activity) {
        // Builds fresh flow data with only bond id, type and sidekick type, not the accumulated
        // `flowData`.
        val errorIntent = SetupErrorActivity.buildIntent(
            activity, flowData = DeviceAddFlowData(
                bondID = bondID, addDeviceType = AddDeviceType.SIDEKICK, sidekickType = sidekickType
            ), errorType = errorType, isChangeWifi = false
        )
        activity.startActivityForResult(errorIntent, 0)
        compositeDisposable.clear()
    }
}
