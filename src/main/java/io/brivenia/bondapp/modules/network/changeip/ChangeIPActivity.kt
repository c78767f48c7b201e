/*
 * Shows and edits a bond's IP settings as a two-section list: a DHCP/static choice, then the
 * address, gateway and netmask rows. onCreate gets the view model, seeds it from the launching
 * intent and then observes it, and the whole list is rebuilt from each BondIPInfo it publishes.
 * Row taps, dialog input, the save menu item, back presses and pause are all passed to the view
 * model rather than handled here. At most one input dialog is tracked at a time in a shared field,
 * which lets each new dialog dismiss the last and lets validation toggle its save button.
 */
package io.brivenia.bondapp.modules.network.changeip

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BondConnectionType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.pokos.BondIPInfo

/**
 * A screen that allows the user to change the IP settings of the bond
 */
class ChangeIPActivity : BaseActivity(Screens.CHANGE_IP) {

    companion object {
        /**
         * Creates an intent from the context to load this activity
         */
        fun buildIntent(context: Context, bondID: String, connectionType: BondConnectionType): Intent {
            // The keys "bond_id" and "connection_type" are plain strings, so whatever reads this
            // intent must use the same literals; the enum goes in through the Serializable
            // overload of putExtra.
            val intent = Intent(context, ChangeIPActivity::class.java)
            intent.putExtra("bond_id", bondID)
            intent.putExtra("connection_type", connectionType)
            return intent
        }
    }

    /**
     * Each show method dismisses the dialog held here before replacing it, and the isInputValid
     * callbacks read this field to enable or disable its positive button.
     */
    private var dialog: AlertDialog? = null

    /**
     * Receives the complete list of sections on every refresh instead of item-level updates.
     */
    val adapter = CommonListAdapter()

    /**
     * Set in onCreate by casting baseViewModel; every use is null-safe, so calls made before
     * onCreate are silently dropped.
     */
    var viewModel: ChangeIPViewModel? = null

