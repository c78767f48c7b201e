/*
 * Drives a sidekick's settings screen by loading the sidekick shadow named in the launching
 * intent, keeping it current, and running each user edit (name, location, region, brightness,
 * removal) as an RxJava chain on the io scheduler that delivers its result on the main thread.
 * Shadow results pass through onSidekickShadowUpdated, which stores the shadow, reposts the single
 * mutable SidekickState and may start a firmware check. setupWithIntent must run first because it
 * sets the lateinit sidekickID and the isBLE and isMate flags that the other methods branch on.
 * For Mate-type sidekicks, several actions first make a version round-trip so the screen can mark
 * the device online or offline. Several edit methods clear compositeDisposable before adding their
 * own chain, which cancels any request still pending there.
 */
package io.brivenia.bondapp.modules.sidekick.settings

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logChangeSidekickLocation
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logRenameSidekick
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logUnlinkBondSidekickTapped
import io.brivenia.bondapp.modules.fcc.FccComplianceActivity
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.modules.multiway.MultiwayMode
import io.brivenia.bondapp.modules.multiway.MultiwaySwitchingModeActivity
import io.brivenia.bondapp.modules.remote.firmwareupdate.FirmwareVersionActivity
import io.brivenia.bondapp.modules.sidekick.logChangeSidekickShadowName
import io.brivenia.bondapp.modules.timeandlocation.TimeAndLocationActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.canUpdateFirmware
import io.brivenia.bondapp.shared.extensions.isWeatherSensor
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class SidekickSettingsViewModel(app: Application) : BaseViewModel(app) {
    /**
     * Every post carries the same SidekickState instance, mutated in place, so observers must read
     * its fields on each emission rather than compare it with the previous value.
     */
    val sidekickDataLiveData = MutableLiveData<SidekickState>()
    /**
     * Holds only the long-lived observation started by observeSidekickShadow. It is kept outside
     * compositeDisposable so the clear() calls in the edit methods do not stop it.
     */
    private var observerDisposable: Disposable? = null
    /**
     * Both flags stay false until setupWithIntent derives them from the serial in sidekickID.
     */
    private var isBLE = false
    private var isMate = false
    /**
     * The one state object that load, sync, observe and firmware paths mutate and then repost,
     * with its syncing flag set and cleared around each load.
     */
    private var sidekickState = SidekickState(null, null, UpgradableStatus.UpToDate, true)
    private lateinit var sidekickID: String
    /**
     * Assigned only once a shadow arrives. Handlers that read it, such as the name, location,
     * removal and Mate-ping paths, must not run before the first shadow has been delivered.
     */
    private lateinit var sidekickShadow: SidekickShadow
    /**
     * Carries the current name so the view can prefill its rename dialog.
     */
    val showNameDialogWithNameLiveData = MutableLiveData<String>()

    override fun onCleared() {
        // observerDisposable is not in compositeDisposable, so it has to be disposed here
        // explicitly.
        observerDisposable?.dispose()
        super.onCleared()
    }

    fun setupWithIntent(intent: Intent?) {
        val sidekickId = intent?.getStringExtra("sidekick_id")
        if (sidekickId == null) {
            // Calls the override directly so the observer subscription is released before the
            // screen is asked to close.
            onCleared()
            closeScreenLiveData.value = true
            // Report the call site as "file:line"
            val element = Throwable().stackTrace[0]
            // There is no real exception at this point, so a LoggerFakeException is built to carry
            // the message to reportError.
            BondLogger.reportError("SidekickID is null", LoggerFakeException("SidekickID is null"), "${element.fileName}:${element.lineNumber}")
            return
        }
        sidekickID = sidekickId
        // fromSerial can return null for an unrecognised serial, and the comparison with true
        // makes that case count as not BLE.
        isBLE = BondType.fromSerial(sidekickID)?.isBLE == true
        isMate = BondType.fromSerial(sidekickID) == BondType.MATE
        // Shows any cached shadow first. That load then starts the live observation.
        loadCachedSidekick()
    }

    fun onResume(activity: BaseActivity, permissionHelper: NativePermissionHelper?) {
        // The Bluetooth handler is cleared before every navigation away from this screen, so each
        // resume installs it again when a permission helper is supplied.
        if (isBLE && permissionHelper != null) BluetoothHelper.setupBluetoothHandler(activity, permissionHelper)
        refreshData()
    }

    fun onRefreshTriggered() {
        refreshData()
    }

    /**
     * Non-Mate sidekicks open the dialog at once. A Mate must first answer a version request,
     * otherwise no dialog appears and an offline message is shown.
     */
    fun onNameFieldClicked() = checkCommunicationIfMate {
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondHelper.getCachedSidekickShadow(sidekickID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sidekickShadow ->
                    baseLoadingLiveData.value = false
                    // A shadow without a name prefills the dialog with the raw sidekickID.
                    showNameDialogWithNameLiveData.value = sidekickShadow.name ?: sidekickID
                }, {
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.bond_unreachable_message)
                    val element = Throwable().stackTrace[0]
                    BondLogger.logError("Bond is unreachable", it, "${element.fileName}:${element.lineNumber}")
                })
        )
    }

    /**
     * Uses the same Mate reachability gate as the name field, then passes the cached location into
     * the selector.
     */
    fun onLocationFieldClicked(activity: Activity) = checkCommunicationIfMate {
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondHelper.getCachedSidekickShadow(sidekickID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    val intent = LocationSelectorActivity.buildIntent(activity, it.location, false)
                    // Dropped before leaving the screen. onResume reinstalls it on return.
                    BluetoothHelper.clearBluetoothHandler()
                    // The chosen location comes back to the activity under
                    // RequestCodes.SELECT_LOCATION.
                    activity.startActivityForResult(intent, RequestCodes.SELECT_LOCATION)
                }, {
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.bond_unreachable_message)
                    val element = Throwable().stackTrace[0]
                    BondLogger.logError("Bond is unreachable", it, "${element.fileName}:${element.lineNumber}")
                })
        )
    }

    /**
     * Has no reachability precheck. The identify call's own outcome marks the device online or
     * offline.
     */
    fun onIdentifyMateClicked() {
        baseLoadingLiveData.value = true

        compositeDisposable.add(
            BondSDK.communication.identify(sidekickID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { baseLoadingLiveData.value = false }
                .subscribe({
                    snackbarMessageLiveData.value = app.getString(R.string.identify_this_mate_message)
                    onSidekickShadowUpdated(sidekickShadow, OnlineStatus.ONLINE)
                }, {
                    onSidekickShadowUpdated(sidekickShadow, OnlineStatus.OFFLINE)
                    val element = Throwable().stackTrace[0]
                    BondLogger.logError("Bond is unreachable", it, "${element.fileName}:${element.lineNumber}")
                    snackbarErrorLiveData.value = app.getString(R.string.action_not_possible_device_offline)
                })
        )
    }

    fun onUserManualClicked(activity: Activity) {
        // The manual link depends only on whether the current shadow is a weather sensor.
        val url = if (sidekickShadow.isWeatherSensor()) {
            "https://docs.vendor.example/weather-sensor/user-manual.pdf"
        } else {
            "https://www.vendor.example/sidekick-manual/"
        }
        // A plain ACTION_VIEW intent, so whichever installed app handles the URI opens it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        BluetoothHelper.clearBluetoothHandler()
        activity.startActivity(intent)
    }

    fun onNameEntered(name: String) {
        baseLoadingLiveData.value = true
        // Compared with the shadow held before the request. When the name is unchanged, the write
        // is skipped but the uniqueness check and re-read still run.
        val shouldChangeShadowName = sidekickShadow.name != name
        // Clearing cancels any sync or edit still pending in compositeDisposable before the rename
        // starts.
        compositeDisposable.clear()
        compositeDisposable.add(
            BondHelper.fetchActiveHomeBondsFromDB()
                .map {
                    // Gathers the names of every other sidekick across the active-home bonds,
                    // trimmed and lowercased. For example, an existing "Kitchen " and an entry of
                    // " kitchen" both become "kitchen", so the entry is rejected.
                    val names = it.map { bondShadow ->
                        bondShadow.sidekicks.values.filter { sidekickSharedShard ->
                            sidekickSharedShard.id != sidekickID
                        }.mapNotNull { sidekickSharedShard -> sidekickSharedShard.name?.lowercase()?.trim() }
                    }.flatten()
                    names.contains(name.lowercase().trim())
                }
                .flatMap {
                    if (it) {
                        // This runs on the io scheduler, so postValue is used instead of setting
                        // value.
                        snackbarErrorLiveData.postValue(app.getString(R.string.sidekick_name_exists))
                        baseLoadingLiveData.postValue(false)
                        // An empty Maybe ends the chain without calling the success handler. The
                        // spinner was already cleared on the line above.
                        Maybe.empty()
                    } else {
                        if (shouldChangeShadowName) {
                            // A Mate is renamed through changeSidekickInfo with its own id in both
                            // id slots. Other sidekicks go through changeSidekickShadowInfo with
                            // the current shadow, and in both cases null fills the location
                            // argument.
                            if (isMate) BondSDK.communication.changeSidekickInfo(sidekickID, sidekickID, name, null)
                            else BondSDK.communication.changeSidekickShadowInfo(sidekickShadow, name, null)
                        } else Maybe.just(true)
                    }
                }
                .flatMap {
                    // Re-reads and syncs the shadow, restricted to the Mate's own id for Mates.
                    // lastOrError keeps the final emission and errors if none arrives.
                    BondHelper.getAndSyncSidekickShadow(sidekickID, false, if (isMate) listOf(sidekickID) else null).lastOrError().toMaybe()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sidekickShadow ->
                    val bondIds = sidekickShadow.bondShadows.map { shadow -> shadow.bondID }
                    AnalyticsHelper.logRenameSidekick(true, bondIds, sidekickID, name)
                    baseLoadingLiveData.value = false
                    onSidekickShadowUpdated(sidekickShadow)
                    // Success is judged by whether the re-read shadow carries the entered name,
                    // not by the write response.
                    if (sidekickShadow.name == name) {
                        AnalyticsHelper.logChangeSidekickShadowName(true, bondIds, sidekickID, name)
                    } else {
                        AnalyticsHelper.logChangeSidekickShadowName(false, bondIds, sidekickID, name)
                        BondLogger.logError(app.getString(R.string.failed_to_update_device_name))
                        snackbarErrorLiveData.value = app.getString(R.string.failed_to_update_device_name)
                    }
                }, {
                    baseLoadingLiveData.value = false
                    // The request produced no fresh shadow, so bond ids for analytics come from
                    // the stored one.
                    val bondIds = sidekickShadow.bondShadows.map { shadow -> shadow.bondID }
                    AnalyticsHelper.logChangeSidekickShadowName(false, bondIds, sidekickID, name)
                    BondLogger.logError(it)
                    snackbarErrorLiveData.value = app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                })
        )
    }

    fun onLocationChosen(location: String) {
        // Captures the shadow as it was when the location was picked, so the write uses that
        // snapshot.
        val sidekickShadow = sidekickShadow
        baseLoadingLiveData.value = true
        compositeDisposable.clear()
        compositeDisposable.add(
            (if (isMate) BondSDK.communication.changeSidekickInfo(sidekickID, sidekickID, null, location)
            else BondSDK.communication.changeSidekickShadowInfo(sidekickShadow, null, location))
                .flatMapSingle {
                    BondHelper.getAndSyncSidekickShadow(sidekickID, false, if (isMate) listOf(sidekickID) else null).lastOrError()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    val bondIds = it.bondShadows.map { shadow -> shadow.bondID }
                    // As with renaming, the outcome is decided by comparing the re-read location
                    // with the requested one.
                    if (it.location == location) {
                        AnalyticsHelper.logChangeSidekickLocation(true, bondIds, sidekickID, location)
                    } else {
                        AnalyticsHelper.logChangeSidekickLocation(false, bondIds, sidekickID, location)
                        BondLogger.logError(app.getString(R.string.failed_to_update_device_location))
                        snackbarErrorLiveData.value = app.getString(R.string.failed_to_update_device_location)
                    }
                    onSidekickShadowUpdated(it)
                }, {
                    val bondIds = this.sidekickShadow.bondShadows.map { it.bondID }
                    AnalyticsHelper.logChangeSidekickLocation(false, bondIds, sidekickID, location)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.failed_to_update_device_location)
                    BondLogger.logError(it)
                    // After a failure the shadow is synced again so the screen shows the device's
                    // actual values.
                    syncShadow()
                })
        )
    }

    fun onRegionSelected(region: ComplianceRegion) {
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondSDK.communication.changeComplianceRegion(sidekickID, region)
                .flatMapSingle { BondHelper.getAndSyncShadow(sidekickID) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    baseLoadingLiveData.value = false
                    // A shadow whose locale or complianceRegion is null counts as a failure.
                    val isSuccess = it.locale?.complianceRegion == region

                    AnalyticsHelper.logChangeComplianceRegion(isSuccess, sidekickID)

                    onSidekickShadowUpdated(sidekickShadow)

                    if (!isSuccess) {
                        BondLogger.logError("Failed to update device region.")
                        snackbarErrorLiveData.value = app.getString(R.string.failed_to_update_device_region)
                    }
                }, {
                    AnalyticsHelper.logChangeComplianceRegion(false, sidekickID)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.failed_to_update_device_region)
                    BondLogger.logError(it)
                })
        )
    }

    fun setMateBrightness(auto: Boolean = false, value: Int? = null) {
        baseLoadingLiveData.value = true
        // Resolves to null when auto is true, otherwise value or 50. For example auto=true gives
        // null, value=30 gives 30, and neither argument gives 50.
        val brightness = if (auto) null else value ?: 50

        compositeDisposable.clear()
        compositeDisposable.add(
            BondSDK.communication.setMateBrightness(sidekickID, brightness).doOnError {
                BondLogger.logError("Failed to update mate brightness", it)
                AnalyticsHelper.logChangeBrightness(false, sidekickID)
                snackbarErrorLiveData.postValue(app.getString(R.string.could_not_communicate_with_your_bond_message))
            }
                .delay(1, TimeUnit.SECONDS)
                .flatMapSingle { BondHelper.getAndSyncSidekickShadow(sidekickID).firstOrError() }
                .doOnError { BondLogger.logError("Failed to get updated sidekickshadow", it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // For auto mode brightness is null, so success means the re-read shadow also
                    // reports null.
                    val isSuccess = it.brightness == brightness
                    AnalyticsHelper.logChangeBrightness(isSuccess, sidekickID)
                    baseLoadingLiveData.value = false
                    onSidekickShadowUpdated(it)

                    if (!isSuccess) {
                        BondLogger.logError(app.getString(R.string.error_changing_brightness))
                        snackbarErrorLiveData.value = app.getString(R.string.error_changing_brightness)
                    }

                }, {
                    // User-facing messages for failures come from the doOnError steps, so this
                    // handler only clears the spinner.
                    baseLoadingLiveData.value = false
                })
        )
    }

    fun removeSidekick(activity: Activity) {
        AnalyticsHelper.logUnlinkBondSidekickTapped(sidekickID)
        // The shadow and its bond ids are captured before any request, so removal and analytics
        // use the same snapshot even if the field changes meanwhile.
        val shadow = sidekickShadow
        compositeDisposable.clear()
        baseLoadingLiveData.value = true
        val bondIds = shadow.bondShadows.map { it.bondID }
        compositeDisposable.add(
            BondHelper.getCachedSidekickShadow(sidekickID)
                .flatMapMaybe {
                    // Mates are removed through removeMate before the shadow removal. Other types
                    // pass straight through with true.
                    if (sidekickShadow.type == SidekickType.MATE) BondHelper.removeMate(sidekickID)
                    else Maybe.just(true)
                }
                .flatMapMaybe {
                    // Removes the snapshot taken at the start, not the shadow just read from
                    // cache.
                    BondSDK.communication.removeSidekickShadow(shadow)
                }
                .flatMapMaybe {
                    // Drops the sidekick's own id from the bonds to re-check. For example, bond
                    // ids [A, S] with S equal to sidekickID re-fetches only A, and [S] alone
                    // yields an empty list, which counts as success.
                    val filteredBondIds = bondIds.filter { bondId -> bondId != sidekickID }
                    if (filteredBondIds.isNotEmpty()) BondHelper.getBondsByID(filteredBondIds)
                    else Maybe.just(emptyList())
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bondShadows ->
                    baseLoadingLiveData.value = false
                    // Removal counts as successful only if none of the re-fetched bonds still
                    // lists sidekickID among its sidekicks.
                    var success = true
                    for (bondShadow in bondShadows) {
                        if (bondShadow.sidekicks.containsKey(sidekickID)) {
                            success = false
                            break
                        }
                    }

                    if (!success) {
                        AnalyticsHelper.logSidekickShadowRemoved(false, sidekickID, bondIds)
                        snackbarErrorLiveData.value = app.getString(R.string.unknown_error)
                    } else {
                        AnalyticsHelper.logSidekickShadowRemoved(true, sidekickID, bondIds)
                        // Returns SIDEKICK_DELETED to the caller and closes the screen.
                        activity.setResult(ResultCodes.SIDEKICK_DELETED)
                        activity.finish()
                    }
                }, {
                    baseLoadingLiveData.value = false
                    AnalyticsHelper.logSidekickShadowRemoved(false, sidekickID, bondIds)
                    snackbarErrorLiveData.value = it.localizedMessage
                    BondLogger.logError(it)
                })
        )

    }

    fun onConvertToSwitchModeSelected(activity: Activity) {
        // Built from the activity's base context and started for a result under
        // RequestCodes.MULTIWAY.
        MultiwaySwitchingModeActivity.buildIntent(activity.baseContext, sidekickID, MultiwayMode.SWITCH).run {
            BluetoothHelper.clearBluetoothHandler()
            activity.startActivityForResult(this, RequestCodes.MULTIWAY)
        }
    }

    /**
     * Mates must answer a version request before the firmware screen opens.
     */
    fun onFirmwareVersionTapped(activity: Activity) = checkCommunicationIfMate {
        FirmwareVersionActivity.buildIntent(activity, sidekickID).run {
            BluetoothHelper.clearBluetoothHandler()
            activity.startActivity(this)
        }
    }

    /**
     * Opens directly, with no reachability check.
     */
    fun onTimeAndLocationTapped(context: Context) {
        context.startActivity(TimeAndLocationActivity.buildIntent(context, sidekickID))
    }

    fun showFccComplianceScreen(context: Context) {
        context.startActivity(FccComplianceActivity.buildIntent(context))
    }

    private fun loadCachedSidekick() {
        // Disposing the earlier load keeps repeated refreshes from running side by side.
        cacheDisposable?.dispose()
        cacheDisposable = BondHelper.getCachedSidekickShadow(sidekickID)
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                sidekickState.syncing = false
                onSidekickShadowUpdated(it)
                // The live observation starts after a cached shadow is shown, and also when the
                // cache is empty, but not after a cache error.
                observeSidekickShadow()
            }, {
                sidekickState.syncing = false
                sidekickDataLiveData.value = sidekickState
                val element = Throwable().stackTrace[0]
                BondLogger.logError("Bond is unreachable", it, "${element.fileName}:${element.lineNumber}")
            }, {
                sidekickState.syncing = false
                sidekickDataLiveData.value = sidekickState
                observeSidekickShadow()
            })
    }

    private fun refreshData() {
        // BLE sidekicks reload from the cache and re-observe, while the rest run a full sync.
        if (isBLE) {
            sidekickState.syncing = true
            sidekickDataLiveData.value = sidekickState
            loadCachedSidekick()
        } else {
            syncShadow()
        }
    }

    private fun syncShadow() {
        sidekickState.syncing = true
        sidekickDataLiveData.value = sidekickState
        // Clearing cancels any pending edit chain, so a refresh overrides an edit still in flight.
        compositeDisposable.clear()
        compositeDisposable.add(
            BondHelper.getAndSyncSidekickShadow(sidekickID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    sidekickShadow = it
                    sidekickState.syncing = false
                    onSidekickShadowUpdated(it)
                }, {
                    sidekickState.syncing = false
                    sidekickDataLiveData.value = sidekickState
                    BondLogger.logError(it)
                    snackbarErrorLiveData.value = app.getString(R.string.unknown_error)
                    // When the sync fails, the screen falls back to the cached shadow and restarts
                    // observation.
                    loadCachedSidekick()
                })
        )
    }

    private fun observeSidekickShadow() {
        observerDisposable?.dispose()
        // For a Mate, only the bond shadow whose id equals the sidekick's own id is accepted. For
        // other sidekicks every bond shadow passes.
        observerDisposable = BondHelper.getAndObserveSidekickShadow(sidekickID, false) { bondShadow: BondShadow ->
            if (isMate) bondShadow.bondID == sidekickID
            else true
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                sidekickState.syncing = false
                // Each emission from the observation marks the device online.
                onSidekickShadowUpdated(it, OnlineStatus.ONLINE)
            }, {
                sidekickState.syncing = false
                // If the observation fails, the last stored shadow is shown with the device marked
                // offline.
                onSidekickShadowUpdated(sidekickShadow, OnlineStatus.OFFLINE)
                BondLogger.logError(it)
            })
    }


    /**
     * Sets onlineStatus only on the bond shadow whose bondID equals sidekickID. When no such entry
     * exists, or the status is null, the statuses are left as received.
     */
    private fun onSidekickShadowUpdated(sidekickShadow: SidekickShadow, onlineStatus: OnlineStatus? = null) {
        onlineStatus?.let {
            sidekickShadow.bondShadows.firstOrNull { shadow -> shadow.bondID == sidekickID }?.onlineStatus = it
        }
        this.sidekickShadow = sidekickShadow
        sidekickState.sidekickShadow = sidekickShadow
        sidekickDataLiveData.value = sidekickState
        // Runs on every update of a firmware-capable shadow, so each update adds another firmware
        // check to compositeDisposable.
        if (sidekickShadow.canUpdateFirmware) {
            checkIfNeedsUpdate()
        }
    }

    private fun checkIfNeedsUpdate() {
        compositeDisposable.add(
            BondSDK.database.fetch(sidekickID)
                .flatMapSingle {
                    // Keeps the fetched record next to its status, so its firmware version can be
                    // stored together with the result.
                    BondHelper.checkIfNeedsUpdate(it, app.baseContext).map { upgradableStatus ->
                        Pair(it, upgradableStatus)
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    sidekickState.upgradableStatus = it.second
                    sidekickState.firmwareVersion = it.first.version?.firmwareVersion
                    sidekickDataLiveData.value = sidekickState
                }, {
                    BondLogger.logError(it)
                })
        )

    }

    /**
     * For non-Mates, onSuccess runs synchronously and at once. For a Mate it runs only after
     * getVersion succeeds. On failure the device is marked offline, an error is shown and
     * onSuccess is never called.
     */
    private fun checkCommunicationIfMate(onSuccess: (() -> Unit)? = null) {
        if (!isMate) {
            onSuccess?.invoke()
            return
        }
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondSDK.communication.getVersion(sidekickID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    onSidekickShadowUpdated(sidekickShadow, OnlineStatus.ONLINE)
                    onSuccess?.invoke()
                }, {
                    baseLoadingLiveData.value = false
                    onSidekickShadowUpdated(sidekickShadow, OnlineStatus.OFFLINE)
                    val element = Throwable().stackTrace[0]
                    BondLogger.logError("Bond is unreachable", it, "${element.fileName}:${element.lineNumber}")
                    snackbarErrorLiveData.value = app.getString(R.string.action_not_possible_device_offline)
                })
        )

    }
}
