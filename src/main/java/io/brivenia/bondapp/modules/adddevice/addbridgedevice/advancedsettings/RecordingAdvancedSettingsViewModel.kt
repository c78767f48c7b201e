/*
 * Backs a settings screen for a device being added to a bridge. setupWithIntent reads the flow
 * data and the stored frequency and remote-search settings, keyed by bondID and deviceID. Each
 * onResume then fetches the bridge shadow, which decides whether signal type can be chosen. The
 * private setters keep each backing field and its LiveData in step for the view. Saving checks the
 * frequency against the bridge's supported range, stores the settings, logs analytics and finishes
 * the activity, so setupWithIntent must succeed before onResume or save run.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.advancedsettings

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.SignalType
import io.brivenia.bondapp.shared.helpers.AdvancedSettingsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BridgeSupportedFrequencies
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.ZendeskConstants

class RecordingAdvancedSettingsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Unset until setupWithIntent gets past its null checks; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String
    /**
     * Null until the first successful shadow sync; while null, the IR check and the frequency
     * check on save are both skipped.
     */
    private var bondShadow: BondShadow? = null
    private lateinit var flowData: DeviceAddFlowData

    /**
     * Stays AUTO until onShadowUpdated replaces it with the bridge-forced or stored type.
     */
    private var signalType = SignalType.AUTO
    private var frequency: Float? = null
    private var searchRemoteDatabase = true
    /**
     * Overrides searchRemoteDatabase when saving: the stored value is searchRemoteDatabase &&
     * !preventRemoteSearch, so true and true saves false.
     */
    private var preventRemoteSearch = false

    val isSignalTypeVisibleLiveData = MutableLiveData<Boolean>()
    val signalTypeLiveData = MutableLiveData<SignalType>()
    val frequencyLiveData = MutableLiveData<Float?>()
    val searchRemoteDatabaseLiveData = MutableLiveData<Boolean>()
    val hideRemoteSearchLiveData = MutableLiveData<Boolean>()
    val showUnsupportedFrequencyWarningLiveData = MutableLiveData<BridgeSupportedFrequencies>()

    /**
     * Assigning LiveData.value must happen on the main thread, which is why the shadow result is
     * observed on the main thread.
     */
    private fun setSignalType(value: SignalType) {
        signalType = value
        signalTypeLiveData.value = value
    }

    private fun setFrequency(value: Float?) {
        frequency = value
        frequencyLiveData.value = value
    }

    private fun setSearchRemoteDatabase(value: Boolean) {
        searchRemoteDatabase = value
        searchRemoteDatabaseLiveData.value = value
    }

    private fun setPreventRemoteSearch(value: Boolean) {
        preventRemoteSearch = value
        hideRemoteSearchLiveData.value = value
    }

    /**
     * Each failure branch clears the model, asks the screen to close, reports the error and
     * returns early, leaving later fields unset.
     */
    fun setupWithIntent(intent: Intent?) {
        val flowDataJson = intent?.getStringExtra("device_add_flow_data")
        if (intent == null || flowDataJson == null) {
            onCleared()
            closeScreenLiveData.value = true
            // Location of the failure, reported as "file:line"
            val caller = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                "${caller.fileName}:${caller.lineNumber}"
            )
            return
        }
        // A JSON string that fails to parse is handled the same way as a missing extra.
        DeviceAddFlowData.fromJsonString(flowDataJson)?.let {
            flowData = it
        } ?: let {
            onCleared()
            closeScreenLiveData.value = true
            val caller = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                "${caller.fileName}:${caller.lineNumber}"
            )
            return
        }
        bondID = flowData.bondID ?: let {
            onCleared()
            closeScreenLiveData.value = true
            val caller = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is null",
                LoggerFakeException("BondID is null"),
                "${caller.fileName}:${caller.lineNumber}"
            )
            return
        }
        deviceID = flowData.deviceID ?: let {
            onCleared()
            closeScreenLiveData.value = true
            val caller = Throwable().stackTrace[0]
            BondLogger.reportError(
                "DeviceID is null",
                LoggerFakeException("DeviceID is null"),
                "${caller.fileName}:${caller.lineNumber}"
            )
            return
        }
        // Defaults to false when the intent has no such extra, so remote search stays visible.
        setPreventRemoteSearch(intent.getBooleanExtra("prevent_remote_search", false))
        // This uses the stored signal type, because onShadowUpdated has not yet set signalType
        // from the shadow. So the stored frequency is read only if the stored type is
        // RADIO_FREQUENCY.
        setFrequency(if (AdvancedSettingsHelper.getSignalType(bondID, deviceID) == SignalType.RADIO_FREQUENCY) {
            AdvancedSettingsHelper.getFrequencyInMHz(bondID, deviceID)
        } else {
            null
        })

        // Only the field and LiveData change here; nothing is stored until save.
        setSearchRemoteDatabase(AdvancedSettingsHelper.shouldSearchRemoteDatabase(bondID, deviceID))
    }

    fun onResume() {
        syncBondShadow()
    }

    /**
     * The loading flag is cleared on both success and error; on error the previous shadow, if any,
     * is kept.
     */
    private fun syncBondShadow() {
        baseLoadingLiveData.value = true

        BondHelper.getAndSyncShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                bondShadow = it
                onShadowUpdated()
                baseLoadingLiveData.value = false
            }, {
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
            }).also { compositeDisposable.add(it) }
    }

    private fun onShadowUpdated() {
        // True only when the shadow reports supported frequencies without IR; a missing shadow or
        // frequency info gives false, so the stored type is used.
        val shouldHideSignalType = bondShadow?.bridgeInfo?.supportedFrequencies
            ?.let { !it.supportsIR } ?: false
        val newSignalType =
            if (shouldHideSignalType) {
                // A bridge without IR can only use radio frequency, so the picker is hidden and
                // the type forced.
                SignalType.RADIO_FREQUENCY
            } else {
                AdvancedSettingsHelper.getSignalType(bondID, deviceID)
            }
        setSignalType(newSignalType)
        isSignalTypeVisibleLiveData.value = !shouldHideSignalType
    }

    fun saveButtonTapped(activity: Activity) {
        // A non-RF type saves a null frequency, even if one was chosen earlier.
        if (signalType != SignalType.RADIO_FREQUENCY) {
            setFrequency(null)
        }
        frequency?.let { freq ->
            bondShadow?.bridgeInfo?.supportedFrequencies?.let { supported ->
                if (!supported.supportsFrequency(freq)) {
                    showUnsupportedFrequencyWarningLiveData.value = supported
                    return
                }
            }
        }

        AdvancedSettingsHelper.setFrequencyInMHz(bondID, deviceID, frequency)
        AdvancedSettingsHelper.setSignalType(bondID, deviceID, signalType)
        AdvancedSettingsHelper.setSearchRemoteDatabase(
            bondID,
            deviceID,
            searchRemoteDatabase && !preventRemoteSearch
        )

        AnalyticsHelper.logSaveAdvancedSettings(
            deviceID,
            bondID,
            signalType,
            ((frequency?.toInt() ?: 0) * 1000),
            searchRemoteDatabase && !preventRemoteSearch
        )
        activity.finish()
    }

    fun needHelpButtonTapped(activity: Activity) {
        ZendeskHelper.showArticle(activity, ZendeskConstants.MANUALLY_PROGRAMMING_ARTICLE_ID)
    }

    fun onSearchRemoteChanged(searchRemoteDatabase: Boolean) {
        setSearchRemoteDatabase(searchRemoteDatabase)
    }

    /**
     * The frequency field is kept when switching away from RF, so switching back shows the earlier
     * value again.
     */
    fun signalTypeSelected(signalType: SignalType) {
        setSignalType(signalType)
        frequencyLiveData.value =
            if (signalType == SignalType.RADIO_FREQUENCY) frequency else null
    }

    fun frequencySelected(frequency: Float?) {
        setFrequency(frequency)
        frequencyLiveData.value = frequency
    }
}
