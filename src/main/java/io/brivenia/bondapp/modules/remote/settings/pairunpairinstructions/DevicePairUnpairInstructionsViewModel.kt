/*
 * Reads the bond id, device id and device type from the intent, then loads the bond shadow off the
 * main thread and picks this device's pairing assets from remote config. Unpair preparation assets
 * are preferred, and pairing preparation assets are used when those are missing. The result is
 * published through pairingAssetsLiveData, and any load failure goes to the error log and
 * snackbarErrorLiveData. The tap handlers depend on the state that setupWithIntent and the load
 * leave behind.
 */
package io.brivenia.bondapp.modules.remote.settings.pairunpairinstructions

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.bondapp.modules.remote.settings.pairunpairremote.DevicePairUnpairRemoteActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DevicePairingAssets
import io.brivenia.bondapp.shared.pokos.SupportedDeviceTransmitter
import io.brivenia.bondapp.shared.remoteconfig.RemoteConfigsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class DevicePairUnpairInstructionsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * These lateinit ids must be set by setupWithIntent before loadDeviceShadow or
     * nextButtonTapped reads them.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var deviceType: DeviceType
    /**
     * Both stay null until a load succeeds; until then jogFailedTapped has no article id and opens
     * HelpActivity.
     */
    private var devicePairingAssets: DevicePairingAssets? = null
    private var supportedDeviceTransmitter: SupportedDeviceTransmitter? = null
    var pairingAssetsLiveData = MutableLiveData<DevicePairingAssets>()

    fun setupWithIntent(intent: Intent?, activity: Activity) {
        val bondID = intent?.getStringExtra("bond_id")

        if (bondID != null) {
            this.bondID = bondID
        } else {
            // Frame 0 is this method, so the report carries this file name and line.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), "${element.fileName}:${element.lineNumber}")
            activity.finish()
            return
        }

        // intent cannot be null here, because a non-null bondID was read from it.
        val deviceID = intent.getStringExtra("device_id")

        if (deviceID != null) {
            this.deviceID = deviceID
        } else {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("DeviceID is null", LoggerFakeException("DeviceID is null"), "${element.fileName}:${element.lineNumber}")
            activity.finish()
            return
        }

        val deviceType = intent.getSerializableExtra("device_type")

        // A missing extra or one of another type falls back to DeviceType.GENERIC.
        this.deviceType = if (deviceType is DeviceType) {
            deviceType
        } else {
            DeviceType.GENERIC
        }

        loadDeviceShadow()
    }

    private fun loadDeviceShadow() {
        // The shadow is fetched on the io scheduler, and every exception thrown inside map goes to
        // the error callback below.
        val disposable = BondHelper.getAndSyncShadow(bondID)
            .subscribeOn(Schedulers.io())
            .map {bondShadow ->
                val deviceShadow = bondShadow.devices[deviceID] ?: throw Exception("Bond shadow does not contain device shadow")

                // Get remote pairing assets
                val remoteKey = deviceShadow.properties?.pairingAssetsKey ?: "somfy_shade"
                // The device's own pairingAssetsKey is used when present, otherwise a fixed
                // default key; the lookup is keyed by both that key and deviceType.
                supportedDeviceTransmitter = RemoteConfigsHelper.getSupportedRemoteForPairingKey(remoteKey, deviceType) ?: throw Exception("Remote pairing assets not found for ${deviceType.value} with key: $remoteKey")

                // Get preparation assets
                val pairingPreparationAssets = supportedDeviceTransmitter?.unpairPreparationAssets ?: supportedDeviceTransmitter?.pairingPreparationAssets ?: throw Exception("Pairing preparation assets not found for ${deviceType.value} with key: $remoteKey")

                // This assets object is what gets posted to the LiveData.
                pairingPreparationAssets
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // This runs on the main thread because of observeOn, so setting value directly
                    // is allowed.
                    devicePairingAssets = it
                    pairingAssetsLiveData.value = it
                },
                {
                    BondLogger.reportError(it)
                    // Every failure, including a missing device or missing assets, shows the same
                    // bridge communication message.
                    snackbarErrorLiveData.value = app.getString(R.string.bridge_communication_failure)
                }
            )

        // Tracked in compositeDisposable so this subscription can be disposed together with the
        // view model's others.
        compositeDisposable.add(disposable)
    }

    fun nextButtonTapped(activity: Activity) {
        val intent = DevicePairUnpairRemoteActivity.buildIntent(activity, bondID, deviceID, deviceType)
        // Started with request code 0; the result arrives in the activity's onActivityResult,
        // where CLOSE_FLOW closes the flow.
        activity.startActivityForResult(intent, 0)
    }

    fun jogFailedTapped(context: Context) {
        val trasmitterId = supportedDeviceTransmitter?.trasmitterId
        val deviceModel = supportedDeviceTransmitter?.deviceParams?.template
        AnalyticsHelper.logGetHelpTapped(trasmitterId, deviceModel, deviceType)
        // A numeric id such as "123" opens that article; a null or non-numeric id gives null and
        // opens HelpActivity instead.
        val zendeskArticleId = devicePairingAssets?.pairingHelpArticleId?.toLongOrNull()
        if (zendeskArticleId != null) {
            ZendeskHelper.showArticle(context, zendeskArticleId)
        } else {
            val intent = HelpActivity.buildIntent(context)
            context.startActivity(intent)
        }
    }
}
