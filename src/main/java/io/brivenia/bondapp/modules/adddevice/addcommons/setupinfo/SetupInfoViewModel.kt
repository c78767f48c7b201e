/*
 * Drives the add-device step where the user names a newly added bond, picks its location and, for
 * some types, its compliance region, then writes these to the bond and opens the next setup
 * screen. setupWithIntent must run first: it reads the flow data, picks the banner and title by
 * device type, and loads the bond's current values. Name, location and region edits all change one
 * shared deviceInfo object, republish it and recompute whether Continue is enabled. On Continue
 * the name is checked against the home's other bonds, written through a type-specific call, and
 * success routes to ethernet provisioning, transformer technology or Wi-Fi setup.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck.SetupCheckActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupwifi.SetupWifiActivity
import io.brivenia.bondapp.modules.adddevice.addtransformer.technology.TransformerTechnologyActivity
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.exceptions.BondNameAlreadyExistsException
import io.brivenia.bondapp.shared.extensions.bannerResourceOr
import io.brivenia.bondapp.shared.extensions.changeBoxMetadata
import io.brivenia.bondapp.shared.extensions.fetchBoxMetadata
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondLocale
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class SetupInfoViewModel(app: Application) : AddDeviceViewModel(app) {
    private companion object {
        @Deprecated("Default device ID")
        const val DEFAULT_DEVICE_ID = "1"
    }

    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    private var isEthSetup = false
    private var isKeypadMode = false
    var deviceInfoLiveData: MutableLiveData<SetupDeviceInfo> = MutableLiveData()
    var continueButtonEnabledLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var deviceImageLiveData: MutableLiveData<Int> = MutableLiveData()
    var deviceTitleResLiveData: MutableLiveData<Int> = MutableLiveData()
    private var deviceInfo = SetupDeviceInfo(null, null, null, null, null)

    fun setupWithIntent(intent: Intent?) {
        // The flag is true only when the extra is present and false. A null intent or a missing
        // extra yields true, so isEthSetup becomes false.
        isEthSetup = !(intent?.getBooleanExtra("requires_ap_connection", true) ?: true)
        val stringExtra = intent?.getStringExtra("device_add_flow_data")
        val data = stringExtra?.let { DeviceAddFlowData.fromJsonString(it) }
        // Returning here leaves the lateinit flowData and bondID unset, so later calls that read
        // them throw UninitializedPropertyAccessException.
        if (data == null) {
            onCleared()
            closeScreenLiveData.value = true
            // The third argument becomes the file name and line number of this Throwable, which is
            // this method.
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            return
        }
        flowData = data
        if (flowData.bondID == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
            return
        }
        bondID = flowData.bondID!!
        // A bond ID that maps to no known type is treated as a bridge.
        deviceInfo.addDeviceType = AddDeviceType.fromBondID(bondID) ?: AddDeviceType.BRIDGE
        isKeypadMode = flowData.isKeypadMode ?: false
        // The three hardware types have fixed banners. Every other type uses the brand profile's
        // banner, or the placeholder when the profile has none.
        deviceImageLiveData.value = when (deviceInfo.addDeviceType) {
            AddDeviceType.BRIDGE -> R.drawable.banner_bridge
            AddDeviceType.BRIDGE_PRO -> R.drawable.banner_bridge_pro
            AddDeviceType.TRANSFORMER -> R.drawable.banner_transformer
            else -> flowData.embeddedBrandAssetsProfile.bannerResourceOr(R.drawable.banner_device_placeholder)
        }

        // The Firefly check uses the serial and comes first, so a Firefly serial gets the Firefly
        // title whatever its add type.
        deviceInfo.deviceDisplayNameRes = if (BondType.fromSerial(bondID)?.isFirefly == true) {
            R.string.firefly
        } else if (deviceInfo.addDeviceType == AddDeviceType.BRIDGE) {
            R.string.bridge
        } else if (deviceInfo.addDeviceType == AddDeviceType.BRIDGE_PRO) {
            R.string.bridge_pro
        } else if (deviceInfo.addDeviceType == AddDeviceType.TRANSFORMER) {
            R.string.transformer
        } else {
            R.string.device
        }
        // This must come after the type and keypad mode are set, because the fetch branches on
        // both.
        fetchCurrentDeviceInfo()
    }

    fun onLocationFieldClicked(activity: Activity) {
        // The picked location comes back to the activity under SELECT_LOCATION. It is expected to
        // reach onDeviceLocationChange.
        activity.startActivityForResult(LocationSelectorActivity.buildIntent(activity, deviceInfo.location), RequestCodes.SELECT_LOCATION)
    }

    fun onDeviceNameChange(name: String) {
        deviceInfo.name = name
        // The same instance is posted each time, so observers always get the same mutated object.
        deviceInfoLiveData.value = deviceInfo
        refreshContinueEnabled()
    }

    fun onDeviceLocationChange(location: String) {
        deviceInfo.location = location
        deviceInfoLiveData.value = deviceInfo
        refreshContinueEnabled()
    }

    fun onRegionSelected(region: ComplianceRegion) {
        // When no locale was fetched, for a transformer or after a failed region read on SBB, the
        // selection is dropped.
        deviceInfo.locale?.complianceRegion = region
        deviceInfoLiveData.value = deviceInfo
    }

    fun onContinueButtonClicked(activity: AddDeviceActivity) {
        setDeviceInfo(activity)
    }

    private fun showWifiSetupScreen(activity: AddDeviceActivity) {
        activity.startActivityForResult(SetupWifiActivity.buildIntent(activity, flowData), 0)
        // Clearing after the launch cancels this model's pending subscriptions.
        compositeDisposable.clear()
    }

    private fun showTransformerTechnologyScreen(activity: AddDeviceActivity) {
        activity.startActivityForResult(TransformerTechnologyActivity.buildIntent(activity, flowData), 0)
        compositeDisposable.clear()
    }

    private fun showSetupCheckScreen(activity: AddDeviceActivity) {
        activity.startActivityForResult(SetupCheckActivity.buildIntentFromSetupFlow(activity, flowData), 0)
        compositeDisposable.clear()
    }

    private fun setDeviceInfo(activity: AddDeviceActivity) {
        // This drops any save still in flight, so repeated taps do not run two writes.
        compositeDisposable.clear()
        // These only stop on null. After a fetch they are "" rather than null, so blank values
        // reach the write unless the disabled Continue button blocks them.
        val deviceName = deviceInfo.name ?: return
        val deviceLocation = deviceInfo.location ?: return
        baseLoadingLiveData.value = true
        // Emits true when the typed name is already taken in the active home.
        val disposable = BondHelper.fetchActiveHomeBondsFromDB()
            .map { bonds ->
                // Names already taken by the other bonds of the home (or by their devices)
                val deviceNames = bonds.filter { bond -> bond.bondID != bondID }.flatMap { bond ->
                    if (deviceInfo.addDeviceType?.isBridgeOrTransformer == true) {
                        // Bridges and transformers are compared with other bonds' display names,
                        // and other types with the device names inside other bonds. For example, "
                        // Kitchen " and "kitchen" both normalise to "kitchen" and count as a
                        // clash.
                        return@flatMap listOf(bond.displayName.lowercase().trim())
                    }
                    bond.devices.values.mapNotNull { it.name?.lowercase()?.trim() }
                }
                // The current bond is excluded above, so saving its existing name again is not a
                // clash.
                deviceNames.contains(deviceName.lowercase().trim())
            }
            .flatMap { nameAlreadyExists ->
                when {
                    // A clash becomes an error before any write reaches the bond.
                    nameAlreadyExists -> Maybe.error(BondNameAlreadyExistsException())
                    // Keypad mode is checked before device type, and it passes bondID as both
                    // identifiers.
                    isKeypadMode -> BondSDK.communication.changeSidekickInfo(bondID, bondID, deviceName, deviceLocation)
                    // SBB stores its name and location on device DEFAULT_DEVICE_ID.
                    deviceInfo.addDeviceType == AddDeviceType.SBB -> BondSDK.communication.changeDeviceInfo(bondID, DEFAULT_DEVICE_ID, deviceName, deviceLocation)
                    deviceInfo.addDeviceType == AddDeviceType.TRANSFORMER -> {
                        changeBoxMetadata(bondID, deviceName, deviceLocation, true) {
                            // The transformer path never sends a compliance region.
                            BondSDK.communication.updateTransformer(bondID, deviceName, deviceLocation, null, null, null, null)
                        }
                    }
                    else ->
                        changeBoxMetadata(bondID, deviceName, deviceLocation, true) {
                            BondSDK.communication.changeBridgeInfo(bondID, deviceName, deviceLocation)
                        }.flatMap {
                            // Only this branch writes the region. When no region is known it emits
                            // true, so the chain still succeeds.
                            val region = deviceInfo.locale?.complianceRegion
                            region?.let { BondSDK.communication.changeComplianceRegion(bondID, it) } ?: Maybe.just(true)
                        }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AnalyticsHelper.logSetBondInfo(true, bondID, deviceName, deviceLocation)
                // Loading stays on here because provisioning turns it back on and off itself.
                if (isEthSetup) {
                    provisionBondForEthSetup(activity)
                } else {
                    // This branch tests flowData's type, while the write above chose by
                    // deviceInfo's type.
                    if (flowData.addDeviceType == AddDeviceType.TRANSFORMER) {
                        baseLoadingLiveData.value = false
                        showTransformerTechnologyScreen(activity)
                    } else {
                        baseLoadingLiveData.value = false
                        showWifiSetupScreen(activity)
                    }
                }
            }, {
                // A duplicate name shows its own message. Other errors show the SDK's description,
                // or a generic communication error.
                baseLoadingLiveData.value = false
                AnalyticsHelper.logSetBondInfo(false, bondID, deviceName, deviceLocation)
                BondLogger.logError(it)
                snackbarErrorLiveData.postValue(
                    when (it) {
                        is BondNameAlreadyExistsException -> app.getString(R.string.device_name_exists)
                        else -> it.bondErrorDescriptionOrNull ?: app.getString(R.string.error_communicating_with_device)
                    }
                )
            })
        compositeDisposable.add(disposable)
    }

    private fun provisionBondForEthSetup(activity: AddDeviceActivity) {
        baseLoadingLiveData.value = true
        // Provisioning must succeed before the setup check screen opens. On failure the user stays
        // here with an error snackbar.
        val disposable = HomesHelper.provisionBond(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                showSetupCheckScreen(activity)
            }, {
                baseLoadingLiveData.value = false
                BondLogger.logError(it)
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull ?: app.getString(R.string.default_error_message)
            })
        compositeDisposable.add(disposable)
    }

    private fun fetchCurrentDeviceInfo() {
        baseLoadingLiveData.value = true

        // Every branch ends in a BondBasicInfo. Keypad mode reads the sidekick with bondID as both
        // identifiers.
        val maybe: Maybe<BondBasicInfo> = if (isKeypadMode) {
            BondSDK.communication.getSidekickBasicInfo(bondID, bondID).flatMap { sidekickInfo ->
                BondSDK.communication.getComplianceRegion(bondID).map {
                    BondBasicInfo(sidekickInfo.name, sidekickInfo.location, it)
                }
            }
        } else if (deviceInfo.addDeviceType == AddDeviceType.SBB) {
            // For SBB, a failed region read still yields the name and location, with a null
            // locale.
            BondSDK.communication.getDeviceBasicInfo(bondID, DEFAULT_DEVICE_ID).flatMap { deviceShadow ->
                BondSDK.communication.getComplianceRegion(bondID).map { BondBasicInfo(deviceShadow.name, deviceShadow.location, it) }.onErrorReturn {
                    BondBasicInfo(deviceShadow.name, deviceShadow.location, null)
                }
            }
        } else if (deviceInfo.addDeviceType == AddDeviceType.TRANSFORMER) {
            // A transformer never reads a region, so its locale is always null.
            fetchBoxMetadata(bondID, true) {
                BondSDK.communication.getTransformerInfo(bondID).map { it.name to it.location }
            }.map { BondBasicInfo(it.first, it.second, null) }
        } else {
            // For bridges and other types, a failed region read fails the whole fetch.
            fetchBoxMetadata(bondID, true) {
                BondSDK.communication.getBridgeInfo(bondID).map { it.name to it.location }
            }.flatMap { (name, location) ->
                BondSDK.communication.getComplianceRegion(bondID).map {
                    BondBasicInfo(name, location, it)
                }
            }
        }

        val disposable = maybe
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                baseLoadingLiveData.value = false
                retrievedBasicInfo(info.name, info.location, info.locale)
            }, {
                baseLoadingLiveData.value = false
                // A failed fetch leaves deviceInfo's name and location null, so Continue stays
                // disabled.
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull ?: app.getString(R.string.default_error_message)
                BondLogger.logError(it)
            })
        compositeDisposable.add(disposable)
    }

    private fun retrievedBasicInfo(name: String?, location: String?, locale: BondLocale?) {
        // Nulls become "", which keeps Continue disabled until the user types.
        deviceInfo.name = name ?: ""
        deviceInfo.location = location ?: ""
        deviceInfo.locale = locale
        deviceInfoLiveData.value = deviceInfo
        refreshContinueEnabled()
    }

    private fun refreshContinueEnabled() {
        val name = deviceInfo.name
        val location = deviceInfo.location
        // Both fields must hold non-whitespace text. For example, a name of "  " disables
        // Continue.
        continueButtonEnabledLiveData.value = !name.isNullOrBlank() && !location.isNullOrBlank()
    }

    override fun onCleared() {
        // Clearing first disposes this model's subscriptions before the base class runs its own
        // cleanup.
        compositeDisposable.clear()
        super.onCleared()
    }

    /**
     * Carries the fetched values from whichever branch ran to retrievedBasicInfo.
     */
    private data class BondBasicInfo(val name: String?, val location: String?, val locale: BondLocale?)
}
