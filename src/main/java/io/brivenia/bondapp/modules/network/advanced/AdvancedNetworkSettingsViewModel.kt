/*
 * Backs the advanced network settings screen: it takes a bond ID from the launching intent, loads
 * that bond's stored shadow and publishes it through bondShadowLiveData. setupWithIntent must run
 * first, because refreshData and the tap handlers read the lateinit bondID, and Kotlin throws if
 * it was never set. refreshData fetches and keeps observing the shadow, toggling
 * refreshingLiveData around the first result. The change-network tap waits for a Wi-Fi scan before
 * it navigates. Every Rx subscription goes into compositeDisposable, which onPause clears.
 */
package io.brivenia.bondapp.modules.network.advanced

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.network.changedns.ChangeDNSActivity
import io.brivenia.bondapp.modules.network.changeip.ChangeIPActivity
import io.brivenia.bondapp.modules.network.changenetwork.ChangeNetworkActivity
import io.brivenia.bondapp.shared.enums.BondConnectionType
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondsdk.BondSDK

class AdvancedNetworkSettingsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set only when the intent carries a "bond_id" extra, the key that the activities' buildIntent
     * methods write.
     */
    private lateinit var bondID: String
    /**
     * Holds the latest shadow, from either the database load or the observe stream.
     */
    private lateinit var bondShadow: BondShadow

    // OBSERVERS
    var bondShadowLiveData = MutableLiveData<BondShadow>()
    var refreshingLiveData = MutableLiveData<Boolean>()

    // LIFECYCLE
    fun setupWithIntent(intent: Intent?) {
        val bondID = intent?.getStringExtra("bond_id")
        if (bondID == null) {
            // The first frame of a fresh Throwable is this method's own frame, so the report
            // points at this file and line.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is NULL!",
                LoggerFakeException("BondID is NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            // The screen closes and bondID stays unset, so no other method may run on this
            // instance afterwards.
            closeScreenLiveData.value = true
            return
        }

        this.bondID = bondID

        // The stored copy gives the screen an initial value before any network refresh. A failure
        // here is only logged and the screen stays open.
        loadBondShadowFromDB(bondID, onDone = {
            this.bondShadow = it
            bondShadowUpdated(it)
        }, onError = {
            BondLogger.logError(it)
        })
    }

    fun refreshData() {
        observeBondShadow()
    }

    fun onPause() {
        // clear disposes of the running subscriptions but keeps the container usable, so a later
        // refreshData can add to it again.
        compositeDisposable.clear()
    }

    // USER ACTIONS
    fun onChangeNetworkTapped(context: Context) {
        // The loading flag stays on until the scan succeeds or fails. Both branches turn it off.
        baseLoadingLiveData.value = true

        val disposable = BondSDK.communication.scanForWifiNetworks(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                // The scan result itself is not used here. Success only opens the network picker.
                goToChangeNetworkScreen(context)
            }, {
                this.baseLoadingLiveData.value = false
                this.snackbarErrorLiveData.value = app.getString(R.string.bond_unreachable_message)

                val element = Throwable().stackTrace[0]
                BondLogger.logError("Bond is unreachable", it, "${element.fileName}:${element.lineNumber}")
            })
        compositeDisposable.add(disposable)
    }

    fun onIPSettingsTapped(context: Context, connectionType: BondConnectionType) {
        context.startActivity(ChangeIPActivity.buildIntent(context, bondID, connectionType))
    }

    fun onDNSSettingsTapped(context: Context, connectionType: BondConnectionType) {
        context.startActivity(ChangeDNSActivity.buildIntent(context, bondID, connectionType))
    }

    // NETWORK CALLS
    private fun observeBondShadow() {
        refreshingLiveData.value = true

        // Each emission overwrites the cached field and the LiveData. The refreshing flag is set
        // false on every emission, so it stays off after the first one.
        val disposable = BondHelper.getAndObserveShadow(bondID)
            .retryAfter(300, TimeUnit.MILLISECONDS, 3)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                refreshingLiveData.value = false

                bondShadow = it

                bondShadowUpdated(it)
            }, {
                BondLogger.logError(it)

                refreshingLiveData.value = false
                // Errors are logged and shown as a generic device error, with no further retry
                // from here.
                snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
            })

        compositeDisposable.add(disposable)
    }

    // ACTIONS
    private fun bondShadowUpdated(bondShadow: BondShadow) {
        bondShadowLiveData.value = bondShadow
    }

    private fun goToChangeNetworkScreen(context: Context) {
        context.startActivity(ChangeNetworkActivity.buildIntent(context, bondID))
    }
}
