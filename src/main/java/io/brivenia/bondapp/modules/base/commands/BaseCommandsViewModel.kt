/*
 * Backs a device remote-control screen: it loads the bridge shadow, builds the list of remote
 * control cells for one device, sends the command or action behind each cell the user touches, and
 * pushes fresh device state back into those cells. bondID and deviceID must be assigned before
 * setup, onResume or any handler runs. Every request goes through handleCalls, which fires the
 * onCommandTransmit hook and posts the success or error LiveData. The momentary flow shares
 * releaseActionToSend and momentaryStateDisposable: after a momentary command succeeds, a
 * 30-second window holds a release directive, and the next tap, pause or clear sends that
 * directive first.
 */
package io.brivenia.bondapp.modules.base.commands

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteRangeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteShadeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteSlider
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.extensions.supportsSchedule
import io.brivenia.bondapp.shared.extensions.supportsVRC
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.CommandHelper
import io.brivenia.bondapp.shared.pokos.DeviceActorShadow
import io.brivenia.bondapp.shared.pokos.HSV
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap
import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondsdk.BondSDK

/**
 * Uses app, compositeDisposable, snackbarErrorLiveData, baseLoadingLiveData and
 * loadBondShadowFromDB from its parent. It is open so subclasses can override onCommandTransmit.
 */
open class BaseCommandsViewModel(app: Application) : AddDeviceViewModel(app) {

    /**
     * Both are lateinit, so reading either before it is assigned throws
     * UninitializedPropertyAccessException, and every Bond call below reads them.
     */
    lateinit var bondID: String
    lateinit var deviceID: String

    /**
     * The last list that was built. showCommands compares a new list with this one using equals,
     * so the LiveData only emits when the list actually changes.
     */
    private var remoteControls: List<RemoteControlCell>? = null
    /**
     * When false, showCommands skips the shade and light slider remotes and always builds plain
     * cells from the device's commands.
     */
    var shouldShowComplexControls = true
    /**
     * Non-null only while the momentary countdown runs. The next command sends this directive
     * before its own request, and pause or clear sends it on its own.
     */
    @Volatile
    private var releaseActionToSend: String? = null
    /**
     * The 30-second momentary timer. Disposing it resets the button to INACTIVE and clears
     * releaseActionToSend through its doOnDispose.
     */
    @Volatile
    private var momentaryStateDisposable: Disposable? = null
    /**
     * stateDisposable is the one-shot state fetch, observeStateDisposable is the live device-state
     * stream, and observerDisposable is the bridge-shadow stream. disposeObservables stops all
     * three.
     */
    private var stateDisposable: Disposable? = null
    private var observeStateDisposable: Disposable? = null
    private var observerDisposable: Disposable? = null
    var bondShadow: BondShadow? = null
    var deviceShadow: DeviceShadow? = null
    var deviceType: DeviceType? = null
    /**
     * The last state map applied to the cells. The shade slider's error path re-applies it to move
     * the slider back.
     */
    private var deviceState: HashMap<String, Any>? = null
    /**
     * Cached once loaded, so later calls to loadDeviceAssetsProfile re-emit it instead of fetching
     * again.
     */
    var deviceAssetsProfile: DeviceAssetsProfile? = null

    var deviceAssetsProfileLiveData: MutableLiveData<DeviceAssetsProfile> = MutableLiveData()
    var remoteControlsLiveData: MutableLiveData<List<RemoteControlCell>> = MutableLiveData()
    var deviceNameLiveData: MutableLiveData<String> = MutableLiveData()
    var deviceTypeLiveData: MutableLiveData<DeviceType> = MutableLiveData()
    var schedulesEnabledLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var virtualRemoteControlEnabledLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var firmwareIsOutdatedLiveData: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Emitted when the device is missing from the shadow, so the screen can close with this
     * message.
     */
    var closeScreenErrorLiveData: MutableLiveData<String> = MutableLiveData()
    /**
     * Posted by handleCalls after every request, including release directives that don't count as
     * a transmit.
     */
    var transmitCommandSucceededLiveData: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Reads the stored shadow once. onDeviceShadowUpdated runs first because it sets deviceType,
     * which loadDeviceAssetsProfile needs. onCompleted is invoked on both the success and the
     * error path.
     */
    fun setup(onCompleted: (() -> Unit)? = null) {
        loadBondShadowFromDB(bondID, {

            bondShadow = it

            this.bondShadow?.devices?.get(deviceID)?.let {
                onDeviceShadowUpdated(it)
            }

            // If the device is absent from the stored shadow, deviceType stays null here, and no
            // profile is loaded unless one was already cached.
            loadDeviceAssetsProfile()

            onCompleted?.invoke()

        }, {
            snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                ?: app.getString(R.string.error_communicating_with_device)
            BondLogger.logError(it)

            onCompleted?.invoke()
        })
    }

