/*
 * Shows the user's integrations as one sectioned list: a warning header, then cloud integrations,
 * local integrations and a troubleshooting row. onCreate gets the ViewModel, sets up the toolbar,
 * RecyclerView and pull-to-refresh, and then observes two LiveData streams. Each integrations list
 * that arrives rebuilds every section and replaces the adapter's content. The refreshing flag
 * drives the spinner. Row taps log an analytics event and then call a ViewModel handler, and the
 * list is fetched again whenever a started activity returns.
 */
package io.brivenia.bondapp.modules.integrations.manageintegrations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityManageIntegrationsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.shouldShowHowToFix
import io.brivenia.bondapp.shared.helpers.UserIntegrationCellData
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.dataclasses.UserIntegration

class ManageIntegrationsActivity : BaseActivity(Screens.MANAGE_INTEGRATIONS) {

    companion object {
        fun buildIntent(context: Context) =
            Intent(context, ManageIntegrationsActivity::class.java)
    }

    /**
     * Stays null until onCreate assigns it, and every later use goes through a safe call. If it
     * were still null, updateItems would show only the header.
     */
    private var viewModel: ManageIntegrationsViewModel? = null

    /**
     * LazyThreadSafetyMode.NONE skips locking, so the first access must not race across threads.
     * Here that first access is setContentView in onCreate, on the main thread.
     */
    private val binding: ActivityManageIntegrationsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityManageIntegrationsBinding.inflate(layoutInflater)
    }

    private val adapter = CommonListAdapter()

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // ViewModelProvider hands back the same instance for this activity scope, so the fetch
        // started in the ViewModel's init is not repeated on each recreation.
        viewModel = ViewModelProvider(this).get(ManageIntegrationsViewModel::class.java).apply {
            this@ManageIntegrationsActivity.baseViewModel = this
        }

        setupView()
        // refreshingLiveData already holds true from the ViewModel's init, so observing it here
        // shows the spinner straight away on first launch.
        registerObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs for any requestCode or resultCode, so coming back from the details screen (started
        // with request code 0) always reloads the list.
        viewModel?.refreshIntegrations()
        super.onActivityResult(requestCode, resultCode, data)
    }

    // View setup

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(R.string.manage_integrations)

        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(this@ManageIntegrationsActivity)
            addItemDecoration(CommonItemDecoration(this@ManageIntegrationsActivity))
            adapter = this@ManageIntegrationsActivity.adapter
        }

        // Pull-to-refresh reuses the same fetch. The spinner stops only when the ViewModel sets
        // refreshingLiveData to false, which it does on both success and error.
        binding.refreshLayout.setOnRefreshListener { viewModel?.refreshIntegrations() }
    }

    // Observers

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.integrationsLiveData?.observe(this, Observer { integrations ->
            if (integrations.isEmpty()) {
                // An empty list hides the RecyclerView, but updateItems still runs below, so the
                // header and troubleshooting rows are built even while hidden.
                binding.recyclerView.invisible()
            } else {
                binding.recyclerView.visible()
            }
            updateItems(integrations)
        })

        viewModel?.refreshingLiveData?.observe(this, Observer { isRefreshing ->
            binding.refreshLayout.isRefreshing = isRefreshing
        })
    }

    // Helper

    private fun updateItems(items: List<UserIntegrationCellData>) {
        // Each inner list is one section. Assigning the whole set to the adapter replaces whatever
        // it showed before.
        val sections: MutableList<List<CommonListItem>> = mutableListOf()

        // Header
        sections.add(listOf(CommonListItem.Header(getString(R.string.manage_integrations_warning))))

        viewModel?.let { viewModel ->

            // Cloud integrations
            items.filter { !it.isLocalIntegration }.also { integrations ->
                sections.add(buildIntegrationSections(R.string.cloud_integrations, integrations) { context, integration -> viewModel.onCloudIntegrationClicked(context, integration) })
            }

            // Local integrations
            items.filter { it.isLocalIntegration }.also { integrations ->
                sections.add(buildIntegrationSections(R.string.local_integrations, integrations) { _, integration -> viewModel.onLocalIntegrationClicked(this, integration) })
            }

            // Troubleshooting
            getString(R.string.troubleshooting).let { troubleshooting ->
                sections.add(listOf(CommonListItem.Routing(troubleshooting, value = null, identifier = "troubleshooting", callback = {
                    AnalyticsHelper.logIntegrationsTroubleshootingTapped()
                    viewModel.onTroubleshootingClicked(context = this)
                })))
            }
        }

        adapter.sectionedItems = sections
    }

    private fun buildIntegrationSections(
        sectionTitleRes: Int,
        integrations: List<UserIntegrationCellData>,
        callback: (context: Context, userIntegration: UserIntegration) -> Unit
    ): List<CommonListItem> {
        // With no integrations, not even the section title is added, so the group disappears
        // entirely.
        if (integrations.isEmpty()) return listOf()
        return mutableListOf<CommonListItem>().apply {
            add(CommonListItem.SectionTitle(title = getString(sectionTitleRes)))
            integrations.forEach { integrationCell ->
                addAll(buildIntegrationCell(integrationCell, callback = callback))
            }
        }
    }

    private fun buildIntegrationCell(
        integrationCell: UserIntegrationCellData,
        callback: (context: Context, userIntegration: UserIntegration) -> Unit
    ): List<CommonListItem> {
        val userIntegration = integrationCell.userIntegration
        // Text is placed differently by kind. For a local cell, the integration's own description
        // is the subtitle and info is shown as the value. For a cloud cell, info becomes the
        // subtitle and there is no value.
        val description = if (integrationCell.isLocalIntegration) userIntegration.description else integrationCell.info
        val info = if (integrationCell.isLocalIntegration) integrationCell.info else null
        return mutableListOf<CommonListItem>().apply {
            // Add the integration cell
            add(CommonListItem.Thumbnail(
                title = userIntegration.name ?: "",
                description = description,
                value = info,
                imageSource = integrationCell.imageSource,
                identifier = "${userIntegration.name}State",
                onTapCallback = {
                    AnalyticsHelper.logIntegrationTapped(userIntegration.name ?: "unknown")
                    callback(this@ManageIntegrationsActivity, userIntegration)
                }
            ))
            // The "how to fix" row is added only for cloud cells whose shouldShowHowToFix holds.
            // It goes directly after its cell, so it appears right below that integration.
            val shouldShowHowToFix = !integrationCell.isLocalIntegration && userIntegration.shouldShowHowToFix
            if (shouldShowHowToFix) {
                // Add the troubleshooting button
                add(CommonListItem.Routing(
                    title = getString(R.string.how_to_fix),
                    value = null,
                    identifier = "${userIntegration.name}Troubleshooting",
                    callback = {
                        AnalyticsHelper.logIntegrationHowToFixTapped(userIntegration.name ?: "unknown")
                        viewModel?.onIntegrationFixTapped(this@ManageIntegrationsActivity, userIntegration)
                    }
                ))
            }
        }
    }
}
