/*
 * Drives the Firefly port configuration screen, where the user picks a pixel protocol or an aura
 * wiring mode for port 1 and the choice is written to the device. setupWithIntent must run first:
 * it takes the bond id from add-flow data or from a settings extra, derives the mode from that id,
 * and then loads the choices either from intent extras or from the device. The loaded choices are
 * published as cards together with a preselected id. onCardSelected changes the selection, and
 * onContinueTapped patches the port through submitPortPatch. On success, onPatchSucceeded
 * navigates according to the mode and to whether the screen was opened from settings.
 */
package io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.calibrationintro.FireflyPixelCalibrationIntroActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.testdevice.TestDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.FireflyPixelProtoFormatter
import io.brivenia.bondapp.shared.enums.FireflyPixelStripConfig
import io.brivenia.bondapp.shared.extensions.bannerResourceOr
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.AuraMode
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class ConfigureDevicePortsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set only by setupWithIntent, after a bond id was found. Reading it earlier throws, because
     * it is lateinit; every load, selection and continue path switches on it.
     */
    private lateinit var modeInternal: ConfigureDevicePortsMode
    /**
     * Mode selected for this flow, or null until [setupWithIntent] has set it.
     */
    val mode: ConfigureDevicePortsMode? get() = if (::modeInternal.isInitialized) modeInternal else null

    /**
     * Assigned on every path of setupWithIntent that does not close the screen. If setup closed
     * the screen, it stays unset, and later reads of it would throw.
     */
    private lateinit var bondID: String
    /**
     * Non-null only in the add flow. In settings mode it stays null, so the banner lookup gets a
     * null profile and onPatchSucceeded never reads it.
     */
    private var flowData: DeviceAddFlowData? = null
    /**
     * Chooses where setupWithIntent reads the bond id from and where onPatchSucceeded navigates
     * after a successful patch.
     */
    var isSettingsMode: Boolean = false
        private set

    /**
     * Id of the chosen card. It is null before loading and after a pixel load error, and
     * onContinueTapped does nothing while it is null.
     */
    val selectedCardId = MutableLiveData<String>()
    val deviceImageLiveData = MutableLiveData<Int>()
    val cardsLiveData = MutableLiveData<List<ConfigureDevicePortsMode.CardSpec>>()
    /**
     * Set to true only by enterPixelErrorState; no other path writes it.
     */
    val loadErrorLiveData = MutableLiveData<Boolean>()

    /**
     * Copy of the last emitted cards, kept so that onCardSelected can reject ids that are not on
     * screen. It changes only through emitCards, which keeps it in step with cardsLiveData.
     */
    private var cards: List<ConfigureDevicePortsMode.CardSpec> = listOf()
    /**
     * Maps each pixel protocol id to its channel order string. It is filled when pixel cards are
     * built and read after a successful settings-mode patch to open calibration; it stays null in
     * aura mode.
     */
    private var capturedPixelOrder: Map<String, String>? = null

    fun setupWithIntent(intent: Intent) {
        isSettingsMode = intent.getBooleanExtra("is_settings_mode", false)

        if (!isSettingsMode) {
            val flowJson = intent.getStringExtra("device_add_flow_data")
            flowData = flowJson?.let { DeviceAddFlowData.fromJsonString(it) }
            // Null covers both a missing extra and JSON that fromJsonString cannot turn into flow
            // data. The screen closes and the method returns before the mode is set.
            if (flowData == null) {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), getCurrentMethodInfo())
                return
            }
            // A null bond id inside otherwise valid flow data also closes the screen.
            bondID = flowData?.bondID ?: run {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), getCurrentMethodInfo())
                return
            }
        } else {
            // Settings mode has no flow data, so the bond id must come from its own extra.
            bondID = intent.getStringExtra("bond_id") ?: run {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("BondID is null in settings mode", LoggerFakeException("BondID is null in settings mode"), getCurrentMethodInfo())
                return
            }
        }

        // Must run before either load method, because both switch on modeInternal.
        modeInternal = ConfigureDevicePortsMode.from(bondID)
        deviceImageLiveData.value = (flowData?.embeddedBrandAssetsProfile).bannerResourceOr(R.drawable.banner_device_placeholder)

        // When this flag is set, the choices and current selection come from the extras below and
        // the device is not read.
        if (intent.getBooleanExtra("configure_ports_injected", false)) {
            @Suppress("UNCHECKED_CAST")
            val orderMap = intent.getSerializableExtra("configure_ports_order_map") as? HashMap<String, String>
            loadInjectedConfiguration(
                advertisedProtoList = intent.getStringArrayListExtra("configure_ports_proto_list"),
                pixelOrder = orderMap,
                currentSelectionId = intent.getStringExtra("configure_ports_current_selection"),
                firmwareVersion = intent.getStringExtra("configure_ports_firmware_version")
            )
        } else {
            loadCurrentConfiguration()
        }
    }

    /**
     * Seeds the screen from configuration passed in the intent instead of reading it from the
     * device. Preselection works the same way as in [loadCurrentConfiguration].
     */
    private fun loadInjectedConfiguration(
        advertisedProtoList: List<String>?,
        pixelOrder: Map<String, String>?,
        currentSelectionId: String?,
        firmwareVersion: String?
    ) {
        when (modeInternal) {
            ConfigureDevicePortsMode.PIXEL -> {
                val protoList = advertisedProtoList
                // A missing or empty protocol list leaves nothing to choose from, so the screen
                // goes to the pixel error state instead of showing cards.
                if (protoList.isNullOrEmpty()) {
                    enterPixelErrorState("injected pixel_proto list was empty for $bondID")
                } else {
                    // Stored for onPatchSucceeded, which needs the channel order of the chosen
                    // protocol to open calibration in settings mode.
                    capturedPixelOrder = pixelOrder ?: mapOf()
                    val pixelCards = buildPixelCards(protoList, capturedPixelOrder!!)
                    emitCards(pixelCards)
                    // The current selection wins only if one of the cards has that id; otherwise
                    // the first card is chosen. Example: with cards "a" and "b" and a current id
                    // of "c", the selection becomes "a".
                    selectedCardId.value = preselectedSelectionId(currentSelectionId, pixelCards)
                }
            }
            ConfigureDevicePortsMode.AURA -> {
                // In aura mode the same list extra is read as the advertised aura modes, and the
                // current selection is treated as the current aura id.
                val auraCards = FireflyAuraCapability.availableConfigurations(
                    advertisedModes = advertisedProtoList,
                    firmwareVersion = firmwareVersion,
                    currentAuraUrlId = currentSelectionId
                )
                val auraCardSpecs = buildAuraCards(auraCards)
                emitCards(auraCardSpecs)
                // Unlike the pixel path, an unknown current id falls back to "rgbwc" rather than
                // to the first card.
                selectedCardId.value = preselectedSelectionId(currentSelectionId, auraCardSpecs, AURA_DEFAULT_SELECTION_ID)
            }
        }
    }

    fun onCardSelected(id: String) {
        // Tapping the card that is already selected returns early, so no duplicate analytics event
        // is logged.
        if (selectedCardId.value == id) return
        // Ids that are not among the shown cards are ignored. This includes every tap before cards
        // are loaded and after a pixel error.
        if (cards.isEmpty() || cards.none { it.id == id }) return
        selectedCardId.value = id
        when (modeInternal) {
            ConfigureDevicePortsMode.PIXEL -> AnalyticsHelper.logFireflyPixelProtocolSelected(id)
            ConfigureDevicePortsMode.AURA -> AnalyticsHelper.logFireflyAuraWireCountSelected(id)
        }
    }

    fun onContinueTapped(activity: AddDeviceActivity) {
        // With no selection, for example after a pixel load error, the tap does nothing.
        val id = selectedCardId.value ?: return
        when (modeInternal) {
            ConfigureDevicePortsMode.PIXEL -> {
                AnalyticsHelper.logFireflyPixelConfigurePortsContinue(id)
                // The pixel card id is sent unchanged as the protocol of port 1.
                val patch = BondSDK.communication.patchPort(
                    bondID = bondID,
                    portID = DEFAULT_PORT_ID,
                    pixelProtocol = id
                )
                submitPortPatch(
                    activity = activity,
                    selectionId = id,
                    patch = patch,
                    errorRes = R.string.firefly_pixel_configure_ports_error,
                    onSucceeded = { AnalyticsHelper.logFireflyPixelConfigurePortsSucceeded(id) },
                    onFailed = { AnalyticsHelper.logFireflyPixelConfigurePortsFailed(id) },
                    contractBreachMessage = "Unexpected empty Maybe from patchPort (pixelProtocol=$id)"
                )
            }
            ConfigureDevicePortsMode.AURA -> {
                // Aura card ids are AuraMode values (see buildAuraCards). An id that AuraMode.from
                // cannot map is reported, and no patch is sent.
                val mode = AuraMode.from(id)
                if (mode == null) {
                    BondLogger.reportError(
                        "ConfigureDevicePorts(aura): unknown selection id $id",
                        LoggerFakeException("ConfigureDevicePorts(aura): unknown selection id $id"),
                        getCurrentMethodInfo()
                    )
                    return
                }
                AnalyticsHelper.logFireflyAuraConfigurePortsContinue(mode.value)
                val patch = BondSDK.communication.patchPort(
                    bondID = bondID,
                    portID = DEFAULT_PORT_ID,
                    auraMode = mode
                )
                submitPortPatch(
                    activity = activity,
                    selectionId = id,
                    patch = patch,
                    errorRes = R.string.firefly_configure_ports_error,
                    onSucceeded = { AnalyticsHelper.logFireflyAuraConfigurePortsSucceeded(mode.value) },
                    onFailed = { AnalyticsHelper.logFireflyAuraConfigurePortsFailed(mode.value) },
                    contractBreachMessage = "Unexpected empty Maybe from patchPort (auraMode=${mode.value})"
                )
            }
        }
    }

    /**
     * Shared submission for Pixel and Aura port patches: shows the loading state, routes
     * failures to the snackbar and hands success to [onPatchSucceeded].
     *
     * onPatchSucceeded owns the navigation — it branches on mode + isSettingsMode
     * and routes to TestDeviceActivity (in-flow), FireflyPixelCalibrationIntroActivity
     * (settings + Pixel), or activity.finish() (settings + Aura).
     */
    private fun submitPortPatch(
        activity: AddDeviceActivity,
        selectionId: String,
        patch: Maybe<Boolean>,
        @androidx.annotation.StringRes errorRes: Int,
        onSucceeded: () -> Unit,
        onFailed: () -> Unit,
        contractBreachMessage: String
    ) {
        // The doFinally below clears this flag on success, error or empty completion alike, and
        // also on disposal.
        baseLoadingLiveData.value = true
        val disposable = patch
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { baseLoadingLiveData.value = false }
            .subscribe(
                { patched ->
                    if (patched) {
                        onSucceeded()
                        onPatchSucceeded(activity, selectionId)
                    } else {
                        onFailed()
                        snackbarErrorLiveData.value = app.getString(errorRes)
                    }
                },
                { throwable ->
                    onFailed()
                    BondLogger.logError(throwable)
                    snackbarErrorLiveData.value = app.getString(errorRes)
                },
                {
                    // Completing without a value or an error is unexpected for the patch; report it.
                    BondLogger.reportError(contractBreachMessage, LoggerFakeException(contractBreachMessage), getCurrentMethodInfo())
                    // Unlike the false and error branches, this path does not call onFailed, so no
                    // failure analytics event is logged.
                    snackbarErrorLiveData.value = app.getString(errorRes)
                }
            )
        // Added to the base disposable set so that the subscription can be disposed together with
        // the ViewModel's other work.
        compositeDisposable.add(disposable)
    }

    private fun onPatchSucceeded(activity: AddDeviceActivity, selectionId: String) {
        if (isSettingsMode) {
            when (modeInternal) {
                ConfigureDevicePortsMode.PIXEL -> {
                    // A protocol with no entry in the captured order, or with no order captured at
                    // all, passes an empty order string to FireflyPixelStripConfig.from.
                    val pixelOrderString = capturedPixelOrder?.get(selectionId) ?: ""
                    val strip = FireflyPixelStripConfig.from(selectionId, pixelOrderString)
                    // Without a strip configuration calibration cannot start, so the screen shows
                    // an error and stays open even though the patch succeeded.
                    if (strip == null) {
                        BondLogger.reportError(
                            "ConfigureDevicePorts(settings, pixel): no channels for proto $selectionId; cannot calibrate",
                            LoggerFakeException("ConfigureDevicePorts(settings, pixel): no channels for proto $selectionId; cannot calibrate"),
                            getCurrentMethodInfo()
                        )
                        snackbarErrorLiveData.value = app.getString(R.string.firefly_pixel_calibration_open_error)
                        return
                    }
                    // The strip is used only as this check; the intent gets the raw protocol id
                    // and order string.
                    activity.startActivity(
                        FireflyPixelCalibrationIntroActivity.buildIntent(
                            context = activity,
                            bondID = bondID,
                            proto = selectionId,
                            channels = pixelOrderString
                        )
                    )
                    // Closing this screen after starting calibration keeps it out of the back
                    // stack.
                    activity.finish()
                }
                // Aura in settings mode needs no follow-up screen, so the patch result ends the
                // flow here.
                ConfigureDevicePortsMode.AURA -> {
                    activity.finish()
                }
            }
        } else {
            // In the add flow the chosen pixel protocol is written into the flow data before it is
            // handed to the test screen. In aura mode the data is passed on unchanged.
            val data = flowData ?: return
            if (modeInternal == ConfigureDevicePortsMode.PIXEL) {
                data.pixelProtocol = selectionId
            }
            activity.startActivityForResult(TestDeviceActivity.buildIntent(activity, data, null), 0)
        }
    }

    private fun loadCurrentConfiguration() {
        when (modeInternal) {
            ConfigureDevicePortsMode.PIXEL -> loadPixelConfiguration()
            ConfigureDevicePortsMode.AURA -> loadAuraConfiguration()
        }
    }

    /**
     * Dimmer/aura: reads the advertised `aura_mode` list, port 1 and the firmware version, each
     * optional, to build the cards; the current `aura_mode` of port 1 preselects. Port 1 only
     * counts when its `port_class` matches the mode's expected class. If the combined load fails,
     * the always-available cards are shown with `rgbwc` selected.
     */
    private fun loadAuraConfiguration() {
        baseLoadingLiveData.value = true
        val communication = BondSDK.communication
        // Each of the three reads is wrapped by optional, so a failing or empty read becomes an
        // empty list instead of failing the whole zip.
        val metaSingle = optional(communication.getPortsMeta(bondID))
        // A port whose class does not match the mode is filtered out. The port then counts as
        // absent, so no current selection comes from it and preselection falls back to "rgbwc".
        val portSingle = optional(
            communication.getPort(bondID, DEFAULT_PORT_ID)
                .filter {
                    val matches = it.portClass == modeInternal.expectedPortClass
                    if (!matches) {
                        BondLogger.reportError(
                            "Firefly port_class is not ${modeInternal.expectedPortClass} (got: ${it.portClass}); seeding rgbwc fallback",
                            LoggerFakeException("Firefly port_class is not ${modeInternal.expectedPortClass} (got: ${it.portClass}); seeding rgbwc fallback"),
                            getCurrentMethodInfo()
                        )
                    }
                    matches
                }
        )
        val versionSingle = optional(communication.getVersion(bondID))
        // Waits for all three reads. Each list holds at most one item, so firstOrNull yields the
        // value or null for the advertised modes, the current selection id and the firmware
        // version.
        val disposable = Single.zip(metaSingle, portSingle, versionSingle) { metaList, portList, versionList ->
            Triple(
                metaList.firstOrNull()?.auraMode,
                portList.firstOrNull()?.let { modeInternal.firmwareSelectionId(it) },
                versionList.firstOrNull()?.firmwareVersion
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { baseLoadingLiveData.value = false }
            .subscribe(
                { (advertisedModes, currentAuraUrlId, firmwareVersion) ->
                    val auraCards = FireflyAuraCapability.availableConfigurations(
                        advertisedModes = advertisedModes,
                        firmwareVersion = firmwareVersion,
                        currentAuraUrlId = currentAuraUrlId
                    )
                    val auraCardSpecs = buildAuraCards(auraCards)
                    emitCards(auraCardSpecs)
                    selectedCardId.value = preselectedSelectionId(currentAuraUrlId, auraCardSpecs, AURA_DEFAULT_SELECTION_ID)
                },
                {
                    // Reached only when the zip itself fails, because each source already turns
                    // its own errors into an empty list.
                    BondLogger.logError(it)
                    // The fallback ignores whatever the device advertises and shows only the
                    // always-available configurations.
                    val fallbackCards = buildAuraCards(FireflyAuraCapability.ALWAYS_AVAILABLE)
                    emitCards(fallbackCards)
                    selectedCardId.value = AURA_DEFAULT_SELECTION_ID
                }
            )
        compositeDisposable.add(disposable)
    }

    // Wraps the value in a list; an error is logged and becomes an empty list.
    private fun <T : Any> optional(source: Single<T>): Single<List<T>> =
        source
            .map { listOf(it) }
            .onErrorReturn { error ->
                BondLogger.logError(error)
                listOf()
            }

    // Wraps the value in a list; an empty source or an error (logged) becomes an empty list.
    private fun <T : Any> optional(source: Maybe<T>): Single<List<T>> =
        source
            .map { listOf(it) }
            .toSingle(listOf())
            .onErrorReturn { error ->
                BondLogger.logError(error)
                listOf()
            }

    private fun loadPixelConfiguration() {
        baseLoadingLiveData.value = true
        val communication = BondSDK.communication
        // An empty port read becomes an empty list, and so a null cached port. Errors from the
        // port read are not caught here, so they fail the zip.
        val cacheSingle = communication.getPort(bondID, DEFAULT_PORT_ID)
            .map { listOf(it) }
            .toSingle(listOf())
        // Unlike the aura load, the metadata read is not wrapped. A failure of either read goes to
        // the error branch and puts the screen in the pixel error state.
        val disposable = Single.zip(communication.getPortsMeta(bondID), cacheSingle) { meta, portList -> meta to portList.firstOrNull() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { baseLoadingLiveData.value = false }
            .subscribe(
                { (meta, cache) ->
                    val protoList = meta.pixelProto
                    if (protoList.isNullOrEmpty()) {
                        enterPixelErrorState("ports/_meta returned no pixel_proto for $bondID")
                    } else {
                        capturedPixelOrder = meta.pixelOrder ?: mapOf()
                        val pixelCards = buildPixelCards(protoList, capturedPixelOrder!!)
                        emitCards(pixelCards)
                        // The port's current protocol is preselected if it is advertised;
                        // otherwise the first advertised protocol is chosen.
                        selectedCardId.value = preselectedSelectionId(cache?.pixelProtocol, pixelCards)
                    }
                },
                {
                    BondLogger.logError(it)
                    enterPixelErrorState("ports/_meta fetch failed for $bondID")
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Reports the failure, clears the cards and the selection, and flags the load error.
     */
    private fun enterPixelErrorState(reason: String) {
        BondLogger.reportError(
            "ConfigureDevicePorts(pixel): $reason",
            LoggerFakeException("ConfigureDevicePorts(pixel): $reason"),
            getCurrentMethodInfo()
        )
        // Emitting an empty list also empties the cards field, so onCardSelected then rejects
        // every id.
        emitCards(listOf())
        // Clearing the selection makes onContinueTapped return early until the cards are reloaded.
        selectedCardId.value = null
        loadErrorLiveData.value = true
        snackbarErrorLiveData.value = app.getString(R.string.firefly_pixel_configure_ports_error)
    }

    private fun emitCards(newCards: List<ConfigureDevicePortsMode.CardSpec>) {
        cards = newCards
        cardsLiveData.value = newCards
    }

    /**
     * Returns the current id if a card has it, else the fallback. The default fallback calls
     * first(), so the cards must not be empty when it is omitted; the pixel callers only get here
     * with a non-empty protocol list. Example: cards "a" and "b" with current id "b" give "b", and
     * a null current id gives "a".
     */
    private fun preselectedSelectionId(
        currentSelectionId: String?,
        cards: List<ConfigureDevicePortsMode.CardSpec>,
        fallbackId: String = cards.first().id
    ): String = cards.firstOrNull { it.id == currentSelectionId }?.id ?: fallbackId

    /**
     * The card id is the aura mode's value, which onContinueTapped maps back with AuraMode.from.
     */
    private fun buildAuraCards(configurations: List<FireflyWireConfiguration>): List<ConfigureDevicePortsMode.CardSpec> =
        configurations.map { cfg ->
            ConfigureDevicePortsMode.CardSpec(
                id = cfg.auraMode.value,
                title = app.getString(cfg.titleRes),
                subtitle = app.getString(cfg.subtitleRes),
                diagramRes = cfg.diagramRes
            )
        }

    /**
     * Builds one card per advertised protocol, in the order they were advertised. A protocol
     * missing from the order map gets an empty order for its title and subtitle, and no pixel card
     * has a diagram.
     */
    private fun buildPixelCards(
        advertisedProtoList: List<String>,
        pixelOrder: Map<String, String>
    ): List<ConfigureDevicePortsMode.CardSpec> =
        advertisedProtoList.map { wireId ->
            val order = pixelOrder[wireId].orEmpty()
            ConfigureDevicePortsMode.CardSpec(
                id = wireId,
                title = FireflyPixelProtoFormatter.title(wireId, order),
                subtitle = FireflyPixelProtoFormatter.subtitle(order),
                diagramRes = null
            )
        }

    // File and line of the reporting call, passed as the tag of reported errors.
    private fun getCurrentMethodInfo(): String =
        Throwable().stackTrace[1].let { "${it.fileName}:${it.lineNumber}" }

    private companion object {
        /**
         * The only port this screen reads or patches.
         */
        private const val DEFAULT_PORT_ID = "1"
        // Aura selection used when the current `aura_mode` is missing or not among the cards.
        private const val AURA_DEFAULT_SELECTION_ID = "rgbwc"
    }
}
