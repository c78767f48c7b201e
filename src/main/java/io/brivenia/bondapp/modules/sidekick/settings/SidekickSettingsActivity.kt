/*
 * Runs the settings screen for one sidekick device. The device id and type arrive in the launching
 * intent: the id goes to the view model, and the type picks titles, dialog text and which rows
 * appear. Each state from the view model rebuilds the whole sectioned list. Taps on rows and
 * dialog buttons log an analytics event and then call the view model. onCreate must set the view
 * model and the type before setupView and registerObservers run. The returningFromResult flag
 * links onActivityResult to the onResume that follows it.
 */
package io.brivenia.bondapp.modules.sidekick.settings

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableNestedButtonBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsAdapter
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsItem
import io.brivenia.bondapp.modules.sidekick.logRemoveSidekickCancelled
import io.brivenia.bondapp.modules.sidekick.logRemoveSidekickConfirmed
import io.brivenia.bondapp.modules.sidekick.logRemoveSidekickTapped
import io.brivenia.bondapp.modules.sidekick.logSidekickIDCopyTapped
import io.brivenia.bondapp.modules.sidekick.logSidekickSwitchModeTapped
import io.brivenia.bondapp.modules.sidekick.logSidekickUserManualTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.changeTextColor
import io.brivenia.bondapp.shared.extensions.copyToClipboard
import io.brivenia.bondapp.shared.extensions.batteryIcon
import io.brivenia.bondapp.shared.extensions.batteryLevelString
import io.brivenia.bondapp.shared.extensions.signalLevelString
import io.brivenia.bondapp.shared.extensions.signalLevelIcon
import io.brivenia.bondapp.shared.extensions.modeString
import io.brivenia.bondapp.shared.extensions.requiresInAppFccDisclosure
import io.brivenia.bondapp.shared.extensions.localizedNameResource
import io.brivenia.bondapp.shared.extensions.DEFAULT_AVAILABLE_REGIONS
import io.brivenia.bondapp.shared.extensions.statusRes
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.isMate
import io.brivenia.bondapp.shared.extensions.isWeatherSensor
import io.brivenia.bondapp.shared.extensions.canUpdateFirmware
import io.brivenia.bondapp.shared.extensions.shouldShowMode
import io.brivenia.bondapp.shared.extensions.hasUserManual
import io.brivenia.bondapp.shared.extensions.settingsRemoveButtonText
import io.brivenia.bondapp.shared.extensions.settingsScreenTitle
import io.brivenia.bondapp.shared.extensions.settingsNameDialogMessage
import io.brivenia.bondapp.shared.extensions.settingsNameDialogTitle
import io.brivenia.bondapp.shared.extensions.settingsRemoveConfirmationTitle
import io.brivenia.bondapp.shared.extensions.settingsRemoveConfirmationMessage
import io.brivenia.bondapp.shared.extensions.settingsCopyToClipboardMessage
import io.brivenia.bondapp.shared.extensions.settingsManualText
import io.brivenia.bondapp.shared.extensions.getStatusTitleRes
import io.brivenia.bondapp.shared.extensions.statusMessageRes
import io.brivenia.bondapp.shared.extensions.onlineStatus
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondapp.shared.views.SectionMessageBanner
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.WeatherSensor
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.SidekickType
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class SidekickSettingsActivity : BaseActivity(Screens.SIDEKICK_SETTINGS) {

    /**
     * Created on first use by setContentView in onCreate. It is only read on the main thread, so
     * the lazy needs no locking.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableNestedButtonBinding.inflate(layoutInflater)
    }

    /**
     * Built the first time a Mate is not online during a rebuild, then the same banner object is
     * reused by every later rebuild.
     */
    private val bluetoothBanner by lazy {
        SectionMessageBanner.buildBluetoothDisabledBanner(this)
    }

    /**
     * Its sectionedItems list is replaced as a whole by reloadList, and updateBrightnessItemValue
     * edits it in place.
     */
    private val adapter: SettingsAdapter = SettingsAdapter()
    /**
     * The pending weather sensor disclaimer timer, kept so the next showItems call can take it out
     * of compositeDisposable before starting a new one.
     */
    private var disposable: Disposable? = null
    /**
     * Holds the name dialog or the remove dialog, so whichever is open is dismissed before the
     * other is shown. The switch mode and region dialogs are not stored here.
     */
    private var dialog: AlertDialog? = null
    private var permissionHelper: NativePermissionHelper? = null
    private var viewModel: SidekickSettingsViewModel? = null
    /**
     * Stays KEYSTREAM only until onCreate parses the intent extra.
     */
    private var sidekickType: SidekickType = SidekickType.KEYSTREAM
    /**
     * Set when the location picker returns, so the next onResume skips the view model's resume
     * handling.
     */
    private var returningFromResult = false

    companion object {
        /**
         * A null type is stored as KEYSTREAM's string value. onCreate reads it back with
         * SidekickType.from and falls back to KEYSTREAM if the extra is missing or cannot be
         * parsed.
         */
        fun buildIntent(context: Context, sidekickID: String, sidekickType: SidekickType?) =
            Intent(context, SidekickSettingsActivity::class.java).apply {
                putExtra("sidekick_id", sidekickID)
                putExtra("sidekick_type", (sidekickType ?: SidekickType.KEYSTREAM).value)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model is scoped to this activity. The same instance is kept both as the base
        // class's baseViewModel and as the typed field below.
        val model = ViewModelProvider(this)[SidekickSettingsViewModel::class.java]
        baseViewModel = model
        viewModel = model
        // Runs before the observers are registered, so the view model has its intent data before
        // any state is observed.
        viewModel?.setupWithIntent(intent)
        sidekickType = intent.getStringExtra("sidekick_type")
            ?.let { SidekickType.from(it) }
            ?: SidekickType.KEYSTREAM
        // Must come after sidekickType is set, because the title and the weather sensor check in
        // showItems both read it.
        setupView()
        registerObservers()
        // Created after the observers, but it is still set before onResume, the first place that
        // uses it.
        permissionHelper = NativePermissionHelper(this)
    }

    override fun onDestroy() {
        // Releases the helper's hold on this activity before the base class tears down.
        BluetoothHelper.clear(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.delete_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The title of the delete item depends on the device type, and the item is drawn red.
        menu?.findItem(R.id.delete)?.let { menuItem ->
            menuItem.title = getString(sidekickType.settingsRemoveButtonText)
            menuItem.changeTextColor(Color.RED)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Tapping delete only opens the confirmation dialog. Removal happens when the dialog's
        // Remove button is pressed.
        if (item.itemId == R.id.delete) {
            AnalyticsHelper.logRemoveSidekickTapped(sidekickType)
            showRemoveConfirmationDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Android delivers onActivityResult before onResume. After a location has been picked,
        // this resume skips the view model. The flag is cleared on every resume, so only one
        // resume is ever skipped.
        if (returningFromResult.not()) {
            viewModel?.onResume(activity = this, permissionHelper = permissionHelper)
        }
        returningFromResult = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A delete done in the child screen is passed on to this screen's caller, and this screen
        // closes.
        if (requestCode == RequestCodes.MULTIWAY && resultCode == ResultCodes.SIDEKICK_DELETED) {
            setResult(ResultCodes.SIDEKICK_DELETED)
            finish()
        }
        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED) {
            // The flag is set before the null checks below, so the next resume is skipped even if
            // no location string came back.
            returningFromResult = true
            data ?: return
            val settings = data.getStringExtra("selected_location") ?: return
            viewModel?.onLocationChosen(settings)
        }
        // Every result, including ones already handled above, is also handed to the Bluetooth
        // helper.
        BluetoothHelper.onActivityResult(this, requestCode, resultCode)
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.sidekickDataLiveData?.observe(this) { state ->
            reloadList(state)
            // Weather sensors never show the refresh spinner. For any other state, including one
            // with no shadow, the spinner follows state.syncing. For example, a weather sensor
            // with syncing true gives false, and a Mate with syncing true gives true.
            binding.swipeRefreshLayout.isRefreshing = when (state.sidekickShadow?.isWeatherSensor()) {
                true -> false // weather sensor -> always false
                else -> state.syncing // otherwise depend on sync state
            }
        }
        // The view model sends the current name, and it becomes the dialog's prefilled text.
        viewModel?.showNameDialogWithNameLiveData?.observe(this) { name ->
            showNameDialog(name)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(sidekickType.settingsScreenTitle)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(animate = false)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.swipeRefreshLayout.isEnabled = true
        // A pull to refresh only asks the view model to refresh. The spinner is later switched off
        // by the next state in registerObservers.
        binding.swipeRefreshLayout.setOnRefreshListener {
            viewModel?.onRefreshTriggered()
        }
        // Shows the list before any data arrives and, for weather sensors, starts the disclaimer
        // timer.
        showItems()
        // The extra true argument is passed only here, on the first layout. After each list
        // rebuild the call is made without it.
        adjustScrollableViewHeight(binding.appBar, binding.scrollView, true)
    }

    private fun showNameDialog(sidekickName: String) {
        // Closes any open name or remove dialog, so at most one of the two is on screen.
        dialog?.dismiss()
        val dialogBuilder =
            MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).inputField(
                messageRes = sidekickType.settingsNameDialogMessage,
                defaultText = sidekickName,
                hint = getString(R.string.name),
                positiveCallback = { input ->
                    input?.trim()?.toString()?.takeIf { it.isNotBlank() }?.let { newName ->
                        AnalyticsHelper.logOKTapped()
                        // The text has been trimmed, and blank input never gets here. For example,
                        // "  Porch " arrives as "Porch", while "   " is dropped without calling
                        // the view model.
                        viewModel?.onNameEntered(newName)
                    }
                },
                neutralCallback = {
                    AnalyticsHelper.logCancelTapped()
                }
            ).setTitle(sidekickType.settingsNameDialogTitle)
        // The dialog is kept so a later dialog can dismiss it.
        dialog = dialogBuilder.show()
    }

    private fun showRemoveConfirmationDialog() {
        // Remove is the negative button and Cancel the neutral one. Only Remove calls the view
        // model, and Cancel just logs.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(sidekickType.settingsRemoveConfirmationTitle)
            .setMessage(sidekickType.settingsRemoveConfirmationMessage)
            .setNegativeButton(R.string.remove) { _, _ ->
                AnalyticsHelper.logRemoveSidekickConfirmed(sidekickType)
                viewModel?.removeSidekick(activity = this)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logRemoveSidekickCancelled(sidekickType)
            }
            .show()
    }

    /**
     * Builds the sections in a fixed order: status, device, brightness, info, mode, switch mode,
     * manual, time, FCC. Each section is one inner list, and most are only added when their
     * condition holds.
     */
    private fun reloadList(state: SidekickState) {
        val sectionedItems = mutableListOf<List<CommonListItem>>()
        // A state with no shadow leaves the current list and the visibility untouched.
        val shadow = state.sidekickShadow ?: return
        // Whether to wrap the shadow as a weather sensor is decided by the type from the intent,
        // not by the shadow's own type.
        val weatherSensor = when (sidekickType == SidekickType.WEATHER_SENSOR) {
            true -> WeatherSensor(shadow)
            false -> null
        }
        showItems()
        val statusSectionItems = arrayListOf<CommonListItem>().apply {
            // The Bluetooth banner appears only for a Mate whose status is anything other than
            // ONLINE.
            if (shadow.isMate() && shadow.onlineStatus != OnlineStatus.ONLINE) {
                add(CommonListItem.GenericItem(id = "bluetooth_banner", content = bluetoothBanner))
            }
            // A weather sensor's status text comes from the wrapper. If the intent type was not
            // WEATHER_SENSOR, the wrapper is null and the subtitle, value and status are null too.
            if (shadow.isWeatherSensor()) {
                add(
                    CommonListItem.ConnectionStatus(
                        title = getString(R.string.status),
                        subtitle = weatherSensor?.getStatusTitleRes(state.syncing)?.let { getString(it) },
                        value = weatherSensor?.statusMessageRes?.let { getString(it) },
                        onlineStatus = weatherSensor?.onlineStatus,
                        isLoading = state.syncing
                    )
                )
            } else if (shadow.type == SidekickType.MATE) {
                // If the online status has no status string, the row reads "syncing".
                val status = shadow.onlineStatus.statusRes ?: R.string.syncing
                add(
                    CommonListItem.ConnectionStatus(
                        title = getString(R.string.status),
                        subtitle = getString(status),
                        onlineStatus = shadow.onlineStatus,
                        isLoading = state.syncing
                    )
                )
            }
            // The battery row is shown only when an icon resolves for the battery state.
            shadow.batteryIcon?.let {
                add(
                    CommonListItem.Info(
                        title = getString(R.string.battery_level),
                        value = shadow.batteryLevelString(this@SidekickSettingsActivity),
                        valueIconSource = ImageSource.DrawableResource(it)
                    )
                )
            }
            // The signal row is shown only when the shadow reports a signal value.
            shadow.signal?.let {
                add(
                    CommonListItem.Info(
                        title = getString(R.string.signal_level),
                        value = getString(shadow.signalLevelString),
                        valueIconSource = ImageSource.DrawableResource(shadow.signalLevelIcon)
                    )
                )
            }
        }
        // An empty status section is left out, so no blank section header appears.
        if (statusSectionItems.isNotEmpty()) {
            sectionedItems.add(statusSectionItems)
        }
        // Finds the bridge entry whose bondID equals the sidekick's own id.
        val bondShadow = shadow.bondShadows.firstOrNull { it.bondID == shadow.id }
        // Counts as a Mate only when there is also a matching bridge entry. This flag gates
        // identify, brightness, time and location, and the firmware row.
        val isMate = shadow.isMate() && bondShadow != null
        val deviceSectionItems = arrayListOf<CommonListItem>().apply {
            // Name and location are always shown. A missing name falls back to the device id, and
            // a missing location shows "not set".
            addAll(
                elements = arrayOf(
                    CommonListItem.Routing(
                        title = getString(R.string.name),
                        value = shadow.name ?: shadow.id,
                        identifier = "sidekick_name",
                        callback = {
                            AnalyticsHelper.logNameTapped()
                            viewModel?.onNameFieldClicked()
                        }
                    ),
                    CommonListItem.Routing(
                        title = getString(R.string.location),
                        value = shadow.location
                            ?: getString(R.string.not_set),
                        identifier = "sidekick_location",
                        callback = {
                            AnalyticsHelper.logLocationTapped()
                            viewModel?.onLocationFieldClicked(activity = this@SidekickSettingsActivity)
                        }
                    )
                )
            )
            // The region row is shown only when the matching bridge's locale reports a compliance
            // region. The picker then lists that locale's available regions.
            bondShadow?.locale?.complianceRegion?.let { region ->
                add(
                    CommonListItem.Routing(
                        title = getString(R.string.region),
                        value = getString(region.localizedNameResource),
                        identifier = "region",
                        callback = {
                            AnalyticsHelper.logComplianceRegionTapped()
                            showComplianceRegionDialog(
                                region,
                                bondShadow.locale?.availableComplianceRegions
                            )
                        }
                    )
                )
            }
            // Needs both a confirmed Mate and a bridge that says it supports identify.
            if (isMate && bondShadow?.supportsIdentify == true) {
                add(
                    CommonListItem.Button(
                        title = getString(R.string.identify_this_mate),
                        style = R.style.TransparentButton,
                        callback = {
                            AnalyticsHelper.logIdentifyMateTapped()
                            viewModel?.onIdentifyMateClicked()
                        }
                    )
                )
            }
        }
        // The device section is always added, even when only the name and location rows are in it.
        sectionedItems.add(deviceSectionItems)
        if (isMate) {
            // A null brightness means auto brightness, so the toggle is on.
            val isAutoBrightness = shadow.brightness == null
            arrayListOf<CommonListItem>().apply {
                add(
                    CommonListItem.Toggle(
                        title = getString(R.string.auto_brightness), description = null,
                        state = isAutoBrightness,
                        listener = CommonListItem.Toggle.Listener(
                            onToggleChanged = { isChecked ->
                                AnalyticsHelper.logAutoBrightnessTapped(
                                    isChecked
                                )
                                viewModel?.setMateBrightness(auto = isChecked)
                            }
                        )
                    )
                )
                // The slider appears only when brightness is set by hand. Its range is 1 to 100.
                // When moved, it writes the new value into the list item first and then sends it
                // to the view model.
                if (isAutoBrightness.not()) {
                    add(
                        SettingsItem.Brightness(
                            value = shadow.brightness,
                            lowBrightnessRes = R.drawable.ic_low_brightness_mate,
                            highBrightnessRes = R.drawable.ic_high_brightness_mate,
                            minValue = 1,
                            maxValue = 100,
                            listener = SettingsItem.Brightness.Listener(
                                onValueChanged = { value ->
                                    AnalyticsHelper.logBrightnessTapped(value)
                                    updateBrightnessItemValue(updatedValue = value)
                                    viewModel?.setMateBrightness(value = value)
                                }
                            )
                        )
                    )
                }
                // The brightness section holds the toggle and, in manual mode, the slider.
                sectionedItems.add(this)
            }
        }
        arrayListOf<CommonListItem>().apply {
            // Only shown through the weather sensor wrapper. It uses the first bridge entry, and
            // tapping the row copies that id.
            weatherSensor?.sidekickShadow?.bondShadows?.firstOrNull()?.bondID?.let { bondID ->
                add(
                    CommonListItem.Info(
                        title = getString(R.string.bridge_id),
                        value = bondID,
                        onTapped = {
                            AnalyticsHelper.logBondIDCopyTapped()
                            copyToClipboard(label = "Bond ID", text = bondID)
                            val bridgeIdCopiedMessage =
                                getString(R.string.bond_id_copied_to_clipboard)
                            showMessageInSnackbar(bridgeIdCopiedMessage)
                        }
                    )
                )
            }
            add(
                CommonListItem.Info(
                    title = getString(R.string.model),
                    value = shadow.model ?: getString(R.string.unknown)
                )
            )
            // The serial row shows the device id, and tapping it copies the id and confirms with a
            // snackbar.
            add(
                CommonListItem.Info(
                    title = getString(R.string.serial),
                    value = shadow.id,
                    onTapped = {
                        AnalyticsHelper.logSidekickIDCopyTapped()
                        copyToClipboard(label = "Sidekick ID", text = shadow.id)
                        val sidekickIdCopiedMessage =
                            getString(sidekickType.settingsCopyToClipboardMessage)
                        showMessageInSnackbar(sidekickIdCopiedMessage)
                    }
                )
            )
            // Hides the firmware row only for a Mate with no matching bridge entry. A non-Mate, or
            // a Mate with a matching bridge entry, shows it.
            if (shadow.isMate().not() || isMate) {
                add(
                    when (shadow.canUpdateFirmware) {
                        // An updatable device shows the version from the view model state, an
                        // upgrade badge, and a tap that opens the firmware flow.
                        true -> CommonListItem.Routing(
                            title = getString(R.string.firmware_version),
                            value = state.firmwareVersion ?: getString(R.string.unknown),
                            identifier = "firmware_version",
                            badgeStyle = BadgeStyle.Companion.fromUpgradeStatus(state.upgradableStatus),
                            callback = {
                                AnalyticsHelper.logFirmwareVersionTapped()
                                viewModel?.onFirmwareVersionTapped(activity = this@SidekickSettingsActivity)
                            }
                        )

                        // A device that cannot be updated shows the shadow's own version and has
                        // no tap action.
                        false -> CommonListItem.Info(
                            title = getString(R.string.firmware_version),
                            value = shadow.firmwareVersion ?: getString(R.string.unknown)
                        )
                    }
                )
            }
            // The info section always has at least the model and serial rows.
            sectionedItems.add(this)
        }
        // A one-row section showing the device mode, added only when the shadow says to show it.
        if (shadow.shouldShowMode) {
            arrayListOf<CommonListItem>().apply {
                add(
                    CommonListItem.Info(
                        title = getString(R.string.mode),
                        value = shadow.modeString(this@SidekickSettingsActivity)
                    )
                )
                sectionedItems.add(this)
            }
        }
        // Only offered while the device is in keypad mode. The tap asks for confirmation before
        // anything changes.
        if (shadow.isDeviceInKeypadMode) {
            arrayListOf<CommonListItem>().apply {
                add(
                    CommonListItem.Routing(
                        title = getString(R.string.change_back_to_wired_switch_mode),
                        value = getString(R.string.change_back_to_switch_message),
                        identifier = "switch_mode",
                        callback = {
                            AnalyticsHelper.logSidekickSwitchModeTapped()
                            showConvertToSwitchModeDialog()
                        }
                    )
                )
                sectionedItems.add(this)
            }
        }
        // The manual row's text depends on the device type, and tapping it lets the view model
        // open the manual.
        if (shadow.hasUserManual) {
            arrayListOf<CommonListItem>().apply {
                add(
                    CommonListItem.Routing(
                        title = getString(sidekickType.settingsManualText), value = null,
                        identifier = "user_manual",
                        callback = {
                            AnalyticsHelper.logSidekickUserManualTapped()
                            viewModel?.onUserManualClicked(activity = this@SidekickSettingsActivity)
                        }
                    )
                )
                sectionedItems.add(this)
            }
        }
        // This section is added for every confirmed Mate. When timeInfo is null, it is added with
        // no rows in it.
        if (isMate) {
            arrayListOf<CommonListItem>().apply {
                bondShadow?.timeInfo?.let {
                    add(
                        CommonListItem.Routing(
                            title = getString(R.string.time_and_location),
                            value = it.timezone
                                ?: getString(R.string.not_set),
                            identifier = "timeInfo",
                            callback = {
                                AnalyticsHelper.logTimeAndLocationTapped()
                                viewModel?.onTimeAndLocationTapped(
                                    context = this@SidekickSettingsActivity
                                )
                            }
                        )
                    )
                }
                sectionedItems.add(this)
            }
        }
        // The FCC row appears only when the device id maps to a BondType that needs the in-app
        // disclosure.
        BondType.fromSerial(shadow.id)?.let { bondSerial ->
            if (bondSerial.requiresInAppFccDisclosure) {
                arrayListOf<CommonListItem>().apply {
                    add(
                        CommonListItem.Info(
                            title = getString(R.string.fcc_compliance), value = null,
                            onTapped = {
                                AnalyticsHelper.logFccComplianceTapped()
                                viewModel?.showFccComplianceScreen(context = this@SidekickSettingsActivity)
                            }
                        )
                    )
                    sectionedItems.add(this)
                }
            }
        }
        // Replaces the adapter's whole list with the freshly built sections.
        adapter.sectionedItems = sectionedItems
        // Recomputed because the content height may have changed with the new sections.
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
    }

    /**
     * Writes the slider's new value into the first Brightness item in the current sections. The
     * adapter's data then matches the value just sent, without rebuilding the list.
     */
    private fun updateBrightnessItemValue(updatedValue: Int) {
        adapter.sectionedItems
            .flatten()
            .filterIsInstance<SettingsItem.Brightness>()
            .firstOrNull()
            ?.let {
                it.value = updatedValue
            }
    }

    /**
     * Called from setup and from every reload. It shows the list, hides the empty state, and for
     * weather sensors shows the disclaimer after a 300 ms timer.
     */
    private fun showItems() {
        binding.recyclerView.isVisible = true
        // show the weather sensor disclaimer after a short delay
        if (sidekickType == SidekickType.WEATHER_SENSOR) {
            // CompositeDisposable.remove also disposes the old timer. If three states arrive
            // quickly, only the last timer is still running.
            disposable?.let { compositeDisposable.remove(it) }
            val newDisposable = Observable.timer(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    // doAfterTerminate runs after either completion or an error, so the disclaimer
                    // is shown in both cases.
                    binding.disclaimerTextView.text =
                        getString(R.string.weather_sensor_disclaimer)
                    binding.disclaimerTextView.visible()
                }
                .subscribe(
                    { /* no op */ },
                    {
                        // A timer error is reported. The disclaimer still appears through
                        // doAfterTerminate.
                        BondLogger.reportError(Throwable("Error in timer delay for bottom button"))
                    }
                )
            // The new timer is registered in compositeDisposable and also kept in the field, so
            // the next call can find and remove it.
            disposable = newDisposable
                .also { disposable ->
                    compositeDisposable.add(disposable)
                }
        }
        // The empty state is hidden every time the list is shown.
        binding.emptyStateLayout.isVisible = false
    }

    /**
     * Not stored in the dialog field. Cancel has no listener, so it only closes the dialog.
     */
    private fun showConvertToSwitchModeDialog() {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.wired_switch_mode)
            .setMessage(R.string.wired_switch_mode_change_message)
            .setNegativeButton(R.string.yes_im_sure) { _, _ ->
                AnalyticsHelper.logYesImSureTapped()
                viewModel?.onConvertToSwitchModeSelected(activity = this)
            }
            .setNeutralButton(R.string.cancel, null)
            .show()
    }

    private fun showComplianceRegionDialog(
        previousRegion: ComplianceRegion,
        availableRegions: List<ComplianceRegion>?
    ) {
        // When the bridge lists no regions, the default region list is offered instead.
        val regions = availableRegions ?: ComplianceRegion.DEFAULT_AVAILABLE_REGIONS
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setItems(regions.map { getString(it.localizedNameResource) }.toTypedArray()) { _, index ->
                val region = regions[index]
                AnalyticsHelper.logComplianceRegionSelected(region.value)
                // Picking the region already in use only logs the choice. A different region needs
                // confirmation first.
                if (previousRegion != region) {
                    showComplianceRegionChangeConfirmationDialog(region)
                }
            }
            .show()
    }

    private fun showComplianceRegionChangeConfirmationDialog(region: ComplianceRegion) {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.confirm_region_change)
            .setMessage(R.string.confirm_region_change_message)
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .setPositiveButton(R.string.change_region) { _, _ ->
                AnalyticsHelper.logComplianceRegionChangeConfirmTapped()
                // Only a confirmed change reaches the view model.
                viewModel?.onRegionSelected(region)
            }
            .show()
    }
}
