/*
 * Turns the launching intent into the screen's state and routes the user's next step while adding
 * a bridge device. setupWithIntent must run first, because it fills the lateinit flowData, bondID
 * and deviceID that every action reads. If any of these is missing, it closes the screen and
 * returns early, leaving the remotes and frequency unset. Tapping a remote marks its cell read and
 * opens the test panel for it. Recording manually turns off remote-database search, creates the
 * raw command on the bridge, then opens the command test screen, while commandRecorded and
 * recordCommandAgain end the screen with a result code.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.remotelist

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testcommand.TestCommandActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotepanel.BridgeDeviceTestRemotePanelActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.analytics.RecordingStep
import io.brivenia.bondapp.shared.helpers.AdvancedSettingsHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.OneClickRemote
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

class BridgeDeviceRemoteListViewModel(app: Application) : BaseViewModel(app) {

    var deviceTypeLiveData = MutableLiveData<DeviceType>()
    /**
     * Rebuilt only in setupWithIntent: one unread cell per found remote, highest probability
     * first, or an empty list when none were passed.
     */
    var remoteListLiveData = MutableLiveData<List<OneClickRemoteCell>>()
    var frequencyMHzLiveData = MutableLiveData<Float>()

    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private var deviceName: String? = null
    /**
     * Keyed by one-click device ID; the key travels with its remote into each cell and on to the
     * test panel.
     */
    private var remotesFound: HashMap<String, OneClickRemote>? = null
    private var deviceCommand: DeviceCommand? = null
    /**
     * Holds the raw intent value, -1 when the extra is absent, and is passed unchanged to the test
     * command screen.
     */
    private var kHzFrequency: Int? = null

    fun setupWithIntent(intent: Intent?) {
        deviceName = intent?.getStringExtra("device_name")
        val flowDataJsonString = intent?.getStringExtra("device_add_flow_data")
        // Each of the three required values follows the same pattern when absent: it calls
        // onCleared, signals the screen to close, and reports an error tagged "file:line" from a
        // fresh Throwable's top stack frame (this method). It then returns before later fields are
        // set.
        flowData = flowDataJsonString?.let { DeviceAddFlowData.fromJsonString(it) }
            ?: run {
                onCleared()
                closeScreenLiveData.value = true
                val errorMessage = "Flow data is null"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    errorMessage,
                    LoggerFakeException(errorMessage),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }

        bondID = flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val errorMessage = "BondID is null"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                errorMessage,
                LoggerFakeException(errorMessage),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        deviceID = flowData.deviceID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val errorMessage = "DeviceID is null"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                errorMessage,
                LoggerFakeException(errorMessage),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // API 33 and up uses the typed overload, and older versions use the untyped one. Anything
        // that is not a HashMap becomes an empty map, so the list below is empty rather than null.
        remotesFound = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent!!.getSerializableExtra("one_click_remotes", HashMap::class.java)
        } else {
            intent!!.getSerializableExtra("one_click_remotes")
        }) as? HashMap<String, OneClickRemote> ?: HashMap()

        // Optional; when the extra is missing this stays null, and recordManuallyTapped then
        // creates nothing.
        deviceCommand = intent.getStringExtra("device_command")
            ?.toJsonObject()
            ?.let { DeviceCommand.fromJson(it, null) }

        deviceTypeLiveData.value = flowData.deviceType ?: DeviceType.GENERIC

        // For example, remotes with probabilities 0.2 and 0.9 are listed 0.9 first.
        remoteListLiveData.value = remotesFound
            ?.map { (oneClickDeviceID, remote) -> OneClickRemoteCell(oneClickDeviceID = oneClickDeviceID, isRead = false, remote = remote) }
            ?.sortedByDescending { it.remote.probability }
            ?: listOf()

        val frequency = intent.getIntExtra("frequency", -1)
        kHzFrequency = frequency

        // Only positive values are shown, for example 315000 becomes 315.0. Otherwise the LiveData
        // keeps no value.
        if (frequency > 0) {
            frequencyMHzLiveData.value = frequency.toFloat() / 1000.0f
        }
    }

    fun onRemoteClicked(activity: Activity, remote: OneClickRemoteCell) {
        // The isRead setter emits to the cell's observable, so its bound row recolors its title at
        // once.
        remote.isRead = true

        RecordingSessionManager.setMatchedRemoteID(remote.remote.remoteId)
        RecordingSessionManager.logStep("remote_selected", RecordingStep.TestingRemote)

        activity.startActivityForResult(
            BridgeDeviceTestRemotePanelActivity.buildIntent(
                activity,
                flowData,
                remote.oneClickDeviceID,
                remote.remote
            ),
            0
        )
    }

    fun recordManuallyTapped(activity: Activity) {
        RecordingSessionManager.updateStep(RecordingStep.ManualTest)
        // Stores the setting for this bond and device before the command is created, even if
        // creation then fails or is skipped.
        AdvancedSettingsHelper.setSearchRemoteDatabase(bondID, deviceID, false)
        createRawRecordedCommand(activity)
    }

    fun commandRecorded(activity: Activity) {
        // Hands control back to the launching screen with a result code instead of staying on the
        // list.
        activity.setResult(ResultCodes.COMMAND_RECORDED)
        activity.finish()
    }

    fun recordCommandAgain(activity: Activity) {
        activity.setResult(ResultCodes.RECORD_AGAIN)
        activity.finish()
    }

    /**
     * Does nothing without a deviceCommand. The loading flag covers the bridge call, and the
     * subscription is held in compositeDisposable for the view model's lifetime.
     */
    private fun createRawRecordedCommand(activity: Activity) {
        val deviceCommand = deviceCommand ?: return
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondSDK.communication.createCommand(bondID, deviceID, true, deviceCommand)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { commandID ->
                        baseLoadingLiveData.value = false
                        // Writes the new ID into the same command object that
                        // showTestTheCommandScreen reads, so the test screen receives the created
                        // command.
                        deviceCommand.id = commandID
                        showTestTheCommandScreen(activity)
                    },
                    { throwable ->
                        BondLogger.logError(throwable)
                        baseLoadingLiveData.value = false
                        // On failure the user stays on this screen and can retry from here.
                        snackbarErrorLiveData.value = app.getString(R.string.bridge_communication_failure)
                    }
                ))
    }

    private fun showTestTheCommandScreen(activity: Activity) {
        val deviceCommand = deviceCommand ?: return
        // Both launches use request code 0, so result handling cannot tell the test panel apart
        // from the command test by request code.
        activity.startActivityForResult(
            TestCommandActivity.buildIntent(
                activity,
                flowData,
                deviceCommand,
                kHzFrequency
            ),
            0
        )
    }
}
