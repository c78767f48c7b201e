/*
 * Shows a settings screen for one bridge as a sectioned list: a connection-status section, a basic
 * section, and an "advanced" header whose general, network and regulatory sections appear only
 * while it is expanded. onCreate creates the view model and hands it the launching intent. From
 * then on the view model drives the screen through LiveData: each bridge-state emission stores the
 * shadow and upgrade status and rebuilds every section, while bond-status emissions swap only the
 * status section. Row taps and menu items log an analytics event and hand off to the view model,
 * except the region row, which runs its own pick-and-confirm dialogs here. Data is requested again
 * on each resume and on swipe-to-refresh.
 */
package io.brivenia.bondapp.modules.bridge.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsAdapter
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BondConnectionType
import io.brivenia.bondapp.shared.enums.BondStatus
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.DEFAULT_AVAILABLE_REGIONS
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.copyToClipboard
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.extensions.getDisplaySubtitle
import io.brivenia.bondapp.shared.extensions.getDisplayTitle
import io.brivenia.bondapp.shared.extensions.getIconRes
import io.brivenia.bondapp.shared.extensions.localizedNameResource
import io.brivenia.bondapp.shared.extensions.getTitleRes
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.toUnifiedMode
import io.brivenia.bondapp.shared.helpers.BondNetworkHelper
import io.brivenia.bondapp.shared.pokos.ImageSource

