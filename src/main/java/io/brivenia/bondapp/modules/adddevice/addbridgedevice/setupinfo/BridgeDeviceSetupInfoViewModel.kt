/*
 * Drives the screen where a user names a device being added to a bridge, places it and optionally
 * picks a subtype, then creates the device and opens the next setup screen. setupWithIntent must
 * run first: it decodes the flow data, sets the lateinit bondID and flowData, and seeds name,
 * location and subtype, whose setters push values to LiveData and recompute the continue state. On
 * continue, one of three paths runs: transformer commissioning, Graber adoption by MAC, or plain
 * creation (cloud, template or local) after a case-insensitive duplicate-name check. Each
 * successful path stores the new device ID in flowData, hands it to the next activity and clears
 * pending subscriptions.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.allenroth.popbatteries.PopBatteriesActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.choosecommand.BridgeDeviceChooseCommandActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.graber.GraberAdoptionActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.mecho.pairing.MechoPairingActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.selectsubtype.SelectSubtypeActivity
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.modules.pairing.DevicePairingActivity
import io.brivenia.bondapp.modules.pairing.pairingflowselection.PairingFlowSelectionActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.analytics.RecordingStep
import io.brivenia.bondapp.shared.enums.SpecialDeviceType
import io.brivenia.bondapp.shared.exceptions.BondNameAlreadyExistsException
import io.brivenia.bondapp.shared.extensions.nameResource
import io.brivenia.bondapp.shared.extensions.setDefaultNewActivityTransition
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.PairingMode
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.util.Locale
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class BridgeDeviceSetupInfoViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Holds true only when both name and location are non-blank, and is recomputed by their
     * setters.
     */
    var continueButtonStateLiveData = MutableLiveData<Boolean>()
    var deviceTypeLiveData = MutableLiveData<DeviceType>()
    val currentNameLiveData = MutableLiveData<String>()
    val currentLocationLiveData = MutableLiveData<String>()
    /**
     * Holds the chosen subtype and a flag that is true when it is the default one.
     */
    val currentSubtypeLiveData = MutableLiveData<Pair<DeviceSubtype, Boolean>>()
    var deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()

    /**
     * Assigning the value it already holds does nothing, so observers are not notified again.
     * Because it sets LiveData with setValue, it must be assigned on the main thread.
     */
    private var name = ""
        set(name) {
            if (field == name) {
                return
            } else {
                field = name
                currentNameLiveData.value = name
                // The current location is read here, e.g. name "Fan" with location "" gives false.
                continueButtonStateLiveData.value = isContinueEnabled(name, location)
            }
        }

    private var location = ""
        set(location) {
            if (field == location) {
                return
            } else {
                field = location
                currentLocationLiveData.value = location
                continueButtonStateLiveData.value = isContinueEnabled(name, location)
            }
        }

    private lateinit var bondID: String
    private var isCloudDevice = false
    private lateinit var flowData: DeviceAddFlowData
    /**
     * Assigning null stores null but leaves the LiveData on its last non-null pair.
     */
    private var subtype: Pair<DeviceSubtype, Boolean>? = null
        set(value) {
            if (field != value) {
                field = value
                value?.let { currentSubtypeLiveData.value = value }
            }
        }
    private var defaultSubtype: DeviceSubtype? = null

    /**
     * Expects the flow data as JSON under "device_add_flow_data". A missing intent, flow data or
     * bondID closes the screen, reports the error and returns early, leaving name, location and
     * subtype unset.
     */
    fun setupWithIntent(intent: Intent?) {
        val flowData = intent?.getStringExtra("device_add_flow_data")?.let { DeviceAddFlowData.fromJsonString(it) }

        if (intent == null || flowData == null) {
            onCleared()
            closeScreenLiveData.value = true
            // The first frame of a fresh Throwable gives this file and line for the error report.
            val info = Throwable().stackTrace[0]
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), "${info.fileName}:${info.lineNumber}")
            return
        }

        this.flowData = flowData

        bondID = flowData.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val info = Throwable().stackTrace[0]
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), "${info.fileName}:${info.lineNumber}")
            return
        }


        // Falls through in order: the extra, then the special type's name, then a non-empty
        // transmitter name, then a type name. With no extra, no special type and transmitter name
        // "", takeIf drops the empty string, so a SHADES device gets the shades string.
        name = intent.getStringExtra("default_name")
            ?: flowData.specialDeviceType?.let { app.getString(it.nameResource) }
            ?: flowData.supportedDeviceTransmitter?.name?.takeIf { it.isNotEmpty() }
            ?: if (flowData.deviceType == DeviceType.SHADES) {
                app.getString(R.string.shades)
            } else {
                app.getString(flowData.deviceType?.nameResource ?: DeviceType.GENERIC.nameResource)
            }


        location = intent.getStringExtra("default_location") ?: app.getString(R.string.default_location_value)

        // When flowData gives no default, SHADES falls back to ROLLER_SHADE and a
        // transformer-commissioned LIGHT to GENERAL; every other case has no subtype.
        val defaultSubtype: DeviceSubtype? = flowData.getDefaultSubtype()
                ?: (if (flowData.deviceType == DeviceType.SHADES) DeviceSubtype.ROLLER_SHADE else if (flowData.isTransformerCommissioning == true && flowData.deviceType == DeviceType.LIGHT) DeviceSubtype.GENERAL else null)

        // A subtype seeded here is always marked as the default.
        subtype = defaultSubtype?.let { Pair(it, true) }

        // A null device type is shown as GENERIC.
        deviceTypeLiveData.value = flowData.deviceType ?: DeviceType.GENERIC

        flowData.deviceAssetsProfile?.let { deviceAssetsProfileLiveData.value = it }
    }

    fun onLocationFieldClicked(activity: Activity) {
        // The result returns under SELECT_LOCATION, and the current location is passed in the
        // intent.
        activity.startActivityForResult(LocationSelectorActivity.buildIntent(activity, location), RequestCodes.SELECT_LOCATION)
    }

    fun onDeviceNameChange(name: String) {
        this.name = name
    }


    fun onDeviceLocationChange(location: String) {
        this.location = location
    }

    fun onDeviceSubtypeChange(subtype: DeviceSubtype) {
        // The flag is true only when the pick equals the defaultSubtype field.
        this.subtype = Pair(subtype, subtype == defaultSubtype)
    }


    /**
     * Does nothing if the flow has no device type. The selection falls back to the current
     * subtype, then the first subtype available for the type, then GENERAL for LIGHT or
     * ROLLER_SHADE for others.
     */
    fun onSubtypeClicked(activity: Activity) {
        val availableSubtypes = flowData.deviceType ?: return
        val selectedSubtype = subtype?.first ?: DeviceSubtype.availableForDeviceType(availableSubtypes).firstOrNull()
        ?: if (availableSubtypes == DeviceType.LIGHT) DeviceSubtype.GENERAL else DeviceSubtype.ROLLER_SHADE

        // The flow's own default wins; otherwise the selection above is passed as the default.
        val defaultSubtype = flowData.getDefaultSubtype() ?: selectedSubtype

        activity.startActivityForResult(SelectSubtypeActivity.buildIntent(activity, availableSubtypes, defaultSubtype, subtype?.first), RequestCodes.SELECT_SUBTYPE)
    }

    /**
     * Commissioning takes precedence over a Graber MAC, which takes precedence over normal
     * creation.
     */
    fun onContinueButtonClicked(activity: AddDeviceActivity) {
        val isTransformerCommissioning = flowData.isTransformerCommissioning == true
        if (isTransformerCommissioning) {
            setCommissioningDeviceInfo(activity)
            return
        }

        if (flowData.graberMac != null) {
            adoptGraberDevice(activity)
            return
        }

        createDevice(activity)
    }

    private fun createDevice(activity: AddDeviceActivity) {
        // Copies the lateinit property into a local that the lambdas below capture.
        val bondID = bondID

        // Runs on the main thread because of observeOn. A 400 from the bridge, whether thrown
        // directly or wrapped in a CompositeException, is reported as an unknown template and
        // shown as unsupported firmware. Other errors show the bridge's description or a generic
        // connectivity message.
        val errorHandler = Consumer<Throwable> { error ->
            baseLoadingLiveData.value = false

            AnalyticsHelper.logSetDeviceInfo(false, bondID, "error", name, location)

            BondLogger.logError(error)

            (error as? CompositeException)?.let {
                it.exceptions.filterIsInstance<BondResponseException>().firstOrNull()?.let { e ->
                    if (e.statusCode == HTTP_BAD_REQUEST) {
                        BondLogger.reportError("Unknown device template", error)
                        snackbarErrorLiveData.value = app.getString(R.string.unsupported_device_on_this_firmware)
                        return@Consumer
                    }
                }
            }

            if (error is BondResponseException && error.statusCode == HTTP_BAD_REQUEST) {
                BondLogger.reportError("Unknown device template", error)
                snackbarErrorLiveData.value = app.getString(R.string.unsupported_device_on_this_firmware)
                return@Consumer
            }

            snackbarErrorLiveData.value = error.bondErrorDescriptionOrNull ?: app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)

        }

        // Names are compared lowercased with Locale.ROOT and trimmed, so an existing " Fan "
        // blocks "fan". On a match the chain becomes empty, so neither subscribe callback runs and
        // loading is never shown.
        compositeDisposable.add(BondHelper.fetchActiveHomeBondsFromDB().map { bonds ->
            bonds.flatMap { bond -> bond.devices.values.mapNotNull { device -> device.name?.lowercase(Locale.ROOT)?.trim() } }
                .contains(name.lowercase(Locale.ROOT).trim())
        }.flatMap { nameAlreadyExists ->
            if (nameAlreadyExists) {
                // postValue is used because this runs on the io scheduler.
                snackbarErrorLiveData.postValue(app.getString(R.string.device_name_exists))
                Maybe.empty()
            } else {
                baseLoadingLiveData.postValue(true)
                if (flowData.specialDeviceType == SpecialDeviceType.LUDELA_CANDLE) {
                    createCloudDevice(bondID, name, location, SpecialDeviceType.LUDELA_CANDLE)
                } else {
                    // Writes the user's subtype into the transmitter params before template
                    // creation, so the request carries it. It is null when no subtype was chosen.
                    flowData.supportedDeviceTransmitter?.deviceParams?.subtype = subtype?.first?.value

                    flowData.supportedDeviceTransmitter?.let { createTemplateDevice(bondID, name, location, it) } ?: createLocalDevice(bondID, name, location, subtype?.first)
                }
            }
        }.flatMap { deviceID ->
            flowData.deviceID = deviceID
            // Stores the new ID first, then syncs the shadow. A device missing from the synced
            // shadow turns into an error handled by errorHandler.
            BondHelper.getAndSyncShadow(bondID).toMaybe().map { shadow ->
                shadow.devices[deviceID] ?: throw Exception("Device not found on bondshadow after setup")
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ device ->
            AnalyticsHelper.logSetDeviceInfo(true, bondID, device.id, name, location)

            // Tags the recording session with the bond, its type parsed from the serial, the
            // firmware and the new device.
            val bondType = BondType.fromSerial(bondID)
            RecordingSessionManager.setBond(bondID, bondType?.value, flowData.firmwareVersion)
            RecordingSessionManager.setDevice(device.id)
            RecordingSessionManager.logStep("device_created", RecordingStep.SetupInfo)

            baseLoadingLiveData.value = false

            showNextStep(activity)
        }, errorHandler))
    }

    /**
     * Returns without any feedback if the MAC is null, although the caller checks it beforehand.
     */
    private fun adoptGraberDevice(activity: AddDeviceActivity) {
        val graberMac = flowData.graberMac ?: return

        baseLoadingLiveData.value = true

        // Transmitter properties, if any, are passed through to adoption unchanged.
        val properties = flowData.supportedDeviceTransmitter?.deviceParams?.properties

        compositeDisposable.add(
            BondSDK.communication
                .adoptGraberDevice(bondID, graberMac, name, location, subtype?.first?.value, properties)
                .flatMap { deviceId -> patchGraberSubtypeForLegacyFirmware(deviceId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ deviceId ->
                    baseLoadingLiveData.value = false
                    // Both IDs are set to the adopted device so later screens can read either one.
                    flowData.deviceID = deviceId
                    flowData.graberDeviceID = deviceId
                    AnalyticsHelper.logSetDeviceInfo(true, bondID, deviceId, name, location)
                    showGraberAdoptionScreen(activity)
                }, { error ->
                    baseLoadingLiveData.value = false
                    AnalyticsHelper.logSetDeviceInfo(false, bondID, "error", name, location)
                    BondLogger.logError(error)
                    snackbarErrorLiveData.value = error.bondErrorDescriptionOrNull
                        ?: app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                })
        )
    }

    /**
     * Without a chosen subtype this passes the ID straight through. Otherwise it sets the subtype
     * and emits the same ID; an empty result still yields the ID through toSingle, and any failure
     * is logged and swallowed so adoption still counts as successful.
     */
    private fun patchGraberSubtypeForLegacyFirmware(deviceId: String): Single<String> {
        val patchedSubtype = subtype?.first?.value ?: return Single.just(deviceId)
        return BondSDK.communication
            .setDeviceSubtype(bondID, deviceId, patchedSubtype)
            .map { deviceId }
            .toSingle(deviceId)
            .onErrorReturn { error ->
                BondLogger.logError(error)
                deviceId
            }
    }

    private fun showGraberAdoptionScreen(activity: AddDeviceActivity) {
        activity.startActivity(GraberAdoptionActivity.buildIntent(activity, flowData, name))
        // The flow is finished and subscriptions are cleared right after the adoption screen
        // starts.
        activity.finishAndCloseFlow()
        compositeDisposable.clear()
        activity.setDefaultNewActivityTransition()
    }

    private fun setCommissioningDeviceInfo(activity: AddDeviceActivity) {
        // Commissioning needs transmitter data, so without it only an error is shown.
        if (flowData.supportedDeviceTransmitter == null) {
            snackbarErrorLiveData.value = app.getString(R.string.device_not_supported_on_this_version)
            return
        }

        // A commissioned device with no type is sent as LIGHT.
        val transformerDeviceType = flowData.deviceType ?: DeviceType.LIGHT
        val defaultSubtypeId = subtype?.first?.value
        // Name and location are snapshotted so the request and analytics use the values present at
        // the click.
        val newName = name
        val newLocation = location

        // The uniqueness check runs before the bridge call. A BondNameAlreadyExistsException from
        // the chain is mapped to the name-exists message below.
        compositeDisposable.add(
            BondHelper.validateDeviceNameIsUnique(newName, bondID, null)
                .andThen(BondSDK.communication.setCommissioningDeviceInfo(bondID, newName, newLocation, transformerDeviceType.value, defaultSubtypeId))
                .flatMap { BondHelper.getAndSyncShadow(bondID).toMaybe() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { baseLoadingLiveData.postValue(true) }
                .subscribe({
                    baseLoadingLiveData.value = false
                    AnalyticsHelper.logSetDeviceInfo(true, bondID, "transformer_pending", newName, newLocation)
                    // Marked as a fixture, so the next screen is started for a result and this
                    // screen stays open.
                    showNextStep(activity, true)
                }, { error ->

                    baseLoadingLiveData.value = false
                    AnalyticsHelper.logSetDeviceInfo(false, bondID, "transformer_pending", newName, newLocation)

                    BondLogger.logError(error)

                    val errorDescription = if (error is BondNameAlreadyExistsException) {
                        app.getString(R.string.device_name_exists)
                    } else {
                        error.bondErrorDescriptionOrNull ?: app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
                    }

                    snackbarErrorLiveData.value = errorDescription
                })

        )
    }

    private fun isContinueEnabled(name: String, location: String): Boolean {
        // isBlank also treats whitespace-only input as empty, so "  " keeps continue disabled.
        return !name.isBlank() && !location.isBlank()
    }

    private fun createTemplateDevice(bondID: String, name: String, location: String, supportedDeviceTransmitter: SupportedDeviceTransmitter): Maybe<String> {
        // A missing template fails the chain, which then falls to errorHandler's generic message.
        val template = supportedDeviceTransmitter.deviceParams?.template ?: return Maybe.error(Throwable("Template is null on device creation."))
        isCloudDevice = false

        // The subtype string that createDevice wrote into the params is parsed back with
        // DeviceSubtype.from.
        return BondSDK.communication.createTemplateDevice(bondID, name, location, template, supportedDeviceTransmitter.deviceParams?.properties?.toHashMap(), supportedDeviceTransmitter.deviceParams?.subtype?.let { DeviceSubtype.from(it) })
    }

    private fun createCloudDevice(bondID: String, name: String, location: String, specialDeviceType: SpecialDeviceType): Maybe<String> {
        isCloudDevice = true

        // Looks up remotes matching the special type's signal, frequency and device type, and uses
        // the first key as the remote ID. An empty result makes first() throw, which reaches
        // errorHandler.
        return BondSDK.backend.fetchRemotesForSignal(bondID, null, specialDeviceType.rawPacket, specialDeviceType.frequency, specialDeviceType.deviceType.value).flatMapMaybe {
            val remoteId = it.keys.first()
            // After the one-click device is created, the remote ID is emitted as the device ID.
            BondSDK.backend.createOneClickDevice(bondID, remoteId, name, location).andThen(Maybe.just(remoteId))
        }
    }

    private fun createLocalDevice(bondID: String, name: String, location: String, subtype: DeviceSubtype?): Maybe<String> {
        isCloudDevice = false

        // A null device type is created as GENERIC.
        return BondSDK.communication.createDevice(bondID, name, location, flowData.deviceType
                ?: DeviceType.GENERIC, subtype)
    }

    private fun showNextStep(activity: AddDeviceActivity, isFixture: Boolean = false) {
        val supportedDeviceTransmitter = flowData.supportedDeviceTransmitter
        // Picks the pair screen with the lowest order; it is null when the list is missing or
        // empty.
        val pairingScreen = supportedDeviceTransmitter?.pairScreens?.minByOrNull { it.order }

        // The Ludela candle goes straight to setup complete. Otherwise checks run in order: Allen
        // Roth flow, Mecho flow, pairing flow selection, first pair screen, then command
        // selection. Each pairing intent gets !isFixture.
        val nextScreen = if (flowData.specialDeviceType == SpecialDeviceType.LUDELA_CANDLE) {
            SetupCompleteActivity.buildIntent(activity, flowData)
        } else {
            when {
                supportedDeviceTransmitter?.customPairingFlow == SupportedDeviceTransmitter.CustomPairingFlow.ALLEN_ROTH.value -> PopBatteriesActivity.buildIntent(activity, flowData, true)
                supportedDeviceTransmitter?.customPairingFlow == SupportedDeviceTransmitter.CustomPairingFlow.MECHO.value -> MechoPairingActivity.buildIntent(activity, flowData, true)
                supportedDeviceTransmitter?.pairFlows != null -> PairingFlowSelectionActivity.buildIntent(activity, flowData, !isFixture, true, supportedDeviceTransmitter.pairMode)
                pairingScreen != null -> DevicePairingActivity.buildIntent(activity, flowData, !isFixture, pairingScreen, true, supportedDeviceTransmitter?.pairMode ?: PairingMode.PAIR)
                else -> BridgeDeviceChooseCommandActivity.buildIntent(activity, flowData)
            }
        }

        if (isFixture) {
            // Fixtures use request code 0 and keep this screen open; other devices finish the add
            // flow.
            activity.startActivityForResult(nextScreen, 0)
        } else {
            activity.startActivity(nextScreen)
            activity.finishAndCloseFlow()
        }

        // Clears remaining subscriptions once navigation has started.
        compositeDisposable.clear()
        activity.setDefaultNewActivityTransition()
    }
}
