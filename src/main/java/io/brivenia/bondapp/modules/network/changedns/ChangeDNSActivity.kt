package io.brivenia.bondapp.modules.network.changedns

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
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
import io.brivenia.bondapp.shared.pokos.BondDNSInfo

class ChangeDNSActivity : BaseActivity(Screens.CHANGE_DNS) {

    /**
     * NONE skips synchronisation; the binding is first touched in onCreate, on the main thread.
     */
    private val binding: ActivityGenericListBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBinding.inflate(layoutInflater)
    }

    var viewModel: ChangeDNSViewModel? = null

    // CONFIG
    val adapter = CommonListAdapter()
    private var dialog: AlertDialog? = null

    // LIFECYCLE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // One instance is stored twice: in the base class's baseViewModel and in the typed field
        // used here.
        baseViewModel = ViewModelProvider(this).get(ChangeDNSViewModel::class.java).also {
            viewModel = it
        }

        // The intent is handed over before observers are attached and the list is set up.
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()
    }

    override fun onPause() {
        super.onPause()
        // Only a closing screen drops a save in flight. One that goes to the background keeps it,
        // so its result still ends the loading and closes the screen when the user comes back.
        if (isFinishing) viewModel?.onPause()
    }

    /**
     * super is not called, so leaving the screen by back press depends entirely on the view model.
     */
    override fun onBackPressed() {
        viewModel?.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.save) {
            AnalyticsHelper.logSaveTapped()

            // Returning true consumes the save item. Any other item falls through to the
            // superclass.
            viewModel?.onSaveClicked(this)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // SETUP
    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(getString(R.string.change_dns))

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.animateListChanges(false)
        // Pull-to-refresh is switched off because this screen has nothing to refresh.
        binding.swipeRefreshLayout.isEnabled = false
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.bondDNSInfoLiveData?.observe(this, Observer {
            // The double-bang asserts the posted value is non-null, so a null post would crash
            // here.
            refreshData(it!!)
        })
    }

    // SETUP LIST CELLS
    private fun refreshData(bondDNSInfo: BondDNSInfo) {
        // Both sections are replaced on every update, always in the order mode first, addresses
        // second.
        adapter.sectionedItems = listOf(
            createDNSModeSection(bondDNSInfo),
            createDNSInfoSection(bondDNSInfo)
        )
    }

    /**
     * The two isSelected values are complements, so exactly one mode row is ever marked.
     */
    private fun createDNSModeSection(bondDNSInfo: BondDNSInfo): List<CommonListItem> {
        return listOf(

            // AUTOMATIC
            CommonListItem.Selectable(
                title = getString(R.string.automatic),
                null,
                isSelected = !bondDNSInfo.isManualDNSSet
            ) {
                AnalyticsHelper.logAutomaticTapped()

                viewModel?.onAutomaticSelected()
            },

            // MANUAL
            CommonListItem.Selectable(
                title = getString(R.string.manual),
                null,
                isSelected = bondDNSInfo.isManualDNSSet
            ) {
                AnalyticsHelper.logManualTapped()

                viewModel?.onManualSelected()
            }

        )
    }

    private fun createDNSInfoSection(bondDNSInfo: BondDNSInfo): List<CommonListItem> {
        // DNS rows can be tapped only while manual mode is set. For example, an automatic config
        // shows them disabled.
        val enabled = bondDNSInfo.isManualDNSSet

        return listOf(

            // PRIMARY DNS
            CommonListItem.Routing(
                title = getString(R.string.primary_dns),
                value = bondDNSInfo.primaryDNS ?: "",
                isEnabled = enabled,
                identifier = "primary_dns"
            ) {
                // The prefill comes from the bondDNSInfo captured when this row was built, that
                // is, the last emission rendered.
                showDNSDialog(bondDNSInfo.primaryDNS, isPrimary = true)
            },

            // SECONDARY DNS
            CommonListItem.Routing(
                title = getString(R.string.secondary_dns),
                value = bondDNSInfo.secondaryDNS ?: "",
                isEnabled = enabled,
                identifier = "secondary_dns",
            ) {
                showDNSDialog(bondDNSInfo.secondaryDNS, isPrimary = false)
            }

        )
    }

    // DIALOGS
    private fun showDNSDialog(oldValue: String?, isPrimary: Boolean) {
        // Any open dialog is dismissed first, so the field refers to the dialog about to be shown.
        dialog?.dismiss()
        val title = if (isPrimary){ R.string.primary_dns } else { R.string.secondary_dns }
        val text = if (isPrimary){ R.string.set_the_primary_dns } else { R.string.set_the_secondary_dns }

        this.dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = text,
                defaultText = oldValue,
                hint = getString(title),
                isIP = true,
                positiveCallback = {
                    if (isPrimary){
                        // The entered text goes to the primary or secondary setter depending on
                        // which row opened the dialog.
                        viewModel?.onPrimaryDNSSet(it)
                    } else {
                        viewModel?.onSecondaryDNSSet(it)
                    }
                },
                isInputValid = {
                    dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = it
                }
            )
            .setTitle(title)
            .show()
    }

    // NAVIGATION
    companion object {

        /**
         * Both extras are read back by the view model. The enum goes in as a Serializable, since
         * Kotlin enums implement it.
         */
        fun buildIntent(context: Context, bondID: String, connectionType: BondConnectionType): Intent {
            return Intent(context, ChangeDNSActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("connection_type", connectionType)
            }
        }
    }
}
