/*
 * Serves as a shared view model for the add-device flow. It reads a bond ID and a cloud flag from
 * the launching intent, then either redirects to the firmware version screen or removes a device
 * or sidekick. baseSetupWithIntent must run first, because every other action reads baseBondID and
 * isCloudDevice. Each removal runs its Rx chain on an IO thread, logs analytics, and, after a
 * successful local removal, resyncs the bond's shadow. Every removal path, success or failure,
 * ends in finishAndCloseFlow, and all subscriptions go into the base class's compositeDisposable.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.remote.firmwareupdate.FirmwareVersionActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.extensions.shouldUnpairOnRemove
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondsdk.BondSDK

open class AddDeviceViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Null when the intent or its flow-data extra is missing, and every action falls back to an
     * error or close path when it is null.
     */
    var baseBondID: String? = null

    /**
     * Set only in baseSetupWithIntent; when true, removal goes through the backend instead of the
     * bond, and the shadow sync after success is skipped.
     */
    private var isCloudDevice: Boolean = false
    /**
     * Only ever set to true, once a removal path has finished, whether it succeeded or failed.
     */
    val finishAndCloseFlowLiveData = MutableLiveData<Boolean>()

    fun baseSetupWithIntent(intent: Intent?) {
        // The extra holds the flow data as a JSON string, and only its bondID is kept.
        baseBondID = intent?.getStringExtra("device_add_flow_data")
            ?.let { deviceFlowDataJson -> DeviceAddFlowData.fromJsonString(deviceFlowDataJson) }
            ?.bondID

        // Defaults to false when the intent or the extra is absent.
        isCloudDevice = intent?.getBooleanExtra("is_cloud_device", false) ?: false
    }

    /**
     * The firmware screen opens only after getVersion succeeds, so an unreachable bond shows a
     * snackbar instead of navigating.
     */
    fun onBridgeUpdateRequired(activity: Activity) {
        baseBondID?.let { bondId ->
            baseLoadingLiveData.value = true
            compositeDisposable.add(
                BondSDK.communication.getVersion(bondId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { baseLoadingLiveData.value = false }
                    .subscribe(
                        { version ->
                            activity.startActivity(
                                FirmwareVersionActivity.buildIntent(
                                    activity,
                                    bondId
                                )
                            )
                            // The current screen is finished after the firmware screen starts, so
                            // it leaves the back stack.
                            activity.finish()
                        },
                        { throwable ->
                            BondLogger.logError(throwable)
                            snackbarErrorLiveData.value = app.getString(R.string.could_not_communicate_with_your_bond_message)
                        }
                    )
            )
        } ?: run {
            BondLogger.logDebug("Error: Bond ID is null")
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        }
    }

    open fun onRemoveConfirmed(sidekickID: String?, deviceID: String?) {
        baseBondID?.let { bondID ->
            when {
                sidekickID != null -> removeSidekick(bondID, sidekickID)
                deviceID != null -> removeDevice(bondID, deviceID)
                else -> finishAndCloseFlow()
            }
        } ?: run {
            // A fresh Throwable is passed so the report carries a stack trace for the missing bond
            // ID.
            BondLogger.reportError("BondID is null", Throwable())
            finishAndCloseFlow()
        }
    }

    fun removeDevice(bondID: String, deviceID: String) {
        // This chain has no doFinally, so the loading flag is cleared only through
        // finishAndCloseFlow.
        baseLoadingLiveData.value = true
        val removeDeviceCompletable =
            if (isCloudDevice) {
                BondSDK.backend.removeCloudDevice(bondID = bondID, deviceID = deviceID)
            } else {
                // Devices that require it are unpaired first; a failed unpair does not stop the removal
                BondSDK.database.fetch(bondID = bondID)
                    .map { shadow -> shadow.devices[deviceID]?.shouldUnpairOnRemove ?: false }
                    .flatMap { shouldUnpair ->
                        if (shouldUnpair) {
                            BondSDK.communication.executeAction(
                                bondID,
                                deviceID,
                                DeviceActionType.UNPAIR_SELF.value,
                                null
                            ).onErrorReturn {
                                JsonObject()
                            }
                        } else {
                            Maybe.just(true)
                        }
                    }.flatMap { BondSDK.communication.removeDevice(bondID, deviceID) }
                    .ignoreElement()
            }

        compositeDisposable.add(
            removeDeviceCompletable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    RecordingSessionManager.giveUp()
                    AnalyticsHelper.logRemoveDevice(true, deviceID = deviceID, bondID = bondID)
                    if (isCloudDevice) {
                        finishAndCloseFlow()
                    } else {
                        // A local removal resyncs the bond's shadow before closing; cloud devices
                        // close at once.
                        syncShadowAndClose(bondID = bondID)
                    }
                }, {
                    RecordingSessionManager.clear()
                    AnalyticsHelper.logRemoveDevice(false, deviceID = deviceID, bondID = bondID)
                    BondLogger.logError(it)
                    finishAndCloseFlow()
                })
        )
    }

    fun removeSidekick(bondID: String, sidekickID: String) {
        // The bond type is derived from the bond ID's serial; for a mate, the whole mate is
        // removed instead of the sidekick shadow.
        val isMate = BondType.fromSerial(serial = bondID) == BondType.MATE
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            (if (isMate) {
                BondHelper.removeMate(mateID = bondID)
                    .map { listOf(bondID) }
            } else {
                BondHelper.getCachedSidekickShadow(sidekickID = sidekickID)
                    .firstElement()
                    .flatMap { sidekickShadow ->
                        BondSDK.communication.removeSidekickShadow(sidekickShadow)
                            .map { sidekickShadow.bondShadows.map { it.bondID } }
                    }
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { baseLoadingLiveData.value = false }
                .subscribe(
                    { bondIDList ->
                        AnalyticsHelper.logSidekickShadowRemoved(true, sidekickID, bondIDList)
                        if (isMate) {
                            finishAndCloseFlow()
                        } else {
                            syncShadowAndClose(bondID = bondID)
                        }
                    },
                    {
                        // On failure, only the current bond ID is logged, because the list from
                        // the sidekick shadow is not available here.
                        AnalyticsHelper.logSidekickShadowRemoved(false, sidekickID, listOf(bondID))
                        BondLogger.logError(it)
                        finishAndCloseFlow()
                    }
                )
        )
    }

    /**
     * A failed sync is logged but still closes the flow, since the removal itself already
     * succeeded.
     */
    private fun syncShadowAndClose(bondID: String) {
        compositeDisposable.add(
            BondHelper.getAndSyncShadow(bondID = bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    finishAndCloseFlow()
                }, {
                    BondLogger.logError(it)
                    finishAndCloseFlow()
                })
        )
    }

    /**
     * Clears the loading flag here because removeDevice and syncShadowAndClose have no doFinally
     * of their own.
     */
    private fun finishAndCloseFlow() {
        baseLoadingLiveData.value = false
        finishAndCloseFlowLiveData.value = true
    }
}
