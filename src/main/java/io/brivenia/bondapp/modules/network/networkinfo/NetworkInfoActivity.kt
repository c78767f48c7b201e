/*
 * Shows one device's network details, built from its shadow: the connection type, the status and
 * IP address, a change-network row for Wi-Fi only, and an advanced settings row. onCreate gets the
 * view model, hands it the launch intent, builds the list and refresh layout, then observes two
 * LiveData streams. Each shadow rebuilds the whole sectioned list, and the refreshing flag drives
 * the pull-to-refresh spinner. Data is re-requested on every resume and pull-to-refresh,
 * subscriptions are cleared on pause, and row taps are passed to the view model, which does the
 * navigation.
 */
package io.brivenia.bondapp.modules.network.networkinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityNetworkInfoBinding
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

class NetworkInfoActivity : BaseActivity(Screens.NETWORK_INFO) {
    /**
     * NONE skips locking, so the first read must happen on one thread; here that is setContentView
     * in onCreate.
     */
    private val binding: ActivityNetworkInfoBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityNetworkInfoBinding.inflate(layoutInflater)
    }

    /**
     * Assigned in onCreate; every use goes through a safe call, so calls made before that do
     * nothing.
     */
    var viewModel: NetworkInfoViewModel? = null
    /**
     * One adapter lives as long as the activity; bondShadowUpdated swaps its sections rather than
     * creating a new adapter.
     */
    val adapter = CommonListAdapter()

    //region: Activity ##############################################################
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model must exist and be stored in baseViewModel before registerObservers, which
        // first runs the base version.
        this.viewModel = ViewModelProvider(this)[NetworkInfoViewModel::class.java]
        this.baseViewModel = viewModel
        // If the intent has no ID, this asks the screen to close and returns, but setup and
        // observers below still run.
        viewModel?.setupWithIntent(intent)
        setupView()
        // Observers are attached after setupView so the adapter and refresh layout are ready when
        // the first values arrive.
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts a new shadow subscription, because onPause clears the previous one.
        viewModel?.refreshData()
    }

    override fun onPause() {
        super.onPause()
        viewModel?.onPause()
    }
    //endregion

    //region: UI Setup ##############################################################
    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.network_info)

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        // The extension is called with false, so list changes are not animated.
        binding.recyclerView.animateListChanges(false)

        // The spinner is turned off through refreshingLiveData when the view model's request emits
        // or fails.
        binding.refreshLayout.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel?.refreshData()
        }
    }
    //endregion

    //region: Observers ##############################################################
    override fun registerObservers() {
        super.registerObservers()

        viewModel?.bondShadowLiveData?.observe(this) {
            bondShadowUpdated(it)
        }

        viewModel?.refreshingLiveData?.observe(this) {
            binding.refreshLayout.isRefreshing = it
        }
    }

    /**
     * Rebuilds every section from scratch on each shadow, one section per block. For example, a
     * Wi-Fi shadow gives four sections (type; status and IP; change network; advanced), and any
     * other type gives three.
     */
    private fun bondShadowUpdated(bondShadow: BondShadow) {
        val sectionList: MutableList<List<CommonListItem>> = mutableListOf()

        // This one value decides which sub-object, Wi-Fi station or Ethernet, the rows below read
        // from.
        val connectionType = BondNetworkHelper.getConnectionType(bondShadow)

        run {
            val items: List<CommonListItem> = listOf(
                CommonListItem.Info(
                    title = getString(R.string.connection_type),
                    value = getString(connectionType.localizedDescriptionResource)
                )
            )

            sectionList.add(items)
        }

        run {
            // Any type other than WIFI reads the Ethernet fields; a null sub-object or status
            // leaves the row value null.
            val variable = if (connectionType == BondConnectionType.WIFI) {
                bondShadow.wifiStation?.status?.getFriendlyName(this)
            } else {
                bondShadow.ethernet?.status?.getFriendlyName(this)
            }

            val ipAddress = if (connectionType == BondConnectionType.WIFI) {
                bondShadow.wifiStation?.ipAddress
            } else {
                bondShadow.ethernet?.ipAddress
            }

            val items = arrayOf(
                CommonListItem.Info(title = getString(R.string.status), value = variable),
                CommonListItem.Info(
                    title = getString(R.string.ip_address),
                    value = ipAddress
                )
            )

            sectionList.add(items.asList())
        }

        // Only Wi-Fi connections get a change-network row, since it routes to a Wi-Fi scan.
        if (connectionType == BondConnectionType.WIFI) {
            val networkSSID = BondNetworkHelper.getWifiSSID(bondShadow)

            val items: List<CommonListItem> = listOf(
                CommonListItem.Routing(
                    title = getString(R.string.change_network),
                    value = networkSSID,
                    identifier = "network $networkSSID",
                    callback = {
                        AnalyticsHelper.logChangeNetworkTapped()
                        viewModel?.onChangeNetworkTapped(this)
                    }
                )
            )

            sectionList.add(items)
        }

        run {
            val items: List<CommonListItem> = listOf(
                CommonListItem.Routing(
                    title = getString(R.string.advanced_network_settings),
                    value = getString(R.string.advanced_network_settings_hint),
                    identifier = "advanced_network_settings",
                    callback = {
                        AnalyticsHelper.logAdvancedNetworkSettingsTapped()
                        viewModel?.onAdvancedNetworkSettingsTapped(this)
                    }
                )
            )

            sectionList.add(items)
        }

        // Assigning replaces all sections at once, so old rows never linger after a type change.
        adapter.sectionedItems = sectionList
    }
    //endregion

    companion object {
        /**
         * Stores the ID under "bond_id", the same key NetworkInfoViewModel.setupWithIntent reads;
         * without it that screen closes.
         */
        fun buildIntent(context: Context, bondID: String): Intent {
            val intent = Intent(context, NetworkInfoActivity::class.java)
            intent.putExtra("bond_id", bondID)
            return intent
        }
    }
}
