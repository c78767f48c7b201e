/*
 * Drives the screen where the user picks which bond a new remote or sidekick is added to, then
 * routes on to the next setup activity. setupFromIntent parses the flow data, sets the banner and
 * loads the active home's bonds, giving each one a support error and checking whether it is
 * online. A bond chosen by the user, or one preset in the flow data, goes through onBondClicked,
 * which syncs its shadow and branches by add type. Remote setups load an assets profile and reach
 * showNextAddRemoteScreen, which picks the transformer, scanned-code, technology-branding or
 * device-type path. The shared flowData is filled in along the way and handed to each activity it
 * starts, while companion functions hold the pure scanned-code decisions.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.choosebond

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist.DeviceTransmitterListActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddTypeSelectionActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.qrcodechecker.QrCodeCheckerActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupanimatedinstruction.SetupAnimatedInstructionActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.link.LinkSidekickActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.AnimatedInstructionType
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.brandingProfile
import io.brivenia.bondapp.shared.extensions.getBrandingProfile
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.extensions.isBondEndpointAbsent
import io.brivenia.bondapp.shared.extensions.isTransformer
import io.brivenia.bondapp.shared.extensions.setupFlowBannerRes
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondapp.shared.helpers.BlocklistHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.PortalHelper
import io.brivenia.bondapp.shared.helpers.TechnologySetupHelper
import io.brivenia.bondapp.shared.livedata.SingleLiveEvent
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceTechnology
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondcommons.extensions.compareVersionWith
import brivenia.io.bondsdk.BondSDK

/**
 * All Rx work is added to compositeDisposable from BaseViewModel. Several paths clear it before
 * leaving, which also disposes any bond online checks still running.
 */
class AddChooseBondViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set only from flowData in setupFromIntent or setFlowDataForTest. onBondClicked and loadBonds
     * read it, so calling either of them first throws UninitializedPropertyAccessException.
     */
    private lateinit var addDeviceType: AddDeviceType
    /**
     * Cells keyed by bond ID. Each load replaces the map, but the new cells copy upgradable and
     * online status from the previous map. The online checks later mutate these same cell objects
     * in place.
     */
    private var dashboardBonds = HashMap<String, BondCellData>()
    /**
     * Posted with the map's values after every bond load, in no fixed order because they come from
     * a HashMap.
     */
    val dashboardBondsLiveData = MutableLiveData<List<BondCellData>>()
    val addDeviceTypeLiveData = MutableLiveData<AddDeviceType>()
    val bannerResourceLiveData = MutableLiveData<Int>()
    /**
     * Carries user-facing messages taken from string resources. It is set when a shadow sync fails
     * or the add type is unexpected.
     */
    val errorLiveData = MutableLiveData<String>()
    /**
     * Posted when exactly one bond has no support error and is reported online, either at load
     * time or when its online check succeeds.
     */
    val selectedBondIDLiveData = MutableLiveData<String>()
    // Surfaces a scanned-code verdict. Only ever posted when the screen is reached via a
    // scan carrying source info (see [isGatedScan]).
    val scanAlertLiveData = SingleLiveEvent<ScanAlert>()

    /**
     * Parsed from the intent, then filled in step by step with the bond ID, firmware, profiles,
     * device type and transmitter. It is passed into whichever activity is started next and must
     * be set before any bond is clicked.
     */
    private lateinit var flowData: DeviceAddFlowData

    /**
     * Must run before any other entry point. When the flow data extra is absent, a default
     * DeviceAddFlowData is used instead.
     */
    fun setupFromIntent(intent: Intent, activity: Activity) {

        flowData = intent.getStringExtra("device_add_flow_data")?.let {
            DeviceAddFlowData.fromJsonString(it)
        } ?: DeviceAddFlowData()

        // Without an add type nothing can be routed. The view model stops its work, asks the
        // screen to close, reports the error and returns before the banner and bond list are set
        // up.
        flowData.addDeviceType?.let {
            addDeviceType = it
        } ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("AddDeviceType is null!", LoggerFakeException("AddDeviceType is null!"))
            return
        }

        // A bond ID already in the flow data skips the user's choice and starts that bond's shadow
        // sync at once. The banner and bond list below are still set up, because that call is
        // asynchronous.
        flowData.bondID?.let { bondID ->
            onBondClicked(activity, bondID)
        }

        // Sidekick setups take the banner of their sidekick type, falling back to the shades
        // sidekick banner. Every other add type takes the device type's banner, falling back to
        // the remote control banner.
        val bannerImageResource = flowData.addDeviceType?.let {
            if (it == AddDeviceType.SIDEKICK) {
                flowData.sidekickType?.run {
                    setupFlowBannerRes
                } ?: R.drawable.banner_sidekick_for_shades
            } else {
                flowData.deviceType?.let {
                    it.bannerImageResource
                } ?: R.drawable.banner_remote_control
            }
        } ?: R.drawable.banner_remote_control
        bannerResourceLiveData.value = bannerImageResource
        addDeviceTypeLiveData.value = addDeviceType
        // Runs after addDeviceType is set, because each bond's support error depends on it.
        loadBonds()
    }

    /**
     * Syncs the bond's shadow off the main thread, then branches on the add type. For remotes the
     * loading state stays on until showNextAddRemoteScreen turns it off after the assets profile
     * step. A failed sync turns loading off and shows the bridge communication failure message.
     */
    fun onBondClicked(activity: Activity, bondID: String) {
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondHelper.getAndSyncShadow(bondID).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ bondShadow ->
                when (addDeviceType) {
                    AddDeviceType.REMOTE -> {
                        getAssetsProfile(activity, bondShadow)
                    }
                    AddDeviceType.SIDEKICK -> {
                        baseLoadingLiveData.value = false
                        showSidekickScreen(activity, bondShadow.bondID)
                    }
                    else -> {
                        BondLogger.reportError("Should never get here", LoggerFakeException("Should never get here"))
                        errorLiveData.value = app.getString(R.string.default_error_message)
                        baseLoadingLiveData.value = false
                    }
                }
            }, {
                baseLoadingLiveData.value = false
                errorLiveData.value =
                    app.applicationContext.getString(R.string.bridge_communication_failure)

                BondLogger.logError(it)
            })
        )

    }

    /**
     * Opens the product page in whatever app handles a view intent.
     */
    fun onBuyButtonClicked(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/product/hub/")))
    }

    fun onSetupButtonClicked(activity: Activity) {
        activity.startActivity(AddTypeSelectionActivity.buildIntent(activity, true))
    }

    /**
     * Loads the bond's assets profile and moves on to showNextAddRemoteScreen whether the load
     * succeeds or fails. A failure just passes a null profile, so setup continues without
     * branding.
     */
    private fun getAssetsProfile(activity: Activity, shadow: BondShadow) {
        compositeDisposable.add(
            AssetsProfileHelper.getAssetsProfile(shadow.bondID).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // When the profile has a branded lifestyle image, it is preloaded at the
                    // display's width and a fixed height so it is cached before a later screen
                    // uses it. A missing window manager passes a null width.
                    it?.brand?.images?.brandedLifestyleImage?.asImageLoadable()?.run {
                        ImageLoader.preloadImage(
                            app,
                            this,
                            activity.windowManager?.defaultDisplay?.width,
                            304.dpToPx().toInt()
                        )
                    }

                    showNextAddRemoteScreen(activity, shadow, it)
                }, {
                    showNextAddRemoteScreen(activity, shadow, null)
                })
        )
    }

    /**
     * Ends loading, clears all subscriptions including any online checks still running, then
     * records the chosen bond and its firmware in flowData. The order of checks matters.
     * Transformers always take their own path, a gated scan is decided next, then a resolved
     * technology with a matching transmitter goes through branding, and anything else goes by
     * device type.
     */
    private fun showNextAddRemoteScreen(
        activity: Activity,
        bondShadow: BondShadow,
        assetsProfile: DeviceAssetsProfile?
    ) {
        baseLoadingLiveData.value = false
        compositeDisposable.clear()
        flowData.bondID = bondShadow.bondID
        flowData.firmwareVersion = bondShadow.version?.firmwareVersion

        // The device-type profile is taken from the bridge profile only when a device type is
        // already known. Otherwise only the bridge profile is stored.
        assetsProfile?.also {
            flowData.bridgeAssetsProfile = it
            flowData.deviceType?.run {
                flowData.deviceAssetsProfile = it.getBridgeDeviceTypeProfile(this)
            }
        }

        // Checked before the scan gate, so a transformer ignores any scanned technology or brand
        // ID.
        if (bondShadow.isTransformer()) {
            handleTransformerFlow(activity, bondShadow)
            return
        }

        // Scan entry point: a scanned code is checked against its technology's support before
        // setup continues. Manual setup posts neither technologyID nor brandID, so it falls
        // through to the type-based selector below.
        if (isGatedScan(flowData)) {
            gateScannedCode(activity, bondShadow)
            return
        }

        // Reached only when the flow is not a gated scan. That means either a technology or brand
        // ID together with an already chosen device type, or neither ID.
        val technologies = PortalHelper.getCachedDeviceTechnologies(activity)

        // May overwrite flowData.deviceType, deviceAssetsProfile and supportedDeviceTransmitter,
        // and startSelectedFlow then reads the updated device type. With no technology or brand ID
        // it returns null and changes nothing.
        val technology = resolveScannedTechnologyIntoFlowData(technologies, bondShadow)
        // A technology with no matching transmitter in this bond's list falls through to the
        // device-type flow instead of the technology setup.
        if (technology != null && flowData.supportedDeviceTransmitter != null) {
            fetchTechnologyBrandingThenContinue(activity, technology, bondShadow)
            return
        }
        startSelectedFlow(activity, flowData.deviceType, bondShadow)
    }

    /**
     * Checks a scanned code against the cached technologies and either continues the setup or
     * shows an alert explaining why the code can't be used, staying on this screen.
     *
     * The verdict comes from [scanOutcome]; this is the side-effecting driver that acts on it.
     */
    private fun gateScannedCode(activity: Activity, bondShadow: BondShadow) {
        // The technology and hitEntry here feed only the verdict, the analytics and the device
        // name. hitEntry is looked up by template ID and device type without this bond's
        // transmitter list, so it can exist even when the bond's list lacks that remote.
        val technologies = PortalHelper.getCachedDeviceTechnologies(activity)
        val scannedTechnology = resolveScannedTechnology(technologies, flowData.technologyID, flowData.brandID)
        val hitEntry = scannedTechnology?.let {
            PortalHelper.getSupportedRemoteForPairingKey(it.templateId, DeviceType.from(it.deviceType))
        }
        // Falls back to a generic device name string when the code does not resolve to a
        // technology.
        val deviceName = scannedTechnology?.name
            ?: app.getString(R.string.scanned_code_fallback_device_name)

        // scanOutcome repeats the technology lookup on the same inputs. So scannedTechnology is
        // null for CacheUnavailable, and for UnknownCode whenever no technology matched.
        when (scanOutcome(technologies, flowData.technologyID, flowData.brandID, hitEntry, bondShadow)) {
            ScanOutcome.CacheUnavailable -> {
                logScannedCode(
                    result = RESULT_CACHE_UNAVAILABLE,
                    technology = null,
                    transmitter = null
                )
                showScanAlert(
                    R.string.scanned_code_cache_unavailable_title,
                    app.getString(R.string.scanned_code_cache_unavailable_message)
                )
            }
            ScanOutcome.Proceed -> {
                // Re-resolve into flowData so the matched transmitter and device type are set
                // before the setup continues.
                val resolved = resolveScannedTechnologyIntoFlowData(technologies, bondShadow)
                if (flowData.supportedDeviceTransmitter == null) {
                    // No matching transmitter in the Bond's transmitter list: report the code as
                    // not supported rather than starting the setup without one.
                    logScannedCode(
                        result = RESULT_NOT_SUPPORTED,
                        technology = scannedTechnology,
                        transmitter = hitEntry
                    )
                    showScanAlert(
                        R.string.scanned_code_not_supported_title,
                        app.getString(R.string.scanned_code_not_supported_message, deviceName)
                    )
                    return
                }
                // Reached only when a transmitter was found. Resolving has also set
                // flowData.deviceType when the technology's type was recognised, which makes
                // isGatedScan false for this flow data from then on.
                logScannedCode(
                    result = RESULT_STARTED,
                    technology = resolved,
                    transmitter = hitEntry
                )
                fetchTechnologyBrandingThenContinue(activity, resolved, bondShadow)
            }
            ScanOutcome.UnknownCode -> {
                logScannedCode(result = RESULT_UNKNOWN_CODE, technology = null, transmitter = null)
                showScanAlert(
                    R.string.scanned_code_unrecognized_title,
                    app.getString(R.string.scanned_code_unrecognized_message)
                )
            }
            ScanOutcome.FirmwareRequired -> {
                logScannedCode(
                    result = RESULT_FIRMWARE_REQUIRED,
                    technology = scannedTechnology,
                    transmitter = hitEntry
                )
                showScanAlert(
                    R.string.firmware_update_required,
                    app.getString(R.string.scanned_code_firmware_required_message, deviceName)
                )
            }
            ScanOutcome.NotSupported -> {
                logScannedCode(
                    result = RESULT_NOT_SUPPORTED,
                    technology = scannedTechnology,
                    transmitter = hitEntry
                )
                showScanAlert(
                    R.string.scanned_code_not_supported_title,
                    app.getString(R.string.scanned_code_not_supported_message, deviceName)
                )
            }
        }
    }

    /**
     * Every gated-scan outcome except a Proceed with a matched transmitter ends here, leaving the
     * user on this screen.
     */
    private fun showScanAlert(@StringRes titleRes: Int, message: String) {
        scanAlertLiveData.value = ScanAlert(titleRes, message)
    }

    /**
     * Reports the resolved technology's ID when there is one, otherwise the scanned technology ID,
     * otherwise the brand ID. The template ID comes from the transmitter when one is given, and
     * idSourceFor labels which ID family the code came from.
     */
    private fun logScannedCode(result: String, technology: DeviceTechnology?, transmitter: SupportedDeviceTransmitter?) {
        AnalyticsHelper.logScannedCodeTechnology(
            result = result,
            technologyID = technology?.id ?: (flowData.technologyID ?: flowData.brandID),
            templateID = transmitter?.trasmitterId,
            idSource = idSourceFor(technology, flowData.technologyID, flowData.brandID)
        )
    }

    /**
     * Needs at least one scanned ID. With both null, or no matching technology in the cache, it
     * returns null and leaves flowData untouched. Otherwise it copies in the technology's device
     * type when recognised and looks up this bond's transmitter by the technology's template ID,
     * preferring the featured list over the full one.
     */
    private fun resolveScannedTechnologyIntoFlowData(
        technologies: Map<String, DeviceTechnology>?,
        bondShadow: BondShadow
    ): DeviceTechnology? {
        if (flowData.technologyID == null && flowData.brandID == null) return null
        val technology = resolveScannedTechnology(technologies, flowData.technologyID, flowData.brandID) ?: return null
        BondLogger.logDebug("tech (${flowData.technologyID}/${flowData.brandID}): $technology")
        val deviceType = DeviceType.from(technology.deviceType)
        // An unrecognised device type string keeps whatever device type flowData already had.
        if (deviceType != null) flowData.deviceType = deviceType
        val bridgeAssetsProfile = flowData.bridgeAssetsProfile
        val transmitterListData = PortalHelper.getSupportedDeviceTransmitters(
            deviceType,
            listOf(bondShadow),
            bridgeAssetsProfile?.featuredTechnologies,
            bridgeAssetsProfile?.brand?.images?.logo
        )
        // Null when neither list holds the template ID, which both callers treat as the bond not
        // offering that remote.
        flowData.supportedDeviceTransmitter = transmitterListData.featuredTechnologies?.firstOrNull {
            it.trasmitterId == technology.templateId
        } ?: transmitterListData.allTechnologies.firstOrNull {
            it.trasmitterId == technology.templateId
        }
        // Replaces deviceAssetsProfile, with null when no bridge profile was loaded.
        if (deviceType != null) {
            flowData.deviceAssetsProfile = bridgeAssetsProfile?.getBridgeDeviceTypeProfile(deviceType)
        }
        BondLogger.logDebug("transmitter: ${flowData.supportedDeviceTransmitter?.toJsonString()}")
        return technology
    }

    /**
     * Picks a branding profile ID for the technology and lets AssetsProfileHelper load its assets,
     * driving the loading indicator through onLoading. Only onResolved starts the technology setup
     * activity, after storing the resolved profile. The returned disposable is tracked only when
     * one is returned.
     */
    private fun fetchTechnologyBrandingThenContinue(
        activity: Activity,
        scannedTechnology: DeviceTechnology?,
        bondShadow: BondShadow
    ) {
        AssetsProfileHelper.resolveTechnologyAssets(
            brandingProfile = brandingProfileFor(scannedTechnology, flowData.supportedDeviceTransmitter),
            fallback = flowData.deviceAssetsProfile,
            context = app,
            onLoading = { baseLoadingLiveData.value = it },
            onResolved = {
                flowData.deviceAssetsProfile = it
                activity.startActivityForResult(
                    TechnologySetupHelper.buildSetupIntent(activity, flowData, bondShadow.displayLocation),
                    0
                )
            }
        )?.let { compositeDisposable.add(it) }
    }

    /**
     * Shades always go to the transmitter list and lights depend on firmware. Every other device
     * type, or none, goes to the generic remote setup info screen.
     */
    private fun startSelectedFlow(activity: Activity, deviceType: DeviceType?, bondShadow: BondShadow) {
        when (deviceType) {
            DeviceType.SHADES -> startShadesFlow(activity)
            DeviceType.LIGHT -> startLightsFlow(activity, bondShadow)
            else -> startRegularRemoteFlow(activity, bondShadow)
        }
    }

    private fun startShadesFlow(activity: Activity) {
        baseLoadingLiveData.value = false
        activity.startActivityForResult(
            DeviceTransmitterListActivity.buildIntent(activity, flowData),
            0
        )
    }

    /**
     * Resyncs the shadow to read the current firmware version, and a missing version is turned
     * into an error so the error branch runs. Any failure falls back to the regular remote flow
     * rather than stopping setup.
     */
    private fun startLightsFlow(activity: Activity, bondShadow: BondShadow) {
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondHelper.getAndSyncShadow(bondShadow.bondID).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map {
                it.version?.firmwareVersion ?: throw Exception("Firmware version is null")
            }.subscribe({ firmwareVersion ->
                baseLoadingLiveData.value = false
                // The transmitter list is shown once the firmware meets any light remote's minimum
                val hasSupportedRemote = RemoteConfigsHelper.supportedLightRemotes.any {
                    (it.minFwVer?.compareVersionWith(firmwareVersion) ?: 0) <= 0
                }
                // A remote with no minimum version counts as met, because the missing comparison
                // defaults to 0. The result is false only when the remote list is empty or every
                // remote's minimum fails the comparison.
                if (hasSupportedRemote) {
                    activity.startActivityForResult(
                        DeviceTransmitterListActivity.buildIntent(activity, flowData),
                        0
                    )
                } else {
                    startRegularRemoteFlow(activity, bondShadow)
                }
            }, {
                BondLogger.logError(it)
                baseLoadingLiveData.value = false
                startRegularRemoteFlow(activity, bondShadow)
            })
        )
    }

    /**
     * The default name is left empty. When a shadow is given, its display location becomes the
     * default location.
     */
    private fun startRegularRemoteFlow(activity: Activity, bondShadow: BondShadow?) {
        baseLoadingLiveData.value = false
        activity.startActivityForResult(
            BridgeDeviceSetupInfoActivity.buildIntent(
                activity,
                flowData,
                defaultName = null,
                defaultLocation = bondShadow?.displayLocation
            ),
            0
        )
    }

    /**
     * Clears pending subscriptions and stores the bond before routing. A weather sensor whose
     * sidekick ID is not blocklisted goes to the QR code checker, and a blocklisted or missing ID
     * goes to the animated instructions. Every other sidekick type goes to the link screen.
     */
    private fun showSidekickScreen(activity: Activity, bondID: String) {
        compositeDisposable.clear()
        flowData.bondID = bondID
        if (flowData.sidekickType == SidekickType.WEATHER_SENSOR) {
            flowData.sidekickID?.let {
                if (!BlocklistHelper.isSidekickOnBlocklist(it)) {
                    showQrCodeCheckerScreen(activity, bondID, it)
                } else {
                    showAnimatedInstruction(activity)
                }
            } ?: showAnimatedInstruction(activity)
        } else {
            activity.startActivityForResult(
                LinkSidekickActivity.buildIntent(activity, flowData),
                0
            )
        }
    }

    /**
     * Builds a new flow data holding only the bond, sidekick ID and add type, rather than reusing
     * the member one. The sidekick type is set to weather sensor only when the serial parses as a
     * weather sensor, and is null otherwise.
     */
    private fun showQrCodeCheckerScreen(activity: Activity, bondID: String, sidekickID: String) {
        val flowData = DeviceAddFlowData(
            bondID = bondID,
            sidekickID = sidekickID,
            addDeviceType = AddDeviceType.SIDEKICK,
            sidekickType = BondType.fromSerial(sidekickID)?.takeIf { it == BondType.WEATHER_SENSOR }?.let { SidekickType.WEATHER_SENSOR }
        )
        activity.startActivityForResult(
            QrCodeCheckerActivity.buildIntent(activity, flowData),
            0
        )
    }

    /**
     * The first instruction screen is chosen from the sidekick ID, which may be null on this path.
     */
    private fun showAnimatedInstruction(activity: Activity) {
        activity.startActivityForResult(
            SetupAnimatedInstructionActivity.buildIntent(
                activity,
                flowData,
                AnimatedInstructionType.initialBreezeProScreen(flowData.sidekickID)
            ),
            0
        )
    }

    /**
     * Handles transformer commissioning. The device type comes from the commissioning info,
     * defaulting to light when that is missing or unrecognised, and PortalHelper's setup data
     * supplies the assets profile and transmitter. The commissioning name and location become the
     * defaults on the setup info screen.
     */
    private fun handleTransformerFlow(activity: Activity, bondShadow: BondShadow) {
        baseLoadingLiveData.value = false
        compositeDisposable.clear()
        val commissionDeviceInfo = bondShadow.transformerInfo?.commissionDeviceInfo
        val deviceType = commissionDeviceInfo?.type?.let { DeviceType.from(it) } ?: DeviceType.LIGHT
        val transformerSetupData =
            PortalHelper.getTransformerSetupData(bondShadow, flowData.bridgeAssetsProfile)
        flowData.apply {
            this.deviceType = deviceType
            this.isTransformerCommissioning = true
            this.deviceAssetsProfile = transformerSetupData.deviceAssetsProfile
            this.supportedDeviceTransmitter = transformerSetupData.transmitter
        }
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
     * Keeps only bonds whose serial parses to a known type: light setups accept bridges or
     * transformers, all others bridges only. Each remaining bond gets a support error for the
     * current add type. The list is then posted, online checks start, and a single usable bond
     * that is already online is selected.
     */
    private fun loadBonds() {
        compositeDisposable.add(
            BondHelper.fetchActiveHomeBondsFromDB().map {
                it.filter { bond ->
                    BondType.fromSerial(bond.bondID)?.let { type ->
                        if (flowData.deviceType == DeviceType.LIGHT) {
                            type.isBondBridgeOrTransformer
                        } else {
                            type.isBondBridge
                        }
                    } ?: false
                }
            }.subscribe({ list: List<BondShadow> ->
                AnalyticsHelper.logSetupBondAvailableCount(list.count())
                // Inside this map, dashboardBonds still refers to the previous load's cells,
                // because the assignment happens only after map finishes. That is how upgradable
                // and online status survive a reload.
                dashboardBonds = list.map {
                    val isProBond = BondType.fromSerial(it.bondID) == BondType.BRIDGE_PRO
                    val isSidekickSetup = addDeviceType == AddDeviceType.SIDEKICK
                    val hasProBondSupport = isProBond && it.supportsBondSidekicks
                    val supportsWeatherSensor =
                        isSidekickSetup && flowData.sidekickType == SidekickType.WEATHER_SENSOR
                    // A sidekick setup needs a pro bond with sidekick support. A weather-sensor
                    // setup also needs the bond's weather sensor support.
                    val supportsSidekickSetup = it.supportsWeatherSensor && hasProBondSupport

                    // Example: a weather-sensor setup on a pro bond with sidekick support but no
                    // weather sensor support gets FIRMWARE_UPDATE_REQUIRED. The same setup on a
                    // non-pro bond gets NOT_SUPPORTED, as does any other sidekick setup on a bond
                    // without pro sidekick support. Remote setups always get null.
                    val supportError = when {
                        supportsWeatherSensor && !supportsSidekickSetup -> {
                            if (hasProBondSupport) BondSupportError.FIRMWARE_UPDATE_REQUIRED else BondSupportError.NOT_SUPPORTED
                        }
                        isSidekickSetup && !hasProBondSupport -> BondSupportError.NOT_SUPPORTED
                        else -> null
                    }

                    BondCellData(
                        bondID = it.bondID,
                        bondShadow = it,
                        upgradableStatus = dashboardBonds[it.bondID]?.upgradableStatus
                            ?: UpgradableStatus.UpToDate,
                        isOnline = dashboardBonds[it.bondID]?.isOnline ?: false,
                        supportError = supportError
                    )
                }.associateBy { it.bondID }.toHashMap()

                dashboardBondsLiveData.postValue(dashboardBonds.values.toList())

                checkIfBondsAreOnline()

                val filtered = dashboardBonds.values.filter {
                    it.supportError == null
                }

                // On a first load every cell's isOnline is false, so this branch selects only on a
                // reload. Otherwise checkIfBondsAreOnline does the selecting.
                if (filtered.size == 1) {
                    if (filtered.firstOrNull()?.isOnline == true) {
                        selectedBondIDLiveData.postValue(filtered.first().bondID)
                    }
                }
            }, {
                BondLogger.logError(it)
            })
        )
    }

    /**
     * Lets tests skip the intent. A missing add type defaults to remote here instead of closing
     * the screen.
     */
    internal fun setFlowDataForTest(flowData: DeviceAddFlowData) {
        this.flowData = flowData
        addDeviceType = flowData.addDeviceType ?: AddDeviceType.REMOTE
    }

    /**
     * Gives tests the private routing step, acting on whatever flowData setFlowDataForTest stored.
     */
    internal fun showNextAddRemoteScreenForTest(
        activity: Activity,
        bondShadow: BondShadow,
        assetsProfile: DeviceAssetsProfile?
    ) {
        showNextAddRemoteScreen(activity, bondShadow, assetsProfile)
    }

    /**
     * onlineBonds is fixed before any check runs and holds the cells without a support error,
     * whatever their online state. Each cell is marked loading and checked with bond info first,
     * falling back to transformer or bridge info only when the bond info endpoint is absent.
     * Results are written into the cell's shadow and its online flag.
     */
    private fun checkIfBondsAreOnline() {
        val onlineBonds = dashboardBonds.values.filter { it.supportError == null }

        dashboardBonds.values.forEach { cell ->
            cell.isLoading = true

            // Built up front but subscribed only when the bond info chain resumes into it.
            // Transformer serials read transformer info and all others read bridge info. Mapping
            // each chain to Unit gives them one type, so onErrorResumeNext can swap one for the
            // other.
            val infoMaybe = if (BondType.fromSerial(cell.bondID)?.isTransformer == true) {
                BondSDK.communication
                    .getTransformerInfo(cell.bondID)
                    .doOnSuccess { transformerInfo ->
                        cell.bondShadow = cell.bondShadow?.apply {
                            this.transformerInfo = transformerInfo
                        }
                    }
                    .map { Unit }
            } else {
                BondSDK.communication
                    .getBridgeInfo(cell.bondID)
                    .doOnSuccess { bridgeInfo ->
                        cell.bondShadow = cell.bondShadow?.apply {
                            this.bridgeInfo = bridgeInfo
                        }
                    }
                    .map { Unit }
            }

            // Bond info first; a Bond without that endpoint is checked through the info above
            compositeDisposable.add(
                BondSDK
                    .communication
                    .getBondInfo(cell.bondID)
                    .doOnSuccess { bondInfo ->
                        cell.bondShadow = cell.bondShadow?.apply {
                            this.bondInfo = bondInfo
                        }
                    }
                    .map { Unit }
                    .onErrorResumeNext { throwable: Throwable ->
                        if (throwable.isBondEndpointAbsent()) {
                            infoMaybe
                        } else {
                            Maybe.error(throwable)
                        }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        cell.isLoading = false
                        cell.isOnline = true

                        // A cell is selected only when it is the single cell without a support
                        // error. With two usable bonds nothing is auto-selected, even if one of
                        // them turns out offline.
                        if (onlineBonds.size == 1) {
                            if (onlineBonds.firstOrNull()?.bondID == cell.bondID) {
                                selectedBondIDLiveData.postValue(cell.bondID)
                            }
                        }
                    }, {
                        // Any error other than an absent endpoint, or a failure of the fallback
                        // info call, marks the bond offline.
                        cell.isLoading = false
                        cell.isOnline = false
                        BondLogger.logError(it)
                    })
            )

        }
    }

    /** A scanned-code verdict surfaced to the bond-select screen. */
    data class ScanAlert(@StringRes val titleRes: Int, val message: String)

    /**
     * The verdict for a scanned code: proceed with the setup, or the reason it is blocked.
     *
     * Distinguishes the two ways a known code can still be blocked, because they call for
     * different copy: [NotSupported] (no update can enable it) vs [FirmwareRequired] (a later
     * firmware would enable it, which the user can install).
     */
    sealed class ScanOutcome {
        /** Warm cache resolved the code to a supported remote — the setup flow proceeds. */
        data object Proceed : ScanOutcome()

        /** The remote for this code isn't supported by this Bond. */
        data object NotSupported : ScanOutcome()

        /** A known technology blocked only by current firmware — a later update would enable it. */
        data object FirmwareRequired : ScanOutcome()

        /** Warm cache that doesn't recognise this code/brand id, or has no supported remote for it. */
        data object UnknownCode : ScanOutcome()

        /** No cached technologies to resolve the code against. */
        data object CacheUnavailable : ScanOutcome()
    }

    /**
     * Pure helpers and constants that need no view model state. The scanned-code gate above calls
     * them with values read from flowData.
     */
    companion object {

        // Scan-origin identifier families for the `id_source` analytics dimension.
        const val ID_SOURCE_TECH = "tech"
        const val ID_SOURCE_BRAND = "brand"

        // Scanned-code attempt outcomes (the `result` analytics dimension).
        const val RESULT_STARTED = "started"
        const val RESULT_NOT_SUPPORTED = "not_supported"
        const val RESULT_FIRMWARE_REQUIRED = "firmware_required"
        const val RESULT_CACHE_UNAVAILABLE = "cache_unavailable"
        const val RESULT_UNKNOWN_CODE = "unknown_code"

        /**
         * True only when the flow was reached by scanning a code: a technology or brand id is set
         * and no device type was chosen. A manual add posts neither origin id and keeps the
         * type-based selector.
         */
        internal fun isGatedScan(flowData: DeviceAddFlowData): Boolean =
            (flowData.technologyID != null || flowData.brandID != null) && flowData.deviceType == null

        /**
         * Which origin family produced [technology]: [ID_SOURCE_TECH] when its id matches
         * [technologyID], otherwise [ID_SOURCE_BRAND]. Without a technology, a present
         * [technologyID] attributes to [ID_SOURCE_TECH].
         */
        internal fun idSourceFor(
            technology: DeviceTechnology?,
            technologyID: String?,
            brandID: String?
        ): String = when {
            // Example: technologyID "t1" missing from the cache, with brandID "b1" resolving to a
            // technology whose id is "b1", gives brand. With no technology at all, any non-null
            // technologyID gives tech.
            technology == null -> if (technologyID != null) ID_SOURCE_TECH else ID_SOURCE_BRAND
            technology.id == technologyID -> ID_SOURCE_TECH
            else -> ID_SOURCE_BRAND
        }

        /**
         * Entry [DeviceTechnology] for a scanned code — the `technologyID` lookup first, then the
         * `brandID` fallback.
         */
        internal fun resolveScannedTechnology(
            technologies: Map<String, DeviceTechnology>?,
            technologyID: String?,
            brandID: String?
        ): DeviceTechnology? {
            // A null cache resolves nothing. Both IDs are looked up in the same map, and a
            // technology ID with no entry falls through to the brand ID. So technologyID "t1"
            // missing with brandID "b1" present returns the entry for "b1".
            val map = technologies ?: return null
            return technologyID?.let { map[it] } ?: brandID?.let { map[it] }
        }

        /**
         * The single branding-profile id to look up for [technology]: its branding profile when
         * set, else the matched [transmitter]'s branding profile, else null.
         */
        internal fun brandingProfileFor(technology: DeviceTechnology?, transmitter: SupportedDeviceTransmitter?): String? =
            technology?.brandingProfile ?: transmitter?.getBrandingProfile()

        /**
         * Decides the scanned-code outcome:
         *
         *  - [technologies] null/empty → [ScanOutcome.CacheUnavailable].
         *  - no technology for the code/brand, or no [unfilteredTransmitter] for it →
         *    [ScanOutcome.UnknownCode].
         *  - otherwise the remote's support on this Bond decides: [ScanOutcome.Proceed],
         *    [ScanOutcome.FirmwareRequired] or [ScanOutcome.NotSupported].
         */
        internal fun scanOutcome(
            technologies: Map<String, DeviceTechnology>?,
            technologyID: String?,
            brandID: String?,
            unfilteredTransmitter: SupportedDeviceTransmitter?,
            bondShadow: BondShadow?
        ): ScanOutcome {
            // An empty map counts as an unavailable cache rather than an unknown code, so it gets
            // the cache-unavailable alert instead of the unrecognised one.
            if (technologies.isNullOrEmpty()) return ScanOutcome.CacheUnavailable

            if (resolveScannedTechnology(technologies, technologyID, brandID) == null) return ScanOutcome.UnknownCode

            if (unfilteredTransmitter == null) return ScanOutcome.UnknownCode

            // The when is exhaustive over null and both BondSupportError entries. Adding an entry
            // to that enum makes this fail to compile until the entry is mapped here.
            return when (BondSupportError.from(unfilteredTransmitter, bondShadow)) {
                null -> ScanOutcome.Proceed
                BondSupportError.FIRMWARE_UPDATE_REQUIRED -> ScanOutcome.FirmwareRequired
                BondSupportError.NOT_SUPPORTED -> ScanOutcome.NotSupported
            }
        }
    }
}
