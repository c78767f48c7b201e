/*
 * Shows the bonds supplied by its view model as a wrapping grid of cards, swaps in an empty-state
 * view when there are none, and shows view-model errors in a snackbar. onCreate sets the content
 * view, then the view model, then the views, then the observers, so the adapter and recycler view
 * are ready before the first list arrives. Card taps come back through onBondClicked, which logs
 * an analytics event and hands the bond to the view model.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.choosebond

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.snackbar.Snackbar
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBridgeDeviceChooseBondBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.bridges.BridgesListAdapter
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardItemDecoration
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.dataclasses.BondShadow

class BridgeDeviceChooseBondActivity : AddDeviceActivity(Screens.BRIDGE_DEVICE_SETUP_CHOOSE_BOND), DashboardClickListener {

    companion object {

        /**
         * Builds an explicit intent with no extras; the caller is responsible for starting it.
         */
        fun buildIntent(context: Context): Intent {
            return Intent(context, BridgeDeviceChooseBondActivity::class.java)
        }
    }

    /**
     * Inflated once, on first access; it is only touched from main-thread lifecycle callbacks, so
     * no locking is used.
     */
    private val binding: ActivityBridgeDeviceChooseBondBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityBridgeDeviceChooseBondBinding.inflate(layoutInflater)
    }

    private var viewModel: BridgeDeviceChooseBondViewModel? = null

    private val adapter = BridgesListAdapter(this)

    private var snackBar: Snackbar? = null

    /**
     * Closing this screen skips the exit confirmation that the base activity can show.
     */
    override var shouldShowExitConfirmation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()
        // The base activity's baseViewModel and the typed viewModel point to the same instance. It
        // must be set before registerObservers runs, because those observers are skipped while
        // viewModel is null.
        baseViewModel = ViewModelProvider(this).get(BridgeDeviceChooseBondViewModel::class.java)
        viewModel = baseViewModel as BridgeDeviceChooseBondViewModel
        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        title = getString(R.string.setup_remote)
        // FlexboxLayoutManager wraps cards onto a new row when the width runs out.
        binding.recyclerView.layoutManager = FlexboxLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(DashboardItemDecoration(this))
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.dashboardBondsLiveData?.observe(this, { bonds ->
            val results = bonds ?: listOf()
            adapter.items = results
            // show empty state if needed
            if (results.isEmpty()) {
                binding.bodyTextView.gone()
                binding.recyclerView.gone()
                binding.emptyStateView.visible()
            } else {
                binding.emptyStateView.gone()
                binding.bodyTextView.visible()
                binding.recyclerView.visible()
            }
        })

        viewModel?.errorLiveData?.observe(this, { message ->
            snackBar?.dismiss()
            snackBar = Snackbar.make(binding.rootView, message, Snackbar.LENGTH_LONG)
            snackBar?.show()
        })
    }

    override fun onBondClicked(bond: BondShadow) {
        // The tap is logged even when viewModel is null, in which case nothing else happens.
        AnalyticsHelper.logSetupBondBridgeCardTapped()
        viewModel?.onBondClicked(this, bond)
    }

}
