/*
 * Backs a device settings screen: it reads the bond and device ids from the launching intent,
 * loads the bond shadow and publishes a DeviceState snapshot through deviceStateLiveData each time
 * the shadow, firmware version or update status changes. User actions either open another
 * activity, keyed by bondID and often deviceID, or send a command through BondSDK.communication.
 * Most commands then re-sync the shadow and compare the synced value with the requested one to
 * decide success. Every stored Rx subscription goes into compositeDisposable, which onPause
 * clears, and most navigation calls onPause first. setupWithIntent must run before any other
 * public method, because the id and shadow fields are lateinit.
 */
package io.brivenia.bondapp.modules.remote.settings

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits.SetLimitsActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports.ConfigureDevicePortsActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports.ConfigureDevicePortsMode
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.selectsubtype.SelectSubtypeActivity
import io.brivenia.bondapp.modules.fcc.FccComplianceActivity
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.modules.multiway.MultiwayMode
import io.brivenia.bondapp.modules.multiway.MultiwaySwitchingModeActivity
import io.brivenia.bondapp.modules.network.networkinfo.NetworkInfoActivity
import io.brivenia.bondapp.modules.pairing.DevicePairingActivity
import io.brivenia.bondapp.modules.pairing.pairingflowselection.PairingFlowSelectionActivity
import io.brivenia.bondapp.modules.remote.editcommands.EditRemoteCommandsActivity
import io.brivenia.bondapp.modules.remote.editcontroller.EditControllerActivity
import io.brivenia.bondapp.modules.remote.firmwareupdate.FirmwareVersionActivity
import io.brivenia.bondapp.modules.remote.fixstate.FixStateActivity
import io.brivenia.bondapp.modules.remote.poweronbehavior.PowerOnBehaviorActivity
import io.brivenia.bondapp.modules.remote.sbb.managefeatures.ManageFeaturesActivity
import io.brivenia.bondapp.modules.remote.sbb.manageremotes.ManageRemotesActivity
import io.brivenia.bondapp.modules.remote.settings.sidekick.manage.ManageSidekicksActivity
import io.brivenia.bondapp.modules.remote.shadeslider.setup.ShadeSliderSetupActivity
import io.brivenia.bondapp.modules.remote.shadeslider.shadenativeslider.ShadeNativeSliderSetupActivity
import io.brivenia.bondapp.modules.removedevice.RemoveBondActivity
import io.brivenia.bondapp.modules.removedevice.RemoveDeviceType
import io.brivenia.bondapp.modules.timeandlocation.TimeAndLocationActivity
import io.brivenia.bondapp.modules.usagehistory.UsageHistoryActivity
import io.brivenia.bondapp.modules.virtualremote.VirtualRemoteControlActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BondStatus
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.fromJsonString
import io.brivenia.bondapp.shared.extensions.forDevice
import io.brivenia.bondapp.shared.extensions.hasPairAction
import io.brivenia.bondapp.shared.extensions.hasUnpairAction
import io.brivenia.bondapp.shared.extensions.hasUnpairSelfAction
import io.brivenia.bondapp.shared.extensions.isTwoWayError
import io.brivenia.bondapp.shared.extensions.nativeSliderScreen
import io.brivenia.bondapp.shared.extensions.pairScreens
import io.brivenia.bondapp.shared.extensions.requiresInAppFccDisclosure
import io.brivenia.bondapp.shared.extensions.rgbColorHex
import io.brivenia.bondapp.shared.extensions.setLimitTypesOrder
import io.brivenia.bondapp.shared.extensions.shouldUnpairOnRemove
import io.brivenia.bondapp.shared.extensions.getSupportedDeviceTransmitter
import io.brivenia.bondapp.shared.extensions.unpairScreens
import io.brivenia.bondapp.shared.extensions.defaultSubtype
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ColorHelper
import io.brivenia.bondapp.shared.helpers.WidgetHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondble.DeviceBleRepository
import io.brivenia.bondcommons.enums.PairScreenType
import io.brivenia.bondcommons.pokos.PairScreen
import io.brivenia.bondcommons.pokos.PairScreenButton
import io.brivenia.bondcommons.pokos.PairingMode
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

/**
 * Most remote calls set bondStatusLiveData to ONLINE on success and UNREACHABLE on failure.
 * Loading, snackbar and close signals come from the BaseViewModel LiveData fields.
 */
class DeviceSettingsViewModel(app: Application) : BaseViewModel(app) {
    private companion object {
        /**
         * The one port id that showConfigureDevicePorts queries with getPort; only that port's
         * current selection is read.
         */
        const val CONFIGURE_PORTS_PORT_ID = "1"
    }

