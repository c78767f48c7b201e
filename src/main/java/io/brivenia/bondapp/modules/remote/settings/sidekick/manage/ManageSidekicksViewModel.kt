/*
 * Holds a device's sidekick remote list for a screen. setupWithIntent must run first, because it
 * fills the lateinit bond and device IDs that every SDK call uses. refreshAddresses and
 * forgetRemote call the SDK on the io scheduler and handle the reply on the main thread. Both send
 * a successful reply through remoteInfoUpdated, which caches the address list and whether every
 * slot is taken, then publishes the info. showAssociateSidekickScreen reads that cache to choose
 * between offering a remote to override and opening the link screen.
 */
package io.brivenia.bondapp.modules.remote.settings.sidekick.manage

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.remote.settings.sidekick.link.LinkSidekickDeviceActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class ManageSidekicksViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var bondID: String
    private lateinit var deviceID: String

    val remoteInfoLiveData = MutableLiveData<RemotesInfo>()
    val remoteToOverrideLiveData = MutableLiveData<String>()
    val refreshingLiveData = MutableLiveData<Boolean>()

    /**
     * Cached from the last successful reply; stays false and empty until a fetch or a removal
     * succeeds.
     */
    private var remoteLimitReached = false
    private var remotes = listOf<String>()

    fun setupWithIntent(intent: Intent) {

        // The run block returns from setupWithIntent, so a missing bond ID also leaves deviceID
        // unset and only the close-screen signal follows.
        bondID = intent.getStringExtra("bond_id") ?: run {
            BondLogger.reportError(
                "bondID is NULL!",
                LoggerFakeException("bondID is NULL!"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )

            closeScreenLiveData.value = true
            return
        }

        deviceID = intent.getStringExtra("device_id") ?: run {
            BondLogger.reportError(
                "deviceID is NULL!",
                LoggerFakeException("deviceID is NULL!"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )

            closeScreenLiveData.value = true
            return
        }
    }

    fun refreshAddresses() {

        // The refreshing flag is set here and cleared in both the success and the error callbacks
        // of fetchRemoteAddresses.
        refreshingLiveData.value = true
        fetchRemoteAddresses()
    }

    fun forgetRemote(address: String) {

        baseLoadingLiveData.value = true

        BondSDK.communication.removeSidekickFromDevice(bondID, deviceID, address)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                baseLoadingLiveData.value = false
                remoteInfoUpdated(it)
            }, {

                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = it.localizedMessage
                BondLogger.logError(it)
            })
            .also(compositeDisposable::add)
    }

    fun showAssociateSidekickScreen(context: Context, canOverride: Boolean) {

        // With every slot taken and no override allowed, the first cached address is offered for
        // replacement instead of opening the link screen; for example, 2 addresses and 2 slots
        // take this branch.
        if (remoteLimitReached && !canOverride) {
            remoteToOverrideLiveData.value = remotes.first()
        } else {
            val intent = LinkSidekickDeviceActivity.buildIntent(context, bondID, deviceID)
            context.startActivity(intent)
        }
    }

    private fun fetchRemoteAddresses() {

        BondSDK.communication.getSidekickRemotesInfo(bondID, deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                refreshingLiveData.value = false
                remoteInfoUpdated(it)
            }, {

                refreshingLiveData.value = false
                snackbarErrorLiveData.value = it.localizedMessage
                BondLogger.logError(it)
            })
            .also(compositeDisposable::add)
    }

    private fun remoteInfoUpdated(remoteInfo: RemotesInfo) {

        // Missing slots count as 1 and missing addresses as 0. So 3 addresses with null slots give
        // true, and null addresses with 2 slots give false.
        remoteLimitReached = (remoteInfo.addresses?.size ?: 0) >= (remoteInfo.slots ?: 1)
        remotes = remoteInfo.addresses ?: emptyList()
        remoteInfoLiveData.value = remoteInfo
    }
}
