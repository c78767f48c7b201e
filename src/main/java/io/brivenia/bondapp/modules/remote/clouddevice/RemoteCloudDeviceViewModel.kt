/*
 * Drives the remote-control screen for one cloud device. setupWithIntent reads a bond ID and a
 * serialized CloudDevice from the launching Intent and builds the visible control cells, and it
 * must run first because the other methods read the lateinit fields it sets. Button taps send
 * actions through BondSDK.backend, and the state map each action returns is passed to every cell.
 * A momentary button sends its push action and then starts a 30-second timer that keeps it ACTIVE
 * and stores its release action in releaseActionToSend. That pending release is sent before the
 * next tap's action, on pause, when leaving for settings, and when the model is cleared.
 */
package io.brivenia.bondapp.modules.remote.clouddevice

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.modules.remote.clouddevicesettings.CloudDeviceSettingsActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class RemoteCloudDeviceViewModel(app: Application) : BaseViewModel(app) {
    /**
     * Reading bondID or cloudDevice before setupWithIntent has assigned them throws
     * UninitializedPropertyAccessException, so every action method depends on a successful setup.
     */
    private lateinit var bondID: String
    private lateinit var cloudDevice: CloudDevice
    private var deviceType: DeviceType? = null
    /**
     * This handles the running 30-second momentary timer. Disposing it runs the timer's
     * doOnDispose, which sets the button INACTIVE and clears releaseActionToSend.
     */
    @Volatile private var momentaryStateDisposable: Disposable? = null
    /**
     * This is non-null only while a momentary button's timer is running. It holds the release
     * directive that still has to be sent.
     */
    @Volatile private var releaseActionToSend: String? = null
    var remoteControlsLiveData = MutableLiveData<List<RemoteControlCell>>()
    var deviceNameLiveData = MutableLiveData<String>()
    var deviceTypeLiveData = MutableLiveData<DeviceType>()

    fun setupWithIntent(intent: Intent?) {
        if (intent != null) {
            // A missing "bond_id" extra skips this block and falls through to the BondID error
            // report below.
            intent.getStringExtra("bond_id")?.let {
                bondID = it
                // API 33 and above uses the typed overload. Older versions use the untyped call,
                // where "as?" turns a missing or wrongly typed extra into null.
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getSerializableExtra("cloud_device", CloudDevice::class.java)
                } else {
                    intent.getSerializableExtra("cloud_device") as? CloudDevice
                }
                if (device == null) {
                    // Frame 0 of a freshly created Throwable is this method, so the report gets
                    // this file and line as its location.
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "CloudDevice is NULL!",
                        LoggerFakeException("CloudDevice is NULL!"),
                        "${element.fileName}:${element.lineNumber}"
                    )
                    // The screen is closed while cloudDevice is still unassigned, so no action
                    // method may run after this point.
                    closeScreenLiveData.value = true
                    return
                }
                cloudDevice = device
                // DeviceType.from may yield null, and in that case deviceTypeLiveData keeps no
                // value.
                deviceType = DeviceType.from(cloudDevice.type)
                deviceType?.let { type ->
                    deviceTypeLiveData.value = type
                }
                deviceNameLiveData.value = cloudDevice.name
                loadCommands()
                // This return means the BondID error below is reported only when the intent is
                // null or has no "bond_id".
                return
            }
        }
        val element = Throwable().stackTrace[0]
        BondLogger.reportError(
            "BondID is NULL!",
            LoggerFakeException("BondID is NULL!"),
            "${element.fileName}:${element.lineNumber}"
        )
        closeScreenLiveData.value = true
    }

    fun onPause() {
        // The pending release must be sent before the timer is disposed, because disposing it
        // nulls releaseActionToSend. Clearing compositeDisposable then cancels in-flight button
        // calls, and their doOnDispose resets isLoading.
        sendReleaseActionBeforeQuit()
        momentaryStateDisposable?.dispose()
        compositeDisposable.clear()
    }

    override fun onCleared() {
        sendReleaseActionBeforeQuit()
        momentaryStateDisposable?.dispose()
        super.onCleared()
    }

    private fun loadCommands() {
        // Hidden panels are dropped, and so is any panel for which fromRemotePanel returns null.
        remoteControlsLiveData.value = cloudDevice.remotePanel
            .filterNot { it.hidden }
            .mapNotNull {
                RemoteControlCell.fromRemotePanel(it, cloudDevice.state)
            }
    }

    fun onButtonTapped(remoteButton: RemoteButton) {
        // A button that is already waiting on a request ignores further taps.
        if (remoteButton.isLoading) {
            return
        }
        val directive = remoteButton.directive
        if (directive == null) {
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            return
        }
        var call = BondSDK.backend.executeCloudDeviceAction(
            bondID = bondID,
            cloudDeviceID = cloudDevice.deviceID,
            action = directive,
            argument = remoteButton.argument
        )
        // If a momentary button is still active, its release is sent first. Only after that
        // succeeds is its timer disposed and the tapped action sent. If the release fails, the
        // tapped action never runs and the error branch reports the failure.
        releaseActionToSend?.let {
            val pushCall = call
            call = BondSDK.backend.executeCloudDeviceAction(
                bondID = bondID,
                cloudDeviceID = cloudDevice.deviceID,
                action = it,
                argument = null,
            ).flatMap {
                momentaryStateDisposable?.dispose()
                pushCall
            }
        }
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { remoteButton.isLoading = true }
            .doOnDispose { remoteButton.isLoading = false }
            .subscribe({
                remoteButton.isLoading = false
                refreshControlsState(it)
                AnalyticsHelper.logCommandEvent(true)
            }, {
                remoteButton.isLoading = false
                BondLogger.logError(it)
                // The backend's own error description is preferred, with the generic bridge
                // failure text as a fallback.
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.bridge_communication_failure)
                AnalyticsHelper.logCommandEvent(false)
            })
            .apply {
                compositeDisposable.add(this)
            }
    }

    /**
     * This chains a pending release the same way as onButtonTapped, but after a successful push it
     * also starts the 30-second countdown.
     */
    fun onMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        if (remoteMomentaryButton.isLoading) {
            return
        }
        val directivePush = remoteMomentaryButton.directivePush
        if (directivePush == null) {
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            return
        }
        var call = BondSDK.backend.executeCloudDeviceAction(
            bondID = bondID,
            cloudDeviceID = cloudDevice.deviceID,
            action = directivePush,
            argument = remoteMomentaryButton.argument
        )
        releaseActionToSend?.let {
            val pushCall = call
            call = BondSDK.backend.executeCloudDeviceAction(
                bondID = bondID,
                cloudDeviceID = cloudDevice.deviceID,
                action = it,
                argument = null
            ).flatMap {
                momentaryStateDisposable?.dispose()
                pushCall
            }
        }
        compositeDisposable.add(call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { remoteMomentaryButton.isLoading = true }
            .doOnDispose { remoteMomentaryButton.isLoading = false }
            .subscribe({
                remoteMomentaryButton.isLoading = false
                // The countdown is started before the state refresh. It disposes any earlier timer
                // and marks this button ACTIVE.
                startMomentaryCountdown(remoteMomentaryButton)
                refreshControlsState(it)
                AnalyticsHelper.logCommandEvent(true)
            }, {
                remoteMomentaryButton.isLoading = false
                BondLogger.logError(it)
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.bridge_communication_failure)
                AnalyticsHelper.logCommandEvent(false)
            }))
    }

    fun onMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        if (remoteMomentaryButton.isLoading) {
            return
        }
        // The button's own directiveRelease is sent directly, whether or not releaseActionToSend
        // is set. The timer is cancelled only when the backend confirms success.
        compositeDisposable.add(BondSDK.backend.executeCloudDeviceAction(
            bondID = bondID,
            cloudDeviceID = cloudDevice.deviceID,
            action = remoteMomentaryButton.directiveRelease,
            argument = null
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { remoteMomentaryButton.isLoading = true }
            .doOnDispose { remoteMomentaryButton.isLoading = false }
            .subscribe({
                remoteMomentaryButton.isLoading = false
                momentaryStateDisposable?.dispose()
                refreshControlsState(it)
                AnalyticsHelper.logCommandEvent(true)
            }, {
                remoteMomentaryButton.isLoading = false
                BondLogger.logError(it)
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: app.getString(R.string.bridge_communication_failure)
                AnalyticsHelper.logCommandEvent(false)
            }))
    }

    private fun startMomentaryCountdown(remoteMomentaryButton: RemoteMomentaryButton) {
        // the button stays active for 30 seconds, meanwhile its release action is pending
        momentaryStateDisposable?.dispose()
        // The timer's doOnSubscribe marks the button active and records its release. The two reset
        // handlers below cover both endings: doOnDispose covers early cancellation, and the
        // success handler covers the full 30 seconds elapsing.
        momentaryStateDisposable = Completable.timer(30L, TimeUnit.SECONDS)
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
            .subscribe({
                remoteMomentaryButton.buttonState = RemoteControlState.INACTIVE
                releaseActionToSend = null
            }, {
                BondLogger.logError(it)
            })
    }

    private fun sendReleaseActionBeforeQuit() {
        // The field is copied to a local first, because the dispose on the next line nulls it
        // through the timer's doOnDispose.
        val releaseActionToSend = this.releaseActionToSend ?: return
        momentaryStateDisposable?.dispose()
        // This request is not added to compositeDisposable, so the clear in onPause and
        // cancellation of tracked calls do not stop the release from being sent.
        BondSDK.backend.executeCloudDeviceAction(
            bondID = bondID,
            cloudDeviceID = cloudDevice.deviceID,
            action = releaseActionToSend,
            argument = null
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BondLogger.logDebug("Stop sent")
            }, {
                BondLogger.logError(it)
            })
    }

    private fun refreshControlsState(newState: HashMap<String, Any>) {
        // Each cell updates itself from the key-value state the backend returned. If no cell list
        // has been built, nothing happens.
        remoteControlsLiveData.value?.forEach { it.refreshState(newState) }
    }

    fun openSettings(activity: Activity) {
        val intent = CloudDeviceSettingsActivity.buildIntent(
            context = activity,
            bondID = bondID,
            cloudDevice = cloudDevice
        )
        // Calling onPause before leaving sends any pending momentary release and cancels in-flight
        // requests while the settings screen is shown.
        onPause()
        activity.startActivityForResult(intent, 0)
    }
}
