/*
 * Shows the user's integrations in a pull-to-refresh list and forwards taps to
 * ManageIntegrationsViewModel. onCreate inflates the layout and gets the view model, which it also
 * hands to the base class. It then wires up the list and the refresh gesture and observes the view
 * model's list and refreshing state. Each adapter callback logs an analytics event first, then
 * delegates to the view model, which opens links or help articles.
 */
package io.brivenia.bondapp.modules.integrations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityManageIntegrationsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.integrations.adapter.ManageIntegrationsAdapter
import io.brivenia.bondapp.modules.integrations.adapter.ManageIntegrationsClickListener
import io.brivenia.bondapp.modules.integrations.adapter.ManageIntegrationsItemDecoration
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.dataclasses.UserIntegration
import kotlin.LazyThreadSafetyMode

class ManageIntegrationsActivity : BaseActivity(Screens.MANAGE_INTEGRATIONS),
        ManageIntegrationsClickListener {

    private var viewModel: ManageIntegrationsViewModel? = null
    /**
     * Inflated on first access, which happens in onCreate through setContentView; NONE skips
     * locking because only the main thread touches it.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityManageIntegrationsBinding.inflate(layoutInflater) }
    /**
     * The activity itself is the click listener, so adapter rows call back into the three tap
     * methods below.
     */
    private val adapter = ManageIntegrationsAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Must run before setupView and registerObservers, because the refresh listener and the
        // observers all go through viewModel?. and would silently do nothing while it is null.
        viewModel = ViewModelProvider(this).get(ManageIntegrationsViewModel::class.java)
        baseViewModel = viewModel

        setupView()

        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(R.string.manage_integrations)

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(ManageIntegrationsItemDecoration(this))
        binding.recyclerView.adapter = adapter

        binding.refreshLayout.setOnRefreshListener { viewModel?.refreshIntegrations() }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.integrationsLiveData?.observe(this) {
            // An empty list hides the RecyclerView; the view model also posts an empty list after
            // a failed fetch. The adapter receives the new items in both cases.
            if (it.isEmpty()) binding.recyclerView.invisible() else binding.recyclerView.visible()
            adapter.items = it
        }

        viewModel?.refreshingLiveData?.observe(this) {
            binding.refreshLayout.isRefreshing = it
        }
    }

    override fun onIntegrationClicked(integration: UserIntegration) {
        AnalyticsHelper.logIntegrationTapped(integration.name ?: "unknown")
        viewModel?.onIntegrationClicked(this, integration)
    }

    override fun onTroubleshootingClicked() {
        AnalyticsHelper.logIntegrationsTroubleshootingTapped()
        viewModel?.onTroubleshootingClicked(this)
    }

    override fun onIntegrationActionButtonTapped(userIntegration: UserIntegration?) {
        // A null integration is ignored, with no analytics event and no view model call; an
        // integration without a name is logged as unknown.
        userIntegration?.let {
            AnalyticsHelper.logIntegrationHowToFixTapped(userIntegration.name ?: "unknown")
            viewModel?.onIntegrationFixTapped(this, it)
        }
    }

    companion object {
        fun buildIntent(context: Context) = Intent(context, ManageIntegrationsActivity::class.java)
    }
}
