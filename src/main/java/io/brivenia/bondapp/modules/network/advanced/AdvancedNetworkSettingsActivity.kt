/*
 * Shows a device's network settings as a sectioned list that is rebuilt from a BondShadow each
 * time the view model publishes one. onCreate gets the view model, passes it the launching intent,
 * sets up the toolbar and list, then subscribes to shadow and refreshing updates. onResume and
 * pull-to-refresh both ask the view model to reload. Tapping a routing row logs an analytics
 * event, then hands navigation to the view model with the matching connection type.
 */
package io.brivenia.bondapp.modules.network.advanced

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAdvancedNetworkSettingsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BondConnectionType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.getFriendlyName
import io.brivenia.bondapp.shared.helpers.BondNetworkHelper
import brivenia.io.bondcommons.dataclasses.BondShadow

class AdvancedNetworkSettingsActivity: BaseActivity(Screens.ADVANCED_NETWORK_SETTINGS) {
    /**
     * Built on first access, which is the setContentView call in onCreate. With no
     * synchronization, it must be read only on the main thread.
     */
    private val binding: ActivityAdvancedNetworkSettingsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityAdvancedNetworkSettingsBinding.inflate(layoutInflater)
    }
    /**
     * Stays null until onCreate assigns it, so every use goes through ?. and does nothing before
     * then.
     */
    var viewModel: AdvancedNetworkSettingsViewModel? = null

    val adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Stored in baseViewModel as well, so BaseActivity works with the same instance. The cast
        // below holds because this exact class is requested.
        baseViewModel = ViewModelProvider(this).get(AdvancedNetworkSettingsViewModel::class.java)
        viewModel = baseViewModel as AdvancedNetworkSettingsViewModel
        // Runs before any refresh: onResume, which calls refreshData, always follows onCreate.
        viewModel?.setupWithIntent(intent)

        setupView()
        // Called after setupView, so observers can safely touch the adapter and the refresh
        // layout.
        registerObservers()
    }

    override fun onResume() {
        super.onResume()

        viewModel?.refreshData()
    }

    override fun onPause() {
        super.onPause()

        viewModel?.onPause()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.advanced_network_settings)

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.animateListChanges(false)

        // refreshData does not stop the spinner here; it stops only when refreshingLiveData emits
        // false.
        binding.refreshLayout.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel?.refreshData()
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.bondShadowLiveData?.observe(this) {
            // Needs a non-null shadow, because !! throws on a null emission.
            bondShadowUpdated(it!!)
        }

        viewModel?.refreshingLiveData?.observe(this) {
            binding.refreshLayout.isRefreshing = it
        }
    }

    private fun bondShadowUpdated(bondShadow: BondShadow) {
        // Each inner list is one section. Wi-Fi always comes first, then Ethernet when present.
        val dataSource = mutableListOf<List<CommonListItem>>()

        // Added even when it is empty, which happens when there is no wifiStation.
        dataSource.add(createWifiSection(bondShadow))

        if (bondShadow.ethernet != null) {
            dataSource.add(createEthernetSection(bondShadow))
        }

        // Replaces the whole list on every shadow update instead of patching single rows.
        adapter.sectionedItems = dataSource
    }

    private fun createWifiSection(bondShadow: BondShadow): List<CommonListItem> {

        // With no station data, the Wi-Fi section has no rows at all, not even its title.
        if (bondShadow.wifiStation == null) {
            return emptyList()
        }

        val wifiStatus = bondShadow.wifiStation?.status
        // Puts a colon after every two characters, so "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6".
        // An odd length leaves a lone last chunk, so "abc" becomes "ab:c". A null MAC becomes an
        // empty string.
        val macAddress = bondShadow.wifiStation?.macAddress?.chunked(2)?.joinToString(":") ?: ""

        val items = mutableListOf<CommonListItem>()

        items.addAll(listOf(
            CommonListItem.SectionTitle(getString(R.string.wifi)),
            CommonListItem.Info(
                title = getString(R.string.status),
                value = wifiStatus?.getFriendlyName(this)
            )
        ))

        // A configured network gets three routing rows and two info rows. An unconfigured one gets
        // a single tappable set-up row.
        if (BondNetworkHelper.isWifiSet(bondShadow)) {
            val wifiName = BondNetworkHelper.getWifiSSID(bondShadow)
            val ipSetting = if (bondShadow.wifiStation?.isStaticIpSet == true) getString(R.string.ip_static) else getString(R.string.dhcp)
            val dnsSetting = if (bondShadow.wifiStation?.isDnsSet == true) getString(R.string.manual) else getString(R.string.automatic)
            // If isBssidSet is true but bssid is null, the row shows an empty string rather than
            // "not set".
            val bssid = if (bondShadow.wifiStation?.isBssidSet == true) bondShadow.wifiStation?.bssid?.chunked(2)?.joinToString(":") ?: "" else getString(
                R.string.not_set)

            items.addAll(listOf(
                CommonListItem.Routing(
                    title = getString(R.string.change_network),
                    value = wifiName,
                    identifier = "network $wifiName",
                    callback = {
                        AnalyticsHelper.logChangeNetworkTapped()
                        viewModel?.onChangeNetworkTapped(this)
                    }
                ),
                CommonListItem.Routing(
                    title = getString(R.string.ip_address),
                    value = ipSetting,
                    identifier = "ip address",
                    callback = {
                        AnalyticsHelper.logIPSettingsTapped()
                        viewModel?.onIPSettingsTapped(this, BondConnectionType.WIFI)
                    },
                ),
                CommonListItem.Routing(
                    title = getString(R.string.dns),
                    value = dnsSetting,
                    identifier = "dns",
                    callback = {
                        AnalyticsHelper.logDNSSettingsTapped()
                        viewModel?.onDNSSettingsTapped(this, BondConnectionType.WIFI)
                    }
                ),
                CommonListItem.Info(
                    title = getString(R.string.ssid),
                    value = wifiName
                ),
                CommonListItem.Info(
                    title = getString(R.string.bssid),
                    value = bssid
                )
            ))
        } else {
            // Uses the same change-network handler as the routing row, so setting up and changing
            // a network follow one path.
            items.add(
                CommonListItem.Info(
                    title = getString(R.string.set_up_wifi),
                    value = null,
                    onTapped = {
                        AnalyticsHelper.logChangeNetworkTapped()
                        viewModel?.onChangeNetworkTapped(this)
                    }
                )
            )
        }

        // In both branches the MAC address row comes last, after the title and status rows.
        items.add(
            CommonListItem.Info(
                title = getString(R.string.mac_address),
                value = macAddress
            )
        )

        return items
    }

    private fun createEthernetSection(bondShadow: BondShadow): List<CommonListItem> {
        // Called only when ethernet is non-null, yet still uses ?.; a missing status leaves the
        // row value null.
        val ethState = bondShadow.ethernet?.status?.getFriendlyName(this)
        val ipSetting = if (bondShadow.ethernet?.isStaticIpSet == true) getString(R.string.ip_static) else getString(R.string.dhcp)
        val dnsSetting = if (bondShadow.ethernet?.isDnsSet == true) getString(R.string.manual) else getString(R.string.automatic)
        // Formatted the same way as the Wi-Fi MAC: pairs of characters joined by colons, or an
        // empty string when it is absent.
        val macAddress = bondShadow.ethernet?.macAddress?.chunked(2)?.joinToString(":") ?: ""

        // Always five rows: title, status, IP, DNS and MAC. The "eth" prefixes keep these
        // identifiers apart from the Wi-Fi ones.
        return listOf(
            CommonListItem.SectionTitle(getString(R.string.ethernet)),
            CommonListItem.Info(
                title = getString(R.string.status),
                value = ethState
            ),
            CommonListItem.Routing(
                title = getString(R.string.ip_address),
                value = ipSetting,
                identifier = "eth ip address",
                callback = {
                    AnalyticsHelper.logIPSettingsTapped()
                    viewModel?.onIPSettingsTapped(this, BondConnectionType.ETHERNET)
                },
            ),
            CommonListItem.Routing(
                title = getString(R.string.dns),
                value = dnsSetting,
                identifier = "eth dns",
                callback = {
                    AnalyticsHelper.logDNSSettingsTapped()
                    viewModel?.onDNSSettingsTapped(this, BondConnectionType.ETHERNET)
                }
            ),
            CommonListItem.Info(
                title = getString(R.string.mac_address),
                value = macAddress
            )
        )
    }

    companion object {
        /**
         * Attaches the device ID under the "bond_id" key of the intent that setupWithIntent
         * receives in onCreate.
         */
        fun buildIntent(context: Context, bondID: String): Intent {
            return Intent(context, AdvancedNetworkSettingsActivity::class.java).apply {
                putExtra("bond_id", bondID)
            }
        }
    }
}
