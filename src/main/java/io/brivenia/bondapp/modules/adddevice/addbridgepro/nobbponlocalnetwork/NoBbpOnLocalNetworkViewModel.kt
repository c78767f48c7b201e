/*
 * Drives the no-bridge-found screen. It loads the device-add flow data from the intent, restarts
 * network discovery, and on retry takes one snapshot of the bridges seen on the local network. A
 * non-empty snapshot opens the bridge chooser, while an empty one or an error restarts discovery
 * and shows a no-bonds-found snackbar. Both follow-up screens are started for result with
 * close_flow_on_back set.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.nobbponlocalnetwork

import android.app.Activity
import android.app.Application
import android.content.Intent

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgepro.choosebbplocal.ChooseBbpLocalActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchingForDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class NoBbpOnLocalNetworkViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var flowData: DeviceAddFlowData

    fun setupWithIntent(intent: Intent) {
        val flowDataStr = intent.getStringExtra("device_add_flow_data")
        // If the extra is missing, the screen closes and an error is reported, and the method
        // returns before discovery starts. stackTrace[0] is this method's own frame, so the
        // reported location points here.
        flowData = flowDataStr?.let { DeviceAddFlowData.fromJsonString(it) }
            ?: run {
                onCleared()
                closeScreenLiveData.value = true
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Flow data is null",
                    LoggerFakeException("Flow data is null"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }
        BondSDK.startNetworkDiscovery()
    }

    fun onTryAgainTapped(activity: Activity) {
        baseLoadingLiveData.value = true
        // Clearing drops any earlier retry still in flight, so only the latest tap updates the
        // screen.
        compositeDisposable.clear()

        // firstOrError keeps only the first emission as a single result. The lookup runs on the io
        // scheduler, and results come back on the main thread so LiveData can be set directly.
        val disposable = BondSetupHelper.observeLocalNetworkBbp(false)
            .firstOrError().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                if (it.isEmpty()) {
                    BondSDK.startNetworkDiscovery()
                    snackbarErrorLiveData.value = activity.getString(R.string.no_bonds_found)
                } else {
                    startChooseBbpScreen(activity)
                }
            }, {
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                BondSDK.startNetworkDiscovery()
                snackbarErrorLiveData.value = activity.getString(R.string.no_bonds_found)
            })
        compositeDisposable.add(disposable)
    }

    private fun startChooseBbpScreen(activity: Activity) {
        val intent = ChooseBbpLocalActivity.buildIntent(activity)
        intent.putExtra("close_flow_on_back", true)
        activity.startActivityForResult(intent, 0)
    }

    fun useWifiTapped(activity: Activity) {
        val intent = SearchingForDeviceActivity.buildIntent(activity, flowData)
        intent.putExtra("close_flow_on_back", true)
        activity.startActivityForResult(intent, 0)
    }
}
