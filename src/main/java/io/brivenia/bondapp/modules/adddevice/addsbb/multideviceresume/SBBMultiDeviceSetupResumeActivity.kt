/*
 * Shows a screen in the add-device flow that lists the bridge and each of its devices as tappable
 * rows, followed by a continue button. onCreate gets the view model, wires the list and observers,
 * then passes the launching intent to the view model; each onResume asks it to refresh. Every bond
 * update rebuilds the whole sectioned list. Row and button taps log an analytics event and forward
 * to the view model with this activity. A loading flag shows or dismisses a progress dialog.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.multideviceresume

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySbbMultipleDevicesSetupResumeBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import brivenia.io.bondcommons.dataclasses.BondShadow

class SBBMultiDeviceSetupResumeActivity: AddDeviceActivity(Screens.SBB_MULTI_DEVICE_SETUP_RESUME) {
    companion object {

        /**
         * Flow data is passed as a JSON string under "device_add_flow_data". The AP-connection
         * flag is only added when non-null, so a null argument leaves the extra absent.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            requiresAPConnection: Boolean?
        ): Intent {
            return Intent(context, SBBMultiDeviceSetupResumeActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                requiresAPConnection?.let { putExtra("requires_ap_connection", it) }
            }
        }
    }

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivitySbbMultipleDevicesSetupResumeBinding.inflate(layoutInflater) }
    private val adapter = CommonListAdapter()
    private var loadingDialog: AlertDialog? = null
    /**
     * Overrides the base class property with false for this screen.
     */
    override var shouldShowExitConfirmation: Boolean = false
    private var viewModel: SBBMultiDeviceSetupResumeViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        setFullScreen()

        // Reuse the shared add-device view model when one is already attached
        viewModel = if (AddDeviceViewModel::class.java.isAssignableFrom(SBBMultiDeviceSetupResumeViewModel::class.java)) {
            (addBaseViewModel ?: ViewModelProvider(this).get(SBBMultiDeviceSetupResumeViewModel::class.java).also {
                // When addBaseViewModel is already set, that instance is cast and reused.
                // Otherwise the provider's instance is stored as the base and, when it is an
                // AddDeviceViewModel, also as addBaseViewModel.
                baseViewModel = it
                if (it is AddDeviceViewModel) {
                    addBaseViewModel = it
                    // baseSetupWithIntent runs only on this branch, when addBaseViewModel was null
                    // on entry, not when an existing one is reused.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }) as SBBMultiDeviceSetupResumeViewModel
        } else {
            // Without the shared subtype, only baseViewModel is set here.
            ViewModelProvider(this).get(SBBMultiDeviceSetupResumeViewModel::class.java).also { baseViewModel = it }
        }

        // The adapter and observers are in place before setupWithIntent runs.
        setupView()
        registerObservers()

        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first after onCreate, so data is reloaded when
        // returning from screens opened by the row taps.
        viewModel?.refreshData()
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.brandAssetsProfileLiveData?.observe(this) {
            binding.deviceImageView.setImageResource(it?.bannerResource)
        }

        viewModel?.loadingLiveData?.observe(this) { isLoading ->
            if (isLoading) {
                // A new dialog is built each time the flag becomes true, and the stored reference
                // is replaced; false dismisses only the one stored last.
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

    /**
     * Builds one inner list per section: header, bridge row, devices, continue button. A null
     * bondShadow shows "--" for the bridge and drops the device section, leaving three sections.
     */
    private fun updateListItems(bondShadow: BondShadow?) {
        buildList {
            val descriptionString = getString(R.string.set_name_and_location_devices_description)
            add(listOf(CommonListItem.Header(descriptionString)))

            val bondName = bondShadow?.displayName ?: "--"
            val bondLocation = bondShadow?.displayLocation ?: "--"
            add(
                listOf(
                    CommonListItem.Routing(bondName, bondLocation, "bridge", callback = {
                        AnalyticsHelper.logBondInfoTapped()
                        viewModel?.onBridgeCellTapped(this@SBBMultiDeviceSetupResumeActivity)
                    })
                )
            )

            // Devices are ordered by ascending id, so ids 2 and 1 appear as 1 then 2, with tags
            // "device 1" and "device 2". A null device name or location shows "--".
            bondShadow?.devices?.values
                ?.sortedBy { it.id }
                ?.let { devices ->
                    add(
                        devices.map { device ->
                            CommonListItem.Routing(
                                device.name ?: "--",
                                device.location ?: "--",
                                "device ${device.id}",
                                callback = {
                                    AnalyticsHelper.logDeviceInfoTapped()
                                    viewModel?.onDeviceTapped(
                                        this@SBBMultiDeviceSetupResumeActivity,
                                        device.id
                                    )
                                }
                            )
                        }
                    )
                }

            add(
                listOf(CommonListItem.Button(getString(R.string.button_continue), R.style.TransparentButton, {
                    AnalyticsHelper.logContinueTapped()
                    viewModel?.onContinueButtonClicked(this@SBBMultiDeviceSetupResumeActivity)
                }))
            )
        }.let {
            // The adapter's sections are replaced wholesale on every update rather than patched.
            adapter.sectionedItems = it
        }
    }

    private fun setupView() {
        title = getString(R.string.set_name_and_location)
        setSupportActionBar(binding.toolbar)
        showBackButton()

        binding.recyclerView.adapter = adapter
        // setupView runs only from onCreate, so the decoration is added once per activity
        // instance.
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    }
}