import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class BridgeSettingsActivity : BaseActivity(Screens.BRIDGE_SETTINGS) {
    companion object {
        /**
         * Stores the bond ID under the "bond_id" extra and passes showBackAsClose through to the
         * base builder unchanged.
         */
        fun buildIntent(context: Context, bondID: String, showBackAsClose: Boolean = false): Intent {
            return BaseActivity.buildIntent(context, BridgeSettingsActivity::class.java, showBackAsClose).apply {
                putExtra("bond_id", bondID)
            }
        }
    }

    /**
     * Starts false and is set only in the bridge-state observer. While it is false,
     * buildConnectionSection never reads bondShadow, so a status update that arrives before the
     * first bridge state can still build the status section.
     */
    private var isTransformer = false
    private var viewModel: BridgeSettingsViewModel? = null

    /**
     * Assigned only by the bridge-state observer. Every section builder reads it, so the builders
     * must not run before the first bridge state arrives.
     */
    private lateinit var bondShadow: BondShadow
    private var dialog: AlertDialog? = null
    private val adapter = SettingsAdapter()
    /**
     * The setter invalidates the options menu only on a real change, so repeated emissions of the
     * same value don't re-prepare the menu.
     */
    private var addRemoteVisible = true
        set(value) {
            if (field != value) {
                field = value
                invalidateOptionsMenu()
            }
        }
    /**
     * The observer also falls back to UpToDate when the bridge state carries a null status.
     */
    private var upgradableStatus: UpgradableStatus = UpgradableStatus.UpToDate
    /**
     * Kept only in this field and read on every rebuild of the list.
     */
    private var isAdvancedExpanded = false

    /**
     * Inflated on first access without synchronization, which relies on the binding being touched
     * only from the main thread.
     */
    private val binding: ActivityGenericListCollapsableBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[BridgeSettingsViewModel::class.java]
        baseViewModel = viewModel
        // The intent reaches the view model before observers are attached, and setupView attaches
        // the adapter before any observer can push sections into it.
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including right after onCreate, so data is
        // requested each time the screen becomes visible.
        viewModel?.refreshData(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED) {
            // A missing extra returns from the whole method, which also skips the device-removal
            // check below.
            val locationString = data?.getStringExtra("selected_location") ?: return
            viewModel?.onLocationChosen(locationString, this)
        }

        if (requestCode == RequestCodes.REMOVE_DEVICE && resultCode == ResultCodes.DEVICE_DELETED) {
            // The deletion result is passed on to this screen's caller with the same result code,
            // and then this screen closes.
            setResult(ResultCodes.DEVICE_DELETED)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bridge_settings_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs after each invalidateOptionsMenu. The remove item's title uses transformer or bond
        // wording, based on isTransformer at that moment.
        menu?.findItem(R.id.add_a_new_device)?.isVisible = addRemoteVisible
        menu?.findItem(R.id.remove_bridge)?.title = getString(if (isTransformer) R.string.remove_transformer else R.string.remove_bond)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_a_new_device -> {
                AnalyticsHelper.logAddANewDeviceTapped()
                viewModel?.onAddRemoteControlTapped(this)
                return true
            }
            R.id.remove_bridge -> {
                AnalyticsHelper.logRemoveBondTapped()
                viewModel?.onRemoveRequested(this)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.bond_settings)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.animateListChanges(false)
        binding.swipeRefreshLayout.isEnabled = true
        binding.swipeRefreshLayout.setOnRefreshListener {
            // The spinner is cleared at once rather than when data arrives, so the gesture only
            // triggers refreshData and shows no loading state.
            binding.swipeRefreshLayout.isRefreshing = false
            viewModel?.refreshData(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // Null error messages are ignored, so no dialog opens for them.
        viewModel?.errorMessageLiveData?.observe(this) { errorMessage ->
            errorMessage?.let(::showErrorMessage)
        }

        // If fromSerial returns null, the bridge counts as neither a transformer nor an SBB, so
        // the add-device item stays visible.
        viewModel?.bridgeStateLiveData?.observe(this) { state ->
            isTransformer = BondType.fromSerial(state.bondShadow.bondID)?.isTransformer == true

            addRemoteVisible = BondType.fromSerial(state.bondShadow.bondID)?.isSBB != true

            // Must be assigned before refreshSettingsItems, because every section builder reads
            // the shadow.
            bondShadow = state.bondShadow
            upgradableStatus = state.upgradableStatus ?: UpgradableStatus.UpToDate
            refreshSettingsItems()
        }

        viewModel?.bondStatusLiveData?.observe(this) { status -> onBondStatusUpdated(status) }
        // A null name still opens the dialog, pre-filled with an empty string.
        viewModel?.showNameDialogWithNameLiveData?.observe(this) { name -> name?.let(::showNameDialog) ?: showNameDialog("") }
    }

    private fun onBondStatusUpdated(status: BondStatus) {
        // In the two-level list model, the connection status lives in an isolated section
        // built by buildConnectionSection(). Find the existing status item (flat search) and
        // replace its section when the status changes.
        val newSections = adapter.sectionedItems.toMutableList()
        val currentItem = newSections.flatten().filterIsInstance<SettingsItem.ConnectionStatus>().firstOrNull()
        // Only the first ConnectionStatus item is compared, and an unchanged status rebuilds
        // nothing. Example: the list holds SYNCING and a different status arrives, so the section
        // containing the old item is removed and a fresh connection section is inserted. When no
        // status item exists yet, nothing is removed and the new section is simply prepended.
        if (currentItem?.status != status) {
            currentItem?.let { old ->
                newSections.removeAll { section -> section.contains(old) }
            }
            // Index 0 keeps the status section first, the same position refreshSettingsItems gives
            // it.
            newSections.add(0, buildConnectionSection(status))
            adapter.sectionedItems = newSections
        }
    }

    /**
     * A null status is shown as SYNCING. refreshSettingsItems passes null when the adapter holds
     * no status item yet.
     */
    private fun buildConnectionSection(status: BondStatus? = null): List<CommonListItem> {
        val items = mutableListOf<CommonListItem>()
        items.add(SettingsItem.ConnectionStatus(status = status ?: BondStatus.SYNCING))
        if (isTransformer) {
            bondShadow.transformerInfo?.let { transformer ->
                val powerW = if (transformer.fault != null) transformer.faultPowerW else transformer.powerW
                val description = powerW?.let { "${it}VA" } ?: "--"
                items.add(
                    CommonListItem.Info(
                        title = getString(R.string.power_output),
                        value = getString(transformer.fault.getDisplayTitle()) + " · " + description,
                        titleIconSource = ImageSource.DrawableResource(transformer.fault.getIconRes()),
                        description = transformer.fault.getDisplaySubtitle()?.let { getString(it) }
                    )
                )
            }
        }
        return items
    }

    private fun showErrorMessage(errorMessage: String) {
        // The tracked dialog is dismissed first, so a new error or name dialog replaces the old
        // one instead of stacking on it.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.error)
            .setMessage(errorMessage)
            .setNeutralButton(R.string.ok) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
            .show()
    }

    private fun showNameDialog(previousName: String) {
        // Transformers get their own hint wording. The title and message stay the same for every
        // bridge.
        val hint = getString(if (isTransformer) R.string.smart_transformer_name else R.string.name)
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = R.string.rename_your_bond,
                defaultText = previousName,
                hint = hint,
                positiveCallback = { name ->
                    name?.let {
                        // Null or blank input is dropped silently: no analytics event is logged
                        // and no rename is requested.
                        if (name.isNotBlank()) {
                            AnalyticsHelper.logOKTapped()
                            viewModel?.onNameEntered(name, this)
                        }
                    }
                },
                neutralCallback = { AnalyticsHelper.logCancelTapped() }
            )
            .setTitle(R.string.bond_name)
            .show()
    }

    /**
     * Rebuilds the whole list from bondShadow, upgradableStatus and isAdvancedExpanded, then
     * replaces the adapter's sections in a single assignment.
     */
    private fun refreshSettingsItems() {
        val sections = mutableListOf<List<CommonListItem>>()

        // Connection status section — isolated
        val currentStatus = adapter.sectionedItems
            .flatten()
            .filterIsInstance<SettingsItem.ConnectionStatus>()
            .firstOrNull()
            ?.status
        // The current status is read back from the adapter first, so a rebuild keeps the last
        // reported status instead of falling back to SYNCING.
        sections.add(buildConnectionSection(currentStatus))

        // Basic section — always visible
        sections.add(buildBasicSection())

        // Advanced settings header; its sections are only added while expanded
        sections.add(
            listOf(
                CommonListItem.ExpandableHeader(
                    title = getString(R.string.advanced_settings),
                    isExpanded = isAdvancedExpanded,
                    callback = { newState ->
                        isAdvancedExpanded = newState
                        refreshSettingsItems()
                    }
                )
            )
        )
        // When collapsed, the list ends at the header. When expanded, up to three more sections
        // come from buildAdvancedSection, and the header's callback flips the flag and rebuilds.
        if (isAdvancedExpanded) {
            sections.addAll(buildAdvancedSection())
        }

        adapter.sectionedItems = sections
    }

    /**
     * Holds the ID, name, location and firmware rows, plus a brightness row only when the bridge
     * reports a bluelight value.
     */
    private fun buildBasicSection(): List<CommonListItem> {
        val items = mutableListOf<CommonListItem>()
        items.add(
            CommonListItem.Info(
                title = getString(R.string.bond_id),
                value = bondShadow.bondID,
                onTapped = {
                    AnalyticsHelper.logBondIDCopyTapped()
                    copyToClipboard("Bond ID", bondShadow.bondID)
                    Snackbar.make(binding.rootView, R.string.bond_id_copied_to_clipboard, Snackbar.LENGTH_LONG).show()
                }
            )
        )
        items.add(
            CommonListItem.Routing(
                identifier = "name",
                title = getString(R.string.name),
                value = bondShadow.displayName,
                callback = {
                    AnalyticsHelper.logNameTapped()
                    viewModel?.onNameFieldClicked()
                }
            )
        )
        // A null location is shown as an empty value rather than as a placeholder.
        items.add(
            CommonListItem.Routing(
                identifier = "location",
                title = getString(R.string.location),
                value = bondShadow.displayLocation ?: "",
                callback = {
                    AnalyticsHelper.logLocationTapped()
                    viewModel?.onLocationFieldClicked(this)
                }
            )
        )
        // Shows "--" when the version or its firmware string is missing. The tap passes the
        // current upgradableStatus to the view model.
        items.add(
            SettingsItem.Firmware(
                title = getString(R.string.firmware_version),
                value = bondShadow.version?.firmwareVersion ?: "--",
                status = upgradableStatus,
                callback = {
                    AnalyticsHelper.logFirmwareVersionTapped()
                    viewModel?.showFirmwareVersion(this@BridgeSettingsActivity, upgradableStatus)
                }
            )
        )
        // The brightness row exists only for a non-null bluelight value, and its slider spans 0 to
        // 255.
        if (bondShadow.bridgeInfo?.bluelight != null) {
            items.add(
                SettingsItem.Brightness(
                    listener = SettingsItem.Brightness.Listener { brightness ->
                        AnalyticsHelper.logBrightnessTapped(brightness)
                        // The in-list item takes the new value before the view model call, so the
                        // row's stored value follows the slider without a list rebuild.
                        updateBluelightItemValue(brightness)
                        viewModel?.setBluelightValue(brightness, this@BridgeSettingsActivity)
                    },
                    lowBrightnessRes = R.drawable.ic_low_brightness,
                    highBrightnessRes = R.drawable.ic_high_brightness,
                    minValue = 0,
                    maxValue = 255,
                    value = bondShadow.bridgeInfo?.bluelight
                )
            )
        }
        return items
    }

    /**
     * Returns the general section and the network section, then the regulatory section for non-SBB
     * bridges, in that order.
     */
    private fun buildAdvancedSection(): List<List<CommonListItem>> {
        val generalItems = mutableListOf<CommonListItem>()
        val model = bondShadow.version?.model
        if (model != null) {
            generalItems.add(
                CommonListItem.Info(
                    title = getString(R.string.model),
                    value = model
                )
            )
        }
        // The token comes from the SDK's record for this bond ID, not from the shadow. The row is
        // left out when the token is null.
        val localToken = BondSDK
            .bondFromID(bondShadow.bondID)
            .token
        if (localToken != null) {
            generalItems.add(
                CommonListItem.Info(
                    title = getString(R.string.local_token),
                    value = localToken,
                    onTapped = {
                        AnalyticsHelper.logLocalTokenCopyTapped()
                        copyToClipboard("Bond local token", localToken)
                        Snackbar.make(binding.rootView, R.string.token_copied_to_clipboard, Snackbar.LENGTH_LONG).show()
                    }
                )
            )
        }
        // Transformers show their fixture count, or "0" when it is unknown. Other bridges show how
        // many entries the shadow's device collection holds.
        generalItems.add(
            CommonListItem.Info(
                title = getString(R.string.associated_devices),
                value = if (isTransformer) {
                    bondShadow.transformerInfo?.fixtureCount?.toString() ?: "0"
                } else {
                    bondShadow.devices.size.toString()
                }
            )
        )
        // A tap mode with no unified equivalent is labelled as mixed mode.
        bondShadow.transformerInfo?.tapMode?.let { tapMode ->
            val modeString = tapMode.toUnifiedMode()?.let { getString(it.getTitleRes()) } ?: getString(R.string.mixed_mode)
            generalItems.add(
                CommonListItem.Routing(
                    identifier = "tapSettings",
                    title = getString(R.string.tap_settings),
                    value = modeString,
                    callback = {
                        AnalyticsHelper.logTransformerTapSettingsTapped()
                        viewModel?.onTapSettingsTapped(this)
                    }
                )
            )
        }
        // Backup needs supportsBackup to be exactly true, so a null value counts as unsupported.
        // The row is also hidden for SBB bridges.
        if (BondType.fromSerial(bondShadow.bondID)?.isSBB != true && bondShadow.supportsBackup == true) {
            generalItems.add(
                CommonListItem.Info(
                    title = getString(R.string.backup_and_restore), value = null,
                    onTapped = {
                        AnalyticsHelper.logBackupAndRestoreTapped()
                        viewModel?.onBackupAndRestoreTapped(this)
                    }
                )
            )
        }

        val networkItems = mutableListOf<CommonListItem>()
        val connectionType = BondNetworkHelper.getConnectionType(bondShadow)
        // The when has no else branch, so it compiles only while it covers every
        // BondConnectionType value. A new connection type needs a label here.
        val connectionLabel = when (connectionType) {
            BondConnectionType.WIFI -> BondNetworkHelper.getWifiSSID(bondShadow)
            BondConnectionType.ETHERNET -> getString(R.string.connected_via_ethernet)
        }
        networkItems.add(
            CommonListItem.Routing(
                identifier = "network",
                title = getString(R.string.network_info),
                value = connectionLabel,
                callback = {
                    AnalyticsHelper.logNetworkInfoTapped()
                    viewModel?.onNetworkInfoTapped(this)
                }
            )
        )
        // The row appears only when timeInfo exists. Its value falls back to "not set" if the
        // timezone is null.
        bondShadow.timeInfo?.let {
            networkItems.add(
                CommonListItem.Routing(
                    identifier = "timeInfo",
                    title = getString(R.string.time_and_location),
                    value = bondShadow.timeInfo?.timezone ?: getString(R.string.not_set),
                    callback = {
                        AnalyticsHelper.logTimeAndLocationTapped()
                        viewModel?.onTimeAndLocationTapped(this)
                    }
                )
            )
        }
        // The row appears only when the locale reports a region. Its tap opens this activity's
        // region dialogs instead of going through the view model.
        bondShadow.locale?.complianceRegion?.let { complianceRegion ->
            networkItems.add(
                CommonListItem.Routing(
                    identifier = "region",
                    title = getString(R.string.region),
                    value = getString(complianceRegion.localizedNameResource),
                    callback = {
                        AnalyticsHelper.logComplianceRegionTapped()
                        showComplianceRegionDialog(complianceRegion)
                    }
                )
            )
        }

        val regulatoryItems = buildRegulatorySection()

        return buildList {
            add(generalItems)
            if (networkItems.isNotEmpty()) add(networkItems)
            // A serial that fromSerial cannot match counts as non-SBB here, so the regulatory
            // section is included.
            if (BondType.fromSerial(bondShadow.bondID)?.isSBB != true) {
                add(regulatoryItems)
            }
        }
    }

    /**
     * Transformers get a reset-fault row ahead of the FCC compliance row that every bridge gets.
     */
    private fun buildRegulatorySection(): List<CommonListItem> {
        val regulatoryItems = mutableListOf<CommonListItem>()
        if (isTransformer) {
            regulatoryItems.add(
                CommonListItem.Info(
                    title = getString(R.string.reset_fault_state), value = null,
                    onTapped = {
                        AnalyticsHelper.logResetFaultStateTapped()
                        viewModel?.showResetFaultStateScreen(this)
                    }
                )
            )
        }
        regulatoryItems.add(
            CommonListItem.Info(
                title = getString(R.string.fcc_compliance), value = null,
                onTapped = {
                    AnalyticsHelper.logFccComplianceTapped()
                    viewModel?.showFccComplianceScreen(this)
                }
            )
        )
        return regulatoryItems
    }

    private fun buildTimeAndLocationSection(bondShadow: BondShadow): MutableList<CommonListItem> {
        val items = mutableListOf<CommonListItem>()
        items.add(
            CommonListItem.Routing(
                identifier = "timeInfo",
                title = getString(R.string.time_and_location),
                value = bondShadow.timeInfo?.timezone ?: getString(R.string.not_set),
                callback = {
                    AnalyticsHelper.logTimeAndLocationTapped()
                    viewModel?.onTimeAndLocationTapped(this)
                }
            )
        )
        return items
    }

    /**
     * Changes the first Brightness item in place; sectionedItems is not reassigned.
     */
    private fun updateBluelightItemValue(progress: Int) {
        // Search all sections for the brightness item
        val brightness = adapter.sectionedItems
            .flatten()
            .filterIsInstance<SettingsItem.Brightness>()
            .firstOrNull()
        brightness?.value = progress
    }

    private fun showComplianceRegionDialog(previousRegion: ComplianceRegion) {
        // Falls back to the default region list when the bridge reports none of its own.
        val availableComplianceRegions = bondShadow.locale?.availableComplianceRegions ?: ComplianceRegion.DEFAULT_AVAILABLE_REGIONS
        // This dialog and the confirmation dialog are not stored in the dialog field, so
        // showErrorMessage and showNameDialog never dismiss them.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setItems(
                availableComplianceRegions
                    .map { getString(it.localizedNameResource) }.toTypedArray()
            ) { _, selectedIndex ->
                val region = availableComplianceRegions[selectedIndex]
                AnalyticsHelper.logComplianceRegionSelected(region.value)
                // The selection is logged even when it matches the current region, but only a
                // different region leads on to the confirmation dialog.
                if (previousRegion == region) return@setItems
                showComplianceRegionChangeConfirmationDialog(region)
            }
            .show()
    }

    private fun showComplianceRegionChangeConfirmationDialog(region: ComplianceRegion) {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.confirm_region_change)
            .setMessage(R.string.confirm_region_change_message)
            .setNeutralButton(R.string.cancel) { _, _ -> AnalyticsHelper.logCancelTapped() }
            .setPositiveButton(R.string.change_region) { _, _ ->
                AnalyticsHelper.logComplianceRegionChangeConfirmTapped()
                // Only this button sends the new region. Cancelling just logs the event and leaves
                // the region unchanged.
                viewModel?.onRegionSelected(region, this)
            }
            .show()
    }
}
