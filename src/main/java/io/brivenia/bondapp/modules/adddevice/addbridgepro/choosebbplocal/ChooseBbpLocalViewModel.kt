/*
 * Scans the local network for Bonds, keeps only Bridge Pro units, and publishes their IDs through
 * bondsLiveData for the activity to list. Picking one runs prepareDeviceForSetup, which opens the
 * setup info screen, sends the user to a firmware update, or asks for a PIN through
 * askForPinCodeLiveData. A PIN from the activity goes to setPinCode, which unlocks the unit and
 * runs the same preparation again. baseLoadingLiveData is raised while preparation runs and
 * lowered on success or error, and each subscription is added to the inherited
 * compositeDisposable.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.choosebbplocal

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.PinCodeRequest
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.exceptions.BondLockedException
import io.brivenia.bondapp.shared.exceptions.BondRequiresUpdateException
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

/**
 * Responsible for listening to Bonds over the local network and, if they are Bridge Pro,
 * will show a list to the user.
 * Once a BBP is selected, we'll start the regular add device flow.
 */
class ChooseBbpLocalViewModel(app: Application) : AddDeviceViewModel(app) {

    /**
     * Holds the filtered Bridge Pro IDs from the latest scan emission; each emission replaces the
     * previous list.
     */
    val bondsLiveData = MutableLiveData<List<String>>()
    val askForPinCodeLiveData = MutableLiveData<PinCodeRequest>()

    /**
     * Held apart from compositeDisposable so a repeated setupWithIntent can stop the earlier scan
     * first.
     */
    private var localNetworkListenerDisposable: Disposable? = null

    private var localNetworkDevices = emptyList<String>()

    fun setupWithIntent(intent: Intent?) {
        // Without this, a second call would leave two scans writing to bondsLiveData.
        localNetworkListenerDisposable?.dispose()

        localNetworkListenerDisposable = BondSetupHelper.observeLocalNetworkBbp(false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ localNetworkBonds ->
                // Filter Bridge Pro devices
                localNetworkDevices = localNetworkBonds.filter { bondID ->
                    BondType.fromSerial(bondID) == BondType.BRIDGE_PRO
                }

                if (localNetworkDevices.isEmpty()) {
                    // TODO -  implement empty state.
                    BondLogger.reportError("Couldn't find any local bonds. Implement empty state!", LoggerFakeException("Couldn't find any local bonds. Implement empty state!"))
                }
                bondsLiveData.value = localNetworkDevices
            }, {
                // A scan error is only reported; the list shown keeps its last value.
                BondLogger.reportError(it)
            })

        compositeDisposable.add(localNetworkListenerDisposable!!)
    }

    fun onItemSelected(bondID: String, activity: Activity) {
        prepareDeviceForSetup(bondID, activity)
    }

    fun setPinCode(
        pinCodeRequest: PinCodeRequest,
        pinCode: String,
        activity: Activity
    ) {
        val disposable: Disposable = BondSDK.communication
            .unlock(pinCodeRequest.bondID, pinCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // After a successful unlock the whole preparation runs again, so a unit that is
                // still locked leads back to the PIN prompt.
                prepareDeviceForSetup(pinCodeRequest.bondID, activity)
            }, {
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                    ?: activity.getString(R.string.default_error_message)
                BondLogger.logError(it)
            })

        compositeDisposable.add(disposable)
    }

    private fun prepareDeviceForSetup(bondID: String, activity: Activity) {
        val disposable = BondSetupHelper.prepareBondForSetup(bondID, app)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Set when preparation starts, so the loading state covers the whole call.
                baseLoadingLiveData.value = true
            }
            .subscribe({
                baseLoadingLiveData.value = false
                startSetupFlow(bondID, activity)
            }, {
                when (it) {
                    is BondRequiresUpdateException -> {
                        // Passes the version carried by the exception to the firmware update
                        // screen.
                        val intent = LocalFirmwareUpdateActivity.buildIntent(activity, DeviceAddFlowData(bondID), false, it.version, true)
                        activity.startActivityForResult(intent, 0)
                    }
                    is BondLockedException -> {
                        // The activity observes this and shows the PIN dialog; the answer comes
                        // back through setPinCode.
                        askForPinCodeLiveData.value = PinCodeRequest(bondID, false)
                    }
                    else -> {
                        BondLogger.logError(it)
                        snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull
                            ?: app.getString(R.string.error_communicating_with_device)
                    }
                }
                // Runs after every error branch, including the update and PIN branches, so a
                // failure does not leave loading raised.
                baseLoadingLiveData.value = false
            })
        compositeDisposable.add(disposable)
    }

    private fun startSetupFlow(bondID: String, activity: Activity) {
        // A second check on the chosen ID: only an ID that AddDeviceType maps to BRIDGE_PRO goes
        // on to the setup info screen.
        when (AddDeviceType.fromBondID(bondID)) {
            AddDeviceType.BRIDGE_PRO -> {
                val intent = SetupInfoActivity.buildIntent(activity, DeviceAddFlowData(bondID), false)
                activity.startActivityForResult(intent, 0)
            }
            else -> {
                BondLogger.reportError("Bond is not a BBP: $bondID", LoggerFakeException("Bond is not a BBP: $bondID"))
                snackbarErrorLiveData.value = activity.getString(R.string.default_error_message)
            }
        }
    }
}
