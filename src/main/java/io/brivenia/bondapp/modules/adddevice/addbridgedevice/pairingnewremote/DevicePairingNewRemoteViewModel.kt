/*
 * ViewModel for the screen where a new remote is paired with a bridge-connected device.
 * setupWithIntent must run first: it reads the bond and device IDs, a JSON transmitter, the device
 * type and an optional assets profile from the intent, stores them in fields and LiveData, and
 * finishes the activity if a required value is missing. pairButtonTapped sends a "Pair" action
 * through BondSDK on an IO thread and reports loading, success and failure through LiveData on the
 * main thread. The tap handlers log analytics from the stored transmitter and type, then open the
 * next step or a help page.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.pairingnewremote

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.fromJsonString
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.SupportedDeviceTransmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class DevicePairingNewRemoteViewModel(app: Application) : BaseViewModel(app) {

    val continueVisibleLiveData = MutableLiveData<Boolean>()
    val commandLoadingLiveData = MutableLiveData<Boolean>()
    val supportedShadesRemoteLiveData = MutableLiveData<SupportedDeviceTransmitter>()
    val deviceTypeLiveData = MutableLiveData<DeviceType>()
    val deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()

    /**
     * These lateinit fields are assigned only in setupWithIntent. Reading one before it runs, or
     * after it returned early, throws UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var supportedDeviceTransmitter: SupportedDeviceTransmitter
    private lateinit var deviceType: DeviceType

    private var deviceAssetsProfile: DeviceAssetsProfile? = null

    fun setupWithIntent(intent: Intent?, activity: Activity) {
        val bondID = intent?.getStringExtra("bond_id")
        // Checking intent as well as bondID smart-casts intent to non-null for the reads below.
        if (bondID == null || intent == null) {
            // Report the call site as "file:line"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is null", LoggerFakeException("BondID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            // Finishing and returning here leaves every later field unassigned, so none of the tap
            // handlers should be reachable afterwards.
            activity.finish()
            return
        } else this.bondID = bondID

        val deviceID = intent.getStringExtra("device_id")
        if (deviceID == null) {
            // Element 0 is this method's own frame, so the location points at this check.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "DeviceID is null", LoggerFakeException("DeviceID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            activity.finish()
            return
        } else this.deviceID = deviceID

        val supportedShadesRemote = intent.getStringExtra("supported_device_transmitter")
            ?.let {
                // A malformed JSON string is logged and becomes null, so it ends up on the same
                // finish path as a missing extra.
                try {
                    Gson().fromJson<SupportedDeviceTransmitter>(
                        it, object : TypeToken<SupportedDeviceTransmitter>() {}.type
                    )
                } catch (e: Exception) {
                    BondLogger.logError(e)
                    null
                }
            }
        if (supportedShadesRemote == null) {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Supported shades remote is null", LoggerFakeException("Supported shades remote is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            activity.finish()
            return
        } else {
            this.supportedDeviceTransmitter = supportedShadesRemote
            this.supportedShadesRemoteLiveData.value = supportedShadesRemote
        }

        // A missing extra, or one that is not a DeviceType, falls back to GENERIC instead of
        // closing the screen.
        this.deviceType = intent.getSerializableExtra("device_type") as? DeviceType ?: DeviceType.GENERIC
        this.deviceTypeLiveData.value = this.deviceType

        // The profile is optional. When it is absent, the field stays null and is passed on as
        // null, and its LiveData never gets a value.
        this.deviceAssetsProfile = intent.getStringExtra("device_assets_profile")?.let {
            DeviceAssetsProfile.fromJsonString(it)
        }
        this.deviceAssetsProfile?.let {
            this.deviceAssetsProfileLiveData.value = it
        }
    }

    fun pairButtonTapped() {
        // Both callbacks clear this flag, so loading ends on success and on failure alike.
        commandLoadingLiveData.value = true
        val communication = BondSDK.communication
        val disposable = communication.executeAction(this.bondID, this.deviceID, "Pair", null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Continue is shown only after a successful send. A failure leaves it as it
                    // was.
                    continueVisibleLiveData.value = true
                    commandLoadingLiveData.value = false
                    BondLogger.logDebug("Pair sent")
                },
                {
                    this.commandLoadingLiveData.value = false
                    this.snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                    BondLogger.logError(it)
                }
            )
        // Each tap starts its own request, and each subscription is kept in compositeDisposable.
        this.compositeDisposable.add(disposable)
    }

    fun pairSucceededButtonTapped(activity: Activity) {
        AnalyticsHelper.logYesTapped(
            supportedDeviceTransmitter.trasmitterId,
            supportedDeviceTransmitter.deviceParams?.template,
            deviceType,
        )
        // The IDs, type and optional profile gathered in setup travel together as one
        // DeviceAddFlowData. The activity is started with request code 0.
        activity.startActivityForResult(
            BridgeDeviceTestRemoteCommandsActivity.buildIntent(activity, DeviceAddFlowData(bondID = bondID, deviceID = deviceID, deviceType = deviceType, deviceAssetsProfile = deviceAssetsProfile)),
            0
        )
    }

    fun helpTapped(context: Context) {
        AnalyticsHelper.logGetHelpTapped(
            supportedDeviceTransmitter.trasmitterId,
            supportedDeviceTransmitter.deviceParams?.template,
            deviceType,
        )
        // For example, an id of "12345" parses to 12345L and opens that article. A missing or
        // non-numeric id gives null and opens the general help screen.
        val articleId = supportedDeviceTransmitter
            .pairingNewRemoteAssets
            ?.pairingHelpArticleId
            ?.toLongOrNull()
        if (articleId == null) {
            val intent = HelpActivity.buildIntent(context)
            context.startActivity(intent)
        } else {
            ZendeskHelper.showArticle(context, articleId)
        }
    }

}
