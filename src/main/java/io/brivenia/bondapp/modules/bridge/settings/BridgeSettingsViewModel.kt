/*
 * A view model for the settings screen of a bridge or transformer. setupWithIntent must run first:
 * it reads the bond ID, loads the cached shadow and sets bondID, which is lateinit, so the other
 * methods throw if they run before it. Each edit (name, location, brightness, region) sends a
 * command through BondSDK, then re-reads the shadow with getAndSyncShadow and passes it to
 * shadowUpdated. shadowUpdated publishes a BridgeState and then checks for a firmware update.
 * Network results set bondStatusLiveData to ONLINE or UNREACHABLE, and baseLoadingLiveData is
 * switched on and off around each call.
 */
package io.brivenia.bondapp.modules.bridge.settings

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddTypeSelectionActivity
import io.brivenia.bondapp.modules.adddevice.addtransformer.tapsettings.TapSettingsActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.bridge.settings.sidekick.manage.ManageBondSidekicksActivity
import io.brivenia.bondapp.modules.fcc.FccComplianceActivity
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.modules.network.networkinfo.NetworkInfoActivity
import io.brivenia.bondapp.modules.remote.firmwareupdate.FirmwareVersionActivity
import io.brivenia.bondapp.modules.removedevice.RemoveBondActivity
import io.brivenia.bondapp.modules.removedevice.RemoveDeviceType
import io.brivenia.bondapp.modules.snapshots.listbackups.ListBackupFilesActivity
import io.brivenia.bondapp.modules.timeandlocation.TimeAndLocationActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BondStatus
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.changeBoxMetadata
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.extensions.fetchBoxMetadata
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.PortalHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.timeoutFirstMessage
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

/**
 * All subscriptions go into compositeDisposable from BaseViewModel, so they share that container's
 * lifetime.
 */
class BridgeSettingsViewModel(app: Application) : BaseViewModel(app) {


	/**
	 * Used for failed edits (name, location, region), while reachability and lookup errors go to
	 * snackbarErrorLiveData instead.
	 */
	var errorMessageLiveData = MutableLiveData<String>()
	/**
	 * Emitted twice per shadow: once with the current upgradableStatus, then again when the update
	 * check finishes.
	 */
	var bridgeStateLiveData = MutableLiveData<BridgeState>()
	var bondStatusLiveData = MutableLiveData<BondStatus>()

	/**
	 * Carries the bond's current name, so the rename dialog can open already filled in.
	 */
	var showNameDialogWithNameLiveData = MutableLiveData<String>()


	/**
	 * Latest known shadow, null until the first load. Whether it has bondInfo sets tryBondEndpoint
	 * for every metadata read and write.
	 */
	private var bondShadow: BondShadow? = null
	private lateinit var bondID: String
	/**
	 * Decides whether the transformer SDK calls or the bridge SDK calls are used for reading and
	 * writing name and location.
	 */
	private var isTransformer: Boolean = false
	/**
	 * Starts as UpToDate and is reused in every BridgeState until checkIfNeedsUpdate returns a
	 * real value.
	 */
	private var upgradableStatus: UpgradableStatus = UpgradableStatus.UpToDate

	/**
	 * Kept apart from the composite so that observeBondShadow can cancel only its previous live
	 * stream before starting a new one.
	 */
	private var shadowDisposable: Disposable? = null

	fun setupWithIntent(intent: Intent?, context: Context) {
		// With no "bond_id" extra, the error is reported, the screen is asked to close, and the
		// method returns with bondID still unset.
		bondID = intent?.getStringExtra("bond_id") ?: run {
			BondLogger.reportError("BondID is NULL!", LoggerFakeException("BondID is NULL!"))
			closeScreenLiveData.value = true
			return
		}
		// If fromSerial gives no type for this serial, the device is treated as a bridge.
		isTransformer = BondType.fromSerial(bondID)?.isTransformer ?: false


		loadBondShadowFromDB(bondID,
				{ onSuccess ->
					bondShadow = onSuccess
					// Shows the cached shadow at once; shadowUpdated then publishes it again and
					// starts the update check.
					bridgeStateLiveData.value = BridgeState(bondShadow!!, upgradableStatus)
					shadowUpdated(onSuccess, context)
				},
				{ onError -> BondLogger.logError(onError) }
		)
	}

	/**
	 * Restarts the live shadow stream, which replaces any stream started earlier.
	 */
	fun refreshData(context: Context) {
		observeBondShadow(context)
	}

