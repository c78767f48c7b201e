/*
 * Drives the resume step of a multi-device add flow: it restores the flow state from the launching
 * intent, loads the bond's shadow, and checks device names before moving on to Wi-Fi setup.
 * setupWithIntent must run first, since every other method reads the lateinit flowData and bondID.
 * validateDeviceNames also needs bondShadow, which is set only after a refreshData fetch succeeds.
 * Results reach the screen through the LiveData fields and the inherited snackbar and close-screen
 * values, while Rx subscriptions share compositeDisposable, which the validation and navigation
 * paths clear.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.multideviceresume

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.multideviceinfo.SBBMultiDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.sbbbondinfo.SBBSetupBondInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SBBMultiDeviceSetupResumeViewModel(app: Application) : BaseViewModel(app) {

    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()
    var loadingLiveData = MutableLiveData<Boolean>()
    var bondLiveData = MutableLiveData<BondShadow>()

    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondShadow: BondShadow
    private lateinit var bondID: String

    /**
     * Each failure (no extra, JSON that does not parse, no bondID) asks the screen to close,
     * reports an error and returns early, so later fields stay unset; brand assets are optional
     * and are published only when present.
     */
    fun setupWithIntent(intent: Intent?) {
        val jsonData = intent?.getStringExtra("device_add_flow_data")
            ?: run {
                onCleared()
                closeScreenLiveData.value = true
                // The first frame of a fresh Throwable is this method, so the tag reads as file
                // name and line of this report.
                BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
                return
            }

        flowData = DeviceAddFlowData.fromJsonString(jsonData) ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            return
        }

        this.bondID = flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            return
        }

        flowData.embeddedBrandAssetsProfile?.also {
            brandAssetsProfileLiveData.value = it
        }
    }

    fun refreshData() {
        fetchCurrentDeviceInfo()
    }

    fun onContinueButtonClicked(activity: AddDeviceActivity) {
        validateDeviceNames(activity)
    }

    fun onBridgeCellTapped(context: Context) {
        val nextActivityIntent = SBBSetupBondInfoActivity.buildIntent(context, flowData)
        context.startActivity(nextActivityIntent)
    }

    fun onDeviceTapped(context: Context, deviceID: String) {
        // The chosen deviceID is written into the shared flowData object, so the next screen and
        // any later intent built from it carry that device.
        flowData.deviceID = deviceID
        val nextActivityIntent = SBBMultiDeviceSetupInfoActivity.buildIntent(context, flowData)
        context.startActivity(nextActivityIntent)
    }

    private fun validateDeviceNames(activity: AddDeviceActivity) {
        // Names are trimmed but keep their case, and a missing name stays null, so two unnamed
        // devices also count as duplicates; for example "Fan" and "Fan " both trim to "Fan",
        // giving 2 names but 1 distinct.
        val newDeviceNames = bondShadow.devices.values.map { it.name?.trim() }
        if (newDeviceNames.count() != newDeviceNames.distinct().count()) {
            snackbarErrorLiveData.value = app.getString(R.string.device_names_must_be_unique)
            return
        }

        // Disposes any earlier lookup still running, so only the latest tap can navigate or show
        // an error.
        compositeDisposable.clear()

        val bondExistsThatContainsDeviceName = BondHelper.fetchActiveHomeBondsFromDB()
            .map {
                // The current bond is skipped so its own devices never clash with themselves; the
                // others' names are lowercased with Locale.ROOT, as are the new names below, so
                // "Fan" here matches "fan" in another bond.
                it    // all bonds
                    .filter { bond -> bond.bondID != bondID }    // exclude the current bond
                    .map { bondShadow ->    // map the result individually
                        // get all the device names of each bond and make them lowercase
                        bondShadow.devices.values.mapNotNull { device ->
                            device.name?.lowercase(Locale.ROOT)?.trim()
                        }
                    }
                    .flatten()   // flatten the nested arrays into 1
                    .any { bondName -> newDeviceNames.any { name -> name?.lowercase(Locale.ROOT) == bondName } }    // finally check if exists
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loadingLiveData.value = true }
            .doAfterTerminate { loadingLiveData.value = false }
            .subscribe({ exists ->
                if (exists) {
                    // A clash only shows the error and stays on this screen.
                    snackbarErrorLiveData.value = app.getString(R.string.device_name_exists)
                } else {
                    startNextActivity(activity)
                }

            }, {
                // Failures are only logged; doAfterTerminate still turns loading off.
                BondLogger.logError(it)
            })

        compositeDisposable.add(bondExistsThatContainsDeviceName)
    }

    private fun startNextActivity(activity: AddDeviceActivity) {
        val setupWifiActivity = SetupWifiActivity.buildIntent(activity, flowData)
        activity.startActivityForResult(setupWifiActivity, 0)
        // Disposes what is left in the composite, including the lookup that triggered this
        // navigation.
        compositeDisposable.clear()
    }

    private fun fetchCurrentDeviceInfo() {
        compositeDisposable.add(BondHelper
            .getAndSyncShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // validateDeviceNames reads this field, so it needs at least one successful fetch
                // first.
                bondShadow = it
                bondLiveData.value = it

            }, {
                BondLogger.logError(it)
                // Falls back to toString when the throwable has no localized message.
                snackbarErrorLiveData.value = it.localizedMessage ?: it.toString()
            }))
    }
}
