/*
 * Shows a bond's bridge and devices as a sectioned list of name and location rows, where tapping a
 * row or the continue button hands control to the view model. onCreate inflates the layout, gets
 * the view model, sets up the list, registers observers and then passes the launch intent to the
 * view model. onResume asks the view model to refresh its data. The observers swap the banner
 * image, show or hide a loading dialog, and rebuild every list section on each bond update.
 * buildIntent creates the intent that opens this screen.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.multideviceresume

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySbbMultipleDevicesSetupResumeBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondapp.shared.extensions.bannerResource
import brivenia.io.bondcommons.dataclasses.BondShadow

class SBBMultiDeviceSetupResumeActivity : AddDeviceActivity(Screens.SBB_MULTI_DEVICE_SETUP_RESUME) {

    /**
     * NONE skips locking because the binding is only touched from lifecycle callbacks and
     * observers; the first access inflates it in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivitySbbMultipleDevicesSetupResumeBinding.inflate(layoutInflater) }
    private var viewModel: SBBMultiDeviceSetupResumeViewModel? = null
    override var shouldShowExitConfirmation: Boolean = false

    private var loadingDialog: AlertDialog? = null
    private val adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        setFullScreen()

        // Stored in baseViewModel so the base activity works with the same instance; the cast on
        // the next line depends on this being the only assignment.
        baseViewModel = ViewModelProvider(this).get(SBBMultiDeviceSetupResumeViewModel::class.java)
        viewModel = baseViewModel as SBBMultiDeviceSetupResumeViewModel

        setupView()
        // Observers are attached before setupWithIntent, so any values it posts reach an observer
        // that is already in place.
        registerObservers()

        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs after the first onCreate and again each time the screen comes back to the front, so
        // the rows show the current bond data.
        viewModel?.refreshData()
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.brandAssetsProfileLiveData?.observe(this) {
            binding.deviceImageView.setImageResource(it?.bannerResource)
        }

        viewModel?.loadingLiveData?.observe(this) { isLoading ->
            if (isLoading) {
                // The dialog is kept so that a later false value can dismiss it.
                loadingDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
                        .progressDialog(R.string.loading)
                        .show()
            } else {
                loadingDialog?.dismiss()
            }
        }

        viewModel?.bondLiveData?.observe(this) { bondShadow ->
            updateListItems(bondShadow)
        }
    }

    private fun updateListItems(bondShadow: BondShadow?){
        // Sections in order: description, bridge, devices, continue button. For example, a bond
        // with two devices gives four sections, and the devices section holds two rows.
        val sectionedItems = mutableListOf<List<CommonListItem>>()
        val headerItems = mutableListOf<CommonListItem>()

        // Description
        val descriptionItem = CommonListItem.Header(getString(R.string.set_name_and_location_devices_description))
        headerItems.add(descriptionItem)
        sectionedItems.add(headerItems)
        // Bridge
        val bridgeName = bondShadow?.bridgeInfo?.name ?: "--"
        val bridgeLocation = bondShadow?.bridgeInfo?.location ?: "--"

        val bridgeListItem = CommonListItem.Routing(title = bridgeName, value = bridgeLocation, identifier = "bridge", callback = {
            AnalyticsHelper.logBondInfoTapped()
            viewModel?.onBridgeCellTapped(this)
        })

        val bridgeListItems = mutableListOf<CommonListItem>(bridgeListItem)
        sectionedItems.add(bridgeListItems)

        // Devices
        val devices = bondShadow?.devices?.values?.sortedBy { it.id }
        val devicesListItems = devices?.map { device ->
            CommonListItem.Routing(title = device.name ?: "--", value = device.location ?: "--", identifier = "device ${device.id}", callback = {
                AnalyticsHelper.logDeviceInfoTapped()
                viewModel?.onDeviceTapped(this, device.id)
            })
        }
        // A null shadow or device map drops the devices section entirely, while an empty map adds
        // an empty section.
        devicesListItems?.let {
            sectionedItems.add(it)
        }

        // Button

        val continueButton = CommonListItem.Button(title = getString(R.string.button_continue), style = R.style.TransparentButton,callback = {
            AnalyticsHelper.logContinueTapped()
            viewModel?.onContinueButtonClicked(this)
        })
        val continueButtonItems = mutableListOf<CommonListItem>(continueButton)
        sectionedItems.add(continueButtonItems)

        // Replaces every section at once, so each bond update rebuilds the whole list.
        adapter.sectionedItems = sectionedItems
    }

    private fun setupView() {
        title = getString(R.string.set_name_and_location)

        setSupportActionBar(binding.toolbar)
        showBackButton()

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    }

    companion object{
        fun buildIntent(context: Context, bondID:String, brandAssetsProfile: EmbeddedBrandAssetsProfile?, requiresAPConnection: Boolean?):Intent{
            val intent = Intent(context, SBBMultiDeviceSetupResumeActivity::class.java)
            // Null optional arguments are left out, not stored as null, so a reader finds no key
            // for them.
            intent.putExtra("bond_id", bondID)
            brandAssetsProfile?.let { intent.putExtra("embedded_brand_assets_profile", it) }
            requiresAPConnection?.let { intent.putExtra("requires_ap_connection", it) }
            return intent
        }
    }
}
