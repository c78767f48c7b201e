/*
 * Runs the screen where a user tests a one-click remote template through a bridge device and then
 * adopts it. setupWithIntent reads the flow data, IDs and remote from the launching intent and
 * publishes the device type, remote name and panel cells. Each button tap sends a test action to
 * the backend, and the returned state map is pushed into every cell. A successful momentary press
 * starts a 30-second countdown that records a pending release action. Later taps, onPause and
 * onCleared send that release action first. onUseThisRemoteTapped creates a template device,
 * removes the bridge device and syncs the shadow, keeping its progress so a retry skips steps that
 * already finished.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotepanel

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.OneClickRemote
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

/**
 * Needs setupWithIntent to run to completion before any tap handler is called, because those
 * handlers read lateinit fields that only setupWithIntent assigns.
 */
class BridgeDeviceTestRemotePanelViewModel(app: Application) : BaseViewModel(app) {
    /**
     * Kept after setup because onUseThisRemoteTapped writes the new device ID into it before it is
     * passed to the setup complete screen.
     */
    private lateinit var flowData: DeviceAddFlowData

    /**
     * The bond that every backend and communication call in this class targets.
     */
    private lateinit var bondID: String
    /**
     * The bridge device's ID. It stays unchanged after adoption, so removal always targets the
     * bridge.
     */
    private lateinit var deviceID: String
    private lateinit var oneClickDeviceID: String
    /**
     * Falls back to GENERIC when the flow data has no type. Its enum name is also the default
     * device name when the bridge info has none.
     */
    private var deviceType: DeviceType = DeviceType.GENERIC

    private lateinit var oneClickRemote: OneClickRemote
    /**
     * Sent as the properties of the created template device. Every test response replaces it
     * through refreshPanelState.
     */
    private var state: HashMap<String, Any> = HashMap()

    // Progress of onUseThisRemoteTapped, kept so that a retry continues where it stopped
    private var createdDeviceID: String? = null
    /**
     * Set only after removeDevice succeeds, so a retry after a later failure does not try to
     * remove the bridge again.
     */
    private var bridgeRemoved = false

    /**
     * Set once in setupWithIntent from deviceType.
     */
    var deviceTypeLiveData = MutableLiveData<DeviceType>()
    var remoteControlsLiveData = MutableLiveData<List<RemoteControlCell>>()
    var remoteNameLiveData = MutableLiveData<String>()

    // Backlog for the momentary buttons
    @Volatile
    private var momentaryStateDisposable: Disposable? = null

    /**
     * Non-null only while a momentary countdown is running: doOnSubscribe sets it, and both
     * disposal and completion of the timer clear it.
     */
    @Volatile
    private var releaseActionToSend: String? = null

    /**
     * Checks run in order: flow data, bond ID, then device ID. The first missing value closes the
     * screen and reports an error.
     */
    fun setupWithIntent(intent: Intent?) {
        val flowDataJsonString = intent?.getStringExtra("device_add_flow_data")
        val flowDataResult = flowDataJsonString?.let { DeviceAddFlowData.fromJsonString(it) }

        // Null when the extra is absent or when fromJsonString returns null.
        if (flowDataResult == null) {
            // At this point releaseActionToSend is still null, so onCleared's release step returns
            // before it reads the uninitialized bondID.
            onCleared()
            closeScreenLiveData.value = true
            // The third argument is "file:line" taken from the top frame of a fresh stack trace,
            // which marks where the report came from.
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )
            return
        }

        flowData = flowDataResult

        val bondIDResult = flowData.bondID

        if (bondIDResult == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(
                "BondID is null",
                LoggerFakeException("BondID is null"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )
            return
        }

        bondID = bondIDResult

        val deviceIDResult = flowData.deviceID

        if (deviceIDResult == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(
                "DeviceID is null",
                LoggerFakeException("DeviceID is null"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )
            return
        }

        deviceID = deviceIDResult

        // Unlike the checks above, a missing one-click ID returns without closing the screen or
        // reporting, leaving the remaining fields unset.
        val oneClickDeviceIDResult = intent?.getStringExtra("one_click_device_id") ?: return
        oneClickDeviceID = oneClickDeviceIDResult

        deviceType = flowData.deviceType ?: DeviceType.GENERIC

        // API 33 and above uses the typed overload. Older versions use the untyped call with a
        // safe cast, so a value of another type becomes null and setup returns.
        val oneClickRemoteResult =
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent?.getSerializableExtra(
                        "one_click_remote",
                        OneClickRemote::class.java
                    )
                } else {
                    @Suppress("DEPRECATION") intent?.getSerializableExtra(
                        "one_click_remote"
                    ) as? OneClickRemote
                }) ?: return

