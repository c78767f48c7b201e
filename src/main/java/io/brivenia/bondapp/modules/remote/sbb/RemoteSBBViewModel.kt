/*
 * Runs the remote-control screen for one device on one Bond. setupWithIntent reads the device and
 * bond IDs and starts loading the stored shadow and the assets profile. onResume subscribes to
 * live shadow updates, and each shadow passes through onBondShadowUpdated, which rebuilds the
 * controls or refreshes only their state. User events funnel into executeAction, which sends the
 * command, sets a loading flag and then re-reads the device state. setupWithIntent must run first
 * because bondID is lateinit, and onPause clears compositeDisposable, which cancels every pending
 * request including in-flight actions.
 */
package io.brivenia.bondapp.modules.remote.sbb

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButtonSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorTemperatureSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.remote.settings.DeviceSettingsActivity
import io.brivenia.bondapp.modules.schedules.list.SchedulesListActivity
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.HSV
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondsdk.BondSDK

class RemoteSBBViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Reading this before setupWithIntent assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    /**
     * Holds "1" until setupWithIntent replaces it with the intent's device_id.
     */
    private var deviceID = "1"

    private var bondShadow: BondShadow? = null
    /**
     * The last control list published, compared against freshly built controls to choose between
     * republishing and a state-only refresh.
     */
    private var remoteControls = listOf<RemoteControlCell>()

    var remoteControlsLiveData = MutableLiveData<List<RemoteControlCell>>()
    var assetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()
    var deviceNameLiveData = MutableLiveData<String>()
    var upgradableStatusLiveData = MutableLiveData<UpgradableStatus>()
    var schedulesEnabledLiveData = MutableLiveData<Boolean>()
    /**
     * Receives null instead of a value when the device reports a timer of 0.
     */
    var showTimerDialogLiveData = MutableLiveData<Long>()
    var errorLiveData = MutableLiveData<String>()

    private var deviceAssetsProfile: DeviceAssetsProfile? = null
    /**
     * The state last applied to the controls. It is null until the first refresh, so the first
     * state is always applied.
     */
    private var deviceState: HashMap<String, Any>? = null

    //region Lifecycle

    fun setupWithIntent(intent: Intent?, context: Context) {

        // A missing intent and a missing device_id both close the screen before anything loads.
        val deviceID = intent?.getStringExtra("device_id")
        if (intent == null || deviceID == null) {
            closeScreenLiveData.value = true
            return
        }
        this.deviceID = deviceID

        // If bond_id is missing, the screen closes but deviceID has already been overwritten.
        val bondID = intent.getStringExtra("bond_id")
        if (bondID == null) {
            closeScreenLiveData.value = true
            return
        }
        this.bondID = bondID

        // The stored shadow goes through onBondShadowUpdated, the same path the live observer
        // started in onResume uses.
        loadBondShadowFromDB(
            bondID,
            { bondShadow ->
                this.bondShadow = bondShadow
                onBondShadowUpdated(bondShadow, context)
            },
            { error ->
                BondLogger.logError(error)
            }
        )

        // Load assets profile
        val assetsProfileSingle = AssetsProfileHelper.getAssetsProfile(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // deviceAssetsProfile is kept for openSettings. The subscription sits in
        // compositeDisposable, so an onPause before it completes cancels it, and onResume does not
        // reload it.
        compositeDisposable.add(
            assetsProfileSingle.subscribe(
                { assetsProfile ->
                    deviceAssetsProfile = assetsProfile
                    assetsProfileLiveData.value = assetsProfile
                },
                { throwable ->
                    BondLogger.logError("Failed to load assets profile.", throwable)
                }
            )
        )
    }

    /**
     * Each resume needs a new subscription because onPause clears the previous one.
     */
    fun onResume(context: Context) {
        observeBondShadow(context)
    }

    fun onPause() {
        compositeDisposable.clear()
    }

    //endregion

    //region User events

    fun onButtonTapped(remoteButton: RemoteButton) {

        // Ignore taps while loading
        if (remoteButton.isLoading) {
            return
        }

        // An ACTIVE button sends action. An INACTIVE one sends deactivatedAction, or action when
        // that is null.
        val actionName: String? = when (remoteButton.buttonState) {
            RemoteControlState.ACTIVE -> remoteButton.action
            RemoteControlState.INACTIVE -> remoteButton.deactivatedAction ?: remoteButton.action
        }

        // Ignore taps on a remote button with a nil action.
        actionName ?: return

        // A SET_TIMER button without an argument sends nothing. It reads the current timer so a
        // dialog can be shown. A SET_TIMER button with an argument is executed directly.
        if (actionName == DeviceActionType.SET_TIMER.value && remoteButton.argument == null) {
            val currentTimerSingle = BondSDK.communication.getDeviceState(
                bondID,
                deviceID
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { remoteButton.isLoading = true }
                .doOnDispose { remoteButton.isLoading = false }
            compositeDisposable.add(
                currentTimerSingle.subscribe(
                    { response ->
                        val currentTimer = response.get("timer").asLongOrNull()
                        if (currentTimer != null) {
                            remoteButton.isLoading = false
                            // For example, a timer of 3600 is posted as 3600, and a timer of 0 is
                            // posted as null.
                            showTimerDialogLiveData.value = if (currentTimer == 0L) null else currentTimer
                        } else {
                            remoteButton.isLoading = false
                            // Frame 0 of a fresh Throwable is this method, so the report carries
                            // the file and line where the null timer was found.
                            val stackTrace = Throwable().stackTrace[0]
                            val fileLine = "${stackTrace.fileName}:${stackTrace.lineNumber}"
                            val errorMessage = "Null timer state on a device that supports SetTimer"
                            BondLogger.reportError(errorMessage, LoggerFakeException(errorMessage), fileLine)
                            errorLiveData.value = app.applicationContext.getString(R.string.default_error_message)
                        }
                    },
                    { throwable ->
                        remoteButton.isLoading = false
                        BondLogger.logError(throwable)
                        errorLiveData.value = app.applicationContext.getString(R.string.error_communicating_with_device)
                    }
                )
            )
            // This return keeps the argument-less SET_TIMER from reaching executeAction.
            return
        }

        executeAction(actionName, remoteButton.argument, remoteButton)
    }

    /**
     * When remoteControlCell is null, the screen-wide loading flag is used instead of the cell's
     * flag. errorCallback defaults to a no-op; the slider and picker handlers use it to roll back
     * optimistic values.
     */
    fun executeAction(
        action: String,
        argument: Any?,
        remoteControlCell: RemoteControlCell?,
        errorCallback: () -> Unit = {}
    ) {

        fun setLoading(isLoading: Boolean) {
            if (remoteControlCell != null) {
                remoteControlCell.isLoading = isLoading
            } else {
                baseLoadingLiveData.value = isLoading
            }
        }

        val singleCall = BondSDK.communication.executeAction(
            bondID,
            deviceID,
            action,
            argument
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { setLoading(true) }
            .doOnDispose { setLoading(false) }
        // doOnDispose clears loading only when the subscription is disposed, for example by
        // onPause. Normal completion does not trigger it, so both handlers reset loading
        // themselves.
        this.compositeDisposable.add(
            singleCall.subscribe(
                { response ->
                    setLoading(false)
                    BondLogger.logDebug(response.toString())

                    // The controls are not updated from the action's response. The state is
                    // fetched again and applied through refreshDeviceState.
                    fetchDeviceState(deviceID, bondID)

                    AnalyticsHelper.logCommandEvent(true)
                },
                { error ->
                    setLoading(false)
                    BondLogger.logError(error)

                    // The rollback runs before the error message is posted.
                    errorCallback.invoke()

                    errorLiveData.value = app.applicationContext.getString(R.string.error_communicating_with_device)

                    AnalyticsHelper.logCommandEvent(false)
                }
            )
        )
    }

    /**
     * The state and value are captured when the call is made, so a failed action restores the
     * slider to what it held before this move.
     */
    fun onSliderMoved(remoteButtonSlider: RemoteButtonSlider, value: Int) {
        val actionName = remoteButtonSlider.action
        val previousState = remoteButtonSlider.buttonState
        val previousValue = remoteButtonSlider.value

        executeAction(actionName, value, remoteButtonSlider) {
            remoteButtonSlider.buttonState = previousState
            remoteButtonSlider.value = previousValue
        }
    }

    fun onColorTemperatureSliderMoved(remoteColorTemperatureSlider: RemoteColorTemperatureSlider, value: Int) {
        val actionName = remoteColorTemperatureSlider.action
        val previousValue = remoteColorTemperatureSlider.value

        // On failure, only the value is restored; this control carries no button state.
        executeAction(actionName, value, remoteColorTemperatureSlider) {
            remoteColorTemperatureSlider.value = previousValue
        }
    }

    fun onColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {
        val actionName = remoteColorPicker.action
        val value = remoteColorPicker.value

        // Only hsv.h and hsv.s are sent, as a map keyed "h" and "s". The picker's previous value
        // is restored on failure.
        executeAction(
            actionName,
            hashMapOf("h" to hsv.h, "s" to hsv.s),
            remoteColorPicker
        ) {
            remoteColorPicker.value = value
        }
    }

    fun openSettings(activity: Activity) {
        val intent = DeviceSettingsActivity.buildIntent(
            activity,
            bondID,
            deviceID,
            deviceAssetsProfile
        )
        // Request code 0 is used, so any result comes back through the activity's
        // onActivityResult.
        activity.startActivityForResult(intent, 0)
    }

    fun onSchedulesTapped(context: Context) {
        // The schedules list is scoped to this device on this bond.
        val schedulesOwner = BondSchedule.Owner.Device(deviceID = deviceID, bondID = bondID)
        val intent = SchedulesListActivity.buildIntent(context, schedulesOwner)
        context.startActivity(intent)
    }

    //endregion

    //region Helpers

    private fun refreshControls() {

        // Nothing happens until a shadow has arrived, either from the database or from the
        // observer.
        val bondShadow = this.bondShadow
        if (bondShadow == null) {
            return
        }

        val controls = prepareControls(bondShadow)

        // If the new controls are the same as the current ones, update only their state
        if (remoteControls == controls) {
            // The controls are unchanged, so only their state is pushed. A missing device state
            // refreshes with an empty map.
            val deviceState = (bondShadow.devices[deviceID] as? DeviceShadow)
                ?.state?.toAnyHashMap() ?: hashMapOf()
            refreshDeviceState(deviceState)
            return
        }

        // Prepare the controls and update its state
        remoteControls = controls
        // New or changed controls replace the list. State is not pushed here; deviceState keeps
        // its old value, so the next matching state may be skipped.
        remoteControlsLiveData.value = controls
    }

    private fun prepareControls(bondShadow: BondShadow): List<RemoteControlCell> {

        val deviceShadow = bondShadow.devices[deviceID] as? DeviceShadow
        if (deviceShadow == null) {
            // A device missing from the shadow closes the screen, and the empty list is compared
            // as the new controls.
            closeScreenLiveData.value = true
            return listOf()
        }

        return RemoteHelper.buildSBBRemote(deviceShadow, app.applicationContext)
    }

    private fun refreshDeviceState(newState: HashMap<String, Any>) {

        val currentState = deviceState

        // If the old state is the same as the new state, there's no need to refresh
        // the states of the current remote controls
        if (currentState != null && currentState == newState) {
            return
        }

        // The state is recorded even if no control list has been published yet. In that case
        // forEach does nothing, and a later identical state is skipped.
        deviceState = newState
        remoteControlsLiveData.value?.forEach {
            it.refreshState(newState)
        }
    }

    //endregion

    //region Observers

    private fun observeBondShadow(context: Context) {
        // Every emission clears the screen-wide loading flag and goes through onBondShadowUpdated.
        // An error shows a snackbar instead of errorLiveData.
        val observableShadow = BondHelper.getAndObserveShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        compositeDisposable.add(
            observableShadow.subscribe(
                { shadow ->
                    baseLoadingLiveData.value = false
                    onBondShadowUpdated(shadow, context)
                },
                { error ->
                    baseLoadingLiveData.value = false
                    BondLogger.logError(error)
                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                }
            )
        )
    }

    private fun fetchDeviceState(deviceId: String, bondId: String) {
        // A response that converts to null becomes an empty map, which still counts as a new state
        // if it differs from the cached one.
        val deviceStateMaybe = BondSDK.communication.getDeviceState(bondId, deviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { response ->
                response.toAnyHashMap() ?: hashMapOf()
            }
        compositeDisposable.addAll(
            deviceStateMaybe.subscribe(
                { deviceState ->
                    refreshDeviceState(deviceState)
                },
                { error ->
                    BondLogger.logError(error)
                    errorLiveData.value = app.applicationContext.getString(R.string.error_communicating_with_device)
                }
            )
        )
    }

    private fun onBondShadowUpdated(refreshedBondShadow: BondShadow, context: Context) {
        bondShadow = refreshedBondShadow
        // bondShadow is assigned before this check, so refreshControls always sees the latest
        // shadow. A missing device returns here without closing the screen.
        val deviceShadow = refreshedBondShadow.devices[deviceID] as? DeviceShadow ?: return
        deviceShadow.name?.let { deviceName ->
            deviceNameLiveData.value = deviceName
        }
        refreshControls()
        // Schedules are enabled exactly when the device shadow has a non-null schedules field.
        schedulesEnabledLiveData.value = deviceShadow.schedules != null

        // The upgrade check reruns on every shadow emission, so each database load or live update
        // triggers one.
        compositeDisposable.add(
            BondHelper.checkIfNeedsUpdate(refreshedBondShadow, context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        upgradableStatusLiveData.value = it
                    },
                    { error ->
                        BondLogger.logError(error)
                    }
                )
        )
    }

    //endregion
}
