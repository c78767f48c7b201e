package io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.getBrandingProfile
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.PortalHelper
import io.brivenia.bondapp.shared.helpers.TechnologySetupHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

/**
 * The list screen's source of truth is a single bond shadow. The list is always derived from that shadow.
 * `rawTransmitterListLiveData` carries the unfiltered data.
 *
 * Filtering is derived, not stateful: search and the chip write [searchFilter] / [chipFilter], and each
 * change re-runs the filter over the retained raw data. The filter never causes a refetch.
 */
class DeviceTransmitterListViewModel(app: Application) : BaseViewModel(app) {

    val transmitterListLiveData = MutableLiveData<TransmitterListData>()
    val rawTransmitterListLiveData = MutableLiveData<TransmitterListData>()

    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    private var returnSelectedTech = false
    private var originalAssetsProfile: DeviceAssetsProfile? = null

    /** The unfiltered list, kept so the filters can be re-applied into [transmitterListLiveData]. */
    private var rawListData: TransmitterListData? = null

    /** The fetched shadow that produced [rawListData], kept so the setup flow can use it without a refetch. */
    private var bondShadow: BondShadow? = null

    /** Free-text search, as the user types. Empty means no text filter. */
    private var searchFilter: String = ""

    /** Device-type chip, null when every device type is shown. */
    private var chipFilter: DeviceType? = null

    private var brandingDisposable: Disposable? = null

    val currentChipFilter: DeviceType? get() = chipFilter