        oneClickRemote = oneClickRemoteResult

        this.deviceTypeLiveData.value = this.deviceType
        // Uses the remote ID when the template has no title.
        remoteNameLiveData.value = oneClickRemote.title ?: oneClickRemote.remoteId
        // Runs before state is assigned. That is fine because loadCommands reads
        // oneClickRemote.state directly.
        loadCommands()

        // A null template state becomes an empty map, so an untested adoption sends empty
        // properties.
        state = oneClickRemote.state ?: HashMap()
    }

    /**
     * The release is sent before the countdown is disposed, because disposing clears
     * releaseActionToSend. clear cancels in-flight test requests and the adoption chain. The
     * release request is not in compositeDisposable, so clear does not cancel it.
     */
    fun onPause() {
        sendReleaseActionBeforeQuit()

        momentaryStateDisposable?.dispose()
        compositeDisposable.clear()
    }

    /**
     * Sends any pending release before the base class disposes its subscriptions.
     */
    override fun onCleared() {
        sendReleaseActionBeforeQuit()

        momentaryStateDisposable?.dispose()
        super.onCleared()
    }

    /**
     * Hidden panels are skipped, and panels for which fromRemotePanel returns null are dropped. A
     * null panel list publishes null.
     */
    private fun loadCommands() {
        remoteControlsLiveData.value =
                oneClickRemote.panel
                    ?.filter { !it.hidden }
                    ?.mapNotNull {
                        RemoteControlCell.fromRemotePanel(
                            remotePanel = it,
                            state = oneClickRemote.state
                        )
                    }
    }

    /**
     * deviceName and location start as defaults and are overwritten by any name or location the
     * bridge's basic info returns.
     */
    fun onUseThisRemoteTapped(activity: AddDeviceActivity) {
        var deviceName = deviceType.name
        var location = app.getString(R.string.default_location_value)

        // Captured for removeDevice, since flowData.deviceID is repointed to the new device
        // partway through the chain.
        val bridgeDeviceID = this.deviceID

        baseLoadingLiveData.value = true

        // A retry starts from the already created device. Example: the first attempt creates
        // device X and then fails at removal; the retry begins with Maybe.just(X), skips info and
        // create, and removes the bridge.
        val disposable =
                (createdDeviceID?.let { Maybe.just(it) } ?: BondSDK.communication
                    .getDeviceBasicInfo(bondID, bridgeDeviceID)
                    .flatMap { deviceInfo ->
                        deviceInfo.name?.let { deviceName = it }
                        deviceInfo.location?.let { location = it }

                        BondSDK.communication.createTemplateDevice(
                            bondID = bondID,
                            name = deviceName,
                            location = location,
                            template = oneClickRemote.remoteId,
                            properties = state,
                            subtype = null
                        )
                    })
                    .flatMap { newDeviceID ->
                        // Now we need to delete the bridge from the bond
                        flowData.deviceID = newDeviceID
                        // Recorded before removal so that a failed removal or sync never causes a
                        // second template device to be created.
                        createdDeviceID = newDeviceID
                        // Skips removal when an earlier attempt already removed the bridge, which
                        // keeps retries from failing on a device that is gone.
                        if (bridgeRemoved) Maybe.just(true) else
                        BondSDK.communication.removeDevice(
                            bondID = bondID,
                            deviceID = bridgeDeviceID
                        )
                            .doOnSuccess { bridgeRemoved = true }
                            .map { true }
                    }
                    .flatMap {
                        // Now we need to import the device
                        BondHelper
                            .getAndSyncShadow(bondID)
                            .toMaybe()
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            // Reached only after the shadow sync finishes, so the new device has
                            // been imported when the complete screen opens.
                            baseLoadingLiveData.value = false

                            RecordingSessionManager.complete("oneclick")

                            showCompleteScreen(activity)
                        },
                        {
                            baseLoadingLiveData.value = false

                            // The 400 check looks only inside a CompositeException. A bare
                            // BondResponseException with status 400 takes the generic branch
                            // below.
                            if (it is CompositeException &&
                                            it.exceptions.any {
                                                it is BondResponseException && it.statusCode == 400
                                            }
                            ) {
                                // A 400 response means the template is missing in the firmware
                                BondLogger.reportError(
                                    "Template ${oneClickRemote.remoteId} not found in the firmware.",
                                    it
                                )

                                snackbarErrorLiveData.value =
                                        app.getString(R.string.device_not_supported)
                            } else {
                                // The bond error description is shown when there is one. Otherwise
                                // a generic server communication message appears.
                                BondLogger.logError(it)
                                snackbarErrorLiveData.value =
                                        it.bondErrorDescriptionOrNull
                                            ?: app.getString(
                                                R.string.failed_to_communicate_with_servers
                                            )
                            }
                        }
                    )

        compositeDisposable.add(disposable)
    }

    /**
     * The intent carries flowData, whose deviceID by now is the newly created device.
     */
    private fun showCompleteScreen(activity: AddDeviceActivity) {
        val intent = SetupCompleteActivity.buildIntent(activity, flowData)
        // The add flow is finished before the complete screen is started from the same activity.
        activity.finishAndCloseFlow()
        activity.startActivityForResult(intent, 0)
    }

    /**
     * The isLoading guard drops taps while a request for this button is in flight.
     */
    fun onButtonTapped(remoteButton: RemoteButton) {
        if (remoteButton.isLoading) return

        val directive =
                remoteButton.directive
                        ?: run {
                            // The error is shown and the handler returns without sending anything
                            // or counting a test.
                            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                            return
                        }

        RecordingSessionManager.incrementTested()

        // This local, despite its name, holds the bond ID and is passed as bondID.
        val deviceID = bondID
        val oneClickDeviceID = oneClickDeviceID

        val communication =
                BondSDK.backend.executeOneClickTestAction(
                    bondID = deviceID,
                    oneClickDeviceID = oneClickDeviceID,
                    action = directive,
                    argument = remoteButton.argument
                )

        // If a momentary countdown is active, its release action is sent first. When that
        // succeeds, the countdown is disposed, which marks the button inactive and clears the
        // pending release. Then the tapped action is sent, and only its state reaches
        // refreshPanelState. If the release fails, the tapped action is never sent.
        val communicationWithStopIfNeeded =
                releaseActionToSend?.let { actionToSend ->
                    BondSDK.backend
                        .executeOneClickTestAction(
                            bondID = deviceID,
                            oneClickDeviceID = oneClickDeviceID,
                            action = actionToSend,
                            argument = null
                        )
                        .flatMap { states ->
                            momentaryStateDisposable?.dispose()
                            communication
                        }
                }
                        ?: communication

        // isLoading turns true at subscription. If compositeDisposable cancels the request,
        // doOnDispose resets it, so the button does not stay locked.
        val disposable =
                communicationWithStopIfNeeded
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { remoteButton.isLoading = true }
                    .doOnDispose { remoteButton.isLoading = false }
                    .subscribe(
                            {
                                remoteButton.isLoading = false

                                // The response state replaces the stored properties, so an adopted
                                // device gets whatever the last test produced.
                                refreshPanelState(it)

                                AnalyticsHelper.logCommandEvent(true)
                            },
                            {
                                remoteButton.isLoading = false

                                BondLogger.logError(it)
                                snackbarErrorLiveData.value =
                                        it.bondErrorDescriptionOrNull
                                                ?: app.getString(
                                                        R.string.bridge_communication_failure
                                                )

                                AnalyticsHelper.logCommandEvent(false)
                            }
                    )

        compositeDisposable.add(disposable)
    }

    /**
     * Works like onButtonTapped but sends the push directive, and after success arms the countdown
     * that tracks the pending release.
     */
    fun onMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        if (remoteMomentaryButton.isLoading) return

        val directive =
                remoteMomentaryButton.directivePush
                        ?: run {
                            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                            return
                        }

        RecordingSessionManager.incrementTested()

        val deviceID = bondID
        val oneClickDeviceID = oneClickDeviceID

        val communication =
                BondSDK.backend.executeOneClickTestAction(
                    bondID = deviceID,
                    oneClickDeviceID = oneClickDeviceID,
                    action = directive,
                    argument = remoteMomentaryButton.argument
                )

        // An already running countdown, possibly for another momentary button, is released and
        // disposed before this push is sent.
        val communicationWithStopIfNeeded =
                releaseActionToSend?.let { actionToSend ->
                    BondSDK.backend
                        .executeOneClickTestAction(
                            bondID = deviceID,
                            oneClickDeviceID = oneClickDeviceID,
                            action = actionToSend,
                            argument = null
                        )
                        .flatMap {
                            momentaryStateDisposable?.dispose()
                            communication
                        }
                }
                        ?: communication

        val disposable =
                communicationWithStopIfNeeded
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { remoteMomentaryButton.isLoading = true }
                    .doOnDispose { remoteMomentaryButton.isLoading = false }
                    .subscribe(
                            {
                                remoteMomentaryButton.isLoading = false

                                // Armed only after the push succeeds, so a failed push leaves no
                                // release pending.
                                startMomentaryCountdown(remoteMomentaryButton)

                                refreshPanelState(it)

                                AnalyticsHelper.logCommandEvent(true)
                            },
                            {
                                remoteMomentaryButton.isLoading = false

                                BondLogger.logError(it)
                                snackbarErrorLiveData.value =
                                        it.bondErrorDescriptionOrNull
                                                ?: app.getString(
                                                        R.string.bridge_communication_failure
                                                )

                                AnalyticsHelper.logCommandEvent(false)
                            }
                    )

        compositeDisposable.add(disposable)
    }

    /**
     * Sends the release directive directly and does not look at releaseActionToSend or a previous
     * countdown first.
     */
    fun onMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        if (remoteMomentaryButton.isLoading) return

        val directive = remoteMomentaryButton.directiveRelease

        val deviceID = bondID
        val oneClickDeviceID = oneClickDeviceID

        val disposable =
                BondSDK.backend
                    .executeOneClickTestAction(
                        bondID = deviceID,
                        oneClickDeviceID = oneClickDeviceID,
                        action = directive,
                        argument = null
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { remoteMomentaryButton.isLoading = true }
                    .doOnDispose { remoteMomentaryButton.isLoading = false }
                    .subscribe(
                            {
                                remoteMomentaryButton.isLoading = false

                                // Disposing the countdown marks the button inactive and clears
                                // releaseActionToSend, so pausing afterwards does not send the
                                // release again.
                                momentaryStateDisposable?.dispose()

                                refreshPanelState(it)

                                AnalyticsHelper.logCommandEvent(true)
                            },
                            {
                                remoteMomentaryButton.isLoading = false

                                BondLogger.logError(it)
                                snackbarErrorLiveData.value =
                                        it.bondErrorDescriptionOrNull
                                                ?: app.getString(
                                                        R.string.bridge_communication_failure
                                                )

                                AnalyticsHelper.logCommandEvent(false)
                            }
                    )

        compositeDisposable.add(disposable)
    }

    // Update all the panel content with the newly received state
    private fun refreshPanelState(newState: HashMap<String, Any>) {
        // Replaced instead of merged, so keys missing from the response are dropped from the
        // stored state.
        state = newState

        // Does nothing when the panel list is null.
        remoteControlsLiveData.value?.forEach { it.refreshState(state) }
    }

    // Simulate a 30 seconds countdown.
    // After the time is reached, the button goes back to inactive.
    private fun startMomentaryCountdown(remoteMomentaryButton: RemoteMomentaryButton) {
        // Disposing a previous countdown runs its doOnDispose, which marks that earlier button
        // inactive before the new one becomes active.
        momentaryStateDisposable?.dispose()

        // doOnSubscribe runs during subscribe on the calling thread, so the button is active and
        // the release recorded before this method returns.
        momentaryStateDisposable =
                Completable.timer(30, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        remoteMomentaryButton.buttonState = RemoteControlState.ACTIVE
                        releaseActionToSend = remoteMomentaryButton.directiveRelease
                    }
                    .doOnDispose {
                        remoteMomentaryButton.buttonState = RemoteControlState.INACTIVE
                        releaseActionToSend = null
                    }
                    .subscribe(
                            {
                                // At timeout no release is sent. The button only goes inactive and
                                // the pending release is forgotten.
                                remoteMomentaryButton.buttonState = RemoteControlState.INACTIVE
                                releaseActionToSend = null
                            },
                            { BondLogger.logError(it) }
                    )
    }

    // If any momentary button is still active, send a release command
    private fun sendReleaseActionBeforeQuit() {
        // Returns when no countdown is active. This also keeps it from reading bondID when setup
        // ended early.
        val actionToSend = releaseActionToSend ?: return

        val deviceID = bondID
        val oneClickDeviceID = oneClickDeviceID

        // Disposing clears releaseActionToSend before the request starts, so the
        // onPause-then-onCleared sequence sends the release only once.
        momentaryStateDisposable?.dispose()

        // Not added to compositeDisposable, so the clearing that follows in onPause and onCleared
        // does not cancel this request.
        BondSDK.backend
            .executeOneClickTestAction(
                bondID = deviceID,
                oneClickDeviceID = oneClickDeviceID,
                action = actionToSend,
                argument = null
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { BondLogger.logDebug("Stop sent") },
                { BondLogger.logError(it) }
            )
    }
}
