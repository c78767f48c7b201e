/*
 * Removes a bond from the user's account, one device at a time. setupWithIntent must run first: it
 * stores the bond ID and device type from the intent, and if either is missing it closes the
 * screen and reports an error. A reset request first sends a version query to check that the bond
 * is reachable. If it is, a reset command of the chosen type is sent; if not,
 * bondUnreachableLiveData fires, and resetUnreachableBond can then skip the reset. Whether the
 * reset succeeds or fails, the chain continues with disconnect, then removal from the backend
 * account, then deletion from the local database. Every step subscribes on the io scheduler,
 * delivers results on the main thread and adds its subscription to compositeDisposable.
 */
package io.brivenia.bondapp.modules.removedevice

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.helpers.WidgetHelper
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class RemoveBondViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Carries the device type read in setupWithIntent to the screen; it is set only when setup
     * succeeds.
     */
    var removeDeviceTypeLiveData = MutableLiveData<RemoveDeviceType>()
    /**
     * Set to true when the local delete finishes, whether that delete succeeded or failed.
     */
    var deviceRemovedFromAccountLiveData = MutableLiveData<Boolean>()
    /**
     * Set to true when the version check fails, so the view can offer resetUnreachableBond.
     */
    var bondUnreachableLiveData = MutableLiveData<Boolean>()

    private var removeDeviceType: RemoveDeviceType? = null
    /**
     * Null until setupWithIntent succeeds; while it is null, both reset entry points return
     * without doing anything.
     */
    private var bondID: String? = null
    private var resetType: ResetType = ResetType.SETUP

    /**
     * Each failure path calls close and returns early, so the fields after that point stay unset.
     */
    fun setupWithIntent(intent: Intent?) {
        intent ?: run {
            close("bondID is null onCreate!!")
            return
        }
        bondID = intent.getStringExtra("bond_id") ?: run {
            close("bondID is null onCreate!!")
            return
        }

        // API 33 added the typed getSerializableExtra overload. Older levels use the untyped call
        // with a safe cast, so an extra of any other type gives null and closes the screen.
        removeDeviceType = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("remove_device_type", RemoveDeviceType::class.java)
        } else {
            intent.getSerializableExtra("remove_device_type") as? RemoveDeviceType
        } ?: run {
            close("remove device type missing!!")
            return
        }
        removeDeviceTypeLiveData.value = removeDeviceType
    }

    /**
     * Marks the screen for closing and reports the message as an error, with a LoggerFakeException
     * built from the same text.
     */
    private fun close(message: String) {
        onCleared()
        closeScreenLiveData.value = true
        // report the error together with its file and line
        val element = Throwable().stackTrace[0]
        BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
    }

    fun resetBond(resetType: ResetType) {
        val bondID = this.bondID ?: return
        checkIfBondIsOnlineBeforeReset(bondID, resetType)
    }

    /**
     * Skips the reachability check and the reset command, and goes straight to disconnect, backend
     * removal and database deletion.
     */
    fun resetUnreachableBond() {
        val bondID = this.bondID ?: return
        baseLoadingLiveData.value = true
        AnalyticsHelper.logRemoveUnreachableBondAnyway(bondID = bondID)
        disconnectBond(bondID)
    }

    private fun checkIfBondIsOnlineBeforeReset(bondID: String, resetType: ResetType) {
        baseLoadingLiveData.value = true
        this.resetType = resetType
        // The version reply serves only as a reachability check; its value is never read.
        BondSDK.communication.getVersion(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AnalyticsHelper.logBondOnlineOnRemove(true, bondID = bondID)
                sendResetCommand(bondID = bondID, resetType = resetType)
            }, {
                AnalyticsHelper.logBondOnlineOnRemove(false, bondID = bondID)
                BondLogger.logError(it)
                // Loading is cleared here because no later step runs once the bond is unreachable.
                baseLoadingLiveData.value = false
                bondUnreachableLiveData.value = true
            }).addTo(compositeDisposable)
    }

    private fun sendResetCommand(bondID: String, resetType: ResetType) {
        val detectedModelAndFirmware = BondType.fromSerial(bondID)
        // When BondType.fromSerial returns null for the serial, the flag falls back to false, so
        // SETUP uses setupReset.
        val requiresWifiReset = detectedModelAndFirmware?.requiresForgetWifiOnRemoval ?: false
        // The when covers every ResetType, so a new enum value will not compile until it is
        // handled. ignoreElement turns the single-value commands into Completables to match
        // forgetWifi.
        val command: Completable = when(resetType) {
            ResetType.SETUP ->
                if (requiresWifiReset) {
                    BondSDK.communication.forgetWifi(bondID)
                } else {
                    BondSDK.communication.setupReset(bondID).ignoreElement()
                }
            ResetType.FACTORY -> BondSDK.communication.factoryReset(bondID).ignoreElement()
            ResetType.FACTORY_KEEP_TOKEN_NETWORK -> BondSDK.communication.factoryKeepTokenNetworkReset(bondID).ignoreElement()
            ResetType.RESCUE -> BondSDK.communication.rescueReset(bondID).ignoreElement()
        }

        // If the command does not complete within 5 seconds, the timeout sends it down the error
        // branch. That branch still proceeds to removal, except for FACTORY_KEEP_TOKEN_NETWORK.
        command.subscribeOn(Schedulers.io())
            .timeout(5, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AnalyticsHelper.logRemoveBond(true, bondID = bondID)
                // unless token and network were kept, disconnect and remove the bond from the account
                if (resetType != ResetType.FACTORY_KEEP_TOKEN_NETWORK) {
                    disconnectBond(bondID = bondID)
                } else {
                    // For FACTORY_KEEP_TOKEN_NETWORK the flow ends here: the bond stays in the
                    // account and the database, and no removal LiveData is set.
                    baseLoadingLiveData.value = false
                }
            }, {
                AnalyticsHelper.logRemoveBond(false, bondID = bondID)
                BondLogger.logError(it)

                // if the reset failed, still disconnect and remove the bond from the account
                if (resetType != ResetType.FACTORY_KEEP_TOKEN_NETWORK) {
                    disconnectBond(bondID = bondID)
                } else {
                    baseLoadingLiveData.value = false
                }
            }).addTo(compositeDisposable)
    }

    /**
     * A disconnect failure is only logged; removal from the account runs either way.
     */
    private fun disconnectBond(bondID: String) {
        BondSDK.communication.disconnect(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                removeBond(bondID)
            }, {
                BondLogger.logError(it)
                removeBond(bondID = bondID)
            }).addTo(compositeDisposable)
    }

    private fun removeBond(bondID: String) {
        // If no home contains the bond, the overload that takes only the bond ID is used.
        val accountID = HomesHelper.homeContainingBond(bondID = bondID)?.id
        val removeCompletable = if (accountID != null) {
            BondSDK.backend.removeBondFromAccount(accountID, bondID)
        } else {
            BondSDK.backend.removeBondFromAccount(bondID)
        }

        removeCompletable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                deleteBondFromDatabase(bondID)
            }, {
                BondLogger.logError(it)
                // A backend failure stops the chain before the database delete, so the bond stays
                // stored locally and deviceRemovedFromAccountLiveData is not set.
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = app.getString(R.string.failed_to_remove_bond)
            }).addTo(compositeDisposable)
    }

    private fun deleteBondFromDatabase(bondID: String) {
        BondSDK.database.delete(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                deviceRemovedFromAccountLiveData.value = true
                WidgetHelper.updateAllWidgets(app)
            }, {
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                deviceRemovedFromAccountLiveData.value = true
                WidgetHelper.updateAllWidgets(app)
            }).addTo(compositeDisposable)
    }

}
