/*
 * Backs the no-internet screen. setupWithIntent must run first: it stores the bond ID and optional
 * brand profile that every later call reads. "Try again" fetches and syncs the bridge's shadow. If
 * its ethernet is connected to the cloud, the view model sends the account code and opens the
 * setup-check screen; otherwise it posts a snackbar error. "Use Wi-Fi" opens Wi-Fi setup with the
 * same flow data.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.nointernet

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck.SetupCheckActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondEthState
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

/**
 * ViewModel for the Setup No Internet Access screen.
 */
class SetupNoInternetViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Accessing this before setupWithIntent, or after that call returned early, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private var brandAssetsProfile: EmbeddedBrandAssetsProfile? = null

    fun setupWithIntent(intent:Intent) {
        // When the extra is missing, the view model requests closing, reports the error and
        // returns, leaving bondID unset.
        bondID = intent.getStringExtra("bond_id") ?: run {
            closeScreenLiveData.value = true
            BondLogger.reportError("bondID is null!", LoggerFakeException("bondID is null!"))
            return
        }
        // Null when the extra is absent; it is passed on unchanged in DeviceAddFlowData.
        brandAssetsProfile = intent.getParcelableExtra("embedded_brand_assets_profile")
    }

    fun onTryAgainTapped(activity: Activity) {
        // Loading stays on until one of the two subscribe callbacks turns it off.
        baseLoadingLiveData.value = true

        // The chain turns the shadow into a Maybe<Boolean>, where true means the account code was
        // sent to a cloud-connected bridge.
        compositeDisposable.add(
            BondHelper.getAndSyncShadow(bondID, true)
                .flatMapMaybe { shadow ->
                    if (shadow.ethernet?.status == BondEthState.CONNECTED_TO_CLOUD) {
                        // With no account code, the result is false, so the user sees the same
                        // no-internet message.
                        val accountCode = BondSDK.backend.accountCode ?: run {
                            BondLogger.reportError("Trying to setup a bond with null account code", LoggerFakeException("Trying to setup a bond with null account code"))
                            return@flatMapMaybe Maybe.just(false)
                        }
                        // Any value emitted by setAccountCode becomes true, which leads to the
                        // setup-check screen.
                        BondSDK.communication.setAccountCode(bondID, accountCode).map { true }
                    } else {
                        Maybe.just(false)
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ setupComplete ->
                    baseLoadingLiveData.value = false
                    // true leads to setup check; false covers both ethernet not connected to the
                    // cloud and a missing account code.
                    if (setupComplete) {
                        showSetupCheckScreen(activity)
                    } else {
                        showNoInternetAccess(activity)
                    }

                }, {
                    // Errors from the shadow sync or from setAccountCode also end loading and show
                    // the no-internet message.
                    baseLoadingLiveData.value = false
                    BondLogger.logError(it)

                    showNoInternetAccess(activity)
                })
        )
    }

    private fun showNoInternetAccess(activity: Activity) {
        snackbarErrorLiveData.value = activity.getString(R.string.no_internet_access)
    }

    private fun showSetupCheckScreen(activity: Activity) {
        activity.startActivityForResult(
            SetupCheckActivity.buildIntentFromSetupFlow(
                context = activity,
                flowData = DeviceAddFlowData(bondID = bondID, embeddedBrandAssetsProfile = brandAssetsProfile)
            ), 0
        )
        // Disposes every subscription this view model holds, once the next screen has been
        // launched.
        compositeDisposable.clear()
    }

    fun onSetupWifiTapped(activity: Activity) {
        val intent = SetupWifiActivity.buildIntent(activity, DeviceAddFlowData(bondID = bondID, embeddedBrandAssetsProfile = brandAssetsProfile))
        // Sets close_flow_on_back to true on the Wi-Fi setup intent, in addition to the flow data.
        intent.putExtra("close_flow_on_back", true)
        activity.startActivityForResult(intent, 0)
    }
}
