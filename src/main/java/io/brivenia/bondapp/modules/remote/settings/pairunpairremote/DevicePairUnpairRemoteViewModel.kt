/*
 * Drives a screen for pairing or unpairing a remote with a device on a bridge. setupWithIntent
 * reads the bridge id, device id and device type from the launching intent, then loads the bridge
 * shadow off the main thread, resolves the device's transmitter from remote config, and publishes
 * its pairing assets through LiveData on the main thread. The pair button sends a "Pair" action
 * and, on success, reveals the continue control. Next opens a success screen and the help path
 * opens help, both logging analytics with the transmitter resolved earlier. setupWithIntent must
 * run before any other call, because the ids and type are lateinit.
 */
package io.brivenia.bondapp.modules.remote.settings.pairunpairremote

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DevicePairingAssets
import io.brivenia.bondapp.shared.pokos.SupportedDeviceTransmitter
import io.brivenia.bondapp.shared.remoteconfig.RemoteConfigsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class DevicePairUnpairRemoteViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Observed by the UI. Each value is set only from main-thread subscribe callbacks, so plain
     * value assignment is used instead of postValue.
     */
    var pairingAssetsLiveData: MutableLiveData<DevicePairingAssets> = MutableLiveData()
    val continueVisibleLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val commandLoadingLiveData: MutableLiveData<Boolean> = MutableLiveData()


    /**
     * Written inside the background map step and read later by the tap handlers. It stays null
     * until the shadow load succeeds, so analytics may receive null ids.
     */
    private var supportedDeviceTransmitter: SupportedDeviceTransmitter? = null
    private var devicePairingAssets: DevicePairingAssets? = null
    /**
     * Accessing these before setupWithIntent has assigned them throws
     * UninitializedPropertyAccessException. After an early return, deviceID and deviceType stay
     * unset.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var deviceType: DeviceType

    fun setupWithIntent(intent: Intent?, activity: Activity) {
        bondID = intent?.getStringExtra("bond_id")
                ?: run {
                    // Reports the error together with the "file:line" of the call site
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), "${element.fileName}:${element.lineNumber}")
                    // Finishing the activity and returning keeps the shadow load from running
                    // without a bridge id.
                    activity.finish()
                    return
                }
        deviceID = intent?.getStringExtra("device_id")
                ?: run {
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError("DeviceID is null", LoggerFakeException("DeviceID is null"), "${element.fileName}:${element.lineNumber}")
                    activity.finish()
                    return
                }

        // The safe cast maps both a missing extra and an extra of another type to GENERIC, so
        // deviceType is always set once this line runs.
        deviceType = intent?.getSerializableExtra("device_type") as? DeviceType ?: DeviceType.GENERIC
        loadDeviceShadow()
    }

    /**
     * Any exception thrown inside map, such as a missing device, key or assets, skips the success
     * callback and lands in the error handler, which shows the bridge communication snackbar.
     */
    private fun loadDeviceShadow() {
        val disposable = BondHelper.getAndSyncShadow(bondID)
                .subscribeOn(Schedulers.io())
                .map { shadow: BondShadow ->
                    val bond = shadow.devices[deviceID] ?: throw Exception("Bond shadow does not contain device shadow")
                    // A device with no properties, or no key, falls back to a fixed default key.
                    val pairingAssetsKey = bond.properties?.pairingAssetsKey ?: "somfy_shade"
                    supportedDeviceTransmitter = RemoteConfigsHelper
                            .getSupportedRemoteForPairingKey(pairingAssetsKey, deviceType)
                            ?: throw Exception("Remote pairing assets not found for ${deviceType.value} with key: $pairingAssetsKey")
                    // Unpair assets take precedence. Pairing-new assets are used only when unpair
                    // assets are null, and the map throws if both are null.
                    supportedDeviceTransmitter?.unpairRemoteAssets
                            ?: supportedDeviceTransmitter?.pairingNewRemoteAssets
                            ?: throw Exception("Remote pairing assets not found for ${deviceType.value} with key: $pairingAssetsKey")
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    devicePairingAssets = it
                    pairingAssetsLiveData.value = it
                },{
                    BondLogger.reportError(it)
                    snackbarErrorLiveData.value = app.getString(R.string.bridge_communication_failure)
                })
        // Registered in compositeDisposable with the view model's other subscriptions.
        compositeDisposable.add(disposable)
    }

    /**
     * The loading flag is set before the request and cleared in both callbacks, so the spinner
     * never stays on after a finished request.
     */
    fun pairButtonTapped() {
        commandLoadingLiveData.value = true
        val disposable = BondSDK.communication.executeAction(bondID, deviceID, "Pair", null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The continue control appears only after the bridge has accepted the pair
                    // action.
                    continueVisibleLiveData.value = true
                    commandLoadingLiveData.value = false
                    BondLogger.logDebug("Pair sent")
                },{
                    commandLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                    BondLogger.logError(it)
                })
        compositeDisposable.add(disposable)
    }

    fun nextButtonTapped(activity: Activity) {
        AnalyticsHelper.logYesTapped(supportedDeviceTransmitter?.trasmitterId, supportedDeviceTransmitter?.deviceParams?.template, deviceType)
        // Opens the success screen for a result with request code 0, tagged as the device-unpair
        // success screen.
        activity.startActivityForResult(
                SuccessActivity.buildIntent(
                        context = activity,
                        screenTitle = app.getString(R.string.pair_unpair_complete),
                        title = app.getString(R.string.success_exclamation),
                        description = app.getString(R.string.pair_unpair_complete_description),
                        screen = Screens.DEVICE_UNPAIR_SUCCESS
                ), 0
        )
    }

    fun jogFailedTapped(context: Context) {
        AnalyticsHelper.logGetHelpTapped(supportedDeviceTransmitter?.trasmitterId, supportedDeviceTransmitter?.deviceParams?.template, deviceType)
        context.startActivity(HelpActivity.buildIntent(context))
    }
}