    //region Variables
    var errorMessageLiveData = MutableLiveData<String>()
    /**
     * Set to true after the bond has accepted the removal, whether or not the local database write
     * that follows succeeds.
     */
    var deviceRemovedFromAccount = MutableLiveData<Boolean>()
    /**
     * Set only by removeTapped, when the chosen RemoveDeviceType is not handled by
     * RemoveBondActivity.
     */
    var showRemoveDeviceDialogLiveData = MutableLiveData<Boolean>()
    /**
     * Set when the device's properties mark it as a legacy device; removeTapped then stops before
     * any removal path.
     */
    var showLegacyDeviceRemoveBlockedLiveData = MutableLiveData<Boolean>()
    /**
     * Carries the name to prefill: the name the bond reports, else the shadow's name, else an
     * empty string.
     */
    var showNameDialogWithNameLiveData = MutableLiveData<String>()
    /**
     * Carries the light's current color as a hex code, read live from the device state in
     * onLightColorCodeTapped.
     */
    var showLightCodeDialogLiveData = MutableLiveData<String>()
    /**
     * Always replaced with a new DeviceState built by updateState, never changed in place.
     */
    var deviceStateLiveData = MutableLiveData<DeviceState>()
    var bondStatusLiveData = MutableLiveData<BondStatus>()
    /**
     * Set when the unpair step before removal fails with a two-way error;
     * onRemoveDeviceConfirmed(removeAnyway = true) then skips that step.
     */
    val bidirectionalUnpairFailedLiveData = MutableLiveData<Boolean>()
    /**
     * Reading this, deviceID, bondShadow or deviceShadow before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var bondShadow: BondShadow
    /**
     * Assigned only when shadowUpdated finds deviceID in the shadow; methods such as removeTapped
     * or showEditCommands depend on that having happened.
     */
    private lateinit var deviceShadow: DeviceShadow
    /**
     * isSBB and isFixture come from the bond serial in setupWithIntent; both stay false when
     * BondType.fromSerial returns null.
     */
    private var isSBB = false
    /**
     * True when the shadow's firmware target is "telluride-quad"; such bonds never take the bond
     * firmware version as the device's version.
     */
    private var isMultipleDevicesSBB = false
    private var isFixture = false
    /**
     * Null until known. It is an empty string while a BLE version read is pending or after it
     * fails, and "--" for an SBB whose shadow has no version.
     */
    private var fwVersion: String? = null
    /**
     * Holds UpToDate until the SBB update check in shadowUpdated reports a result.
     */
    private var upgradableStatus: UpgradableStatus = UpgradableStatus.UpToDate
    private var isFirefly = false
    private var requiresFccDisclosure = false
    /**
     * Parsed from the "device_assets_profile" JSON extra; null when the extra is absent. It is
     * forwarded to the pairing and shade flows.
     */
    private var deviceAssetsProfile: DeviceAssetsProfile? = null
    //endregion

    fun setupWithIntent(intent: Intent?, context: Context) {
        // A missing intent or bond_id extra is logged and the method returns with every later
        // field unset.
        intent?.getStringExtra("bond_id")?.run {
            bondID = this
            // fromSerial can return null, and then both flags stay false.
            val type = BondType.fromSerial(this)
            isSBB = type?.isSBB ?: false
            isFixture = type?.isTransformer ?: false
        } ?: run {
            // stackTrace[0] is the frame of this method, so the reported location points at the
            // line where the Throwable is created.
            val errorLine = Throwable().stackTrace[0]
            val location = "${errorLine.fileName}:${errorLine.lineNumber}"
            BondLogger.reportError("bondID is null onCreate!!", LoggerFakeException("bondID is null onCreate!!"), location)
            return
        }

        // A missing device_id is logged and also asks the screen to close.
        deviceID = intent?.getStringExtra("device_id") ?: run {
            val errorLine = Throwable().stackTrace[0]
            val location = "${errorLine.fileName}:${errorLine.lineNumber}"
            BondLogger.reportError("deviceID is null onCreate!!", LoggerFakeException("deviceID is null onCreate!!"), location)
            closeScreenLiveData.value = true
            return
        }

        this.deviceAssetsProfile = intent?.getStringExtra("device_assets_profile")?.let { DeviceAssetsProfile.fromJsonString(it) }

        // Only the initial load; success goes through shadowUpdated like every later shadow, and
        // failure is only logged, with no message shown.
        loadBondShadowFromDB(bondID, {
            shadowUpdated(it, context)
        }, {
            BondLogger.logError(it)
        })
    }

    /**
     * Marks the bond as SYNCING, then observes the shadow. Every emission replaces bondShadow and
     * rebuilds state, so the screen follows later changes until onPause clears the subscription.
     */
    private fun syncBondShadow(context: Context) {
        bondStatusLiveData.value = BondStatus.SYNCING
        BondHelper.getAndObserveShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .subscribe({
                bondShadow = it
                shadowUpdated(bondShadow, context)
            }, {
                BondLogger.logError(it)
                // The snackbar is skipped while a loading indicator is showing. Callers such as
                // onNameEntered clear loading before calling here, so their failures still
                // surface.
                if (baseLoadingLiveData.value != true) {
                    val errorMessage = it.bondErrorDescriptionOrNull
                            ?: app.getString(R.string.error_communicating_with_device)
                    snackbarErrorLiveData.value = errorMessage
                }
            }).let {
                compositeDisposable.add(it)
            }
    }

    /**
     * Public entry that restarts the observing sync, for example after onPause has disposed the
     * previous one.
     */
    fun refreshData(context: Context) = syncBondShadow(context)

    fun onPause() {
        // clear disposes every pending subscription but keeps the CompositeDisposable usable, so
        // later calls can add new work to it.
        compositeDisposable.clear()
    }

