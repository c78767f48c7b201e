/*
 * Reads a device-pairing context from an Intent, publishes it to the screen through LiveData and
 * handles the screen's two taps. setupWithIntent must run first, because it fills the lateinit
 * fields that both tap handlers read. A missing bond id, a missing device id, or a missing or
 * unparsable transmitter makes it report an error, finish the activity and return early. The
 * device type falls back to GENERIC, and the assets profile is optional. Each tap handler logs an
 * analytics event with the transmitter id, its template and the device type before it navigates.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.pairinginstructions

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.brivenia.bondapp.modules.adddevice.addbridgedevice.pairingnewremote.DevicePairingNewRemoteActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.fromJsonString
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.SupportedDeviceTransmitter

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class DevicePairingInstructionsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set only in setupWithIntent, so reading these before that call finishes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String

    private lateinit var supportedDeviceTransmitter: SupportedDeviceTransmitter

    private lateinit var deviceType: DeviceType
    var deviceTypeLiveData = MutableLiveData<DeviceType>()

    /**
     * Nullable because its extra is optional. When it is absent, it is passed on as null to the
     * next screen.
     */
    private var deviceAssetsProfile: DeviceAssetsProfile? = null
    var deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()

    var supportedShadesRemoteLiveData = MutableLiveData<SupportedDeviceTransmitter>()

    /**
     * Each required extra is checked in order. The first missing one reports an error tagged with
     * this frame's file and line, finishes the activity and returns, so the fields after it stay
     * unset.
     */
    fun setupWithIntent(intent: Intent?, activity: Activity) {
        bondID = intent?.getStringExtra("bond_id") ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is null",
                LoggerFakeException("BondID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            activity.finish()
            return
        }

        deviceID = intent.getStringExtra("device_id") ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "DeviceID is null",
                LoggerFakeException("DeviceID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            activity.finish()
            return
        }

        // A missing extra and a Gson parse failure both end in the same run block, because the
        // catch logs the error and yields null. Either case finishes the activity.
        supportedDeviceTransmitter =
            intent.getStringExtra("supported_device_transmitter")?.let {
                try {
                    Gson().fromJson<SupportedDeviceTransmitter>(
                        it,
                        object : TypeToken<SupportedDeviceTransmitter>() {}.type
                    )
                } catch (e: Exception) {
                    BondLogger.logError(e)
                    null
                }
            } ?: run {
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Supported shades remote is null",
                    LoggerFakeException("Supported shades remote is null"),
                    "${element.fileName}:${element.lineNumber}"
                )
                activity.finish()
                return
            }
        supportedShadesRemoteLiveData.value = supportedDeviceTransmitter

        // The safe cast gives null for an absent extra or one of another type, so both cases
        // become GENERIC.
        deviceType =
            (intent.getSerializableExtra("device_type") as? DeviceType
                ?: DeviceType.GENERIC)
        deviceTypeLiveData.value = deviceType

        deviceAssetsProfile =
            intent.getStringExtra("device_assets_profile")?.let {
                DeviceAssetsProfile.fromJsonString(it)
            }
        // The LiveData is set only when a profile was read, so observers get no value otherwise.
        deviceAssetsProfile?.let {
            deviceAssetsProfileLiveData.value = it
        }
    }

    /**
     * Opens the new-remote pairing screen with request code 0, passing every value gathered in
     * setupWithIntent.
     */
    fun stepCompletedTapped(activity: Activity) {
        AnalyticsHelper.logYesTapped(
            supportedDeviceTransmitter.trasmitterId,
            supportedDeviceTransmitter.deviceParams?.template,
            deviceType
        )

        val intent = DevicePairingNewRemoteActivity.buildIntent(
            activity, bondID, deviceID, supportedDeviceTransmitter, deviceAssetsProfile, deviceType
        )
        activity.startActivityForResult(intent, 0)
    }

    /**
     * An id such as "abc" gives null from toLongOrNull, so it falls back the same way as a missing
     * id.
     */
    fun helpTapped(context: Context) {
        AnalyticsHelper.logGetHelpTapped(
            supportedDeviceTransmitter.trasmitterId,
            supportedDeviceTransmitter.deviceParams?.template,
            deviceType
        )

        // Open the transmitter's help article if it has a valid id, otherwise the general help screen
        supportedDeviceTransmitter.pairingPreparationAssets?.pairingHelpArticleId
            ?.toLongOrNull()
            ?.let { ZendeskHelper.showArticle(context, it) }
            ?: context.startActivity(HelpActivity.buildIntent(context))
    }
}
