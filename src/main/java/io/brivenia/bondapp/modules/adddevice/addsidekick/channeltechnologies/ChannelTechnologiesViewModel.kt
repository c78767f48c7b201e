/*
 * Backs a screen that lists a Bond device's channels, built from its shadow, and either hands a
 * tapped channel back to the caller or, during setup, lets the user give each channel a
 * transmitter technology. setupWithIntent must run first because it sets flowData and bondID,
 * which later calls read. onResume starts watching the shadow and onPause stops it. A picked
 * technology goes through onTechnologySelected, sometimes via an apply-to-all prompt, into
 * updateChannelTechnologies, which writes each channel through the SDK and reports the ones that
 * failed. onContinueButtonTapped syncs the shadow before opening the completion screen.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.channeltechnologies

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist.DeviceTransmitterListActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.ChannelTechnology
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class ChannelTechnologiesViewModel(app: Application) : BaseViewModel(app) {

	companion object {
		/**
		 * Outside setup, the channel list is padded with empty entries up to this ID, inclusive.
		 */
		private const val LAST_CHANNEL = 15
	}

	/**
	 * flowData and bondID are lateinit, so reading them before setupWithIntent assigns them
	 * throws.
	 */
	private lateinit var flowData: DeviceAddFlowData
	private lateinit var bondID: String
	private var observerDisposable: Disposable? = null
	/**
	 * Set when a channel is tapped in setup and read when the chosen technology comes back;
	 * channel 0 is the mix entry.
	 */
	private var selectedChannelID: Int? = null
	/**
	 * Built from the shadow; computeMixedFlag edits its channel 0 entry before channelTechnologies
	 * is copied from it.
	 */
	private var savedChannelTechnologies: List<ChannelTechnology> = listOf()
	private var channelTechnologies: List<ChannelTechnology> = listOf()
	private var isSetupFlow = false
	/**
	 * Starts true so the first selection shows the prompt; cleared once shown and set again when
	 * channel 0 is tapped.
	 */
	private var showApplyToAll = true

	val isSetupFlowLiveData = MutableLiveData<Boolean>()
	val channelTechnologiesLiveData = MutableLiveData<List<ChannelTechnology>>()
	/**
	 * A non-null value asks the UI to show the apply-to-all prompt for that technology; reset to
	 * null on dismissal.
	 */
	val showApplyToAllLiveData = MutableLiveData<SupportedDeviceTransmitter?>()
	val showContinueButtonLiveData = MutableLiveData<Boolean>()

	fun setupWithIntent(intent: Intent) {
		// If the extra is missing, parsing yields null, or bondID is null, the screen closes and
		// an error is reported with the file and line taken from a new stack trace.
		intent.getStringExtra("device_add_flow_data")?.let { DeviceAddFlowData.fromJsonString(it) }?.let { deviceAddFlowData ->
			flowData = deviceAddFlowData
			// Setup mode depends only on addDeviceType being present; it decides the tap behavior
			// and whether the continue button shows.
			isSetupFlow = flowData.addDeviceType != null
			isSetupFlowLiveData.value = isSetupFlow
			checkContinueButton()

			flowData.bondID?.let { bondID ->
				this.bondID = bondID
			} ?: run {
				onCleared()
				closeScreenLiveData.value = true
				val element = Throwable().stackTrace[0]
				BondLogger.reportError("BondID is NULL!", LoggerFakeException("BondID is NULL!"), "${element.fileName}:${element.lineNumber}")
			}
		} ?: run {
			onCleared()
			closeScreenLiveData.value = true
			val element = Throwable().stackTrace[0]
			BondLogger.reportError("BondID is NULL!", LoggerFakeException("BondID is NULL!"), "${element.fileName}:${element.lineNumber}")
		}
	}

	fun onResume(activity: BaseActivity, permissionHelper: NativePermissionHelper?) {
		// The Bluetooth handler is set up only when a permission helper is passed.
		permissionHelper?.let { BluetoothHelper.setupBluetoothHandler(activity, permissionHelper) }
		observeChannelTechnologies()
	}

	fun onPause() {
		observerDisposable?.dispose()
	}

	/*
		Channel Tapped
		If this is setup, request a technology for the specific channel
		Else, directly return the selection
	 */
	fun onChannelTapped(activity: Activity, channelTechnology: ChannelTechnology) {
		if (isSetupFlow) {
			channelTechnology.channelID.let { channelID ->
				selectedChannelID = channelID
				// Tapping the mix channel re-arms the prompt so its choice can be spread to every
				// channel.
				if (channelID == 0) showApplyToAll = true
				// The chosen technology comes back later under RequestCodes.SELECT_TECHNOLOGY.
				activity.startActivityForResult(DeviceTransmitterListActivity.buildIntent(activity, flowData, true), RequestCodes.SELECT_TECHNOLOGY)
			}
		} else {
			// Outside setup, the tapped ID is returned in the "channel" extra with RESULT_OK and
			// the screen finishes.
			Intent().apply {
				putExtra("channel", channelTechnology.channelID)
				activity.setResult(Activity.RESULT_OK, this)
				activity.finish()
			}
		}
	}

	/*
		Transmitter Technology Selected
		If this is the first selection, or the Mix channel was tapped, we show the "apply to all" dialog
		Else, update the selected channel
	 */
	fun onTechnologySelected(technology: SupportedDeviceTransmitter) {
		// For example, the first pick after tapping channel 3 shows the prompt, while a later pick
		// for channel 4 writes channel 4 directly.
		if (showApplyToAll) {
			showApplyToAll = false
			showApplyToAllLiveData.value = technology
		} else {
			updateChannelTechnology(technology)
		}
	}

	/*
		Apply To All
		Update all channels, except Mix, to the selected technology
	 */
	fun onApplyToAllConfirmed(selectedTechnology: SupportedDeviceTransmitter) {
		// Copies every channel with the new technology, then drops channel 0, so the mix entry is
		// never written; channels 0 to 3 give writes for 1, 2 and 3.
		updateChannelTechnologies(channelTechnologies.map { it.copy(technology = selectedTechnology) }.filter { it.channelID != 0 })
	}

	fun onApplyToAllDismissed(selectedTechnology: SupportedDeviceTransmitter) {
		showApplyToAllLiveData.value = null
		/*
			If dismissed, check if this is a Mix change
			If it is then ignore
			Else, update
		 */
		if (selectedChannelID == null || selectedChannelID != 0) {
			// Dismissing the prompt for channel 0 writes nothing. A null selectedChannelID passes
			// this check, but updateChannelTechnology then does nothing.
			updateChannelTechnology(selectedTechnology)
		}
	}

	/*
		Continue Setup
		Request and sync a shadow to ensure we are up-to-date before continuing
	 */
	fun onContinueButtonTapped(activity: AddDeviceActivity) {
		baseLoadingLiveData.value = true
		// Clearing disposes every subscription in compositeDisposable, including any channel
		// update still running.
		compositeDisposable.clear()
		compositeDisposable.add(
			BondHelper.getAndSyncShadow(bondID)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally { baseLoadingLiveData.value = false }
				.subscribe({
					showSuccessScreen(activity)
				}, { error ->
					BondLogger.reportError(error)
					snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
				})
		)
	}

	/*
		Update a single channel
	 */
	private fun updateChannelTechnology(technology: SupportedDeviceTransmitter) {
		// first throws if the selected ID is not in the current list.
		selectedChannelID?.let { channelID ->
			channelTechnologies.first { it.channelID == channelID }.let { selectedChannel ->
				updateChannelTechnologies(listOf(selectedChannel.copy(technology = technology)))
			}
		}
	}

	/*
		Update multiple channels
		Show spinner while updating, then report any channels that failed
	 */
	private fun updateChannelTechnologies(updatedChannels: List<ChannelTechnology>) {
		// One spinner covers the whole batch and is hidden after the combined result.
		baseLoadingLiveData.value = true

		compositeDisposable.add(
			Observable.fromIterable(updatedChannels)
				.flatMapMaybe { channelTech ->
					BondSDK.communication.setChannelInfo(
						bondID,
						channelTech.channelID,
						null,
						null,
						channelTech.technology?.deviceType,
						channelTech.technology?.deviceParams?.template,
						channelTech.technology?.deviceParams?.properties,
						null
					)
						.map { channelTech.channelID to it }
						.onErrorReturn {
							// Each failure becomes (id, false), so one failing channel does not
							// stop the others. A write that completes empty yields no pair and is
							// left out of the results.
							BondLogger.logError("Error updating channel ${channelTech.channelID}: $it")
							channelTech.channelID to false
						}
				}
				.toList()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doAfterTerminate { baseLoadingLiveData.value = false }
				.subscribe({ results: List<Pair<Int, Boolean>> ->
					if (results.all { it.second }) {
						BondLogger.logDebug("Channels updated successfully")
					} else {
						val failed = results.filter { !it.second }.map { it.first }
						// For failed [2] this gives 2, for [2, 5] x_and_x of "2" and "5", and for
						// [2, 5, 7] x_and_x of "2, 5" and "7".
						val listText: Any = when (failed.size) {
							1 -> failed.first()
							2 -> app.getString(R.string.x_and_x, failed.first().toString(), failed.last().toString())
							else -> app.getString(R.string.x_and_x, failed.dropLast(1).joinToString(", "), failed.last().toString())
						}
						// The plural form follows the number of failed channels, and listText
						// fills its placeholder.
						val message = app.resources.getQuantityString(R.plurals.error_updating_channel, failed.size, listText)
						BondLogger.logError(message)
						snackbarErrorLiveData.value = message
					}
				}, { error ->
					BondLogger.reportError(error)
					// Reached only when the chain as a whole fails, since per-channel errors were
					// already mapped to false.
					snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
				})
		)
	}

	/*
		Observe the Bond Shadow
		When no channels are loaded yet, this first fires with a cached version,
		and then again whenever a new change comes in
	 */
	private fun observeChannelTechnologies() {
		// Disposing the previous subscription keeps repeated onResume calls down to one live
		// observer.
		observerDisposable?.dispose()

		val didPassData = channelTechnologies.isNotEmpty()

		var observable = BondHelper.getAndObserveShadow(bondID, didPassData)
		// With no channels loaded yet, the cached shadow is shown first; concatWith subscribes to
		// the live stream only after the cached source completes.
		if (!channelTechnologies.isNotEmpty()) {
			observable = BondHelper.getCachedBondShadow(bondID)
				.toObservable()
				.concatWith(observable)
		}

		observerDisposable = observable
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ shadow ->
				showChannels(shadow)
			}, { error ->
				BondLogger.logError(error)
				snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
			})
	}

	/*
		Sort the Channels by ID
	 */
	private fun showChannels(bondShadow: BondShadow) {
		// A shadow without a channels map gives an empty list.
		savedChannelTechnologies = bondShadow.channels?.map {
			ChannelTechnology.from(it.key, it.value)
		} ?: listOf()

		if (!isSetupFlow) {
			// For example, reported channels 1 and 4 give entries 1 through 15 with placeholders
			// in the gaps; an empty report gives 0 through 15.
			savedChannelTechnologies = scaffoldToLastChannel(savedChannelTechnologies)
		}

		// Sorting runs after padding, so placeholders end up in ID order too.
		savedChannelTechnologies = savedChannelTechnologies.sortedBy { it.channelID }

		// This must run before the copy below so the mix label reaches the published list.
		computeMixedFlag()

		// The UI gets separate entry objects from the saved list.
		channelTechnologies = savedChannelTechnologies.map {
			it.copy() // Make a new copy of each channel
		}
		channelTechnologiesLiveData.value = channelTechnologies
	}

	private fun scaffoldToLastChannel(reported: List<ChannelTechnology>): List<ChannelTechnology> {
		val byChannelId = reported.associateBy { it.channelID }
		val start = byChannelId.keys.minOrNull() ?: 0
		return (start..LAST_CHANNEL).map { id ->
			byChannelId[id] ?: ChannelTechnology(id, null, null, null)
		}
	}

	private fun checkContinueButton() {
		// The continue button is shown only during setup.
		showContinueButtonLiveData.value = isSetupFlow
	}

	private fun showSuccessScreen(activity: AddDeviceActivity) {
		val intent = SetupCompleteActivity.buildIntent(activity, flowData)
		// The add flow is closed before the completion screen starts.
		activity.finishAndCloseFlow()
		activity.startActivity(intent)
	}

	/*
		Compute the Mixed label for Channel 0
		If there is more than one Technology ID,
		 then it's literally mixed
		Else, use the Technology of Channel 1
	 */
	private fun computeMixedFlag() {
		// Transmitter IDs are collected from every channel, channel 0 included, and null
		// technologies are skipped. Channels 1 and 2 both with ID 7 give one distinct ID, so the
		// mix entry takes channel 1's technology. IDs 7 and 9 give a new transmitter named with
		// the mixed string.
		val technologies = savedChannelTechnologies.mapNotNull {
			it.technology?.trasmitterId
		}
		val mixChannel = savedChannelTechnologies.firstOrNull { it.channelID == 0 }
		if (technologies.toSet().size <= 1) {
			val channelOne = savedChannelTechnologies.firstOrNull { it.channelID == 1 }
			 mixChannel?.technology = channelOne?.technology
		 } else {
			mixChannel?.technology =  SupportedDeviceTransmitter().apply {
				name = app.getString(R.string.mixed)
			}
		}
		// Whenever a channel 0 exists, its name is set to the "all" string.
		mixChannel?.channelName = app.getString(R.string.all)
	}
}
