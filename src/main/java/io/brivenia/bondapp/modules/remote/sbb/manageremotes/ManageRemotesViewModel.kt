/*
 * Loads, removes and resets the learned remote addresses of one Bond device through
 * BondSDK.communication, publishing the results as LiveData for ManageRemotesActivity.
 * setupWithIntent has to run first, because every request uses the lateinit bondID. Each request
 * runs on the io scheduler, comes back on the main thread and, on success, goes through
 * remoteInfoUpdated. That method keeps the slot-limit flag and the address list that
 * showLearnNewRemoteScreen relies on. Errors go to snackbarErrorLiveData and the logger, and every
 * subscription is held in compositeDisposable.
 */
package io.brivenia.bondapp.modules.remote.sbb.manageremotes

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.remote.sbb.manageremotes.learnremote.LearnNewRemoteActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class ManageRemotesViewModel(app: Application) : BaseViewModel(app) {

    val remoteInfoLiveData = MutableLiveData<RemotesInfo>()
    val remoteToOverrideLiveData = MutableLiveData<String>()
    val refreshingLiveData = MutableLiveData<Boolean>()

    private lateinit var bondID: String
    private var remoteLimitReached = false
    /**
     * This device ID is used unless the intent carries a "device_id" extra.
     */
    private var deviceID = "1"
    private var remotes = emptyList<String>()

    fun setupWithIntent(intent: Intent) {
        // A missing "bond_id" is reported with the caller's file and line, and the screen is asked
        // to close; the return leaves bondID unset.
        bondID = intent.getStringExtra("bond_id") ?: run {
            BondLogger.reportError("bondID is NULL!",
                LoggerFakeException(
                    "bondID is NULL!"
                ), "${Throwable().stackTrace[0].fileName}:${Throwable().stackTrace[0].lineNumber}")
            closeScreenLiveData.value = true
            return
        }
        intent.getStringExtra("device_id")?.let {
            deviceID = it
        }
    }

    fun refreshAddresses() {
        // Both branches of fetchRemoteAddresses clear this flag.
        refreshingLiveData.value = true
        fetchRemoteAddresses()
    }

    fun removeRemote(address: String) {
        // Removal uses the base loading indicator rather than the pull-to-refresh spinner, and
        // both result branches clear it.
        baseLoadingLiveData.value = true

        val disposable = BondSDK.communication
            .removeSBBRemote(bondID, deviceID, address)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ remoteInfo ->
                baseLoadingLiveData.value = false
                remoteInfoUpdated(remoteInfo)
            }, { error ->
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = error.localizedMessage
                BondLogger.logError(error)
            })

        compositeDisposable.add(disposable)
    }

    fun showLearnNewRemoteScreen(context: Context, canOverride: Boolean) {
        // When every slot is used and no override was asked for, the user is offered to replace
        // the first address instead of navigating. For example, 2 addresses with 2 slots posts the
        // first address to remoteToOverrideLiveData.
        if (remoteLimitReached && !canOverride) {
            remoteToOverrideLiveData.value = remotes.first()
            return
        }

        val intent = LearnNewRemoteActivity.buildIntent(context, bondID)
        // Pending requests are disposed before leaving, and the activity's onResume fetches fresh
        // data on return.
        compositeDisposable.clear()
        context.startActivity(intent)
    }

    fun restoreFactoryRemote() {
        baseLoadingLiveData.value = true

        val disposable = BondSDK.communication
            .restoreFactorySBBRemote(bondID, deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ remoteInfo ->
                baseLoadingLiveData.value = false
                remoteInfoUpdated(remoteInfo)
            }, { error ->
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = error.localizedMessage
                BondLogger.logError(error)
            })

        compositeDisposable.add(disposable)
    }

    private fun fetchRemoteAddresses() {
        val disposable = BondSDK.communication
            .getSBBRemoteInfo(bondID, deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ remoteInfo ->
                refreshingLiveData.value = false
                remoteInfoUpdated(remoteInfo)
            }, { error ->
                refreshingLiveData.value = false
                snackbarErrorLiveData.value = error.localizedMessage
                BondLogger.logError(error)
            })

        compositeDisposable.add(disposable)
    }

    private fun remoteInfoUpdated(remoteInfo: RemotesInfo) {
        // This parses as (size ?: 0) >= (slots ?: 1). For example, 3 addresses with 3 slots gives
        // true, and null addresses with null slots gives 0 >= 1, which is false.
        remoteLimitReached = remoteInfo.addresses?.size ?: 0 >= remoteInfo.slots ?: 1
        remotes = remoteInfo.addresses ?: emptyList()
        remoteInfoLiveData.value = remoteInfo
    }
}
