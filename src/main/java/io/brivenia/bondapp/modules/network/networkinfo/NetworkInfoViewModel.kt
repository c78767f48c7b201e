/*
 * Holds one device's ID and latest shadow for the network info screen and exposes them as
 * LiveData. setupWithIntent must run first: it reads "bond_id" and loads the stored shadow, or
 * reports an error and asks the screen to close. refreshData subscribes to the shadow through
 * BondHelper on the IO scheduler with results delivered on the main thread. onPause clears every
 * subscription in compositeDisposable, so each resume starts fresh. The change-network tap must
 * scan for Wi-Fi networks before navigating, while advanced settings opens directly.
 */
package io.brivenia.bondapp.modules.network.networkinfo

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.network.advanced.AdvancedNetworkSettingsActivity
import io.brivenia.bondapp.modules.network.changenetwork.ChangeNetworkActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class NetworkInfoViewModel(app: Application) : BaseViewModel(app) {
    /**
     * Set only by a successful setupWithIntent; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private var bondShadow: BondShadow? = null

    var bondShadowLiveData = MutableLiveData<BondShadow>()
    var refreshingLiveData = MutableLiveData<Boolean>()

    fun setupWithIntent(intent: Intent?) {
        if (intent == null || intent.getStringExtra("bond_id") == null) {
            // Frame zero is this method, so where names this file and line for the report.
            val stack: StackTraceElement = Throwable().stackTrace[0]
            val where = "${stack.fileName}:${stack.lineNumber}"
            BondLogger.reportError(
                "BondID is NULL!",
                LoggerFakeException("BondID is NULL!"),
                where
            )

            // Returns before bondID is set, so the screen must not call methods that read it.
            closeScreenLiveData.value = true
            return
        }

        this.bondID = intent.getStringExtra("bond_id")!!
        // The stored shadow goes through the same path as live updates, so the screen shows it the
        // same way.
        loadBondShadowFromDB(
            bondID,
            {
                bondShadow = it
                bondShadowUpdated(it)
            },
            { BondLogger.logError(it) }
        )
    }

    fun refreshData() {
        observeBondShadow()
    }

    fun onPause() {
        // clear disposes current subscriptions but leaves the container usable, so later add calls
        // still work.
        compositeDisposable.clear()
    }

    fun onChangeNetworkTapped(context: Context) {
        // Both the success and error paths reset this flag, so the loading state cannot stay on.
        baseLoadingLiveData.value = true

        compositeDisposable.add(BondSDK.communication.scanForWifiNetworks(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    baseLoadingLiveData.value = false
                    goToChangeNetworkScreen(context)
                },
                {
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.bond_unreachable_message)
                    val stack: StackTraceElement = Throwable().stackTrace[0]
                    BondLogger.logError("Bond is unreachable", it, "${stack.fileName}:${stack.lineNumber}")
                }
            ))
    }

    fun onAdvancedNetworkSettingsTapped(context: Context) {
        context.startActivity(AdvancedNetworkSettingsActivity.buildIntent(context, bondID))
    }

    //region: Observers ###################################################################
    private fun observeBondShadow() {
        // Stays true until the first emission or an error; later emissions set false again, which
        // is harmless.
        refreshingLiveData.value = true

        compositeDisposable.add(BondHelper.getAndObserveShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    refreshingLiveData.value = false
                    bondShadow = it
                    bondShadowUpdated(it)
                },
                {
                    BondLogger.logError(it)
                    refreshingLiveData.value = false
                    snackbarErrorLiveData.value =
                        app.getString(R.string.error_communicating_with_device)
                }
            ))
    }
    //endregion

    //region: Helpers ###################################################################
    private fun bondShadowUpdated(bondShadow: BondShadow) {
        // Setting value requires the main thread; the observer path guarantees this through
        // observeOn.
        bondShadowLiveData.value = bondShadow
    }

    private fun goToChangeNetworkScreen(context: Context) {
        context.startActivity(ChangeNetworkActivity.buildIntent(context, bondID))
    }
    //endregion
}
