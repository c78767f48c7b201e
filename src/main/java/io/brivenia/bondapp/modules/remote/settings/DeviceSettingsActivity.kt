/*
 * Shows the settings screen for one device on a bond as a sectioned list, rebuilt from the bond
 * and device shadows that DeviceSettingsViewModel publishes. onCreate creates the view model, sets
 * up the views and observers, and only then passes the launch intent to the view model. Each
 * deviceStateLiveData emission stores both shadows, recomputes the pairing flags, rebuilds every
 * section and updates the remove menu item. Row taps either call view model methods or open
 * confirmation dialogs, and their outcomes come back through LiveData or onActivityResult. Six of
 * the dialogs share the `dialog` field, so opening one of them dismisses whichever of them is
 * showing.
 */
package io.brivenia.bondapp.modules.remote.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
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
import io.brivenia.bondapp.shared.enums.BondStatus
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.DEFAULT_AVAILABLE_REGIONS
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.asBatteryLevelIconRes
import io.brivenia.bondapp.shared.extensions.asBatteryLevelText
import io.brivenia.bondapp.shared.extensions.asSignalLevelIcon
import io.brivenia.bondapp.shared.extensions.asVoltageLevelText
import io.brivenia.bondapp.shared.extensions.getBatteryLevel
import io.brivenia.bondapp.shared.extensions.canSetDigitalLimits
import io.brivenia.bondapp.shared.extensions.changeTextColor
import io.brivenia.bondapp.shared.extensions.copyToClipboard
import io.brivenia.bondapp.shared.extensions.hasPair
import io.brivenia.bondapp.shared.extensions.hasPairOrUnpairAction
import io.brivenia.bondapp.shared.extensions.hasRGBLightSupport
import io.brivenia.bondapp.shared.extensions.hasUnpair
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.isTogglePair
import io.brivenia.bondapp.shared.extensions.localizedNameResource
import io.brivenia.bondapp.shared.extensions.manageableFeatures
import io.brivenia.bondapp.shared.extensions.manageableProperties
import io.brivenia.bondapp.shared.extensions.numberPicker
import io.brivenia.bondapp.shared.extensions.getPairMode
import io.brivenia.bondapp.shared.extensions.rgbColorHex
import io.brivenia.bondapp.shared.extensions.shouldUnpairOnRemove
import io.brivenia.bondapp.shared.extensions.signalLevel
import io.brivenia.bondapp.shared.extensions.signalLevelString
import io.brivenia.bondapp.shared.extensions.getSupportedDeviceTransmitter
import io.brivenia.bondapp.shared.extensions.supportsSidekicks
import io.brivenia.bondapp.shared.extensions.titleRes
import io.brivenia.bondapp.shared.extensions.toJsonString
import io.brivenia.bondapp.shared.extensions.toTitleCase
import io.brivenia.bondapp.shared.extensions.getUnpairMode
import io.brivenia.bondapp.shared.extensions.viewBinding
import io.brivenia.bondapp.shared.extensions.voltageLevelMillivolts
import io.brivenia.bondapp.shared.helpers.BondNetworkHelper
import io.brivenia.bondapp.shared.helpers.ControllerPropertiesHelper
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.pokos.PairingMode
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class DeviceSettingsActivity : BaseActivity(Screens.DEVICE_SETTINGS) {

    companion object {
        /**
         * Builds the launch intent for this screen with the bond and device IDs. The assets
         * profile is serialized to a JSON string because an Intent extra cannot hold the object
         * itself. The intent is later handed to viewModel.setupWithIntent in onCreate, so the
         * extra keys used here must match the ones the view model reads.
         */
        fun buildIntent(context: Context, bondID: String, deviceID: String, deviceAssetsProfile: DeviceAssetsProfile?): Intent {
            return Intent(context, DeviceSettingsActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("device_id", deviceID)
                // When the profile is null, no "device_assets_profile" extra is written at all, so
                // a reader finds the key absent rather than holding an empty value.
                deviceAssetsProfile?.let {
                    putExtra("device_assets_profile", it.toJsonString())
                }
            }
        }
    }

    /**
     * The binding is inflated lazily by the viewBinding delegate. Its root becomes the content
     * view in onCreate, and toolbar, recyclerView, swipeRefreshLayout and rootView are all reached
     * through it.
     */
    private val binding: ActivityGenericListCollapsableBinding by viewBinding(ActivityGenericListCollapsableBinding::inflate)
    /**
     * The adapter is the single holder of the current sections. onBondStatusUpdated and
     * buildConnectionSection read adapter.sectionedItems back, so it acts as both output and
     * state, and assigning a new list to it is what refreshes the screen.
     */
    private val adapter = SettingsAdapter()
    /**
     * Holds the most recent of the six dialogs that share this field. Each of them calls dismiss
     * on the previous one before replacing it, so only one is on screen at a time.
     */
    private var dialog: AlertDialog? = null
    /**
     * Stays null until the first state emission. It is also null when bondShadow.devices has no
     * entry for the state's deviceID, and every builder reads it with safe calls so that case
     * yields fewer rows instead of a crash.
     */
    private var deviceShadow: DeviceShadow? = null
    /**
     * Assigned only in the deviceStateLiveData observer. All builders that read it run from
     * refreshSettingsItems after that assignment, including the expandable header callback, which
     * can only exist once a state has been shown.
     */
    private lateinit var bondShadow: BondShadow
    /**
     * Nullable so it can be declared before onCreate, but it is set in the first step of onCreate.
     * Later calls all go through ?. anyway.
     */
    private var viewModel: DeviceSettingsViewModel? = null
    /**
     * Remembers whether the advanced sections are open. It is kept across state emissions so a
     * refresh does not collapse the list, but it is a plain field and is not written to the
     * saved-instance Bundle.
     */
    private var isAdvancedExpanded = false
        set(value) {
            field = value
        }
    /**
     * isPairVisible, isUnpairVisible and isTogglePairVisible are written only by
     * updatePairingButtonsVisibility. They are read by buildPairSection to add rows and by
     * showRemoveConfirmationDialog to pick the message and decide whether to offer an unpair
     * button.
     */
    private var isPairVisible: Boolean = false
        set(value) {
            field = value
        }
    private var isUnpairVisible: Boolean = false
        set(value) {
            field = value
        }
    private var isTogglePairVisible: Boolean = false
        set(value) {
            field = value
        }
    /**
     * Unlike the other flags, this setter only writes on an actual change and then calls
     * invalidateOptionsMenu. As a result, the menu is re-prepared only when visibility flips, not
     * on every state emission that sets the same value.
     */
    private var isRemoveVisible: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidateOptionsMenu()
        }

    /**
     * The mode sent by the combined pair/unpair row. It is TOGGLE_PAIR when the device is a
     * toggle-pair device and UNKNOWN otherwise, and it is recomputed together with the visibility
     * flags.
     */
    private var togglePairMode = PairingMode.UNKNOWN

    /**
     * Returns false both when the device extension reports false and when no device shadow is
     * loaded yet.
     */
    private val shouldUnpairOnRemove: Boolean
        get() = deviceShadow?.shouldUnpairOnRemove == true

    /**
     * The order matters: the view model must exist before setupView and registerObservers use it.
     * setupWithIntent runs last so that anything it publishes reaches observers that are already
     * registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The same instance is also stored in baseViewModel, so the base class works with this
        // screen's view model rather than creating its own.
        viewModel = ViewModelProvider(this).get(DeviceSettingsViewModel::class.java).also {
            baseViewModel = it
        }
        setupView()
        registerObservers()

        viewModel?.setupWithIntent(intent, this)
    }

    /**
     * Asks for fresh data on every return to the foreground, including after child screens such as
     * location or subtype pickers close. The call happens before super.onResume.
     */
    override fun onResume() {
        viewModel?.refreshData(this)
        super.onResume()
    }

    /**
     * Lets the view model stop its own work when the screen leaves the foreground. The call
     * happens before super.onPause.
     */
    override fun onPause() {
        viewModel?.onPause()
        super.onPause()
    }

    /**
     * Handles three independent results. A chosen location is forwarded to the view model. A
     * deletion reported by the remove or multiway screens is passed on to this screen's caller
     * before finishing. A picked subtype ID is turned into a DeviceSubtype and forwarded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Location picked for the device
        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED) {
            // The early return leaves the whole method, which is harmless because the later checks
            // need other request codes and cannot match this result anyway.
            val location = data?.getStringExtra("selected_location") ?: return
            viewModel?.onLocationChosen(location, this)
        }
        // A child screen asked this screen to close as well
        if ((requestCode == RequestCodes.REMOVE_DEVICE || requestCode == RequestCodes.MULTIWAY) && resultCode == ResultCodes.DEVICE_DELETED) {
            // Passing DEVICE_DELETED on lets the screen that opened this one close too. This is
            // the same path the deviceRemovedFromAccount observer uses.
            setResult(ResultCodes.DEVICE_DELETED)
            finish()
        }
        // Device subtype picked
        if (requestCode == RequestCodes.SELECT_SUBTYPE && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra, or an ID that DeviceSubtype.from does not recognise (it returns
            // null), ends handling silently with no error shown.
            val subtypeId = data.getStringExtra("device_subtype") ?: return
            val selectedSubtype = DeviceSubtype.from(subtypeId) ?: return
            viewModel?.subtypeSelected(this, selectedSubtype)
        }
    }

    /**
     * Runs after each invalidateOptionsMenu triggered by isRemoveVisible. The remove item is shown
     * or hidden to match the flag and drawn in red because it is a destructive action.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.remove_device)?.apply {
            isVisible = isRemoveVisible
            changeTextColor(Color.RED)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.remove_device) {
            AnalyticsHelper.logRemoveDeviceTapped()
            // The confirmation is not shown here. The view model decides and answers through
            // showRemoveDeviceDialogLiveData or showLegacyDeviceRemoveBlockedLiveData, both
            // observed in registerObservers.
            viewModel?.removeTapped(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Inflates the menu that contains the remove_device item. Its visibility is set later in
     * onPrepareOptionsMenu, not here.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sbb_settings_menu, menu)
        return true
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.device_settings)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        // Turns off list change animations for this recycler, because the whole list is replaced
        // on every state emission.
        binding.recyclerView.animateListChanges(false)
        // Pull-to-refresh reloads data. The spinner is switched off only when bondStatusLiveData
        // next emits, in the observer below.
        binding.swipeRefreshLayout.setOnRefreshListener {
            viewModel?.refreshData(this)
        }
    }

    /**
     * Calls super first so the base class observers are in place, then subscribes to every view
     * model stream this screen reacts to. Observers are bound to this activity's lifecycle.
     */
    override fun registerObservers() {
        super.registerObservers()
        viewModel?.errorMessageLiveData?.observe(this) { errorMessage ->
            errorMessage?.let { showErrorMessage(it) }
        }
        // Only a true value closes the screen. A false emission is ignored and the screen stays
        // open.
        viewModel?.deviceRemovedFromAccount?.observe(this) { success ->
            if (success) {
                setResult(ResultCodes.DEVICE_DELETED)
                finish()
            }
        }
        viewModel?.showRemoveDeviceDialogLiveData?.observe(this) {
            showRemoveConfirmationDialog()
        }
        // Order inside this observer is required. bondShadow is assigned first because
        // deviceShadow is looked up in it. The pairing flags are updated before the rebuild
        // because buildPairSection and showRemoveConfirmationDialog read them. The rebuild reads
        // both shadows.
        viewModel?.deviceStateLiveData?.observe(this) { state ->
            bondShadow = state.bondShadow
            deviceShadow = bondShadow.devices[state.deviceID]
            updatePairingButtonsVisibility(deviceShadow)
            refreshSettingsItems(state)
            // Hides the remove menu item for bonds reported as multi-device SBB. In every other
            // case the item is shown.
            isRemoveVisible = !state.isMultipleDevicesSBB
        }
        // Every bond status emission ends the pull-to-refresh spinner, even when the status has
        // not changed and no row is updated.
        viewModel?.bondStatusLiveData?.observe(this) {
            binding.swipeRefreshLayout.isRefreshing = false
            onBondStatusUpdated(it)
        }
        // A null name or light code is shown as an empty input instead of being skipped.
        viewModel?.showNameDialogWithNameLiveData?.observe(this) {
            showNameDialog(it ?: "")
        }
        viewModel?.showLightCodeDialogLiveData?.observe(this) {
            showLightCodeDialog(it ?: "")
        }
        viewModel?.bidirectionalUnpairFailedLiveData?.observe(this) {
            showUnreachableDeviceDialog()
        }
        viewModel?.showLegacyDeviceRemoveBlockedLiveData?.observe(this) {
            showLegacyDeviceRemoveBlockedDialog()
        }
    }

    /**
     * Computes the three pairing flags and togglePairMode from the device. If the device's
     * supported transmitter has any pair screen with scan info, the method returns early and
     * leaves every flag and the mode exactly as the previous emission set them. Initially that is
     * false and UNKNOWN.
     */
    private fun updatePairingButtonsVisibility(device: DeviceShadow?) {
        val transmitter = device?.getSupportedDeviceTransmitter()
        if (transmitter?.pairScreens?.any { it.scanInfo != null } == true) return

        val togglePair = device?.isTogglePair() == true
        togglePairMode = if (togglePair) PairingMode.TOGGLE_PAIR else PairingMode.UNKNOWN
        // The toggle row appears for toggle-pair devices, or when there is a device but no
        // supported transmitter and it has some pair or unpair action. For example, a device with
        // no transmitter and only an unpair action gets the toggle row and also the unpair row. A
        // null device gets no pairing row at all.
        isTogglePairVisible = togglePair || (transmitter == null && device != null && device.hasPairOrUnpairAction)
        isPairVisible = device?.hasPair ?: false
        isUnpairVisible = device?.hasUnpair ?: false
    }

    /**
     * Updates only the connection status row without rebuilding the list. It copies the current
     * sections, finds the one holding a ConnectionStatus, and swaps in a new item only when the
     * status differs. The changed copy is then assigned back so the adapter sees a new list. If no
     * such section exists yet, nothing changes.
     */
    private fun onBondStatusUpdated(status: BondStatus) {
        val sectionedItems = adapter.sectionedItems.toMutableList()
        val connectionSection = sectionedItems.firstOrNull { section ->
            section.any { it is SettingsItem.ConnectionStatus }
        }?.toMutableList()
        // The cast is safe to rely on because the predicate already matched a ConnectionStatus. A
        // null result means the row is missing and the update is skipped.
        val oldStatus = connectionSection?.firstOrNull {
            it is SettingsItem.ConnectionStatus
        } as? SettingsItem.ConnectionStatus
        if (connectionSection != null && oldStatus != null && oldStatus.status != status) {
            val indexInSection = connectionSection.indexOf(oldStatus)
            // The section's index must be found before the item is replaced on the next line,
            // because indexOf compares list contents. Once the copy holds the new status, it no
            // longer equals the original section. For example, with sections [Brand],
            // [ConnectionStatus(SYNCING), Info] and a new status differing from SYNCING, this
            // finds index 1 and the item at position 0 is replaced.
            val sectionIndex = sectionedItems.indexOf(connectionSection)
            connectionSection[indexInSection] = SettingsItem.ConnectionStatus(status)
            sectionedItems[sectionIndex] = connectionSection
            // Assigning a new outer list, rather than editing the old one in place, is what
            // signals the change to the adapter.
            adapter.sectionedItems = sectionedItems
        }
    }

    /**
     * Opens the brand URL with an implicit view intent, so whatever app handles that URI on the
     * device displays it.
     */
    private fun openManufacturerWebsite(website: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(website)))
    }

    /**
     * Shown when the view model refuses removal for a legacy device. It only informs the user and
     * offers no action besides closing.
     */
    private fun showLegacyDeviceRemoveBlockedDialog() {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.legacy_device_remove_blocked_title)
            .setMessage(R.string.legacy_device_remove_blocked_message)
            .setNeutralButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun showErrorMessage(message: String) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.error)
            .setMessage(message)
            .setNeutralButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Prefills the current name. A null or blank entry sends nothing to the view model, so an
     * empty name can never be saved from here. The analytics event is logged only for an accepted
     * entry.
     */
    private fun showNameDialog(deviceName: String) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = R.string.rename_your_device,
                defaultText = deviceName,
                hint = getString(R.string.name),
                positiveCallback = {
                    if (!it.isNullOrBlank()) {
                        AnalyticsHelper.logOKTapped()
                        viewModel?.onNameEntered(it, this)
                    }
                },
                neutralCallback = {
                    AnalyticsHelper.logCancelTapped()
                }
            )
            .setTitle(R.string.device_name)
            .show()
    }

    /**
     * Works the same way as the name dialog, but edits the RGB light color code. The text is
     * forwarded as typed, and checking its format is left to onLightColorCodeEntered.
     */
    private fun showLightCodeDialog(hexCode: String) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = R.string.light_color_code_subtitle,
                defaultText = hexCode,
                hint = getString(R.string.light_color_code),
                positiveCallback = {
                    if (!it.isNullOrBlank()) {
                        AnalyticsHelper.logOKTapped()
                        viewModel?.onLightColorCodeEntered(it, this)
                    }
                },
                neutralCallback = {
                    AnalyticsHelper.logCancelTapped()
                }
            )
            .setTitle(R.string.light_color_code)
            .show()
    }

    /**
     * Builds the remove confirmation in three variants. If the device must be unpaired on removal,
     * it shows the bidirectional message and an "unpair and remove" button. Otherwise, if unpair
     * or toggle rows are visible, it shows the "unpair first" message plus an extra unpair button.
     * In every other case it shows the plain message with a remove button only.
     */
    private fun showRemoveConfirmationDialog() {
        val messageResId = when {
            shouldUnpairOnRemove -> R.string.remove_bidirectional_device_message
            isUnpairVisible || isTogglePairVisible -> R.string.remove_device_message_unpair_first
            else -> R.string.remove_device_message
        }
        val removeButtonText = if (shouldUnpairOnRemove) {
            R.string.unpair_and_remove
        } else {
            R.string.remove
        }
        dialog?.dismiss()
        val builder = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.remove_device_title)
            .setMessage(messageResId)
            .setNegativeButton(removeButtonText) { _, _ ->
                AnalyticsHelper.logRemoveDeviceConfirmedTapped()
                // Removal goes ahead with the default arguments. If the bidirectional unpair then
                // fails, the view model reports it through bidirectionalUnpairFailedLiveData,
                // which opens the unreachable-device dialog.
                viewModel?.onRemoveDeviceConfirmed()
            }
            .setNeutralButton(R.string.cancel) { _, _ -> AnalyticsHelper.logCancelTapped() }

        // The unpair button is offered only when unpairing is a separate step. When
        // shouldUnpairOnRemove is true, the remove button already unpairs, so a second unpair
        // button is not added.
        if ((isUnpairVisible || isTogglePairVisible) && !shouldUnpairOnRemove) {
            builder.setPositiveButton(R.string.unpair) { _, _ ->
                AnalyticsHelper.logUnpairDeviceTapped()
                viewModel?.pairUnpairDeviceTapped(this, PairingMode.UNPAIR)
            }
        }
        // The builder is shown only after the optional button is added, and the shown dialog is
        // stored so the next dialog can dismiss it.
        dialog = builder.show()
    }

    /**
     * Opened after a bidirectional unpair fails. Cancel only closes the dialog, leaving the device
     * in place.
     */
    private fun showUnreachableDeviceDialog() {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.device_unreachable)
            .setMessage(R.string.device_unreachable_message)
            .setNegativeButton(R.string.remove_anyway) { _, _ ->
                AnalyticsHelper.logRemoveDeviceAnywayTapped()
                // A second confirmation, this time with removeAnyway set, lets removal go ahead
                // after the bidirectional unpair failed.
                viewModel?.onRemoveDeviceConfirmed(removeAnyway = true)
            }
            .setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Rebuilds every section from scratch in a fixed order: branding, connection, basic, RGB, the
     * advanced header, then the advanced sections when expanded. The result replaces the adapter's
     * list. The header callback captures this call's state and rebuilds from it, so expanding
     * reuses the latest emitted state without asking the view model for data.
     */
    private fun refreshSettingsItems(state: DeviceState) {
        val sectionedItems: MutableList<List<CommonListItem>> = mutableListOf()
        // Firefly devices never get a branding section, even when an assets profile is present.
        if (!state.isFirefly) {
            state.assetsProfile?.let { assetsProfile ->
                sectionedItems.add(buildBrandingSection(assetsProfile))
            }
        }
        // Reuses the ConnectionStatus item already in the adapter, so a rebuild keeps the last
        // status from onBondStatusUpdated. Because of that, this call must run before the adapter
        // list is replaced at the end.
        sectionedItems.add(buildConnectionSection())
        sectionedItems.add(buildBasicSection(state))
        if (deviceShadow?.hasRGBLightSupport == true) {
            sectionedItems.add(buildRGBSection())
        }
        sectionedItems.add(
            listOf(
                CommonListItem.ExpandableHeader(
                    title = getString(R.string.advanced_settings).toTitleCase(),
                    isExpanded = isAdvancedExpanded,
                    callback = {
                        isAdvancedExpanded = it
                        refreshSettingsItems(state)
                    }
                )
            )
        )

        // When collapsed, none of the advanced builders run, so their rows and the reads they make
        // (such as the local token lookup) only happen while the section is expanded.
        if (isAdvancedExpanded) {
            sectionedItems.addAll(buildAdvancedSections(state))
        }
        // Drops every empty section so it never draws as a blank group. Examples are a branding
        // section with no displayable brand, a pair section with all flags false, and the empty
        // list that buildAdvancedSections starts with.
        adapter.sectionedItems = sectionedItems.filter { it.isNotEmpty() }
    }

    /**
     * Always starts with a connection status row, then adds voltage, battery and signal rows only
     * for values the device reports. For example, a device with only a signal level yields a
     * two-row section.
     */
    private fun buildConnectionSection(): List<CommonListItem> {
        val connectionSection = mutableListOf<CommonListItem>()

        // The first build has no existing row and falls back to SYNCING. Later builds carry the
        // previous status forward, so a full refresh does not reset the status the bond reported.
        val existing =
            adapter.sectionedItems.firstOrNull { section -> section.any { it is SettingsItem.ConnectionStatus } }
                ?.firstOrNull { it is SettingsItem.ConnectionStatus }
                ?.let { existingStatus ->
                    existingStatus as SettingsItem.ConnectionStatus
                } ?: SettingsItem.ConnectionStatus(BondStatus.SYNCING)
        connectionSection.add(existing)

        deviceShadow?.voltageLevelMillivolts
            ?.let { voltageLevel ->
                connectionSection.add(
                    CommonListItem.Info(
                        title = getString(R.string.voltage_level),
                        value = voltageLevel.asVoltageLevelText(),
                        titleIconSource = ImageSource.DrawableResource(R.drawable.ic_voltage_level)
                    )
                )
            }

        // When asBatteryLevelIconRes has no icon for the level, the row uses the unknown-battery
        // drawable instead.
        deviceShadow?.getBatteryLevel()
            ?.let { batteryLevel ->
                connectionSection.add(
                    CommonListItem.Info(
                        title = getString(R.string.battery_level).toTitleCase(),
                        value = batteryLevel.asBatteryLevelText(this),
                        titleIconSource = ImageSource.DrawableResource(
                            batteryLevel.asBatteryLevelIconRes() ?: R.drawable.ic_battery_unknown
                        )
                    )
                )
            }

        deviceShadow?.signalLevel?.let { signalLevel ->
            connectionSection.add(
                CommonListItem.Info(
                    title = getString(R.string.signal_level),
                    value = getString(signalLevel.signalLevelString()),
                    titleIconSource = ImageSource.DrawableResource(signalLevel.asSignalLevelIcon())
                )
            )
        }

        return connectionSection
    }

    /**
     * Builds identity and naming rows. The bond ID, name and location rows are always present.
     * Device ID, fixture address, motor ID, Mecho UID, firmware and usage history appear only when
     * their conditions hold. Each copyable row copies its value to the clipboard and confirms with
     * a Snackbar.
     */
    private fun buildBasicSection(state: DeviceState): List<CommonListItem> {
        val basicSection = mutableListOf<CommonListItem>()
        // Read once so the null check and the two uses below see the same value.
        val motorID = deviceShadow?.properties?.motorID

        basicSection.add(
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

        // A single-device SBB hides its device ID. Non-SBB devices and multi-device SBBs show it,
        // because there the device ID differs between devices on one bond.
        if (!state.isSBB || state.isMultipleDevicesSBB) {
            basicSection.add(
                CommonListItem.Info(
                    title = getString(R.string.device_id),
                    value = state.deviceID,
                    onTapped = {
                        AnalyticsHelper.logDeviceIDCopyTapped()
                        copyToClipboard("Device ID", state.deviceID)
                        Snackbar.make(binding.rootView, R.string.device_id_copied_to_clipboard, Snackbar.LENGTH_LONG).show()
                    }
                )
            )
        }

        deviceShadow?.properties?.fixtureAddress?.let { fixtureAddress ->
            basicSection.add(
                CommonListItem.Info(
                    title = getString(R.string.fixture_address),
                    value = fixtureAddress,
                    onTapped = {
                        AnalyticsHelper.logFixtureAddressCopyTapped()
                        copyToClipboard("Fixture Address", fixtureAddress)
                        Snackbar.make(binding.rootView, R.string.fixture_address_copied_to_clipboard, Snackbar.LENGTH_LONG).show()
                    }
                )
            )
        }

        if (motorID != null) {
            basicSection.add(
                CommonListItem.Info(
                    title = getString(R.string.motor_id),
                    value = motorID,
                    onTapped = {
                        AnalyticsHelper.logMotorIDCopyTapped()
                        copyToClipboard("Motor ID", motorID)
                        Snackbar.make(binding.rootView, R.string.motor_id_copied_to_clipboard, Snackbar.LENGTH_LONG).show()
                    }
                )
            )
        }

        deviceShadow?.properties?.mechoUid?.let { mechoUid ->
            basicSection.add(
                CommonListItem.Info(
                    title = getString(R.string.mecho_uid),
                    value = mechoUid.toString(),
                    onTapped = {
                        AnalyticsHelper.logMechoUIDCopyTapped()
                        copyToClipboard("Mecho UID", mechoUid.toString())
                        Snackbar.make(binding.rootView, R.string.mecho_uid_copied_to_clipboard, Snackbar.LENGTH_LONG).show()
                    }
                )
            )
        }

        // A device without a name or location still shows the row with an empty value, so the user
        // can set one.
        basicSection.add(
            CommonListItem.Routing(
                title = getString(R.string.name),
                value = deviceShadow?.name ?: "",
                identifier = "name",
                callback = {
                    AnalyticsHelper.logNameTapped()
                    viewModel?.onNameFieldClicked()
                }
            )
        )

        basicSection.add(
            CommonListItem.Routing(
                title = getString(R.string.location),
                value = deviceShadow?.location ?: "",
                identifier = "location",
                callback = {
                    AnalyticsHelper.logLocationTapped()
                    viewModel?.onLocationFieldClicked(this)
                }
            )
        )

        // The firmware row appears only when a version is known. A missing upgrade status is shown
        // as UpToDate.
        state.fwVersion?.let {
            basicSection.add(
                SettingsItem.Firmware(
                    title = getString(R.string.firmware_version),
                    value = it,
                    status = state.upgradableStatus ?: UpgradableStatus.UpToDate,
                    callback = {
                        AnalyticsHelper.logFirmwareVersionTapped()
                        viewModel?.showFirmwareVersion(this)
                    }
                )
            )
        }

        // Usage history needs both a single-device bond and the feature_usage_history build
        // resource set to true.
        if (!state.isMultipleDevicesSBB && resources.getBoolean(R.bool.feature_usage_history)) {
            basicSection.addAll(
                listOf(
                    CommonListItem.Info(
                        title = getString(R.string.usage_history),
                        value = null,
                        onTapped = {
                            AnalyticsHelper.logUsageHistoryTapped()
                            viewModel?.showUsageHistory(this)
                        }
                    )
                )
            )
        }

        return basicSection
    }

    /**
     * A single row that opens the FCC compliance screen. It is added only when the state says an
     * FCC disclosure is required.
     */
    private fun buildRegulatorySection(): ArrayList<CommonListItem> {
        return arrayListOf(
            CommonListItem.Info(
                title = getString(R.string.fcc_compliance),
                value = null,
                onTapped = {
                    AnalyticsHelper.logFccComplianceTapped()
                    viewModel?.showFccComplianceScreen(this)
                }
            )
        )
    }

    private fun buildRGBSection(): List<CommonListItem> {
        val rgbSection = mutableListOf<CommonListItem>()
        // An unset color is shown as an empty value rather than hiding the row. It is also the
        // default text offered when the code is edited.
        val rgbHexCode = deviceShadow?.rgbColorHex ?: ""

        rgbSection.add(
            CommonListItem.Routing(
                title = getString(R.string.light_color_code),
                value = rgbHexCode,
                identifier = "lightColorCode",
                callback = {
                    AnalyticsHelper.logLightColorCodeTapped()
                    viewModel?.onLightColorCodeTapped()
                }
            )
        )

        // The hint sits inside the same section as the color row, so it is drawn with that group.
        rgbSection.add(
            CommonListItem.Hint(
                text = getString(R.string.light_color_code_description)
            )
        )

        return rgbSection
    }

    /**
     * A single row leading to device port configuration. It is built only for Firefly devices.
     */
    private fun buildFireflyDevicePortsSection(): ArrayList<CommonListItem> {
        return arrayListOf(
            CommonListItem.Routing(
                title = getString(R.string.configure_device_ports),
                value = null,
                identifier = "configureDevicePorts",
                callback = {
                    AnalyticsHelper.logConfigureDevicePortsTapped()
                    viewModel?.showConfigureDevicePorts(this)
                }
            )
        )
    }

    /**
     * Assembles the advanced sections in display order: Firefly ports, subtype/model/template,
     * local token, either the edit or the SBB section, feature management, shade settings,
     * pairing, trust state, then regulatory. Any section that ends up empty is removed by the
     * filter in refreshSettingsItems.
     */
    private fun buildAdvancedSections(state: DeviceState): List<List<CommonListItem>> {
        val advancedSections: MutableList<List<CommonListItem>> = mutableListOf(
            arrayListOf<CommonListItem>()
        )

        if (state.isFirefly) {
            advancedSections.add(buildFireflyDevicePortsSection())
        }

        advancedSections.add(buildAdvancedSectionInitialItems(state))

        // The local token row appears only when the SDK's bond object for this bond ID has a
        // non-null token. Tapping it copies the token.
        BondSDK.bondFromID(bondShadow.bondID).token?.let { localToken ->
            advancedSections.add(
                arrayListOf(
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
            )
        }

        // Ordinary devices get the command-editing section. SBB and fixture devices get the
        // bond-level section instead. For example, a fixture that is not an SBB still receives
        // buildAdvancedSBBSection.
        advancedSections.add(if (!state.isSBB && !state.isFixture) buildEditSection() else buildAdvancedSBBSection(state))

        // One row leads to feature settings whenever at least one reported feature is manageable,
        // as decided by hasManageFeatures.
        if (hasManageFeatures()) {
            advancedSections.add(
                arrayListOf(
                    CommonListItem.Routing(
                        title = getString(R.string.feature_settings),
                        value = getString(R.string.feature_settings_description),
                        identifier = "manageFeatures",
                        callback = {
                            AnalyticsHelper.logManageFeaturesTapped()
                            viewModel?.showManageFeatures(this)
                        }
                    )
                )
            )
        }

        if (deviceShadow?.type == DeviceType.SHADES) {
            advancedSections.add(buildAdvancedShadesSection())
        }

        advancedSections.add(buildPairSection())
        // addAll is used because buildStateSection returns its rows and its hint as two separate
        // sections, or none.
        advancedSections.addAll(buildStateSection())

        if (state.requiresFccDisclosure) {
            advancedSections.add(buildRegulatorySection())
        }

        return advancedSections
    }

    /**
     * Produces at most one brand row. It needs a non-empty display name and non-null images. A tap
     * opens the brand URL only when one exists, otherwise it does nothing.
     */
    private fun buildBrandingSection(deviceAssetsProfile: DeviceAssetsProfile): List<CommonListItem> {
        val brandingSection = mutableListOf<CommonListItem>()

        deviceAssetsProfile.brand?.let { brand ->
            if (brand.displayName?.isNotEmpty() == true && brand.images != null) {
                brandingSection.add(
                    SettingsItem.Brand(
                        brand,
                        callback = {
                            brand.url?.let { url ->
                                openManufacturerWebsite(url)
                            }
                        }
                    )
                )
            }
        }

        return brandingSection
    }

    /**
     * A single row showing the bond's time zone, or the "not set" text when the time info has no
     * zone. It is called only when timeInfo itself is non-null.
     */
    private fun buildTimeAndLocationSection(): ArrayList<CommonListItem> {
        val timeAndLocationSection = arrayListOf<CommonListItem>()

        timeAndLocationSection.add(
            CommonListItem.Routing(
                title = getString(R.string.time_and_location).toTitleCase(),
                value = bondShadow.timeInfo?.timezone
                    ?: getString(R.string.not_set),
                identifier = "timeInfo",
                callback = {
                    AnalyticsHelper.logTimeAndLocationTapped()
                    viewModel?.onTimeAndLocationTapped(this)
                }
            )
        )

        return timeAndLocationSection
    }

    /**
     * True when any manageable feature key is in the manageable property set. FEATURE_LIGHT counts
     * only for devices that are not lights. For example, a LIGHT device whose only key is
     * FEATURE_LIGHT returns false, while the same key on a fan returns true. A missing device or
     * feature map gives false.
     */
    private fun hasManageFeatures(): Boolean {
        return deviceShadow?.manageableFeatures?.keys?.any {
            if (it == DeviceProperties.Keys.FEATURE_LIGHT) {
                deviceShadow?.type != DeviceType.LIGHT && it in DeviceProperties.Keys.manageableProperties
            } else {
                it in DeviceProperties.Keys.manageableProperties
            }
        } ?: false
    }

    /**
     * True only when OPEN_DOWN is among the device's manageable feature keys. Its row opens the
     * same feature-management screen as the feature settings row.
     */
    private fun hasOpenDirection(): Boolean {
        return deviceShadow?.manageableFeatures?.keys?.let {
            DeviceProperties.Keys.OPEN_DOWN in it
        } ?: false
    }

    /**
     * Returns either no sections or two: the trust-state rows and a separate hint section. Both
     * are added whenever the device reports a trust state, because the toggle and the hint are
     * added together.
     */
    private fun buildStateSection(): ArrayList<ArrayList<CommonListItem>> {
        val stateSection = arrayListOf<ArrayList<CommonListItem>>()
        val stateSectionItems = arrayListOf<CommonListItem>()
        val trustStateInfoSectionItems = arrayListOf<CommonListItem>()

        // This holds the trust state value itself. Null means the setting is not available, and
        // otherwise the value becomes the toggle's initial position.
        val isTrustStateConfigurable =
            deviceShadow?.properties?.trustState
        // A device whose state map has a "light" entry also gets the fix-tracked-state row above
        // the toggle.
        val isKeypadController = deviceShadow?.state?.get("light") != null

        if (isTrustStateConfigurable != null) {
            if (isKeypadController) {
                stateSectionItems.add(
                    CommonListItem.Routing(
                        title = getString(R.string.fix_tracked_state).toTitleCase(),
                        value = getString(R.string.fix_tracked_state_description),
                        identifier = "fixState",
                        callback = {
                            AnalyticsHelper.logFixTrackedStateTapped()
                            viewModel?.onFixStateTapped(this)
                        }
                    )
                )
            }

            stateSectionItems.add(
                CommonListItem.Toggle(
                    title = getString(R.string.trust_tracked_state),
                    description = getString(R.string.trust_tracked_state_description),
                    state = isTrustStateConfigurable,
                    listener = CommonListItem.Toggle.Listener(
                        onToggleChanged = {
                            AnalyticsHelper.logTrustTrackedStateTapped(it)
                            viewModel?.onTrustTrackedStateChanged(it, this)
                        }
                    )
                )
            )

            trustStateInfoSectionItems.add(
                CommonListItem.Hint(
                    text = getString(R.string.trust_state_hint)
                )
            )
        }

        if (stateSectionItems.isNotEmpty()) stateSection.add(stateSectionItems)
        if (trustStateInfoSectionItems.isNotEmpty()) stateSection.add(trustStateInfoSectionItems)

        return stateSection
    }

    /**
     * Builds the first advanced section. It has a subtype row for shades or any device that
     * already has a subtype, a model row for SBB bonds that report one, and a template row when
     * the device has a template.
     */
    private fun buildAdvancedSectionInitialItems(state: DeviceState): ArrayList<CommonListItem> {
        val advancedSectionInitialItems = arrayListOf<CommonListItem>()

        // Shades without a subtype still get the row with a null value, so a subtype can be
        // chosen. The choice returns through onActivityResult with SELECT_SUBTYPE.
        if (deviceShadow?.type == DeviceType.SHADES || deviceShadow?.subtype != null) {
            advancedSectionInitialItems.add(
                CommonListItem.Routing(
                    title = getString(R.string.device_subtype).toTitleCase(),
                    value = deviceShadow?.subtype?.let { getString(it.titleRes) },
                    identifier = "device_subtype",
                    callback = {
                        AnalyticsHelper.logSubtypeTapped()
                        viewModel?.onDeviceSubtypeTapped(this)
                    }
                )
            )
        }

        if (state.isSBB) {
            bondShadow.version?.model?.let { model ->
                advancedSectionInitialItems.add(
                    CommonListItem.Info(
                        title = getString(R.string.model),
                        value = model
                    )
                )
            }
        }

        deviceShadow?.template?.let { template ->
            advancedSectionInitialItems.add(
                CommonListItem.Info(
                    title = getString(R.string.template),
                    value = template
                )
            )
        }

        return advancedSectionInitialItems
    }

    /**
     * Builds bond-level settings. Network, time, region, remotes, sidekicks and power-on rows
     * appear only for a single-device SBB. The keypad conversion row is checked for every bond
     * with panel info.
     */
    private fun buildAdvancedSBBSection(state: DeviceState): ArrayList<CommonListItem> {
        val advancedSbbSection = arrayListOf<CommonListItem>()

        if (!state.isMultipleDevicesSBB) {
            advancedSbbSection.add(
                CommonListItem.Routing(
                    title = getString(R.string.network_info),
                    value = BondNetworkHelper.getWifiSSID(bondShadow),
                    identifier = "network",
                    callback = {
                        AnalyticsHelper.logNetworkInfoTapped()
                        viewModel?.onNetworkInfoTapped(this)
                    }
                )
            )

            // The time row is added only when the bond reports time info. Without it, the section
            // skips that row entirely.
            if (bondShadow.timeInfo != null) {
                advancedSbbSection.addAll(buildTimeAndLocationSection())
            }

            // The region row needs a compliance region in the bond's locale. Tapping it opens a
            // picker that starts from that region.
            bondShadow.locale?.complianceRegion?.let { region ->

                advancedSbbSection.add(
                    CommonListItem.Routing(
                        title = getString(R.string.region),
                        value = getString(region.localizedNameResource),
                        identifier = "region",
                        callback = {
                            AnalyticsHelper.logComplianceRegionTapped()
                            showComplianceRegionDialog(region)
                        }
                    )
                )
            }

            // A non-null address list shows the row even when it is empty.
            deviceShadow?.remotesInfo?.addresses?.let { addresses ->
                advancedSbbSection.add(
                    CommonListItem.Routing(
                        title = getString(R.string.manage_remotes),
                        value = getString(R.string.manage_remotes_setting_description),
                        identifier = "manageRemotes",
                        callback = {
                            AnalyticsHelper.logManageRemotesTapped()
                            viewModel?.showManageRemotes(this)
                        }
                    )
                )
            }

            // Sidekick management is appended into this same section instead of forming its own.
            buildSidekickSectionIfNeeded(advancedSbbSection)

            deviceShadow?.powerCycleState?.let {
                advancedSbbSection.add(
                    CommonListItem.Routing(
                        title = getString(R.string.power_on_state),
                        value = getString(R.string.power_on_state_description_short),
                        identifier = "powerOnBehavior",
                        callback = {
                            AnalyticsHelper.logPowerOnBehaviorTapped()
                            viewModel?.showPowerOnBehavior(this)
                        }
                    )
                )
            }
        }

        // Only an explicit false offers conversion. A null keypadMode hides the row, just as true
        // does.
        bondShadow.panel?.let { panelInfo ->
            if (panelInfo.keypadMode == false) {
                advancedSbbSection.add(
                    CommonListItem.Routing(
                        title = getString(R.string.convert_to_keypad_mode).toTitleCase(),
                        value = getString(R.string.convert_to_keypad_message),
                        identifier = "convertToKeypadMode",
                        callback = {
                            AnalyticsHelper.logConvertToKeypadModeTapped()
                            showConvertToKeypadModeDialog()
                        }
                    )
                )
            }
        }

        return advancedSbbSection
    }

    /**
     * Starts with the always-present command editing row. Preset, controller and sidekick rows
     * follow only when the device supports them.
     */
    private fun buildEditSection(): ArrayList<CommonListItem> {
        val editSection = arrayListOf<CommonListItem>()
        editSection.add(
            CommonListItem.Routing(
                title = getString(R.string.edit_commands),
                value = null,
                identifier = "editCommands",
                callback = {
                    AnalyticsHelper.logEditCommandsTapped()
                    viewModel?.showEditCommands(this)
                }
            )
        )

        deviceShadow?.let { device ->
            device.properties?.motorID?.let {
                // The preset row needs a motor ID. Its number picker dialog is not stored in
                // `dialog`, so the shared dialogs do not dismiss it.
                editSection.addAll(
                    listOf(
                        CommonListItem.Info(
                            title = getString(R.string.set_preset).toTitleCase(),
                            value = null,
                            onTapped = {
                                AnalyticsHelper.logSetPresetTapped()
                                MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                                    .setTitle(getString(R.string.set_preset))
                                    .numberPicker(
                                        layoutInflater,
                                        // Preset values from 0% to 100%
                                        Array(101) {
                                            "$it%"
                                        },
                                        null,
                                        callback = {
                                            viewModel?.onSetPresetTo(it)
                                        }
                                    )
                                    .show()
                            }
                        )
                    )
                )
            }

            // Whether the edit-controller row appears is decided entirely by
            // ControllerPropertiesHelper for this device.
            if (ControllerPropertiesHelper.hasEditableProperties(device)) {
                editSection.add(
                    CommonListItem.Routing(
                        title = getString(R.string.edit_controller).toTitleCase(),
                        value = getString(R.string.edit_controller_description),
                        identifier = "editController",
                        callback = {
                            AnalyticsHelper.logEditControllerTapped()
                            viewModel?.showEditController(this)
                        }
                    )
                )
            }
        }

        buildSidekickSectionIfNeeded(editSection)

        return editSection
    }

    /**
     * Collects shade-only rows, each with its own condition: calibration when a course time is
     * set, the slider when the device supports the set-position-mode action, limits, open
     * direction, and reverse direction when the motor-direction action is supported.
     */
    private fun buildAdvancedShadesSection(): ArrayList<CommonListItem> {
        val advancedShadesSettings = arrayListOf<CommonListItem>()

        if (deviceShadow?.properties?.courseTime != null) {
            advancedShadesSettings.addAll(
                listOf(
                    CommonListItem.Info(
                        title = getString(R.string.calibrate_your_device).toTitleCase(),
                        value = null,
                        onTapped = {
                            AnalyticsHelper.logCalibrateShadesTapped()
                            viewModel?.showCalibrateShades(this)
                        }
                    )
                )
            )
        }

        if (deviceShadow?.actions?.contains(DeviceActionType.SET_POSITION_MODE.value) == true) {
            advancedShadesSettings.addAll(
                listOf(
                    CommonListItem.Info(
                        title = getString(R.string.enable_slider),
                        value = null,
                        onTapped = {
                            AnalyticsHelper.logEnableShadeSliderTapped()
                            viewModel?.showEnableShadeSlider(this)
                        }
                    )
                )
            )
        }

        if (deviceShadow?.canSetDigitalLimits == true) {
            advancedShadesSettings.add(
                CommonListItem.Info(
                    title = getString(R.string.adjust_shade_limits),
                    value = null,
                    onTapped = {
                        AnalyticsHelper.logAdjustShadeLimitsTapped()
                        viewModel?.onAdjustShadeLimitsTapped(this)
                    }
                )
            )
        }

        if (hasOpenDirection()) {
            advancedShadesSettings.addAll(
                listOf(
                    CommonListItem.Info(
                        title = getString(R.string.manage_open_direction),
                        value = null,
                        onTapped = {
                            AnalyticsHelper.logManageOpenDirectionTapped()
                            viewModel?.showManageFeatures(this)
                        }
                    )
                )
            )
        }

        // Reversing direction asks for confirmation first. The dialog is stored in baseDialog
        // rather than `dialog`, so the shared dialogs here do not dismiss it.
        if (deviceShadow?.actions?.contains(DeviceActionType.MOTOR_DIRECTION.value) == true) {
            advancedShadesSettings.addAll(
                listOf(
                    CommonListItem.Info(
                        title = getString(R.string.reverse_direction),
                        value = null,
                        onTapped = {
                            AnalyticsHelper.logReverseDirectionTapped()
                            this.baseDialog =
                                MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                                .setTitle(R.string.reverse_direction_title)
                                .setMessage(R.string.reverse_direction_message)
                                .setNegativeButton(R.string.confirm) { _, _ ->
                                    AnalyticsHelper.logReverseDirectionConfirmationTapped()
                                    viewModel?.onReverseDirectionTapped()
                                }
                                .setNeutralButton(R.string.cancel, null)
                                .show()
                        }
                    )
                )
            )
        }

        return advancedShadesSettings
    }

    /**
     * Appends a sidekick row to the given list in place, and only when the device supports
     * sidekicks. The secondary value is the sidekick count as text, for example "3" for three
     * addresses. An empty or missing list gives no secondary value at all, rather than "0".
     */
    private fun buildSidekickSectionIfNeeded(firstSection: ArrayList<CommonListItem>) {
        deviceShadow?.takeIf {
            it.supportsSidekicks
        }?.let { currentDevice ->
            firstSection.add(
                CommonListItem.Routing(
                    title = getString(R.string.manage_sidekicks),
                    value = getString(R.string.manage_sidekicks_device_setting_description),
                    identifier = "manageSidekicks",
                    secondaryValue = currentDevice.remotesInfo
                        ?.sidekickAddresses
                        ?.takeIf { it.isNotEmpty() }
                        ?.size
                        ?.toString(),
                    callback = {
                        AnalyticsHelper.logManageRemotesTapped()
                        viewModel?.showManageSidekicks(this)
                    }
                )
            )
        }
    }

    /**
     * Adds up to three independent rows from the pairing flags. The toggle row sends
     * togglePairMode. The pair and unpair rows ask the device for its mode at tap time and fall
     * back to PAIR or UNPAIR when it has none.
     */
    private fun buildPairSection(): ArrayList<CommonListItem> {
        val pairSection = arrayListOf<CommonListItem>()
        if (isTogglePairVisible) {
            pairSection.add(
                CommonListItem.Info(
                    title = getString(R.string.pair_unpair_device).toTitleCase(),
                    value = null,
                    onTapped = {
                        AnalyticsHelper.logPairUnpairDeviceTapped()
                        viewModel?.pairUnpairDeviceTapped(this, togglePairMode)
                    }
                )
            )
        }

        if (isPairVisible) {
            pairSection.add(
                CommonListItem.Info(
                    title = getString(R.string.pair_device).toTitleCase(),
                    value = null,
                    onTapped = {
                        AnalyticsHelper.logPairDeviceTapped()
                        val pairMode = deviceShadow?.getPairMode() ?: PairingMode.PAIR
                        viewModel?.pairUnpairDeviceTapped(this, pairMode)
                    }
                )
            )
        }

        if (isUnpairVisible) {
            pairSection.add(
                CommonListItem.Info(
                    title = getString(R.string.unpair_device).toTitleCase(),
                    value = null,
                    onTapped = {
                        AnalyticsHelper.logUnpairDeviceTapped()
                        val unpairMode = deviceShadow?.getUnpairMode() ?: PairingMode.UNPAIR
                        viewModel?.pairUnpairDeviceTapped(this, unpairMode)
                    }
                )
            )
        }

        return pairSection
    }

    /**
     * Lists the bond's available regions, or the default set when the locale gives none. Choosing
     * the current region does nothing, and choosing another one asks for confirmation before the
     * view model is told.
     */
    private fun showComplianceRegionDialog(previousRegion: ComplianceRegion) {
        val availableRegions = bondShadow.locale?.availableComplianceRegions
            ?: ComplianceRegion.DEFAULT_AVAILABLE_REGIONS

        // The labels are mapped from the same list the tap reads by position, so position n always
        // refers to availableRegions[n].
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setItems(
                availableRegions.map { getString(it.localizedNameResource) }.toTypedArray()
            ) { _, position ->
                val region = availableRegions[position]
                AnalyticsHelper.logComplianceRegionSelected(region.value)
                if (previousRegion != region) {
                    showComplianceRegionChangeConfirmationDialog(region)
                }
            }
            .show()
    }

    /**
     * The change reaches the view model only through the positive button. Cancel just logs the
     * tap.
     */
    private fun showComplianceRegionChangeConfirmationDialog(region: ComplianceRegion) {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.confirm_region_change)
            .setMessage(R.string.confirm_region_change_message)
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .setPositiveButton(R.string.change_region) { _, _ ->
                AnalyticsHelper.logComplianceRegionChangeConfirmTapped()
                viewModel?.onRegionSelected(region, this)
            }
            .show()
    }

    /**
     * Asks before converting the panel to keypad mode. Only the "yes" button calls the view model,
     * and cancel simply closes.
     */
    private fun showConvertToKeypadModeDialog() {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.keypad_mode)
            .setMessage(R.string.keypad_mode_change_message)
            .setNegativeButton(R.string.yes_im_sure) { _, _ ->
                AnalyticsHelper.logYesImSureTapped()
                viewModel?.onConvertToKeypadModeSelected(this)
            }
            .setNeutralButton(R.string.cancel, null)
            .show()
    }
}
