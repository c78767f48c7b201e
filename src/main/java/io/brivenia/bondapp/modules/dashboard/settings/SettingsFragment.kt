/*
 * Builds and shows the settings list on a dashboard tab as titled sections of routing rows,
 * toggles and hints. Each row records an analytics event and then asks the SettingsViewModel to
 * act. Any change to the firmware channel or to either badge rebuilds the whole list through
 * loadListItems. The fragment watches two LiveData streams: one opens a single-choice dialog of
 * available firmware channels, and the other feeds the chosen channel back so the list shows its
 * localized name. The listener set by newInstance is kept until onCreate creates the view model,
 * and is then handed to it.
 */
package io.brivenia.bondapp.modules.dashboard.settings

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.SettingsFragmentBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.dashboard.DashboardFragment
import io.brivenia.bondapp.modules.dashboard.DashboardListener
import io.brivenia.bondapp.modules.dashboard.FragmentID
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.localizedNameRes
import io.brivenia.bondapp.shared.extensions.setLightStatusBar
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.FeatureFlagsHelper
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import brivenia.io.bondcommons.enums.FirmwareChannel
import brivenia.io.bondsdk.BondSDK

/**
 * Dashboard screen listing the app's settings.
 */
class SettingsFragment : DashboardFragment(
    layoutResID = R.layout.settings_fragment,
    fragmentID = FragmentID.SETTINGS,
    screen = Screens.SETTINGS
) {
    /**
     * Holds the view binding only between onViewCreated and onDestroyView, so every use goes
     * through a safe call.
     */
    private var binding: SettingsFragmentBinding? = null
    private var viewModel: SettingsViewModel? = null
    /**
     * The adapter is created once per fragment instance and reattached to each new RecyclerView,
     * so sections already loaded stay with it when the view is recreated.
     */
    private val adapter = CommonListAdapter()
    /**
     * The view model does not exist yet when newInstance sets this, so the setter's forward does
     * nothing then, and onCreate forwards the stored value a second time.
     */
    var dashboardListener: DashboardListener? = null
        set(value) {
            field = value
            viewModel?.dashboardListener = value
        }
    /**
     * Written only by the firmwareChannelLiveData observer. While it is null, the firmware channel
     * row and its hint are left out of the list.
     */
    private var firmwareChannel: FirmwareChannel? = null
        set(value) {
            field = value
            loadListItems()
        }
    /**
     * Each write rebuilds all sections, so the new badge appears on the manage integrations row
     * straight away.
     */
    var integrationsBadge: BadgeStyle? = null
        set(value) {
            field = value
            loadListItems()
        }
    /**
     * The badge only shows when BondHelper.hasBatteryInfo is true, because the battery status row
     * is built only then.
     */
    var batteryStatusBadge: BadgeStyle? = null
        set(value) {
            field = value
            loadListItems()
        }

    override fun onAddTapped() {
        // do nothing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is scoped to this fragment, so the same view model survives configuration
        // changes. It is also stored as baseViewModel for the DashboardFragment base class.
        val vm = ViewModelProvider(this)[SettingsViewModel::class.java]
        baseViewModel = vm
        viewModel = vm
        viewModel?.dashboardListener = dashboardListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The binding must exist before setupView and registerObservers run, because both read it.
        binding = SettingsFragmentBinding.bind(view)
        setupView()
        registerObservers()
    }

    override fun onDestroyView() {
        // The binding is cleared before super so the fragment holds no reference to the destroyed
        // view hierarchy.
        binding = null
        super.onDestroyView()
    }

    override fun onFragmentActive() {
        activity?.setLightStatusBar(true)
        // Rebuilds the list each time the tab becomes active, so flag and account checks in
        // loadListItems are read again.
        loadListItems()
    }

    override fun onFragmentHidden() {
        // do nothing
    }

    private fun setupView() {
        // Returns early if no view is bound, although after this check each access still uses a
        // safe call.
        binding ?: return

        binding?.appVersionTextView?.text = getString(
            R.string.app_version,
            "2.65.0-master1"
        )

        // The decoration is added once per view creation. A fresh RecyclerView comes with each
        // view, so decorations do not pile up.
        binding?.recyclerView?.addItemDecoration(
            CommonItemDecoration(
                context = requireContext()
            )
        )

        binding?.recyclerView?.adapter = adapter
    }

    private fun loadListItems() {
        // Each inner list is one section. There are always at least three (account, integrations,
        // help), plus a business section when its flag is on.
        val items = mutableListOf<ArrayList<CommonListItem>>()

        items.add(
            arrayListOf(
                CommonListItem.Routing(
                    title = getString(R.string.account_info),
                    value = null,
                    identifier = "accountInfo",
                    callback = {
                        AnalyticsHelper.logAccountInfoTapped()
                        viewModel?.showAccountInfo(requireContext())
                    }
                ),
                CommonListItem.Routing(
                    title = getString(R.string.usage_history),
                    value = null,
                    identifier = "usageHistory",
                    callback = {
                        AnalyticsHelper.logUsageHistoryTapped()
                        viewModel?.showUsageHistory(requireContext())
                    }
                )
            ))

        // Manage integrations is always the first row. For example, with battery info, schedules
        // not on the dashboard, a non-debug build and a channel other than STABLE, this section
        // ends with six entries: integrations, battery, notifications, schedules, firmware channel
        // and the hint.
        val integrationItems = arrayListOf<CommonListItem>(
            CommonListItem.Routing(
                title = getString(R.string.manage_integrations),
                value = null,
                identifier = "manageIntegrations",
                badgeStyle = integrationsBadge,
                callback = {
                    AnalyticsHelper.logManageIntegrationsTapped()
                    viewModel?.showManageIntegrations(requireContext())
                }
            )
        )

        // The battery status and account notifications rows depend on the same check, so they are
        // always shown or hidden together.
        if (BondHelper.hasBatteryInfo) {

            integrationItems.add(
                CommonListItem.Routing(
                    title = getString(R.string.device_battery_status),
                    value = null,
                    identifier = "deviceBatteryStatus",
                    badgeStyle = batteryStatusBadge,
                    callback = {
                        AnalyticsHelper.logDeviceBatteryStatusTapped()
                        viewModel?.showDeviceBatteryStatus(requireContext())
                    }
                )
            )

            integrationItems.add(
                CommonListItem.Routing(
                    title = getString(R.string.account_notifications),
                    value = null,
                    identifier = "accountNotifications",
                    callback = {
                        AnalyticsHelper.logAccountNotificationsTapped()
                        viewModel?.showAccountNotifications(requireContext())
                    }
                )
            )
        }

        // The schedules row appears here only when schedules are not already shown on the
        // dashboard.
        if (FeatureFlagsHelper.schedulesInDashboard.not()) {

            integrationItems.add(
                CommonListItem.Routing(
                    title = getString(R.string.schedules),
                    value = null,
                    identifier = "schedules",
                    callback = {
                        AnalyticsHelper.logSchedulesTapped()
                        viewModel?.showSchedules(requireContext())
                    }
                )
            )
        }

        // The toggle's state is read from RemoteConfigsHelper at build time. A change goes to the
        // view model and is not written back into this item.
        if (FeatureFlagsHelper.isDebugOrAlphaBuild()) {

            integrationItems.add(
                CommonListItem.Toggle(
                    title = getString(R.string.enable_alpha_technologies),
                    description = null,
                    state = RemoteConfigsHelper.alphaTechnologiesEnabled,
                    listener = CommonListItem.Toggle.Listener(
                        onToggleChanged = { checked ->
                            viewModel?.setAlphaTechnologiesEnabled(checked)
                        }
                    )
                )
            )
        }

        // The row's value is the channel's localized name. Tapping it asks the view model for the
        // channels, whose result reaches the availableChannelsLiveData observer.
        firmwareChannel?.let {

            integrationItems.add(
                CommonListItem.Routing(
                    title = getString(R.string.firmware_channel),
                    value = getString(it.localizedNameRes),
                    identifier = "firmwareChannel",
                    callback = {
                        AnalyticsHelper.logFirmwareChannelTapped()
                        viewModel?.onFirmwareChannelTapped()
                    }
                )
            )

            // A hint is added under the channel row for any channel other than STABLE.
            if (it != FirmwareChannel.STABLE) {

                integrationItems.add(
                    CommonListItem.Hint(
                        text = getString(R.string.firmware_channel_hint)
                    )
                )
            }
        }

        items.add(integrationItems)

        // When the flag is on, this section always has the dealer info row. It adds my business
        // card only when the backend reports a business account, so it holds one or two rows.
        if (FeatureFlagsHelper.isBusinessCardAvailable) {

            val businessItems = arrayListOf<CommonListItem>()

            if (BondSDK.backend.businessAccount != null) {

                businessItems.add(
                    CommonListItem.Routing(
                        title = getString(R.string.my_business_card),
                        value = null,
                        identifier = "myBusinessCard",
                        callback = {
                            AnalyticsHelper.logMyBusinessCardTapped()
                            viewModel?.showMyBusinessCard(requireContext())
                        }
                    )
                )
            }

            businessItems.add(
                CommonListItem.Routing(
                    title = getString(R.string.my_dealer_info),
                    value = null,
                    identifier = "myDealerInfo",
                    callback = {
                        AnalyticsHelper.logMyDealerInfoTapped()
                        viewModel?.showMyDealerInfo(requireContext())
                    }
                )
            )

            items.add(businessItems)
        }

        items.add(
            arrayListOf(
                CommonListItem.Routing(
                    title = getString(R.string.help_center),
                    value = null,
                    identifier = "helpCenter",
                    callback = {
                        AnalyticsHelper.logHelpCenterTapped()
                        viewModel?.showHelpCenter(requireContext())
                    }
                ),
                CommonListItem.Routing(
                    title = getString(R.string.privacy_policy),
                    value = null,
                    identifier = "privacyPolicy",
                    callback = {
                        AnalyticsHelper.logPrivacyPolicyTapped()
                        viewModel?.showPrivacyPolicy(requireContext())
                    }
                ),
                CommonListItem.Routing(
                    title = getString(R.string.open_source_licenses),
                    value = null,
                    identifier = "openSourceLicenses",
                    callback = {
                        AnalyticsHelper.logOpenSourceLicensesTapped()
                        viewModel?.showOpenSourceLicenses(requireContext())
                    }
                )
            )
        )

        // Assigning the whole sectioned list replaces what the adapter showed before.
        adapter.sectionedItems = items
    }

    override fun registerObservers() {
        super.registerObservers()

        // Each emission dismisses the previous base dialog first, so only one channel picker is
        // kept as the base dialog at a time.
        viewModel?.availableChannelsLiveData?.observe(viewLifecycleOwner) { channels ->

            getBaseDialog()?.dismiss()

            val dialog = MaterialAlertDialogBuilder(requireContext(), R.style.CustomDialogTheme)

            // Item labels are mapped from channels in order, so the index `which` that the dialog
            // returns points at the same entry in channels.
            setBaseDialog(dialog.setItems(channels.map {
                getString(it.localizedNameRes)
            }.toTypedArray()) { alertDialog, which ->

                val channel = channels[which]

                // Logs the channel's branchName and then passes the channel to the view model. The
                // view model's reply through firmwareChannelLiveData updates the row.
                AnalyticsHelper.logFirmwareChannelChanged(channel.branchName)

                viewModel?.onFirmwareChannelChanged(channel)

                alertDialog.dismiss()

            }.show())
        }

        // Setting the property runs its setter, which rebuilds the list with the new channel.
        viewModel?.firmwareChannelLiveData?.observe(viewLifecycleOwner) { channel ->
            firmwareChannel = channel
        }
    }

    companion object {

        /**
         * The listener and menu ID are set on the new instance before it is attached, and the
         * listener reaches the view model later, in onCreate.
         */
        fun newInstance(dashboardListener: DashboardListener, menuID: Int): SettingsFragment {
            return SettingsFragment().apply {
                this.dashboardListener = dashboardListener
                this.itemID = menuID
            }
        }
    }
}