	fun showFirmwareVersion(context: Context, upgradableStatus: UpgradableStatus) {
		// Syncs the shadow before opening the firmware screen, so the screen opens only when the
		// bond answers. On failure the user stays here and sees a snackbar. The upgradableStatus
		// parameter shadows the field and is not read.
		compositeDisposable.add(BondHelper.getAndSyncShadow(bondID)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSuccess { bondStatusLiveData.postValue(BondStatus.ONLINE) }
				.doOnError { bondStatusLiveData.postValue(BondStatus.UNREACHABLE) }
				.doOnSubscribe { baseLoadingLiveData.postValue(true) }
				.subscribe(
						{ shadow ->
							shadowUpdated(shadow, context)
							baseLoadingLiveData.value = false
							context.startActivity(FirmwareVersionActivity.buildIntent(context = context, bondID = bondID))
						},
						{ err ->
							baseLoadingLiveData.value = false
							// Uses the SDK's own error text when there is one, and otherwise the
							// generic unreachable message.
							snackbarErrorLiveData.value = err.bondErrorDescriptionOrNull ?: app.getString(R.string.bond_unreachable_message)
							BondLogger.logError("Bond is unreachable", err)
						}
				))
	}


	/**
	 * Renames the device, unless another active bond already uses the name
	 */
	fun onNameEntered(name: String, context: Context) {
		// Checks for a duplicate name among the other active bonds, ignoring case and outer
		// spaces. For example, "Kitchen " clashes with another bond named "kitchen". The bond
		// itself is left out, so entering its current name again is allowed.
		val updateNameMaybe = BondHelper.fetchActiveHomeBondsFromDB()
				.map { it ->
					it.asSequence()
							.filter { it.bondID != bondID }
							.map { b -> b.displayName.lowercase().trim() }
							.contains(name.lowercase().trim())
				}
				.flatMap { nameExists ->
					if (nameExists) {
						val error = app.getString(R.string.device_name_exists)
						snackbarErrorLiveData.postValue(error)
						// The snackbar is posted here. The error then ends the chain, so the
						// subscriber's error branch logs a failed name change without running the
						// write.
						Maybe.error<Boolean>(Throwable(error))
					} else {
						// The lambda supplies the call for this device type. The bondInfo check is
						// passed through as tryBondEndpoint.
						changeBoxMetadata(bondID = bondID, name = name, location = null, tryBondEndpoint = bondShadow?.bondInfo != null) {
							if (isTransformer) {
								// Only the name argument is set. The other fields are passed as
								// null.
								BondSDK.communication.updateTransformer(bondID, name, null, null, null, null, null)
							} else {
								BondSDK.communication.changeBridgeInfo(bondID = bondID, name = name, location = null)
							}
						}
								.doOnError {
									BondLogger.logError(it)
									errorMessageLiveData
											.postValue(app.getString(R.string.failed_to_update_device_name))
								}
								.doOnSuccess { bondStatusLiveData.postValue(BondStatus.ONLINE) }
								.doOnError { bondStatusLiveData.postValue(BondStatus.UNREACHABLE) }
					}
				}

		// The rename counts only after a fresh shadow is fetched and compared, not just because
		// the write call succeeded.
		compositeDisposable.add(
				updateNameMaybe.flatMapSingle {
					BondHelper.getAndSyncShadow(bondID)
							.doOnSuccess { bondStatusLiveData.postValue(BondStatus.ONLINE) }
							.doOnError { bondStatusLiveData.postValue(BondStatus.UNREACHABLE) }
				}
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.doOnSubscribe { baseLoadingLiveData.value = true }
						.doAfterTerminate { baseLoadingLiveData.value = false }
						.subscribe({
							// Success needs the synced displayName to equal the entered text
							// exactly, with no trimming or case folding, unlike the duplicate
							// check.
							if (it.displayName == name) {
								AnalyticsHelper.logChangeName(true, bondID = bondID)
								shadowUpdated(it, context)
							} else {
								AnalyticsHelper.logChangeName(false, bondID = bondID)
								val err = app.getString(R.string.failed_to_update_device_name)
								BondLogger.logError(err)
								errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_name)
							}
						}, {
							AnalyticsHelper.logChangeName(false, bondID = bondID)
							BondLogger.logError(it)
						})

		)

	}

	/**
	 * The loading flag is set here rather than in doOnSubscribe, and each result branch clears it.
	 */
	fun onLocationChosen(location: String, context: Context) {
		baseLoadingLiveData.value = true
		compositeDisposable.add(
				changeBoxMetadata(bondID = bondID, name = null, location = location, tryBondEndpoint = bondShadow?.bondInfo != null) {
					if (isTransformer) {
						BondSDK.communication.updateTransformer(bondID, null, location, null, null, null, null)
					} else {
						BondSDK.communication.changeBridgeInfo(bondID, null, location)
					}
				}
						.flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.doOnSuccess { bondStatusLiveData.postValue(BondStatus.ONLINE) }
						.doOnError { bondStatusLiveData.postValue(BondStatus.UNREACHABLE) }
						.subscribe({
							baseLoadingLiveData.value = false
							// The write is treated as failed unless the synced shadow's
							// displayLocation equals the chosen location.
							if (it.displayLocation == location) {
								AnalyticsHelper.logChangeLocation(true, bondID = bondID)
								shadowUpdated(it, context)
							} else {
								AnalyticsHelper.logChangeLocation(false, bondID = bondID)
								val err = app.getString(R.string.failed_to_update_device_location)
								BondLogger.logError(err)
								errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_location)
							}
						},
								{
									AnalyticsHelper.logChangeLocation(false, bondID = bondID)
									baseLoadingLiveData.value = false
									errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_location)
									BondLogger.logError(it)
								}
						)
		)

	}

	/**
	 * Reads the name live from the device, so the dialog shows the current value and not a
	 * possibly stale cache.
	 */
	fun onNameFieldClicked() {
		baseLoadingLiveData.value = true
		// If the device gives no name, the code falls back to the shadow's bondInfo, bridgeInfo
		// and transformerInfo names in that order, and then to "".
		compositeDisposable.add(
				fetchBoxMetadata(bondID = bondID, tryBondEndpoint = bondShadow?.bondInfo != null) {
					if (isTransformer) {
						BondSDK.communication.getTransformerInfo(bondID).map { it.name to it.location }
					} else {
						BondSDK.communication.getBridgeInfo(bondID).map { it.name to it.location }
					}
				}
						.map { it.first ?: (bondShadow?.let { it.bondInfo?.name ?: it.bridgeInfo?.name ?: it.transformerInfo?.name } ?: "") }
						.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
						.doOnSuccess { bondStatusLiveData.postValue(BondStatus.ONLINE) }
						.doOnError { bondStatusLiveData.postValue(BondStatus.UNREACHABLE) }
						.subscribe({
							baseLoadingLiveData.value = false
							// Emitting this value is what opens the name dialog. On error no
							// dialog appears, only a snackbar.
							showNameDialogWithNameLiveData.value = it

						}, { err ->
							baseLoadingLiveData.value = false
							snackbarErrorLiveData.value = err.bondErrorDescriptionOrNull ?: app.getString(R.string.bond_unreachable_message)
							BondLogger.logError("Bond is unreachable", err)
						}
						))
	}

	fun onLocationFieldClicked(activity: Activity) {
		baseLoadingLiveData.value = true
		// Reads the live location. If it is missing, the cached displayLocation is used, which may
		// also be null, and that value becomes the selector's starting value.
		compositeDisposable.add(
				fetchBoxMetadata(bondID = bondID, tryBondEndpoint = bondShadow?.bondInfo != null) {
					if (isTransformer) {
						BondSDK.communication.getTransformerInfo(bondID).map { it.name to it.location }
					} else {
						BondSDK.communication.getBridgeInfo(bondID).map { it.name to it.location }
					}
				}
						.map { it.second ?: bondShadow?.displayLocation }
						.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
						.doOnSuccess { bondStatusLiveData.postValue(BondStatus.ONLINE) }
						.doOnError { bondStatusLiveData.postValue(BondStatus.UNREACHABLE) }
						.subscribe({
							baseLoadingLiveData.value = false
							// The choice comes back to the calling activity under SELECT_LOCATION.
							activity.startActivityForResult(
									LocationSelectorActivity.buildIntent(activity, it),
									RequestCodes.SELECT_LOCATION
							)
						}, { err ->
							baseLoadingLiveData.value = false
							snackbarErrorLiveData.value = err.bondErrorDescriptionOrNull ?: app.getString(R.string.bond_unreachable_message)
							BondLogger.logError("Bond is unreachable", err)
						}
						))
	}

	fun onNetworkInfoTapped(context: Context) {
		val intent = NetworkInfoActivity.buildIntent(context, bondID)
		context.startActivity(intent)
	}

	fun onRemoveRequested(activity: Activity) {
		// The remove screen gets the device kind chosen from isTransformer.
		val type = if (isTransformer) RemoveDeviceType.TRANSFORMER else RemoveDeviceType.BOND_BRIDGE
		activity.startActivityForResult(
				RemoveBondActivity.buildIntent(activity, bondID, type),
				RequestCodes.REMOVE_DEVICE
		)
	}

	fun setBluelightValue(bluelightValue: Int?, context: Context) {
		// A null value does nothing: no loading state and no request.
		if (bluelightValue == null) return
		baseLoadingLiveData.value = true
		// The brightness write is followed by a shadow sync, so the screen shows the value stored
		// on the device.
		compositeDisposable.add(
				BondSDK.communication.setBluelightBrightness(bondID, bluelightValue)
						.flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.doOnSuccess { bondStatusLiveData.postValue(BondStatus.ONLINE) }
						.doOnError { bondStatusLiveData.postValue(BondStatus.UNREACHABLE) }
						.subscribe({ shadow ->
							AnalyticsHelper.logChangeBrightness(true, bondID = bondID)
							baseLoadingLiveData.value = false
							shadowUpdated(shadow, context)
						}, { err ->
							AnalyticsHelper.logChangeBrightness(false, bondID = bondID)
							snackbarErrorLiveData.value = err.bondErrorDescriptionOrNull ?: app.getString(R.string.bond_unreachable_message)
							BondLogger.logError("Bond is unreachable", err)
							baseLoadingLiveData.value = false
							// On failure the last known shadow is published again, so the screen
							// goes back to the stored value instead of keeping the unsaved one.
							bondShadow?.let { shadowUpdated(it, context) }
						}
						)
		)
	}

	fun onAddRemoteControlTapped(activity: AppCompatActivity) {
		baseLoadingLiveData.value = true
		// A failed profile lookup is logged but does not block the flow: the add screen still
		// opens, with a null profile.
		val disposable = AssetsProfileHelper.getAssetsProfile(bondID = bondID)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({
					baseLoadingLiveData.value = false
					showAddRemoteScreen(activity, assetsProfile = it)
				}, {
					baseLoadingLiveData.value = false
					BondLogger.logError(it)
					showAddRemoteScreen(activity, assetsProfile = null)
				})
		compositeDisposable.add(disposable)
	}

	/**
	 * Opens the time and location screen for this bond. No network call is made here.
	 */
	fun onTimeAndLocationTapped(context: Context) {
		context.startActivity(TimeAndLocationActivity.buildIntent(context, bondID))
	}

	private fun showAddRemoteScreen(activity: Activity, assetsProfile: DeviceAssetsProfile?) {
		// A transformer goes straight to commissioning setup, and a bridge goes to choosing how to
		// add a device.
		if (isTransformer) {
			handleTransformerAddRemote(activity, assetsProfile)
		} else {
			val flowData = DeviceAddFlowData(bondID = bondID, bridgeAssetsProfile = assetsProfile)
			// Started with request code 0, not one of the RequestCodes constants.
			activity.startActivityForResult(
					AddTypeSelectionActivity.buildIntent(activity, flowData),
					0
			)
		}
	}

	private fun handleTransformerAddRemote(activity: Activity, assetsProfile: DeviceAssetsProfile?) {
		// Does nothing if no shadow has loaded yet, because the setup data is built from it.
		val bondShadow = bondShadow ?: return
		val transformerSetupData = PortalHelper.getTransformerSetupData(bondShadow, assetsProfile)
		val commissionDeviceInfo = bondShadow.transformerInfo?.commissionDeviceInfo
		// Device type comes from the commissioning info, with LIGHT as the default when the type
		// is missing or DeviceType.from gives null.
		val type = commissionDeviceInfo?.type?.let { DeviceType.from(it) } ?: DeviceType.LIGHT

		val flowData = DeviceAddFlowData(
				bondID = bondID,
				deviceType = type,
				bridgeAssetsProfile = assetsProfile,
				deviceAssetsProfile = transformerSetupData.deviceAssetsProfile,
				supportedDeviceTransmitter = transformerSetupData.transmitter,
				isTransformerCommissioning = true
		)

		// The commissioning name and location, which may be null, are passed along to prefill the
		// setup screen.
		activity.startActivityForResult(
				BridgeDeviceSetupInfoActivity.buildIntent(
						activity,
						flowData,
						commissionDeviceInfo?.name,
						commissionDeviceInfo?.location
				),
				0
		)
	}

	/**
	 * The state is published in two steps: first at once with the old upgradableStatus, then again
	 * when the update check answers.
	 */
	private fun shadowUpdated(shadow: BondShadow, context: Context) {
		bondShadow = shadow
		val state = BridgeState(bondShadow = shadow, upgradableStatus = upgradableStatus)
		bridgeStateLiveData.value = state

		compositeDisposable.add(
				BondHelper.checkIfNeedsUpdate(shadow, context)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe({
							upgradableStatus = it
							val newState = BridgeState(bondShadow = shadow, upgradableStatus = it)
							bridgeStateLiveData.value = newState
						}, {
							// On a failed check, a snackbar is shown and the state is published
							// again with the previous upgradableStatus.
							snackbarErrorLiveData.value = app.getString(R.string.error_check_update)
							val newState = BridgeState(bondShadow = shadow, upgradableStatus = upgradableStatus)
							bridgeStateLiveData.value = newState
						})
		)
	}

	private fun observeBondShadow(context: Context) {
		// Stays SYNCING until the first shadow arrives or the stream fails.
		bondStatusLiveData.value = BondStatus.SYNCING
		// CompositeDisposable.remove also disposes the old stream, so repeated refreshes never
		// leave two streams delivering shadows.
		shadowDisposable?.let { compositeDisposable.remove(it) }
		// If no shadow arrives within 7 seconds the stream fails with a timeout and the status
		// becomes UNREACHABLE.
		val disposable = BondHelper.getAndObserveShadow(bondID = bondID)
				.timeoutFirstMessage(7, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext { bondStatusLiveData.postValue(BondStatus.ONLINE) }
				.doOnError { bondStatusLiveData.postValue(BondStatus.UNREACHABLE) }
				.subscribe({ shadow ->
					shadowUpdated(shadow, context)
				}, { error ->
					BondLogger.logError("Bond is unreachable", error)
					// No snackbar is shown while another operation is loading, because that
					// operation reports its own errors.
					if (baseLoadingLiveData.value != true) {
						snackbarErrorLiveData.value = error.bondErrorDescriptionOrNull ?: app.getString(R.string.bond_unreachable_message)
					}
				})
		compositeDisposable.add(disposable)
		shadowDisposable = disposable
	}

	fun showResetFaultStateScreen(context: Context) {
		// The reset-fault-state action only opens the help center. Nothing is sent to the bond.
		ZendeskHelper.showHelpCenter(context)
	}

	/**
	 * Opens the compliance screen. It does not use bondID.
	 */
	fun showFccComplianceScreen(context: Context) {
		val intent = FccComplianceActivity.buildIntent(context)
		context.startActivity(intent)
	}

	/**
	 * Follows the same pattern as the other edits: send the change, sync the shadow, then check
	 * that the change took effect.
	 */
	fun onRegionSelected(region: ComplianceRegion, context: Context) {
		baseLoadingLiveData.value = true
		compositeDisposable.add(
				BondSDK.communication.changeComplianceRegion(bondID, region)
						.flatMapSingle { BondHelper.getAndSyncShadow(bondID) }
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.doOnSuccess { bondStatusLiveData.postValue(BondStatus.ONLINE) }
						.doOnError { bondStatusLiveData.postValue(BondStatus.UNREACHABLE) }
						.subscribe({
							baseLoadingLiveData.value = false

							// A null locale or complianceRegion counts as a failed change.
							val regionSucceed = it.locale?.complianceRegion == region
							AnalyticsHelper.logChangeComplianceRegion(regionSucceed, bondID = bondID)

							// The synced shadow is published even when the change failed, so the
							// screen shows the region the device really has.
							shadowUpdated(it, context)
							if (!regionSucceed) {
								val err = "Failed to update device region."
								BondLogger.logError(err)
								errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_region)
							}
						}, {
							AnalyticsHelper.logChangeComplianceRegion(false, bondID = bondID)
							baseLoadingLiveData.value = false
							errorMessageLiveData.value = app.getString(R.string.failed_to_update_device_region)
							BondLogger.logError(it)

						})
		)
	}

	/**
	 * Opens the tap settings screen through its settings entry point, for this bond.
	 */
	fun onTapSettingsTapped(context: Context) {
		val intent = TapSettingsActivity.buildSettingsIntent(context, bondID)
		context.startActivity(intent)
	}

	/**
	 * Opens the backup list for this bond. No network call is made here.
	 */
	fun onBackupAndRestoreTapped(context: Context) {
		val intent = ListBackupFilesActivity.buildIntent(context, bondID)
		context.startActivity(intent)
	}

	/**
	 * Opens sidekick management for this bond.
	 */
	fun showManageSidekicks(context: Context) {
		context.startActivity(ManageBondSidekicksActivity.buildIntent(context, bondID))
	}
}
