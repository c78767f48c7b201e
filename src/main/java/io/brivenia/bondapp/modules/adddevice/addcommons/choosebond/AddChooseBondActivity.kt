/*
 * Runs the add-device screen where the user picks a bond from a flexbox list that the view model
 * fills for the current add-device type. onCreate gets the view model, hands it the launching
 * intent, then builds the views and registers observers, so live data arrives only after the
 * adapter and bindings exist. Each bond list is sorted, handed to the adapter and used to switch
 * the empty and compatibility views. Card taps, button taps and view-model selections all go back
 * to the view model, and errors and scan alerts replace any Snackbar or dialog already on screen.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.choosebond

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAddChooseBondBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardItemDecoration
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

/**
 * Screen that allows the user to pick a bond (resource) from a list.
 *
 * It is part of the [AddDeviceActivity] flow and its list depends on the current [AddDeviceType].
 *
 * @see [AddDeviceViewModel]
 */
class AddChooseBondActivity : AddDeviceActivity(Screens.SETUP_CHOOSE_BOND), ChooseBondListener {

    companion object {

        // Builds the intent to launch this activity.
        fun buildIntent(context: Context, addFlowData: DeviceAddFlowData, showBackAsClose: Boolean = false): Intent {
            // Passes this class to the shared AddDeviceActivity builder so the flow data and
            // close-style back button travel in the intent.
            return AddDeviceActivity.buildIntent(context, AddChooseBondActivity::class.java, addFlowData, showBackAsClose)
        }

    }

    /**
     * Overridden to false, so leaving this step asks for no confirmation.
     */
    override var shouldShowExitConfirmation: Boolean = false
    /**
     * Inflated on first use; NONE skips locking, so the binding must only be read on the main
     * thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityAddChooseBondBinding.inflate(layoutInflater) }
    /**
     * Stays null until onCreate runs, which is why every use goes through a safe call.
     */
    private var viewModel: AddChooseBondViewModel? = null

    // The [ChooseBondAdapter] used for the list of bonds.
    private var adapter = ChooseBondAdapter(this)

    // The currently displayed Snackbar. Here we will show errors.
    private var snackBar: Snackbar? = null

    /**
     * Held so a new scan alert can close the previous one and only one dialog shows at a time.
     */
    private var scanAlertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        setFullScreen()
        viewModel = getViewModel<AddChooseBondViewModel>()
        // Must run before registerObservers so the view model knows the flow data before any live
        // data is observed.
        viewModel?.setupFromIntent(intent, this)
        setupView()
        registerObservers()
    }

    //region View

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        binding.recyclerView.layoutManager = FlexboxLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(DashboardItemDecoration(this))

        binding.buyButton.setOnClickListener {
            AnalyticsHelper.logChooseBondBridgeBuyButtonTapped()
             viewModel?.onBuyButtonClicked(this)
        }

        binding.setupButton.setOnClickListener {
            AnalyticsHelper.logChooseBondBridgeSetupButtonTapped()
             viewModel?.onSetupButtonClicked(this)
        }
    }

    //endregion

    //region Settings

    /**
     * Registers the observers for the view model's live data.
     */
    override fun registerObservers() {
        super.registerObservers()
        // Add device type
        viewModel?.addDeviceTypeLiveData?.observe(this) { addDeviceType ->
            adapter.addDeviceType = addDeviceType
        }

        // Banner image
        viewModel?.bannerResourceLiveData?.observe(this) { drawableResource ->
            binding.deviceImageView.setImageResource(drawableResource)
        }

        // A null list is treated as empty. sortedBy is stable, so the later sort by priority keeps
        // the name order among bonds of equal priority. For example, A with priority 1, B with no
        // error and C with priority 0 become B, C, A after both sorts.
        viewModel?.dashboardBondsLiveData?.observe(this) { bonds: List<BondCellData>? ->
            val sortedBonds = (bonds ?: emptyList()).sortedBy { it.bondShadow?.displayName ?: it.bondID }
                .sortedBy { it.supportError?.priority ?: 0 }
            adapter.items = sortedBonds
            handleEmptyState(sortedBonds.isEmpty())
            handleCompatibilityState(sortedBonds)
        }

        // Dismisses the old Snackbar first so messages replace each other instead of stacking.
        viewModel?.errorLiveData?.observe(this) { message ->
            snackBar?.dismiss()
            snackBar = Snackbar.make(binding.rootView, message, Snackbar.LENGTH_LONG)
            snackBar?.show()
        }

        // Sends selections made by the view model through the same path as a tapped card, so they
        // also log the analytics event.
        viewModel?.selectedBondIDLiveData?.observe(this) { bondId ->
            onBondSelected(bondId)
        }

        viewModel?.scanAlertLiveData?.observe(this) { alert ->
            showScanAlert(alert)
        }
    }

    //endregion

    /**
     * Listener for [ChooseBondListener].
     *
     * When a bond is selected, the view model is notified.
     *
     * @param bondID the ID of the bond to select
     */
    override fun onBondSelected(bondID: String) {
        AnalyticsHelper.logSetupBondBridgeCardTapped()
        // The activity itself is passed as context so the view model can move the flow on.
        viewModel?.onBondClicked(this@AddChooseBondActivity, bondID)
    }

    private fun showScanAlert(alert: AddChooseBondViewModel.ScanAlert) {
        scanAlertDialog?.dismiss()
        scanAlertDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(alert.titleRes)
            .setMessage(alert.message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    // region Private Helpers

    private fun handleEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            binding.recyclerView.gone()
            binding.emptyStateView.visible()
        } else {
            binding.emptyStateView.gone()
            binding.recyclerView.visible()
        }
    }

    /**
     * all() is true for an empty list, so with no bonds the no-compatible-bridge layout shows
     * while the message stays hidden. With two bonds that are both NOT_SUPPORTED, both views show.
     */
    private fun handleCompatibilityState(bonds: List<BondCellData>) {
        val noBondsSupported = bonds.all { it.supportError == BondSupportError.NOT_SUPPORTED }
        binding.noBridgeCompatibleLayout.visibility = if (noBondsSupported) View.VISIBLE else View.GONE
        binding.compatibilityMessage.visibility = if (bonds.isNotEmpty() && noBondsSupported) View.VISIBLE else View.GONE
    }

    // endregion
}
