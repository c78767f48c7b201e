/*
 * Shows the Bridge Pro units found on the local network and hands the user's pick to
 * ChooseBbpLocalViewModel, which prepares the unit and opens the next setup screen. onCreate
 * builds the view with a list holding only the header, registers observers, and only then starts
 * the view model's scan. Each scan result replaces the rows below the header. When the view model
 * reports a locked unit, a PIN dialog opens and the entered code goes back to the view model,
 * which unlocks the unit and retries.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.choosebbplocal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityChooseBbpLocalBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.PinCodeRequest
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceClickListener
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceItem
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.pinCodeDialog
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class ChooseBbpLocalActivity : AddDeviceActivity(Screens.CHOOSE_BRIDGE_PRO_SETUP), SearchDeviceClickListener {

    /**
     * Inflated on first access without locking, which holds because the binding is only used from
     * main-thread lifecycle and callback code.
     */
    private val binding: ActivityChooseBbpLocalBinding by lazy(LazyThreadSafetyMode.NONE) { ActivityChooseBbpLocalBinding.inflate(layoutInflater) }

    private var viewModel: ChooseBbpLocalViewModel? = null

    private var adapter = ChooseBbpAdapter()

    /**
     * Kept so every bonds update can rebuild the list with the header as its first section; it is
     * filled in setupView.
     */
    private var headerSection = listOf<CommonListItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()

        viewModel = getViewModel<ChooseBbpLocalViewModel>()

        // Runs before the scan starts at setupWithIntent, so headerSection is already set when the
        // first bonds list arrives.
        setupView()
        registerObservers()

        viewModel?.setupWithIntent(intent)
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.bondsLiveData?.observe(this, {
            // Map bonds to list items
            val bondsListItems = it.map { bondID ->
                ChooseBbpItem.BridgePro(bondID) { viewModel?.onItemSelected(bondID, this) }
            }
            // Replaces all sections each time: the header first, then one row per Bridge Pro ID in
            // the order the view model emitted them. An empty list leaves only the header.
            adapter.sectionedItems = listOf(headerSection, bondsListItems)
        })

        viewModel?.askForPinCodeLiveData?.observe(this, {
            // Fired by the view model when preparing a unit fails because it is locked.
            showPinCodeDialog(it)
        })
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        this.adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        val headerListItem = CommonListItem.Header(getString(R.string.choose_your_bbp_description))
        headerSection = listOf(headerListItem)

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.animateListChanges(true)

        adapter.sectionedItems = listOf(headerSection)
    }

    private fun showPinCodeDialog(pinCodeRequest: PinCodeRequest) {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .pinCodeDialog { pinCode ->
                pinCode?.let {
                    viewModel?.setPinCode(pinCodeRequest, pinCode, this)
                }
            }
            .show()
    }

    override fun onDeviceClicked(device: SearchDeviceItem) {
        // Devices without a bondID are ignored.
        device.bondID?.let { bondID ->
            viewModel?.onItemSelected(bondID, this)
        }
    }

    override fun onScanRetryClicked() {
        BondLogger.reportError("Should never get here!", LoggerFakeException("Should never get here!"))
    }

    companion object {
        fun buildIntent(context: Context): Intent {
            return Intent(context, ChooseBbpLocalActivity::class.java)
        }
    }
}