    /**
     * The binding is only touched on the main thread, so the lazy needs no locking; it is inflated
     * on first use in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListBinding.inflate(this.layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(this.binding.root)
        // ViewModelProvider returns the same instance across configuration changes, and assigning
        // it to baseViewModel lets BaseActivity work with it too.
        this.baseViewModel = ViewModelProvider(this).get(ChangeIPViewModel::class.java)
        this.viewModel = this.baseViewModel as ChangeIPViewModel?
        if (savedInstanceState == null || this.viewModel?.bondIPInfoLiveData?.value == null) {
            // Seeding happens only on a fresh start or when the retained view model has no info
            // yet, so a recreated activity keeps the view model's current state instead of
            // reloading it from the intent.
            this.viewModel?.setupWithIntent(this.intent)
        }
        // The adapter must be attached before observing, because a LiveData that already holds a
        // value delivers it to refreshData right away.
        this.setupView()
        this.registerObservers()
    }

    override fun onPause() {
        super.onPause()
        this.viewModel?.onPause()
    }

    /**
     * super is not called, so leaving the screen is entirely up to the view model.
     */
    override fun onBackPressed() {
        this.viewModel?.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.save_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save -> {
                AnalyticsHelper.logSaveTapped()
                // The activity is passed in as the context for whatever the view model does on
                // save.
                this.viewModel?.onSaveClicked(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Assigns the adapters to the views required
     */
    private fun setupView() {
        this.setSupportActionBar(this.binding.toolbar)
        this.showBackButton()
        this.title = this.getString(R.string.change_ip)
        this.binding.recyclerView.adapter = this.adapter
        this.binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        this.binding.recyclerView.animateListChanges(false)
        // Pull-to-refresh is turned off; the list only changes through the LiveData observer.
        this.binding.swipeRefreshLayout.isEnabled = false
    }

    /**
     * Sets and handles the live data objects in the ViewModel
     */
    override fun registerObservers() {
        super.registerObservers()
        // The observer force-unwraps each value, so the view model must never post null to
        // bondIPInfoLiveData.
        this.viewModel?.let { viewModel ->
            viewModel.bondIPInfoLiveData?.observe(this, { bondIP ->
                this.refreshData(bondIP!!)
            })
        }
    }

    /**
     * Called when new IP info is received
     */
    private fun refreshData(bondIPInfo: BondIPInfo) {
        // Section order is fixed: the mode choice first, then the address fields.
        val sectionedItems = listOf(this.createIPModeSection(bondIPInfo), this.createIPInfoSection(bondIPInfo))
        this.adapter.sectionedItems = sectionedItems
    }

    /**
     * Creates the list of items that outline the ip mode section
     */
    private fun createIPModeSection(bondIPInfo: BondIPInfo): List<CommonListItem> {
        // Exactly one row is checked, because the two flags are opposites; with isStaticIPSet =
        // true, DHCP shows unchecked and Static checked.
        return listOf(
                CommonListItem.Selectable(
                        this.getString(R.string.dhcp),
                        null,
                        !bondIPInfo.isStaticIPSet,
                        clickListener = {
                            AnalyticsHelper.logDhcpTapped()
                            this.viewModel?.onDchpSelected()
                        }),
                CommonListItem.Selectable(
                        this.getString(R.string.ip_static),
                        null,
                        bondIPInfo.isStaticIPSet,
                        clickListener = {
                            AnalyticsHelper.logStaticTapped()
                            this.viewModel?.onStaticSelected()
                        }),
        )
    }

    /**
     * Creates the list of items that outline the ip info section
     */
    private fun createIPInfoSection(bondIPInfo: BondIPInfo): List<CommonListItem> {
        // Address rows are enabled only in static mode, and null values are shown as empty text.
        // Each callback captures this bondIPInfo, so a dialog opens with the value from the most
        // recent refresh.
        return listOf(
                CommonListItem.Routing(
                        title = this.getString(R.string.ip_address),
                        value = bondIPInfo.ipAddress ?: "",
                        identifier = "ip_address",
                        isEnabled = bondIPInfo.isStaticIPSet,
                        callback = {
                            this.showIPDialog(bondIPInfo.ipAddress)
                        }
                ),
                CommonListItem.Routing(
                        title = this.getString(R.string.gateway),
                        value = bondIPInfo.gatewayAddress ?: "",
                        identifier = "gateway",
                        isEnabled = bondIPInfo.isStaticIPSet,
                        callback = {
                            this.showGatewayDialog(bondIPInfo.gatewayAddress)
                        }
                ),
                CommonListItem.Routing(
                        title = this.getString(R.string.netmask),
                        value = bondIPInfo.netmask ?: "",
                        identifier = "netmask",
                        isEnabled = bondIPInfo.isStaticIPSet,
                        callback = {
                            this.showNetmaskDialog(bondIPInfo.netmask)
                        }
                )
        )
    }

    /**
     * Handles setting the IP address
     */
    private fun showIPDialog(oldValue: String?) {
        // Dismissing first keeps only one dialog on screen and drops the reference to the old one
        // before the field is overwritten.
        this.dialog?.dismiss()
        this.dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .inputField(
                        R.string.set_the_device_ip_address,
                        oldValue,
                        this.getString(R.string.ip_address),
                        {
                            // The entered text goes to the view model only; the row changes when
                            // the view model publishes new info.
                            this.viewModel?.onIPSet(it)
                        },
                        isIP = true,
                        isInputValid = {
                            this.dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = it
                        }
                )
                .setTitle(R.string.ip_address)
                .show()
    }

    /**
     * Handles setting the gateway
     */
    private fun showGatewayDialog(oldValue: String?) {
        this.dialog?.dismiss()
        this.dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .inputField(
                        R.string.set_the_gateway,
                        oldValue,
                        this.getString(R.string.gateway),
                        {
                            // Same flow as the IP dialog, but the result goes to the gateway
                            // handler.
                            this.viewModel?.onGatewaySet(it)
                        },
                        isIP = true,
                        isInputValid = {
                            this.dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = it
                        })
                .setTitle(R.string.gateway)
                .show()
    }

    /**
     * Handles setting the netmask
     */
    private fun showNetmaskDialog(oldValue: String?) {
        this.dialog?.dismiss()
        this.dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .inputField(
                        R.string.set_the_netmask,
                        oldValue,
                        this.getString(R.string.netmask),
                        {
                            // Same flow again, with the result sent to the netmask handler; isIP =
                            // true is passed here as well.
                            this.viewModel?.onNetmaskSet(it)
                        },
                        isIP = true,
                        isInputValid = {
                            this.dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = it
                        })
                .setTitle(R.string.netmask)
                .show()
    }
}
