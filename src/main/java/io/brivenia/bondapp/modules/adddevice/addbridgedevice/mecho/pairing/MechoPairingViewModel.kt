/*
 * Runs the pairing screen for a motor added through a bridge. It reads the flow data from the
 * launching intent, then polls the device's properties once a second while the screen is resumed
 * and reacts to the reported UID. A not-set value sends a pair action, a scanning value is
 * ignored, and a non-negative UID goes to foundMechoUidLiveData for the view. The user can instead
 * enter a UID, which is written to the device and, if echoed back, opens the test-commands screen.
 * setupWithIntent must succeed before onResume, because polling reads the lateinit IDs.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.mecho.pairing

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.mecho.found.MechoFoundActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.MechoUid
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class MechoPairingViewModel(app: Application) : BaseViewModel(app) {
	private lateinit var flowData: DeviceAddFlowData
	private lateinit var deviceID: String
	private lateinit var bondID: String

	var deviceTypeLiveData: MutableLiveData<DeviceType> = MutableLiveData()
	var deviceAssetsProfileLiveData: MutableLiveData<DeviceAssetsProfile> = MutableLiveData()
	var foundMechoUidLiveData: MutableLiveData<Int> = MutableLiveData()

	private var pollingDisposable: Disposable? = null


	fun setupWithIntent(intent: Intent?, activity: Activity) {
		// A missing extra gives null here, and the screen is then closed through
		// closeScreenLiveData.
		val flowData = intent?.getStringExtra("device_add_flow_data")?.let { DeviceAddFlowData.fromJsonString(it) }
		if (flowData == null) {
			closeScreenLiveData.value = true
			BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"))
			return
		}

		this.flowData = flowData
		// A missing bondID or deviceID finishes the activity and returns, leaving the later
		// lateinit fields unset.
		val bondID = flowData.bondID ?: run  {
			BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"))
			activity.finish()
			return
		}
		this.bondID = bondID

		val deviceID = flowData.deviceID ?: run {
			BondLogger.reportError("DeviceID is null", LoggerFakeException("DeviceID is null"))
			activity.finish()
			return
		}
		this.deviceID = deviceID

		flowData.deviceAssetsProfile?.let { deviceAssetsProfileLiveData.value = it }
	}

	fun onResume() {
		pollMechoUid()
	}

	fun onPause() {
		// Only the polling stream is disposed, and onResume starts a fresh interval.
		pollingDisposable?.dispose()
	}

	fun onMotorUidSetManually(activity: Activity, motorUid: Int) {
		// Polling is stopped first so its ticks don't act while the manual update is in flight.
		pollingDisposable?.dispose()
		baseLoadingLiveData.value = true

		// Success is judged by the returned properties: the test screen opens only when their
		// mechoUid equals motorUid. Otherwise the loader is hidden and an error is shown.
		val disposable = BondSDK
			.communication
			.updateDeviceProperty(bondID, deviceID, DeviceProperties.Keys.MECHO_UID.key, motorUid)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ dp ->
				if (dp.mechoUid == null || dp.mechoUid!! != motorUid) {
					baseLoadingLiveData.value = false
					snackbarErrorLiveData.value = app.getString(R.string.failed_to_set_motor_uid)
				} else {
					showTestScreen(activity, motorUid)
				}
			}, {
				BondLogger.logError(it)

				baseLoadingLiveData.value = false
				snackbarErrorLiveData.value = app.getString(R.string.failed_to_set_motor_uid)
				// Polling was disposed above, so a failed request restarts it.
				pollMechoUid()
			})

		compositeDisposable.add(disposable)
	}

	private fun showTestScreen(activity: Activity, motorUid: Int) {
		activity.startActivityForResult(BridgeDeviceTestRemoteCommandsActivity.buildIntent(activity, flowData), 0)
	}

	// Polls the device every second until the bridge reports a discovered motor UID
	private fun pollMechoUid() {
		val disposable = Observable
			.interval(1000L, TimeUnit.MILLISECONDS)
			.flatMapMaybe {
				// Each tick's error is logged and turned into completion, so one failed request
				// skips that tick instead of ending the interval.
				BondSDK.communication.getDeviceProperties(bondID, deviceID)
					.doOnError { BondLogger.logError(it) }
					.onErrorComplete()
			}
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ properties ->

				val motorUidNr = properties.mechoUid
				// Ticks whose properties carry no UID are ignored.
				if (motorUidNr == null) return@subscribe

				when (motorUidNr) {
					MechoUid.NOT_SET.value -> {
						// Every tick that still reports NOT_SET sends another pair action, so the
						// action repeats until the bridge changes state.
						sendPairAction()
					}
					MechoUid.SCANNING.value -> {}
					else -> {
						// Negative values other than the two named ones are only logged.
						if (motorUidNr < 0) {
							BondLogger.logDebug("Invalid mecho uid")
						} else {
							foundMechoUidLiveData.value = motorUidNr
						}
					}
				}

			}, {
				BondLogger.logError(it)
			})

		// The separate handle lets onPause and onMotorUidSetManually stop just the polling, while
		// compositeDisposable still disposes it along with the others.
		pollingDisposable = disposable
		compositeDisposable.add(disposable)
	}

	private fun sendPairAction() {
		val disposable = BondSDK
			.communication
			.executeAction(bondID, deviceID, DeviceActionType.PAIR.value, null)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				BondLogger.logDebug("Pairing sent")
			}, {
				BondLogger.logError(it)
			})

		compositeDisposable.add(disposable)
	}

	fun mechoUidFound(activity: Activity, mechoUid: Int) {
		// The loader is hidden before the found screen opens with the flow data, a false flag and
		// the UID.
		baseLoadingLiveData.value = false
		showMotorFound(activity, mechoUid)
	}

	private fun showMotorFound(activity: Activity, mechoUid: Int) {
		activity.startActivityForResult(MechoFoundActivity.buildIntent(activity, flowData, false, mechoUid), 0)
	}

}