    /**
     * Starts the live shadow stream. onPause stops it again through disposeObservables.
     */
    fun onResume() {
        observeBondShadow()
    }

    fun onPause() {
        // The release directive has to be read before the timer is disposed, because disposing the
        // timer clears releaseActionToSend. Its subscription is not added to compositeDisposable,
        // so the disposeObservables call that follows does not cancel it.
        sendReleaseActionBeforeQuit()
        momentaryStateDisposable?.dispose()
        disposeObservables()
    }

    /**
     * Called by handleCalls for each request that counts as a transmit. The default does nothing.
     */
    protected open fun onCommandTransmit() {}

    /**
     * Sends any pending release and stops the three held streams before the parent clears the
     * rest.
     */
    override fun onCleared() {
        sendReleaseActionBeforeQuit()
        momentaryStateDisposable?.dispose()
        observerDisposable?.dispose()
        observeStateDisposable?.dispose()
        stateDisposable?.dispose()
        super.onCleared()
    }

    // COMMANDS

    fun onButtonTapped(remoteButton: RemoteButton) {
        // Ignores taps while this cell's own request is still in flight.
        if (remoteButton.isLoading) return
        // Stops the state observers and any in-flight request so incoming state can't overwrite
        // the cell mid-command. fetchDeviceState restarts the observers after a success.
        disposeObservables()
        var transmissionObservable: Maybe<*>? = null
        // A cell with a commandID always transmits that command, and its action is then never
        // used.
        remoteButton.commandID?.let {
            // transmit command
            transmissionObservable = transmitCommand(it)
        }
        if (transmissionObservable == null) {
            // execute action
            val action = when (remoteButton.buttonState) {
                RemoteControlState.ACTIVE -> {
                    remoteButton.action
                }
                RemoteControlState.INACTIVE -> {
                    remoteButton.deactivatedAction ?: remoteButton.action
                }
            } ?: return
            transmissionObservable = executeAction(action, remoteButton.argument)
        }

        // send the release action to move from momentary to default state
        releaseActionToSend?.let {
            val commandObservable = transmissionObservable!!
            transmissionObservable = executeAction(it, null, false).flatMap {
                // Ending the timer here sets the momentary button back to INACTIVE and forgets the
                // release.
                momentaryStateDisposable?.dispose()
                commandObservable
            }
        }

        // Loading is set on subscribe and reset on dispose, so a cancelled request does not leave
        // the cell spinning. On success the state is re-fetched loudly, and on failure silently
        // because handleCalls already showed the error.
        val disposable =
            transmissionObservable!!
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { remoteButton.isLoading = true }
                .doOnDispose { remoteButton.isLoading = false }
                .subscribe({
                    remoteButton.isLoading = false
                    fetchDeviceState()
                    AnalyticsHelper.logCommandEvent(true)
                }, {
                    remoteButton.isLoading = false
                    fetchDeviceState(silently = true)
                    AnalyticsHelper.logCommandEvent(false)
                })
        // Being in compositeDisposable, this request is cancelled by the next disposeObservables,
        // for example from another tap.
        compositeDisposable.add(disposable)
    }