    //region private functions
    private fun shadowUpdated(shadow: BondShadow, context: Context) {
        bondShadow = shadow
        bondShadow.devices[deviceID]?.let {
            deviceShadow = it

            // The bond type is resolved from the bond id and the device's motorID, so a motor
            // device can resolve to a different type than the bond serial alone.
            val type = BondType.forDevice(bondID, deviceShadow.properties?.motorID)
            isFirefly = type?.isFirefly == true
            // The FCC disclosure applies only to types that need it in app and are not a bridge or
            // transformer.
            requiresFccDisclosure = type != null && type.requiresInAppFccDisclosure && !type.isBondBridgeOrTransformer
            isMultipleDevicesSBB = shadow.version?.firmwareTarget == "telluride-quad"
            // Devices with a motorID clear the version to an empty string and read it over BLE.
            // Others take the bond version only on single-device SBBs, and in every other case
            // keep their previous fwVersion.
            deviceShadow.properties?.motorID?.let { motorId ->
                fwVersion = ""
                getBleFwVersion(motorId)
            } ?: run {
                if (isSBB && !isMultipleDevicesSBB) {
                    fwVersion = shadow.version?.firmwareVersion ?: "--"
                }
            }
        } ?: run {
            // The device is no longer in the shadow, for example after it was removed elsewhere.
            // The screen reports no devices and closes, and state is not published.
            val error = "Device not found in shadow! DeviceID: $deviceID, BondID: $bondID"
            val errorLine = Throwable().stackTrace[0]
            val location = "${errorLine.fileName}:${errorLine.lineNumber}"
            BondLogger.reportError(error, LoggerFakeException(error), location)
            errorMessageLiveData.value = app.getString(R.string.no_devices_found_message)
            closeScreenLiveData.value = true
            return
        }
        // State is published at once with the current upgradableStatus; the update check below
        // publishes again from doFinally when it ends, success or failure.
        updateState()
        if (isSBB) {
            // Each SBB shadow update, including every emission from syncBondShadow, starts another
            // update check.
            val checkUpdateSubscription = BondHelper.checkIfNeedsUpdate(shadow, context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { updateState() }
                .subscribe({ upgradableStatus = it }, {
                    BondLogger.logError(it)
                    snackbarErrorLiveData.value = app.getString(R.string.error_check_update)
                })
            compositeDisposable.add(checkUpdateSubscription)
        }
    }

    /**
     * The parameter named bondID receives the motor id from shadowUpdated and hides the field of
     * the same name inside this method.
     */
    private fun getBleFwVersion(bondID: String) {
        DeviceBleRepository.instance.startBluetooth(app.applicationContext)
        // Reads the cached shadow for the motor id. Its firmwareVersion becomes the device
        // version, and an empty string is kept when the version is absent or the read fails.
        val bleVersionSubscription = BondHelper.getCachedBondShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { updateState() }
            .subscribe({ shadow ->
                fwVersion = shadow.version?.firmwareVersion ?: ""
            }, {
                fwVersion = ""
                BondLogger.logError(it)
            })
        compositeDisposable.add(bleVersionSubscription)
    }

    /**
     * Bundles every current flag with the shadow into one immutable snapshot for the view.
     */
    private fun updateState() {
        deviceStateLiveData.value = DeviceState(bondShadow, deviceID, upgradableStatus, deviceAssetsProfile,
                                                isSBB, isMultipleDevicesSBB, isFixture, fwVersion, isFirefly, requiresFccDisclosure)
    }

    /**
     * First step of removal for devices that should unpair. Success chains straight into
     * removeDevice, so the loading indicator set by onRemoveDeviceConfirmed stays on until the
     * whole chain ends.
     */
    private fun unpairBeforeRemoving() {
        BondSDK.communication
            .executeAction(bondID, deviceID, DeviceActionType.UNPAIR_SELF.value, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .subscribe({
                AnalyticsHelper.logUnpairDevice(true)
                removeDevice()
            }, {
                AnalyticsHelper.logUnpairDevice(false)
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                // Two-way errors get a dedicated signal so the UI can offer removal without
                // unpairing; any other error shows its description or a generic message.
                if (it.isTwoWayError()) {
                    bidirectionalUnpairFailedLiveData.value = true
                } else {
                    val errorMessage = it.bondErrorDescriptionOrNull
                        ?: app.getString(R.string.error_communicating_with_device)
                    errorMessageLiveData.value = errorMessage
                }
            }).let { compositeDisposable.add(it) }
    }

    /**
     * Asks the bond to forget the device, then removes it from the local copy on success. Loading
     * is cleared only at the end of the chain or on failure.
     */
    private fun removeDevice() {

        BondSDK.communication
            .removeDevice(bondID = bondID, deviceID = deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .subscribe({
                AnalyticsHelper.logRemoveDevice(true, deviceID, bondID)
                deleteDeviceFromDatabase(deviceID)
            }, {
                AnalyticsHelper.logRemoveDevice(false, deviceID, bondID)
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                errorMessageLiveData.value = app.getString(R.string.failed_to_remove_device)
            }).let { compositeDisposable.add(it) }
    }

    /**
     * The device is dropped from the in-memory shadow before the shadow is saved, so bondShadow no
     * longer lists it whatever the write result.
     */
    private fun deleteDeviceFromDatabase(deviceID: String) {
        bondShadow.removeDevice(deviceID)
        BondSDK.database.insertOrUpdate(bondShadow).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            baseLoadingLiveData.value = false
            deviceRemovedFromAccount.value = true
            BondLogger.logDebug("Device removed from DB: $deviceID")
            WidgetHelper.updateAllWidgets(app)
        }, {
            // The bond already accepted the removal, so a failed local write still reports the
            // device as removed and refreshes widgets.
            baseLoadingLiveData.value = false
            deviceRemovedFromAccount.value = true
            BondLogger.logError(it)
            WidgetHelper.updateAllWidgets(app)
        }).let {
            compositeDisposable.add(it)
        }
    }
    //endregion

    //region Public Functions

    fun showFirmwareVersion(context: Context) {
        // Devices with a motorID open firmware details for that motor right away, after a
        // fire-and-forget wake command; no sync or loading takes place on this path.
        deviceShadow.properties?.motorID?.let {
            fireSyncStatusWake()
            context.startActivity(FirmwareVersionActivity.buildIntent(context, it))
            return
        }

        // Other devices sync the bond shadow first and open firmware details for the bond once the
        // fresh shadow has been applied.
        val disposable = BondHelper.getAndSyncShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }.subscribe({ shadow ->
                shadowUpdated(shadow, context)
                val intent = FirmwareVersionActivity.buildIntent(context, bondID)
                // onPause here disposes anything shadowUpdated just started, such as the SBB
                // update check, before the next screen opens.
                onPause()
                context.startActivity(intent)
                baseLoadingLiveData.value = false
            }, {
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.bond_unreachable_message)
                BondLogger.logError("Bond is unreachable", it, "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}")
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Fire-and-forget wake: the subscription is not added to compositeDisposable, so onPause does
     * not cancel it, and either outcome is only logged.
     */
    private fun fireSyncStatusWake() {
        BondSDK.communication
            .executeAction(bondID, deviceID, DeviceActionType.SYNC_STATUS.value, null)
            .subscribeOn(Schedulers.io())
            .subscribe({ BondLogger.logDebug("[SyncStatus wake] $deviceID acknowledged") },
                { BondLogger.logDebug("[SyncStatus wake] $deviceID ignored: ${it.message}") })
    }

    /**
     * Like the other plain navigation methods below, it clears pending work through onPause, then
     * opens the screen for this bond.
     */
    fun onTimeAndLocationTapped(context: Context) {
        val intent = TimeAndLocationActivity.buildIntent(context, bondID)
        onPause()
        context.startActivity(intent)
    }

    fun showFccComplianceScreen(context: Context) {
        val intent = FccComplianceActivity.buildIntent(context)
        onPause()
        context.startActivity(intent)
    }

    fun showEditCommands(context: Context) {
        // A device with no type cannot open command editing, because the type is passed to the
        // next screen; the user gets a generic communication error instead.
        val type = deviceShadow.type ?: run {

            snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
            return
        }

        val intent = EditRemoteCommandsActivity.buildIntent(context = context, bondID = bondID, deviceID = deviceID, deviceType = type)
        onPause()
        context.startActivity(intent)
    }

    fun showEditController(context: Context) {
        val intent = EditControllerActivity.buildIntent(context, bondID, deviceID)
        onPause()
        context.startActivity(intent)
    }

    /**
     * newValue is sent as the SET_PRESET argument. Loading is shown from subscription until the
     * action ends, whatever its result.
     */
    fun onSetPresetTo(newValue: Int) {
        BondSDK.communication
            .executeAction(bondID, deviceID, DeviceActionType.SET_PRESET.value, newValue)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { baseLoadingLiveData.value = true }
            .doFinally { baseLoadingLiveData.value = false }
            .subscribe({
                snackbarMessageLiveData.value = app.getString(R.string.set_preset_success)
            }, {
                BondLogger.logError(it)
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            }).let { compositeDisposable.add(it) }
    }

    fun showManageRemotes(context: Context) {
        val intent = ManageRemotesActivity.buildIntent(context, bondID)
        onPause()
        context.startActivity(intent)
    }

    fun showManageSidekicks(context: Context) {
        val intent = ManageSidekicksActivity.buildIntent(context, bondID, deviceID)
        onPause()
        context.startActivity(intent)
    }

    fun showManageFeatures(context: Context) {
        val intent = ManageFeaturesActivity.buildIntent(context, bondID, deviceID)
        onPause()
        context.startActivity(intent)
    }

    /**
     * No shadow re-sync follows the direction change; the user only sees a success or error
     * snackbar.
     */
    fun onReverseDirectionTapped() {
        baseLoadingLiveData.value = true
        BondSDK.communication.executeAction(bondID, deviceID, DeviceActionType.MOTOR_DIRECTION.value, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                snackbarMessageLiveData.value = app.getString(R.string.reverse_direction_success)
            }, {
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = app.getString(R.string.reverse_direction_error)
            }).let { compositeDisposable.add(it) }
    }

    /**
     * Rejects names already used by another device in any active home bond, then renames on the
     * bond, re-syncs and checks the synced name. Example: " Kitchen " clashes with an existing
     * "kitchen" after lowercasing and trimming, but never with this device's own current name.
     */
    fun onNameEntered(name: String, context: Context) {
        baseLoadingLiveData.value = true
        BondHelper.fetchActiveHomeBondsFromDB()
            // Whether another device already uses this name (case and surrounding spaces ignored)
            .map { bonds ->
                bonds.asSequence()
                    .map { it.devices.values }
                    .flatten()
                    .filterNot { it.bondId == bondID && it.id == deviceID }
                    .mapNotNull { it.name?.lowercase()?.trim() }
                    .contains(name.lowercase().trim())
            }
            .flatMap { isDuplicate ->
                if (isDuplicate) {
                    // This runs on the io thread, before observeOn, so postValue is required. The
                    // Maybe error that follows sends the chain to the failure branch, which also
                    // re-syncs.
                    val error = app.getString(R.string.device_name_exists)
                    snackbarErrorLiveData.postValue(error)
                    Maybe.error<Boolean>(Throwable(error))
                } else {
                    BondSDK.communication.changeDeviceInfo(bondID, deviceID, name, null)
                        .doOnSuccess {
                            bondStatusLiveData.postValue(BondStatus.ONLINE)
                        }
                        .doOnError {
                            // Failures post their own message here; the subscriber's error branch
                            // then triggers syncBondShadow, which may add a snackbar.
                            BondLogger.logError(it)
                            errorMessageLiveData.postValue(app.getString(R.string.failed_to_update_device_name))
                            bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
                        }
                }
            }
            .flatMapSingle {
                BondHelper.getAndSyncShadow(bondID)
                    .doOnSuccess {
                        bondStatusLiveData.postValue(BondStatus.ONLINE)
                    }
                    .doOnError {
                        bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
                    }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                this.bondShadow = it
                // Success requires an exact match with the entered text, with no trimming or case
                // folding, unlike the duplicate check above.
                if (bondShadow.devices[deviceID]?.name == name) {
                    AnalyticsHelper.logChangeName(true, deviceID, bondID)
                } else {
                    AnalyticsHelper.logChangeName(false, deviceID, bondID)
                    val message = app.getString(R.string.failed_to_update_device_name)
                    BondLogger.logError(message)
                    errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_name)
                }
                shadowUpdated(it, context)
            }, {
                AnalyticsHelper.logChangeName(false, deviceID, bondID)
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                syncBondShadow(context) // We show the error dialog in syncBondShadow()
            }).let { compositeDisposable.add(it) }
    }


    /**
     * Only "#" plus exactly six hex digits is accepted. "#FF8000" passes, while "FF8000" or "#F80"
     * goes straight to invalid_color_code with no remote call.
     */
    fun onLightColorCodeEntered(colorCode: String, context: Context) {

        if (colorCode.matches("#[0-9a-fA-F]{6}".toRegex())) {
            baseLoadingLiveData.value = true
            // Color.red, green and blue pull the 0 to 255 channels from the parsed int; "#FF8000"
            // becomes r=255, g=128, b=0 in the SET_RGB payload.
            val color = Color.parseColor(colorCode)
            val data = hashMapOf(
                "r" to Color.red(color),
                "g" to Color.green(color),
                "b" to Color.blue(color)
            )
            BondSDK.communication.executeAction(bondID, deviceID, DeviceActionType.SET_RGB.value, data)
                .flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    bondStatusLiveData.postValue(BondStatus.ONLINE)
                }
                .doOnError {
                    bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
                }
                .subscribe({
                    baseLoadingLiveData.value = false
                    // A plain string comparison, so the synced rgbColorHex must match the typed
                    // code exactly, letter case included, for the change to count as a success.
                    if (it.devices[deviceID]?.rgbColorHex == colorCode) {
                        AnalyticsHelper.logChangeLightColor(true, deviceID, bondID)
                    } else {
                        AnalyticsHelper.logChangeLightColor(false, deviceID, bondID)
                        val message = app.getString(R.string.failed_to_update_device_color)
                        BondLogger.logError(message)

                        errorMessageLiveData.value = message
                    }
                    shadowUpdated(it, context)
                }, {

                    AnalyticsHelper.logChangeLightColor(false, deviceID, bondID)
                    baseLoadingLiveData.value = false
                    // This sets its own error message, and syncBondShadow may then also show a
                    // snackbar when the bond is unreachable.
                    errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_color)
                    BondLogger.logError(it)
                    syncBondShadow(context) // We show the error dialog in syncBondShadow()
                }).let { compositeDisposable.add(it) }
        } else {
            errorMessageLiveData.value = app.getString(R.string.invalid_color_code)
        }
    }

    fun onLocationChosen(location: String, context: Context) {
        baseLoadingLiveData.value = true
        // Passing null for the name changes only the location, the reverse of onNameEntered, which
        // passes a null location.
        BondSDK.communication.changeDeviceInfo(bondID, deviceID, null, location).flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .subscribe({
                baseLoadingLiveData.value = false
                // The change counts as a success only when the freshly synced shadow reports
                // exactly the chosen location.
                if (it.devices[deviceID]?.location == location) {
                    AnalyticsHelper.logChangeLocation(true, deviceID, bondID)
                } else {
                    AnalyticsHelper.logChangeLocation(false, deviceID, bondID)
                    val message = app.getString(R.string.failed_to_update_device_location)
                    BondLogger.logError(message)
                    errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_location)
                }

                shadowUpdated(it, context)
            }, {
                AnalyticsHelper.logChangeLocation(false, deviceID, bondID)
                baseLoadingLiveData.value = false
                errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_location)
                BondLogger.logError(it)
                //We show the error dialog in syncBondShadow()
                syncBondShadow(context)
            }).let { compositeDisposable.add(it) }
    }

    /**
     * Reads the name live from the bond instead of trusting the cached shadow; on failure no
     * dialog opens.
     */
    fun onNameFieldClicked() {
        baseLoadingLiveData.value = true
        BondSDK.communication.getDeviceBasicInfo(bondID, deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .subscribe({
                baseLoadingLiveData.value = false
                showNameDialogWithNameLiveData.value = it.name ?: (deviceShadow.name ?: "")
            }, {
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.bond_unreachable_message)
                BondLogger.logError("Bond is unreachable", it, "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}")
            }).let { compositeDisposable.add(it) }
    }


    /**
     * Like onNameFieldClicked, but opens the location picker for a result, preselecting the bond's
     * current location or, when the bond reports none, the shadow's.
     */
    fun onLocationFieldClicked(activity: Activity) {
        baseLoadingLiveData.value = true
        BondSDK.communication.getDeviceBasicInfo(bondID, deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .subscribe({
                baseLoadingLiveData.value = false
                val intent = LocationSelectorActivity.buildIntent(activity, it?.location
                    ?: deviceShadow.location)
                onPause()
                activity.startActivityForResult(intent, RequestCodes.SELECT_LOCATION)
            }, {
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.bond_unreachable_message)
                BondLogger.logError("Bond is unreachable", it, "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}")
            }).let { compositeDisposable.add(it) }

    }


    fun onNetworkInfoTapped(context: Context) {
        val intent = NetworkInfoActivity.buildIntent(context, bondID)
        onPause()
        context.startActivity(intent)
    }

    /**
     * Picks the removal path. SBB serials map to SBB, devices whose branding profile is "SOMFY"
     * map to SOMFY_SHADE, and all others map to DEVICE. RemoveDeviceType.isBond() then decides
     * between RemoveBondActivity and the in-screen confirm dialog.
     */
    fun removeTapped(activity: Activity) {
        if (deviceShadow.properties?.isLegacyDevice == true) {
            showLegacyDeviceRemoveBlockedLiveData.value = true
            return
        }

        val type = when {
            BondType.fromSerial(bondID)?.isSBB == true -> RemoveDeviceType.SBB
            bondShadow.devices[deviceID]?.properties?.brandingProfile == "SOMFY" -> RemoveDeviceType.SOMFY_SHADE
            else -> RemoveDeviceType.DEVICE
        }

        if (type.isBond()) {
            val intent = RemoveBondActivity.buildIntent(
                activity,
                bondID,
                type
            )
            onPause()
            activity.startActivityForResult(intent, RequestCodes.REMOVE_DEVICE)
        } else {
            showRemoveDeviceDialogLiveData.value = true
        }
    }

    /**
     * Loading stays on until removeDevice or the unpair step finishes. removeAnyway = true skips
     * unpairing even for devices whose shouldUnpairOnRemove holds.
     */
    fun onRemoveDeviceConfirmed(removeAnyway: Boolean = false) {
        baseLoadingLiveData.value = true
        if (!removeAnyway && deviceShadow.shouldUnpairOnRemove) {
            unpairBeforeRemoving()
        } else {
            removeDevice()
        }
    }


    /**
     * Sets the trust property on the bond, then re-syncs to reflect it. On failure it first
     * republishes state from the unchanged shadow, so the view shows the stored value again, then
     * shows the error and re-syncs.
     */
    fun onTrustTrackedStateChanged(checked: Boolean, context: Context) {

        BondSDK.communication.updateDeviceProperty(
            bondID, deviceID,
            DeviceProperties.Keys.TRUST_STATE.key, checked
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .subscribe({
                AnalyticsHelper.logChangeTrustState(true, deviceID, bondID)
                syncBondShadow(context)
            }, {
                AnalyticsHelper.logChangeTrustState(false, deviceID, bondID)
                shadowUpdated(bondShadow, context)
                val errorMessage = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.error_communicating_with_device)
                snackbarErrorLiveData.value = errorMessage
                syncBondShadow(context)
            })
            .let { compositeDisposable.add(it) }
    }

    /**
     * Returns silently when the device is gone from the shadow. Transmitters with pair or unpair
     * flows for the requested mode go to the flow selection screen; everything else uses the
     * device's own pairing screens.
     */
    fun pairUnpairDeviceTapped(context: Context, mode: PairingMode) {
        val shadow = bondShadow.devices[deviceID] ?: return
        val supportedDeviceTransmitter = shadow.getSupportedDeviceTransmitter()
        val deviceAddFlowData = DeviceAddFlowData(bondID, deviceID, deviceType = shadow.type, deviceAssetsProfile = deviceAssetsProfile,
            supportedDeviceTransmitter = supportedDeviceTransmitter)

        val intent = if (
            (mode.isPair && supportedDeviceTransmitter?.pairFlows != null) ||
            (mode.isUnpair && (supportedDeviceTransmitter?.unpairFlows != null))
        ) PairingFlowSelectionActivity.buildIntent(context, deviceAddFlowData, closeFlowOnBack = false, isSetupFlow = false, mode = mode)
        else buildRegularPairFlowIntent(context, mode, shadow, deviceAddFlowData)

        onPause()
        context.startActivity(intent)
    }

    /**
     * Unpair mode prefers the unpair screens and falls back to the pair screens when they are
     * null. The screen with the lowest order value opens first.
     */
    private fun buildRegularPairFlowIntent(context: Context, mode: PairingMode, device: DeviceShadow,
                                           flowData: DeviceAddFlowData): Intent {
        val screen = (if (mode.isUnpair) device.unpairScreens else null) ?: device.pairScreens
        screen?.minByOrNull { it.order }?.let {
            return DevicePairingActivity.buildIntent(context, flowData, false, it, false, mode)
        }
        // With no screens at all, a generic action-button screen is built in place, offering only
        // the pair actions the device supports.
        val fake = PairScreen().apply {
            screenType = PairScreenType.ACTION_BUTTONS
            text = app.getString(R.string.unknown_technology_message)
            actionButtons = buildActionButtons(device)
            question = app.getString(R.string.unknown_technology_question)
            positiveAnswer = app.getString(R.string.yes)
        }
        return DevicePairingActivity.buildIntent(context, flowData, false, fake, false, mode)
    }

    /**
     * Each button keeps a fixed order (pair 0, unpair 1, unpair self 2) whichever are present, so
     * a device with only unpair self gets one button with order 2. A device with none gets an
     * empty list.
     */
    private fun buildActionButtons(device: DeviceShadow): MutableList<PairScreenButton> = mutableListOf<PairScreenButton>().apply {
        if (device.hasPairAction) add(PairScreenButton().apply {
            order = 0
            buttonLabel = app.getString(R.string.pair)
            buttonAction = DeviceActionType.PAIR.value
            buttonIcon = "refresh"
        })
        if (device.hasUnpairAction) add(PairScreenButton().apply {
            order = 1
            buttonLabel = app.getString(R.string.unpair)
            buttonAction = DeviceActionType.UNPAIR.value
            buttonIcon = "refresh"
        })
        if (device.hasUnpairSelfAction) add(PairScreenButton().apply {
            order = 2
            buttonLabel = app.getString(R.string.unpair_self)
            buttonAction = DeviceActionType.UNPAIR_SELF.value
            buttonIcon = "refresh"
        })
    }

    fun onRemoteControlTapped(context: Context) {
        val intent = VirtualRemoteControlActivity.buildIntent(context, bondID, deviceID)
        onPause()
        context.startActivity(intent)
    }

    fun onFixStateTapped(context: Context) {
        val intent = FixStateActivity.buildIntent(context, bondID, deviceID)
        onPause()
        context.startActivity(intent)
    }

    fun showUsageHistory(context: Context) {
        val intent = UsageHistoryActivity.buildIntent(context, bondID, deviceID)
        onPause()
        context.startActivity(intent)
    }

    /**
     * Reads the light's live state and shows its "rgb" value as a hex code. A missing or
     * unparsable rgb object gives a generic error instead of the dialog.
     */
    fun onLightColorCodeTapped() {
        baseLoadingLiveData.value = true
        BondSDK.communication.getDeviceState(bondID, deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .subscribe({
                baseLoadingLiveData.value = false
                ColorHelper.fromJson(it.getAsJsonObject("rgb"))?.let { color ->
                    showLightCodeDialogLiveData.value = ColorHelper.asHexCode(color)
                } ?: run {
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }
            }, {
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.bond_unreachable_message)
                BondLogger.logError("Bond is unreachable", it, "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}")
            }).let { compositeDisposable.add(it) }
    }

    /**
     * The flow data always says SHADES, whatever type the device actually has.
     */
    fun showCalibrateShades(context: Context) {
        val deviceAddFlowData = DeviceAddFlowData(
            bondID = bondID, deviceID = deviceID, deviceType = DeviceType.SHADES,
            deviceAssetsProfile = deviceAssetsProfile
        )
        val intent = ShadeSliderSetupActivity.buildIntent(context, deviceAddFlowData)
        onPause()
        context.startActivity(intent)
    }

    /**
     * The limit flow starts at the first entry of setLimitTypesOrder; first() throws
     * NoSuchElementException if that list is empty.
     */
    fun onAdjustShadeLimitsTapped(context: Context) {
        val deviceAddFlowData = DeviceAddFlowData(
            bondID = bondID, deviceID = deviceID, deviceType = DeviceType.SHADES,
            deviceAssetsProfile = deviceAssetsProfile
        )

        // Start with the first limit type in the device's limit order
        val startingLimitType = deviceShadow.setLimitTypesOrder.first()
        val intent = SetLimitsActivity.buildIntent(context, deviceAddFlowData, startingLimitType)

        onPause()
        context.startActivity(intent)
    }

    fun showEnableShadeSlider(context: Context) {
        val deviceAddFlowData = DeviceAddFlowData(
            bondID = bondID, deviceID = deviceID, deviceType = DeviceType.SHADES,
            deviceAssetsProfile = deviceAssetsProfile
        )
        // The native slider screen from the device shadow is handed to the setup flow; it may be
        // null.
        val intent = ShadeNativeSliderSetupActivity.buildIntent(context, deviceAddFlowData, deviceShadow.nativeSliderScreen)
        onPause()
        context.startActivity(intent)
    }

    fun showPowerOnBehavior(context: Context) {
        val intent = PowerOnBehaviorActivity.buildIntent(context, bondID)
        onPause()
        context.startActivity(intent)
    }

    fun showConfigureDevicePorts(context: Context) {
        baseLoadingLiveData.value = true

        // getPort yields a Maybe. A missing port becomes an empty list, so only an error, not
        // absence, can fail this request.
        val portRequest = BondSDK.communication.getPort(bondID, CONFIGURE_PORTS_PORT_ID).map { listOf(it) }.toSingle(emptyList())
        // The mode comes from the bond id. PIXEL needs both the port metadata and the port, and
        // fails if the metadata call fails.
        val singleInjection = when (ConfigureDevicePortsMode.from(bondID)) {
            ConfigureDevicePortsMode.PIXEL -> Single.zip(
                BondSDK.communication.getPortsMeta(bondID),
                portRequest
            ) { meta, ports ->
                ConfigurePortsInjection(
                    advertisedIds = meta.pixelProto?.let { ArrayList(it) },
                    orderMap = meta.pixelOrder?.let { HashMap(it) },
                    currentSelection = ports.firstOrNull()?.pixelProtocol,
                    firmwareVersion = null
                )
            }
            // AURA turns metadata and version failures into empty lists, so only the port request
            // can fail the zip. The current selection is used only when the port's class matches
            // the expected AURA class.
            ConfigureDevicePortsMode.AURA -> Single.zip(
                BondSDK.communication.getPortsMeta(bondID).map { listOf(it) }.onErrorReturnItem(emptyList()),
                portRequest,
                BondSDK.communication.getVersion(bondID).map { listOf(it) }.toSingle(emptyList()).onErrorReturnItem(emptyList())
            ) { meta, ports, versions ->
                ConfigurePortsInjection(
                    advertisedIds = meta.firstOrNull()?.auraMode?.let { ArrayList(it) },
                    orderMap = null,
                    currentSelection = ports.firstOrNull()?.let { selected ->
                        selected.auraMode.takeIf { selected.portClass == ConfigureDevicePortsMode.AURA.expectedPortClass }
                    },
                    firmwareVersion = versions.firstOrNull()?.firmwareVersion
                )
            }
        }

        // Loading is cleared in doFinally, so it ends on success and on failure before the next
        // screen opens or the error shows.
        singleInjection
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .doFinally { baseLoadingLiveData.value = false }
            .subscribe({ injection ->
                val intent = ConfigureDevicePortsActivity.buildIntent(
                    context = context,
                    bondID = bondID,
                    advertisedIds = injection.advertisedIds,
                    orderMap = injection.orderMap,
                    currentSelection = injection.currentSelection,
                    firmwareVersion = injection.firmwareVersion
                )
                onPause()
                context.startActivity(intent)
            }, {
                val errorMessage = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.bond_unreachable_message)
                snackbarErrorLiveData.value = errorMessage
                val line = Throwable().stackTrace[0]
                BondLogger.logError("Bond is unreachable", it, "${line.fileName}:${line.lineNumber}")
            })
            .let { compositeDisposable.add(it) }
    }

    /**
     * Holds the zipped results in the mutable collection types that
     * ConfigureDevicePortsActivity.buildIntent takes.
     */
    private data class ConfigurePortsInjection(
        val advertisedIds: ArrayList<String>?,
        val orderMap: HashMap<String, String>?,
        val currentSelection: String?,
        val firmwareVersion: String?
    )
    /**
     * Opens the multiway screen in KEYPAD mode for a result; the intent is built with the
     * activity's baseContext.
     */
    fun onConvertToKeypadModeSelected(activity: Activity) {
        val intent = MultiwaySwitchingModeActivity.buildIntent(activity.baseContext, bondID, MultiwayMode.KEYPAD)
        onPause()
        activity.startActivityForResult(intent, RequestCodes.MULTIWAY)
    }

    //endregion

    fun onRegionSelected(region: ComplianceRegion, context: Context) {
        // Changes the compliance region and re-syncs. Success means the synced locale reports the
        // chosen region, and state is republished in either case.
        baseLoadingLiveData.value = true

        BondSDK.communication.changeComplianceRegion(bondID, region)
            .flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                bondStatusLiveData.postValue(BondStatus.ONLINE)
            }
            .doOnError {
                bondStatusLiveData.postValue(BondStatus.UNREACHABLE)
            }
            .subscribe({
                baseLoadingLiveData.value = false
                val success = it.locale?.complianceRegion == region
                AnalyticsHelper.logChangeComplianceRegion(success, bondID)
                shadowUpdated(it, context)

                if (!success) {
                    val message = "Failed to update device region."
                    BondLogger.logError(message)
                    errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_region)
                }
            }, {
                AnalyticsHelper.logChangeComplianceRegion(false, bondID)
                baseLoadingLiveData.value = false
                errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_region)
                BondLogger.logError(it)
            }).let { compositeDisposable.add(it) }
    }

    /**
     * A device without a type is treated as SHADES with a ROLLER_SHADE default subtype; the
     * current subtype is passed through for preselection.
     */
    fun onDeviceSubtypeTapped(activity: Activity) {
        val currentDeviceType = deviceShadow.type ?: DeviceType.SHADES
        val defaultSubtype = deviceShadow.defaultSubtype ?: DeviceSubtype.ROLLER_SHADE
        SelectSubtypeActivity.buildIntent(activity, currentDeviceType, defaultSubtype, deviceShadow.subtype).also {
            onPause()
            activity.startActivityForResult(it, RequestCodes.SELECT_SUBTYPE)
        }
    }

    /**
     * The subtype counts as set only when the synced shadow shows it. On a mismatch state is not
     * republished and only a generic error appears, and no bond status update is made on any path.
     */
    fun subtypeSelected(context: Context, subtype: DeviceSubtype) {
        baseLoadingLiveData.value = true

        BondSDK.communication.setDeviceSubtype(bondID, deviceID, subtype.value)
            .subscribeOn(Schedulers.io())
            .flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                val success = it.devices[deviceID]?.subtype == subtype
                AnalyticsHelper.logSetDeviceSubtype(success, deviceID, bondID, subtype)
                if (success) {
                    shadowUpdated(it, context)
                } else {
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    BondLogger.logError("Subtype was updated but synced shadow has different value")
                }
            }, {
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                BondLogger.logError(it)
            }).let { compositeDisposable.add(it) }
    }
}
