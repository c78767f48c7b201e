/*
 * Runs the screen where the user picks which kind of device to add behind a bridge.
 * setupWithIntent must run first. It reads the add-flow data from the intent, closes the screen if
 * that data or its bond ID is missing, and publishes each supported device type with the bridge's
 * asset profile for it. When a type is picked, deviceSelected fetches and syncs the bond's shadow
 * off the main thread. It then sends the user to a next screen chosen by type, writing the choice
 * into the shared flowData that the next screen receives.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.typeselection

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist.DeviceTransmitterListActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.SpecialDeviceType
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.extensions.supportedDeviceTypes
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.compareVersionWith

class BridgeDeviceTypeSelectionViewModel(app: Application) : BaseViewModel(app) {

  /**
   * Set only by a successful setupWithIntent; calling deviceSelected before that fails on the
   * uninitialized property.
   */
  private lateinit var bondID: String
  private lateinit var flowData: DeviceAddFlowData

  /**
   * Starts with every supported type mapped to null, so the list has entries before
   * setupWithIntent supplies any profiles.
   */
  val supportedTypesLiveData = MutableLiveData<Map<DeviceType, DeviceAssetsProfile?>>().apply {
    val assetsProfilesMap = DeviceType.supportedDeviceTypes.associateWith { null }
    value = assetsProfilesMap
  }

  fun setupWithIntent(intent: Intent?) {
    val flowDataJsonString =
      intent?.getStringExtra("device_add_flow_data")
    val flowData = flowDataJsonString?.let { DeviceAddFlowData.fromJsonString(it) }
    // A missing extra and unparsable JSON both end up here; the screen is closed and the error is
    // reported.
    if (flowData == null) {
      onCleared()
      closeScreenLiveData.value = true
      // The first stack frame of a fresh Throwable gives this call site's file and line, which are
      // attached to the error report.
      val element = Throwable().stackTrace[0]
      BondLogger.reportError(
        "Flow data is null",
        LoggerFakeException("Flow data is null"),
        "${element.fileName}:${element.lineNumber}"
      )
      return
    }
    this.flowData = flowData

    val myBondID = flowData.bondID
    if (myBondID == null) {
      onCleared()
      closeScreenLiveData.value = true
      val ex = LoggerFakeException("BondID is null")
      val element = Throwable().stackTrace[0]
      BondLogger.reportError("BondID is null", ex, "${element.fileName}:${element.lineNumber}")
      return
    }
    this.bondID = myBondID

    // A type maps to null when the bridge has no profile for it or when flowData has no bridge
    // profile at all.
    val assetsProfilesMap = DeviceType.supportedDeviceTypes.associateWith {
      flowData.bridgeAssetsProfile?.getBridgeDeviceTypeProfile(it)
    }

    supportedTypesLiveData.value = assetsProfilesMap
  }

  fun deviceSelected(activity: Activity, deviceType: DeviceType) {
    baseLoadingLiveData.value = true
    val disposable = BondHelper.getAndSyncShadow(bondID)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
                   baseLoadingLiveData.value = false
                   startSelectedFlow(activity, deviceType, it)
                 }, {
                   BondLogger.logError(it)
                   baseLoadingLiveData.value = false
                   startSelectedFlow(activity, deviceType, null)
                 })
    compositeDisposable.add(disposable)
  }

  private fun startSelectedFlow(activity: Activity, deviceType: DeviceType, shadow: BondShadow?) {
    // Overwrites the profile and type from any earlier pick, because the user can return to this
    // screen and choose again.
    flowData.deviceAssetsProfile = flowData.bridgeAssetsProfile?.getBridgeDeviceTypeProfile(deviceType)
    flowData.deviceType = deviceType
    // Clears a candle marker left by an earlier pick, so only the candle branch sets it. For
    // example, picking candle, going back and then picking a fan leaves it null.
    if (flowData.specialDeviceType == SpecialDeviceType.LUDELA_CANDLE) {
      flowData.specialDeviceType = null
    }
    when (deviceType) {
      DeviceType.CANDLE -> startLudelaFlow(activity, shadow)
      DeviceType.SHADES -> startShadesFlow(activity)
      DeviceType.LIGHT -> startLightsFlow(activity, shadow)
      else -> startRegularRemoteFlow(activity, shadow)
    }
  }

  private fun startLudelaFlow(activity: Activity, shadow: BondShadow?) {
    flowData.specialDeviceType = SpecialDeviceType.LUDELA_CANDLE
    val intent = BridgeDeviceSetupInfoActivity.buildIntent(
      activity,
      flowData,
      null,
      shadow?.displayLocation
    )
    activity.startActivityForResult(intent, 0)
  }

  private fun startShadesFlow(activity: Activity) {
    activity.startActivityForResult(
      DeviceTransmitterListActivity.buildIntent(
        activity,
        flowData
      ),
      0
    )
  }

  private fun startLightsFlow(activity: Activity, shadow: BondShadow?) {
    baseLoadingLiveData.value = true
    // Fetches the shadow a second time to read the current firmware. The shadow passed in is used
    // only if this path falls back to the regular flow.
    val disposable = BondHelper.getAndSyncShadow(bondID)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .map {
        val firmwareVersion = it.version?.firmwareVersion
        // Throwing inside map sends the error to the error callback, which opens the regular
        // remote flow.
        if (firmwareVersion == null) {
          throw Exception("Firmware version is null")
        }
        return@map firmwareVersion
      }
      .subscribe({ firmwareVersion ->
                   baseLoadingLiveData.value = false

                   // A remote without a minimum firmware version counts as supported
                   val hasSupportedRemote =
                     RemoteConfigsHelper.supportedLightRemotes.any {
                       // A remote counts when comparing its minimum version with the bridge
                       // firmware gives zero or less. A missing minimum is treated as 0, so it
                       // always counts.
                       val comparison = (
                           it.minFwVer?.let { requiredFirmwareVersion ->
                             requiredFirmwareVersion.compareVersionWith(firmwareVersion)
                           } ?: 0
                           )
                       comparison <= 0
                     }

                   // No supported light remotes, go to regular remote flow
                   if (!hasSupportedRemote) {
                     startRegularRemoteFlow(activity, shadow)
                     return@subscribe
                   }

                   // Written again here, so the transmitter list receives LIGHT even though
                   // startSelectedFlow already set it.
                   flowData.deviceType = DeviceType.LIGHT

                   activity.startActivityForResult(
                     DeviceTransmitterListActivity.buildIntent(
                       activity,
                       flowData
                     ),
                     0
                   )
                 }, {
                   BondLogger.logError(it)
                   baseLoadingLiveData.value = false
                   startRegularRemoteFlow(activity, shadow)
                 })
    compositeDisposable.add(disposable)
  }

  /**
   * The default destination. It is used for unlisted types, and also when the light check fails or
   * finds no matching remote.
   */
  private fun startRegularRemoteFlow(
    activity: Activity,
    shadow: BondShadow?
  ) {
    activity.startActivityForResult(
      BridgeDeviceSetupInfoActivity.buildIntent(
        activity,
        flowData,
        null,
        shadow?.displayLocation
      ),
      0
    )
  }
}
