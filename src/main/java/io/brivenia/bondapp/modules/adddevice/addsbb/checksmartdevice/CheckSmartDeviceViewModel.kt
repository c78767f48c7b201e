/*
 * Decides which branch of the add-device flow follows this screen. setupWithIntent must run first:
 * it decodes the flow data from the Intent into a lateinit field that both click handlers change
 * and pass on. If a Bond ID is already set, it takes the "No" path at once; if no flow data can be
 * read, it closes the screen and reports an error. "Yes" marks the flow as SBB over Wi-Fi and
 * opens device search. "No" marks it as a remote, starts a recording session for ceiling fans, and
 * opens Bond selection.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.checksmartdevice

import android.app.Activity
import android.app.Application
import android.content.Intent

import io.brivenia.bondapp.modules.adddevice.addcommons.choosebond.AddChooseBondActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchingForDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.extensions.analyticsName
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class CheckSmartDeviceViewModel(app: Application) : BaseViewModel(app) {

  /**
   * Reading this before setupWithIntent has assigned it throws
   * UninitializedPropertyAccessException, so both click handlers depend on setup having succeeded.
   */
  private lateinit var flowData: DeviceAddFlowData

  fun setupWithIntent(
    intent: Intent?,
    activity: Activity
  ) {
    val flowJsonString = intent?.getStringExtra("device_add_flow_data")
    // This is null when the extra is missing or fromJsonString returns null.
    val flowData = flowJsonString?.let { DeviceAddFlowData.fromJsonString(it) }
    if (flowData != null) {
      this.flowData = flowData
      if (flowData.bondID != null) {
        // A Bond is already set, so continue as if "No" was tapped
        onNoClicked(activity)
      }
    } else {
      onCleared()
      closeScreenLiveData.value = true
      // Frame 0 is this method, so the report is tagged with this file's name and line.
      val element = Throwable().stackTrace[0]
      BondLogger.reportError(
        "Flow data is null",
        LoggerFakeException("Flow data is null"),
        "${element.fileName}:${element.lineNumber}"
      )
    }
  }

  fun onYesClicked(activity: Activity) {
    flowData.addDeviceType = AddDeviceType.SBB
    flowData.connectionType = SetupConnectionType.WIFI
    val nextActivityIntent = SearchingForDeviceActivity.buildIntent(activity, flowData)
    // Both branches launch the next screen with request code 0.
    activity.startActivityForResult(nextActivityIntent, 0)
  }

  fun onNoClicked(activity: Activity) {
    flowData.addDeviceType = AddDeviceType.REMOTE
    startRecordingSessionIfCeilingFan()
    val nextActivityIntent = AddChooseBondActivity.buildIntent(activity, flowData)
    activity.startActivityForResult(nextActivityIntent, 0)
  }

  private fun startRecordingSessionIfCeilingFan() {
    // Only CEILING_FAN starts a session; every other type, and null, does nothing.
    when (flowData.deviceType) {
      DeviceType.CEILING_FAN -> {
        // The !! cannot fail here, because this branch matched a non-null CEILING_FAN.
        RecordingSessionManager.startSession(flowData.deviceType!!.analyticsName)
        compositeDisposable.add(
          BondSDK.database.fetchAll()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
              { bondShadows: List<BondShadow> ->
                val devices = mutableListOf<DeviceShadow>()
                // Merges the devices of every stored Bond into one list.
                bondShadows.forEach { devices.addAll(it.devices.values) }
                // Counts only ceiling fans that have at least one command. For example, two fans,
                // one with empty commands, gives 1, so the second argument is false.
                val ceilingFans =
                  devices.count { it.type == DeviceType.CEILING_FAN && !it.commands.isNullOrEmpty() }
                RecordingSessionManager.setCfCounts(ceilingFans, ceilingFans == 0)
              },
              { BondLogger.logError(it) }
            )
        )
      }
      else -> {
        // Not a problem we simply don't want to record sessions
      }
    }
  }
}