    fun setupWithIntent(intent: Intent?) {
        val serializedFlowData = intent?.getStringExtra("device_add_flow_data")
        val flowData = serializedFlowData?.let { DeviceAddFlowData.fromJsonString(it) }
        if (flowData == null) {
            // Both early exits return before bondID is assigned, so loadBondVersion never runs on
            // a closed screen.
            onCleared()
            closeScreenLiveData.value = true
            // The first stack frame is this method, so the report carries this file and line
            // rather than the logger's.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), "${element.fileName}:${element.lineNumber}")
            return
        }
        this.flowData = flowData
        val id = flowData.bondID
        if (id == null) {
            // Without a bond ID the flow can't continue, so finish and report rather than crashing.
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), "${element.fileName}:${element.lineNumber}")
            return
        }
        bondID = id
        originalAssetsProfile = flowData.deviceAssetsProfile
        // When set, selecting a technology returns it through an activity result instead of
        // continuing with adding the device.
        returnSelectedTech = intent?.getBooleanExtra("return_result", false) ?: false
        // Default the carried device type to GENERIC when none was set
        if (this.flowData.deviceType == null) {
            // This must happen before loadBondVersion, because the projection filters by
            // flowData.deviceType.
            this.flowData.deviceType = DeviceType.GENERIC
        }

        loadBondVersion()
    }

    fun onTransmitterSelected(selectedTech: SupportedDeviceTransmitter?, activity: Activity) {
        flowData.supportedDeviceTransmitter = selectedTech
        // A null selection is the Other entry, so analytics records it as "other".
        val transmitterId = selectedTech?.trasmitterId ?: "other"
        val template = selectedTech?.deviceParams?.template
        AnalyticsHelper.logSupportedShadesRemoteTapped(transmitterId, template, flowData.deviceType)

        // Other is hidden in this mode, so a null selection here is unexpected and ends in an
        // error snackbar instead of a result.
        if (returnSelectedTech) {
            val json = selectedTech?.toJsonString()
            if (json != null) {
                val result = Intent().apply {
                    putExtra("selected_technology", json)
                }
                activity.setResult(Activity.RESULT_OK, result)
                activity.finish()
                return
            }
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Selected technology is null", LoggerFakeException("Selected technology is null"), "${element.fileName}:${element.lineNumber}")
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            return
        }

        fetchTechnologyBrandingThenContinue(selectedTech, activity)
    }

    /**
     * Resolves the selected technology's branding, then starts the setup info flow with the resulting assets profile.
     */
    private fun fetchTechnologyBrandingThenContinue(technology: SupportedDeviceTransmitter?, activity: Activity) {
        // A new tap disposes any pending branding resolve, so an earlier one cannot also open the
        // setup screen.
        brandingDisposable?.dispose()
        flowData.supportedDeviceTransmitter = technology
        // The helper may return null, and only a non-null subscription is tracked for disposal.
        brandingDisposable = AssetsProfileHelper.resolveTechnologyAssets(
            technology?.getBrandingProfile(),
            originalAssetsProfile,
            app,
            { isLoading -> baseLoadingLiveData.value = isLoading },
            { assetsProfile ->
                flowData.deviceAssetsProfile = assetsProfile
                startSetupInfoFlow(activity)
            }
        )?.also { compositeDisposable.add(it) }
    }

    /**
     * Fetches the bond shadow for this bond and derives the technology list from it. The shadow is the single source of
     * truth this screen is built on, so the list is only ever projected from the fetched shadow.
     *
     * Translations are loaded first, then the shadow is fetched. The shadow carries the firmware version, which decides
     * whether the Bond Connect entries are prepended.
     */
    private fun loadBondVersion() {
        baseLoadingLiveData.value = true
        // The shadow is fetched only after translations complete. Results are observed on the main
        // thread because LiveData.value must be set there.
        val disposable = RemoteConfigsHelper.ensureTranslationsLoaded()
            .andThen(BondHelper.getAndSyncShadow(bondID))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { shadow ->
                    bondShadow = shadow
                    // bondShadow is set first so startSetupInfoFlow can pass its displayLocation
                    // without a refetch.
                    val projected = PortalHelper.getSupportedDeviceTransmitters(
                        flowData.deviceType,
                        listOf(shadow),
                        flowData.deviceAssetsProfile?.featuredTechnologies,
                        flowData.deviceAssetsProfile?.brand?.images?.logo
                    ).apply {
                        // The Other entry is hidden when the selection is returned as a result
                        showOther = !returnSelectedTech
                    }
                    val data = prependBondConnectIfSupported(projected, shadow)
                    rawListData = data
                    rawTransmitterListLiveData.value = data
                    // Any search text or chip chosen while loading is applied here, since refresh
                    // was a no-op until rawListData was set.
                    refreshFilteredList()
                    baseLoadingLiveData.value = false
                },
                { error ->
                    // The bond shadow call failed offline or server error etc.
                    BondLogger.logError(error)
                    baseLoadingLiveData.value = false
                    // Loading is cleared on failure too, and the list stays empty.
                    snackbarErrorLiveData.value = app.getString(R.string.bond_communication_failure)
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Test only helpers for driving the select flow without re-running the async setup steps.
     */
    internal fun setFlowDataForTest(flowData: DeviceAddFlowData) {
        // This bypasses setupWithIntent, so bondID stays uninitialised and the shadow is never
        // fetched.
        this.flowData = flowData
    }

    internal fun startSetupInfoFlowForTest(activity: Activity) {
        startSetupInfoFlow(activity)
    }

    /** Opens the technology setup info screen, which then opens the setup wizard. */
    private fun startSetupInfoFlow(activity: Activity) {
        // Request code 0 is fixed. The setup screen's result comes back to the activity, not to
        // this view model.
        activity.startActivityForResult(
            TechnologySetupHelper.buildSetupIntent(activity, flowData, bondShadow?.displayLocation),
            0,
        )
    }

    /** Free-text search as the user types. */
    fun onSearchTextChanged(query: String) {
        searchFilter = query
        refreshFilteredList()
    }

    /** Device-type chip. Null means show every device type. */
    fun onChipFilterChanged(deviceType: DeviceType?) {
        chipFilter = deviceType
        refreshFilteredList()
    }

    /** Re-derives the shown list from the retained raw data. A no-op until the shadow fetch has filled the raw list. */
    private fun refreshFilteredList() {
        // Until the shadow fetch fills rawListData, filter changes are only stored.
        val raw = rawListData ?: return
        transmitterListLiveData.value = applyFilters(raw, searchFilter, chipFilter)
    }

    /**
     * On Bond Mate firmware inserts the Bond Connect entries. A `bond_connect` entry for all types plus one per device
     * type is constructed locally. This only attaches if the device is Bond Mate (by serial) and the firmware supports
     * Bond Connect. Otherwise the data is returned unchanged.
     */
    private fun prependBondConnectIfSupported(
        data: TransmitterListData,
        shadow: BondShadow
    ): TransmitterListData {
        // Mate is detected from the shadow's own bondID serial, not from the flow data.
        val isMate = BondType.fromSerial(shadow.bondID) == BondType.MATE
        val version = shadow.version?.firmwareVersion
        return if (isMate && SupportedDeviceTransmitter.isBondConnectAvailable(version)) {
            val allOption = SupportedDeviceTransmitter.bondConnect(DeviceType.UNKNOWN)
            val perDevice = listOf(
                DeviceType.SHADES,
                DeviceType.LIGHT,
                DeviceType.CEILING_FAN,
                DeviceType.HEATER,
            ).map { SupportedDeviceTransmitter.bondConnect(it) }
            // Order is the all-types entry, then shades, light, ceiling fan and heater, then the
            // projected list. That is five extra rows ahead of the existing ones.
            data.copy(allTechnologies = listOf(allOption) + perDevice + data.allTechnologies)
        } else {
            data
        }
    }

    /**
     * Applies the chip and text filters to a list, returns the result. It is a pure function so the filtering rules can be unit
     * tested directly:
     *
     * - the chip narrows both the all technologies list and the featured list to that device type;
     * - when no chip is picked the inserted Bond Connect rows (a `bond_connect` entry whose type is not UNKNOWN)
     * are hidden so they only show under a type chip filter.
     * - the text query matches case-insensitively against a technology's name or description and narrows both lists;
     * - with no chip the featured list is not narrowed by type
     */
    companion object {
        fun applyFilters(
            raw: TransmitterListData,
            search: String,
            chip: DeviceType?
        ): TransmitterListData {
            var all = raw.allTechnologies
            var featured = raw.featuredTechnologies
            // A chip of LIGHT keeps the LIGHT Bond Connect row and drops the UNKNOWN one. The
            // UNKNOWN row survives a chip only when the chip itself is UNKNOWN.
            if (chip != null) {
                all = all.filter { it.deviceType == chip }
                // A null featured list stays null rather than becoming empty.
                featured = featured?.filter { it.deviceType == chip }
            } else {
                // No chip filter so hide the per-type Bond Connect rows, only the UNKNOWN one stays
                all = all.filterNot { it.trasmitterId == "bond_connect" && it.deviceType != DeviceType.UNKNOWN }
            }
            // Whitespace-only input trims to empty and applies no text filter, so "  " shows
            // everything.
            val query = search.trim()
            if (query.isNotEmpty()) {
                all = all.filter { it.matchesQuery(query) }
                featured = featured?.filter { it.matchesQuery(query) }
            }
            // Every other field of the raw data, such as showOther, carries over unchanged.
            return raw.copy(allTechnologies = all, featuredTechnologies = featured)
        }

        /**
         * A null name or description never matches. An entry with both null is dropped whenever a
         * query is present.
         */
        private fun SupportedDeviceTransmitter.matchesQuery(query: String): Boolean =
            name?.contains(query, ignoreCase = true) == true ||
                description?.contains(query, ignoreCase = true) == true
    }
}