    /**
     * Does nothing without a commandID. Unlike onButtonTapped, it doesn't stop the observers
     * first.
     */
    fun onMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        if (remoteMomentaryButton.isLoading) return
        remoteMomentaryButton.commandID?.let {
            // transmit command
            var transmissionObservable: Maybe<*> = transmitCommand(it)

            // send the release action to move from momentary to default state
            releaseActionToSend?.let {
                val commandObservable = transmissionObservable
                transmissionObservable = executeAction(it, null, countsAsTransmit = false)
                    .flatMap {
                        momentaryStateDisposable?.dispose()
                        commandObservable
                    }
            }

            val disposable =
                transmissionObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { remoteMomentaryButton.isLoading = true }
                    .doOnDispose { remoteMomentaryButton.isLoading = false }
                    .subscribe({
                        remoteMomentaryButton.isLoading = false
                        // Opens the 30-second window that keeps the button ACTIVE and stores its
                        // directiveRelease. On failure no window opens and no state is fetched.
                        startMomentaryCountdown(remoteMomentaryButton)
                        fetchDeviceState()
                        AnalyticsHelper.logCommandEvent(true)
                    }, {
                        remoteMomentaryButton.isLoading = false
                        AnalyticsHelper.logCommandEvent(false)
                    })
            compositeDisposable.add(disposable)
        }
    }

    /**
     * Sends directiveRelease as a counted action. Only a success ends the timer; after a failure
     * the window keeps running until its 30 seconds are up.
     */
    fun onMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        if (remoteMomentaryButton.isLoading) return

        val disposable =
            executeAction(remoteMomentaryButton.directiveRelease, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { remoteMomentaryButton.isLoading = true }
                .doOnDispose { remoteMomentaryButton.isLoading = false }
                .subscribe({
                    remoteMomentaryButton.isLoading = false
                    momentaryStateDisposable?.dispose()
                    fetchDeviceState()
                    AnalyticsHelper.logCommandEvent(true)
                }, {
                    remoteMomentaryButton.isLoading = false
                    AnalyticsHelper.logCommandEvent(false)
                })
        compositeDisposable.add(disposable)
    }

    /**
     * If the request fails, the last known deviceState is pushed back to every cell so the slider
     * returns to its old position, and then a silent fetch checks the real state.
     */
    fun onShadeSliderMoved(remoteShadeSlider: RemoteShadeSlider, value: Int) {
        disposeObservables()
        val action = remoteShadeSlider.action
        val disposable = executeAction(action, value)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { remoteShadeSlider.isLoading = true }
            .doOnDispose { remoteShadeSlider.isLoading = false }
            .subscribe({
                remoteShadeSlider.isLoading = false
                fetchDeviceState()
                AnalyticsHelper.logCommandEvent(true)
            }, {
                remoteShadeSlider.isLoading = false
                deviceState?.let { refreshDeviceState(it) }
                fetchDeviceState(true)
                AnalyticsHelper.logCommandEvent(false)
            })
        compositeDisposable.add(disposable)
    }

    /**
     * The state and value are captured before the request so a failure can put the slider back
     * exactly. No state is fetched on failure.
     */
    fun onSliderMoved(remoteSlider: RemoteSlider, value: Int) {
        disposeObservables()
        val action = remoteSlider.action
        val buttonState = remoteSlider.buttonState
        val previousValue = remoteSlider.value
        val disposable = executeAction(action, value)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { remoteSlider.isLoading = true }
            .doOnDispose { remoteSlider.isLoading = false }
            .subscribe({ jsonResponse ->
                remoteSlider.isLoading = false
                BondLogger.logDebug("$jsonResponse")
                fetchDeviceState()
                AnalyticsHelper.logCommandEvent(true)
            }, {
                remoteSlider.isLoading = false
                remoteSlider.buttonState = buttonState
                remoteSlider.value = previousValue
                AnalyticsHelper.logCommandEvent(false)
            })
        compositeDisposable.add(disposable)
    }

    /**
     * values[0] sets the upper rail and values[1] the lower rail, so the list needs at least two
     * items or this throws IndexOutOfBoundsException. The lower rail is sent only after the upper
     * succeeds.
     */
    fun onRangeSliderMoved(remoteRangeSlider: RemoteRangeSlider, values: List<Int>) {
        disposeObservables()
        val existingValues = remoteRangeSlider.values
        val disposable =
            executeAction(DeviceActionType.SET_UPPER_RAIL_POSITION.value, values[0])
                .flatMap {
                    // This executeAction is built inside flatMap, so onCommandTransmit fires a
                    // second time, and only once the upper rail has succeeded.
                    executeAction(DeviceActionType.SET_LOWER_RAIL_POSITION.value, values[1])
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { remoteRangeSlider.isLoading = true }
                .doOnDispose { remoteRangeSlider.isLoading = false }
                .subscribe({ jsonResponse ->
                    remoteRangeSlider.isLoading = false
                    BondLogger.logDebug("$jsonResponse")
                    fetchDeviceState()
                    AnalyticsHelper.logCommandEvent(true)
                }, {
                    remoteRangeSlider.isLoading = false
                    // The UI goes back to the old values even when the upper rail already moved.
                    // The silent fetch that follows then brings in the device's real positions.
                    remoteRangeSlider.values = existingValues
                    fetchDeviceState(true)
                    AnalyticsHelper.logCommandEvent(false)
                })
        compositeDisposable.add(disposable)
    }

    /**
     * Sends only hue and saturation. It does not stop the observers, and it restores the previous
     * value if the request fails.
     */
    fun onColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {
        val action = remoteColorPicker.action
        val buttonState = remoteColorPicker.value
        val disposable = executeAction(action, hashMapOf("h" to hsv.h, "s" to hsv.s))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { remoteColorPicker.isLoading = true }
            .doOnDispose { remoteColorPicker.isLoading = false }
            .subscribe({ jsonResponse ->
                remoteColorPicker.isLoading = false
                BondLogger.logDebug("$jsonResponse")
                fetchDeviceState()
                AnalyticsHelper.logCommandEvent(true)
            }, {
                remoteColorPicker.isLoading = false
                remoteColorPicker.value = buttonState
                AnalyticsHelper.logCommandEvent(false)
            })
        compositeDisposable.add(disposable)
    }

    // Device updating

    private fun loadDeviceAssetsProfile() {
        // A cached profile is re-emitted at once, with no fetch.
        deviceAssetsProfile?.let {
            deviceAssetsProfileLiveData.value = it
            return
        }
        // Without a deviceType nothing is requested. The branding profile may be null and is
        // passed through as it is.
        deviceType?.let {
            val deviceBrandingProfile = deviceShadow?.properties?.brandingProfile
            val disposable =
                AssetsProfileHelper.getDeviceAssetsProfile(deviceBrandingProfile, bondID, it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        deviceAssetsProfile = it
                        deviceAssetsProfileLiveData.value = it
                    }, {
                        BondLogger.logError(it)
                    })
            compositeDisposable.add(disposable)
        }
    }

    private fun observeBondShadow() {
        // The loading indicator is shown only when the device is not yet known, so a resume with
        // cached data doesn't flash it.
        if (bondShadow?.devices?.get(deviceID) == null) {
            baseLoadingLiveData.value = true
        }
        // Replaces any earlier subscription so only one shadow stream is active.
        observerDisposable?.dispose()
        observerDisposable = BondHelper.getAndObserveShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                bondShadow = it
                // Each emission replaces bondShadow. If the device is no longer in it, the screen
                // is asked to close and the removal is reported.
                bondShadow?.devices?.get(deviceID)
                    ?.let {
                        onDeviceShadowUpdated(it)
                    } ?: kotlin.run {
                    closeScreenErrorLiveData.value =
                        app.getString(R.string.device_deleted_error)
                    // Takes the location of this call site from a fresh Throwable's first stack
                    // frame and passes it along with the report.
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "RemoteCommandsViewModel device was deleted.",
                        LoggerFakeException("RemoteCommandsViewModel device was deleted."),
                        "${element.fileName}:${element.lineNumber}"
                    )
                }
            }, {
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                val deviceShadow = bondShadow?.devices?.get(deviceID)
                // A stream error closes the screen when no device was ever loaded. Otherwise it
                // only shows a snackbar, and the cached controls stay usable.
                if (deviceShadow == null) {
                    closeScreenErrorLiveData.value = it.bondErrorDescriptionOrNull
                        ?: app.getString(R.string.error_communicating_with_device)
                } else {
                    snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                        ?: app.getString(R.string.error_communicating_with_device)
                }
            })
    }

    private fun onDeviceShadowUpdated(deviceShadow: DeviceShadow) {
        this.deviceShadow = deviceShadow
        // Starts the device-state stream only if none is running, so repeated shadow updates don't
        // restart it.
        if (observeStateDisposable == null || (observeStateDisposable?.isDisposed == true)) {
            observeDeviceState()
        }
        // A null name or type leaves the previous value in place.
        deviceShadow.name?.let {
            deviceNameLiveData.value = it
        }
        schedulesEnabledLiveData.value = deviceShadow.supportsSchedule
        virtualRemoteControlEnabledLiveData.value = deviceShadow.supportsVRC
        deviceShadow.type?.let {
            deviceType = it
            deviceTypeLiveData.value = it
        }
        // Runs last because it needs the deviceType set just above.
        showCommands()
    }

    private fun showCommands() {
        // Returns without building anything when the shadow, the device or the device type is
        // missing.
        val bondShadow = bondShadow ?: return
        var newRemoteControls: List<RemoteControlCell>? = null
        val deviceShadow = bondShadow.devices[deviceID] ?: return
        val deviceActorShadow = DeviceActorShadow(deviceShadow, bondShadow)

        val deviceType = deviceType ?: return
        val commands = deviceShadow.commands ?: emptyList()
        val deviceState = deviceShadow.state?.toAnyHashMap()

        // Generate a more complex remote if the device supports it
        if (shouldShowComplexControls) {
            // A shade slider is checked before a light slider. If neither applies, the list stays
            // null and the plain command cells below are built.
            if (deviceActorShadow.isShadeWithSlider) {
                newRemoteControls = RemoteHelper.buildShadeSliderRemote(deviceShadow, bondShadow)
            } else if (deviceActorShadow.isLightWithSlider) {
                newRemoteControls =
                    RemoteHelper.buildLightSliderRemote(deviceShadow, app.applicationContext)
            }
        }

        // Generate default remote control cells from commands
        if (newRemoteControls == null) {
            val orderedCommands = CommandHelper.orderDeviceCommandsFirebase(deviceType, commands)

            // Commands for which fromCommand returns null are dropped, and a non-null subtype is
            // passed as a one-item list.
            newRemoteControls = orderedCommands.mapNotNull { command ->
                RemoteControlCell.fromCommand(
                    command,
                    deviceState,
                    deviceShadow.subtype?.let { listOf(it) },
                    app.applicationContext
                )
            }
        }

        if (remoteControls != newRemoteControls) {
            remoteControls = newRemoteControls
            remoteControls?.let {
                remoteControlsLiveData.value = it
            }
        }

        // Applies the shadow's own state to the cells, or an empty map when the shadow has none.
        refreshDeviceState(deviceState ?: hashMapOf())
    }

    private fun observeDeviceState() {
        observeStateDisposable?.dispose()
        // Each pushed state is first written to the local database by onDeviceStateUpdated and
        // only then delivered. distinctUntilChanged drops a JsonObject equal to the one before it.
        observeStateDisposable = BondSDK.communication.observeDeviceState(bondID, deviceID)
            .flatMapMaybe { onDeviceStateUpdated(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .map {
                // A state that toAnyHashMap cannot turn into a map is delivered as an empty map.
                it.toAnyHashMap() ?: hashMapOf<String, Any>()
            }
            .subscribe({
                refreshDeviceState(it)
            }, {
                BondLogger.reportError(it)
            })
    }

    private fun onDeviceStateUpdated(state: JsonObject): Maybe<JsonObject> {
        // Reads the stored bridge, sets this device's state, writes the bridge back and emits the
        // state. If no bridge is stored the Maybe completes empty and nothing is delivered. If the
        // device is missing, the bridge is still written and the state still emitted.
        return BondSDK.database.fetch(bondID)
            .flatMapSingleElement {
                it.devices[deviceID]?.state = state
                BondSDK.database
                    .insertOrUpdate(it)
                    .toSingleDefault(state)
            }
    }

    private fun startMomentaryCountdown(remoteMomentaryButton: RemoteMomentaryButton) {
        momentaryStateDisposable?.dispose()
        // Holds the momentary state for 30 seconds. For example, a start that succeeds at t=0
        // followed by a tap at t=10 sends the release before the new request. With no tap, at t=30
        // the button goes INACTIVE and the release is dropped without being sent.
        momentaryStateDisposable =
            Completable
                .timer(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { _ ->
                    remoteMomentaryButton.buttonState = RemoteControlState.ACTIVE
                    releaseActionToSend = remoteMomentaryButton.directiveRelease
                }
                .doOnDispose {
                    remoteMomentaryButton.buttonState = RemoteControlState.INACTIVE
                    releaseActionToSend = null
                }
                .subscribe({
                    remoteMomentaryButton.buttonState = RemoteControlState.INACTIVE
                    releaseActionToSend = null
                }, {
                    BondLogger.logError(it)
                })
    }

    private fun sendReleaseActionBeforeQuit() {
        // This path skips handleCalls, so onCommandTransmit does not fire and no success or error
        // LiveData is posted.
        val releaseAction = releaseActionToSend ?: return
        momentaryStateDisposable?.dispose()
        disposeObservables()
        BondSDK.communication
            .executeAction(bondID, deviceID, releaseAction, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BondLogger.logDebug("Stop sent")
            }, {
                BondLogger.logError(it)
            })
    }

    private fun fetchDeviceState(silently: Boolean = false) {
        // All observers are stopped first. Only a success restarts them, so after a failure, or
        // when no bridge is stored and the Maybe completes empty, they stay stopped until
        // observeBondShadow runs again, as on onResume.
        disposeObservables()
        stateDisposable = BondSDK.communication.getDeviceState(bondID, deviceID)
            .flatMap { onDeviceStateUpdated(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                it.toAnyHashMap() ?: hashMapOf<String, Any>()
            }
            .subscribe({
                refreshDeviceState(it)
                observeDeviceState()
                observeBondShadow()
            }, {
                BondLogger.logError(it)
                // Callers pass silently=true after a failed command, because handleCalls has
                // already shown that error.
                if (!silently) {
                    snackbarErrorLiveData.value =
                        it.bondErrorDescriptionOrNull ?: app.getString(R.string.bridge_communication_failure)
                }
            })
    }

    private fun refreshDeviceState(newState: HashMap<String, Any>) {
        deviceState = newState
        // Does nothing to the cells if the LiveData has never been given a list.
        remoteControlsLiveData.value?.forEach {
            it.refreshState(newState)
        }
    }

    /**
     * countsAsTransmit is false only for the release directive sent ahead of a new command.
     */
    private fun executeAction(
        action: String,
        argument: Any?,
        countsAsTransmit: Boolean = true
    ): Maybe<JsonObject> {
        return handleCalls(countsAsTransmit) {
            BondSDK.communication.executeAction(bondID, deviceID, action, argument)
        }
    }

    private fun transmitCommand(commandID: String): Maybe<Boolean> {
        return handleCalls<Boolean> {
            BondSDK.communication.transmitCommand(bondID, deviceID, commandID)
        }
    }

    /**
     * onCommandTransmit runs when the Maybe is built, not when it is subscribed. postValue is used
     * because these callbacks run upstream of observeOn, on the io thread.
     */
    internal fun <T> handleCalls(countsAsTransmit: Boolean = true, call: () -> Maybe<T>): Maybe<T> {
        if (countsAsTransmit) {
            onCommandTransmit()
        }

        return call()
            .doOnSuccess {
                transmitCommandSucceededLiveData.postValue(true)
            }.doOnError {
                BondLogger.logError(it)
                // Falls back to a generic message when the error carries no Bond description.
                snackbarErrorLiveData.postValue(it.bondErrorDescriptionOrNull
                    ?: app.applicationContext.getString(R.string.error_communicating_with_device))
                transmitCommandSucceededLiveData.postValue(false)
            }
    }

    /**
     * Clears the composite rather than disposing it, so it stays usable. This also cancels any
     * in-flight command or asset profile load.
     */
    private fun disposeObservables() {
        observeStateDisposable?.dispose()
        observerDisposable?.dispose()
        stateDisposable?.dispose()
        compositeDisposable.clear()
    }
}
