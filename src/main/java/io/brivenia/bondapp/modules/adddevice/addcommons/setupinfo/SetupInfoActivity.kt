/*
 * Shows the "about your device" step of an add-device flow, where the user reviews and edits a
 * device's name and location and, when one is known, its compliance region before continuing.
 * onCreate gets a SetupInfoViewModel, sets up the list and observers, and then passes the
 * launching intent to the view model. Each device-info value the view model emits is rebuilt into
 * sectioned list rows. Tapping a row opens a rename dialog, a location selection started through
 * the view model, or a region picker, and each choice is sent back to the view model. The chosen
 * location comes back through onActivityResult.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySetupInfoBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.DEFAULT_AVAILABLE_REGIONS
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.localizedNameResource
import io.brivenia.bondapp.shared.extensions.setCollapsible
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import java.util.Locale
import brivenia.io.bondcommons.enums.ComplianceRegion
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class SetupInfoActivity : AddDeviceActivity(Screens.SETUP_INFO) {

    private val binding: ActivitySetupInfoBinding by lazy(LazyThreadSafetyMode.NONE) { ActivitySetupInfoBinding.inflate(layoutInflater) }

    private var viewModel: SetupInfoViewModel? = null

    override var shouldShowExitConfirmation: Boolean = true

    private val adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to true when the extra is absent. buildIntent only writes this extra for a
        // non-null argument, so passing null gives true.
        closeFlowOnBack = intent?.getBooleanExtra("requires_ap_connection", true) ?: true
        setContentView(binding.root)
        setFullScreen()

        // The check asks whether SetupInfoViewModel is a subtype of AddDeviceViewModel. If so, an
        // existing addBaseViewModel is reused as is. Otherwise a fresh instance is fetched, stored
        // in both base fields, and given baseSetupWithIntent once.
        val viewModel = if (AddDeviceViewModel::class.java.isAssignableFrom(SetupInfoViewModel::class.java)) {
            addBaseViewModel as SetupInfoViewModel? ?: ViewModelProvider(this).get(SetupInfoViewModel::class.java).also {
                this.baseViewModel = it
                this.addBaseViewModel = it as? AddDeviceViewModel
                this.addBaseViewModel?.baseSetupWithIntent(intent)
            }
        } else {
            ViewModelProvider(this).get(SetupInfoViewModel::class.java).also {
                this.baseViewModel = it
            }
        }

        this.viewModel = viewModel

        val deviceAddFlowData = intent
            ?.getStringExtra("device_add_flow_data")
            ?.let { DeviceAddFlowData.fromJsonString(it) }

        // Only these four device types set a screen-specific analytics name. Any other type, or
        // missing flow data, leaves analyticsName unchanged.
        when (deviceAddFlowData?.addDeviceType) {
            AddDeviceType.BRIDGE -> analyticsName = Screens.BRIDGE_SETUP_INFO.description
            AddDeviceType.BRIDGE_PRO -> analyticsName = Screens.BRIDGE_PRO_SETUP_INFO.description
            AddDeviceType.TRANSFORMER -> analyticsName = Screens.TRANSFORMER_SETUP_INFO.description
            AddDeviceType.SBB -> analyticsName = Screens.SBB_SETUP_INFO.description
            else -> {
                // No-op
            }
        }

        // The adapter, click listener and observers are all in place before the view model reads
        // the intent.
        setupView()
        registerObservers()

        this.viewModel?.setupWithIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three conditions must hold. A result with no selected_location string is ignored.
        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED && data != null) {
            data
                .getStringExtra("selected_location")
                ?.let {
                    viewModel?.onDeviceLocationChange(it)
                }
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // A null value disables the button.
        viewModel?.continueButtonEnabledLiveData?.observe(this) { isEnabled ->
            binding.continueButton.isEnabled = isEnabled ?: false
        }

        viewModel?.deviceImageLiveData?.observe(this) { resId ->
            binding.deviceImageView.setImageResource(resId!!)
        }

        viewModel?.deviceInfoLiveData?.observe(this) { info ->
            updateView(info!!)
        }
    }

    /**
     * Rebuilds every list section from scratch on each emission. The sections are a header, the
     * name row, the location row, and an optional section holding the region row and/or the hint.
     */
    private fun updateView(deviceInfo: SetupDeviceInfo) {
        val addDeviceType = deviceInfo.addDeviceType ?: AddDeviceType.BRIDGE
        val deviceDisplayNameResId = deviceInfo.deviceDisplayNameRes ?: R.string.device
        // Only the generic fallback string is lowercased, so a specific device name keeps its own
        // casing inside the title and subtitle.
        val deviceDisplayName = if (deviceDisplayNameResId == R.string.device)
            getString(deviceDisplayNameResId).lowercase(Locale.getDefault())
        else
            getString(deviceDisplayNameResId)

        binding.toolbarLayout.title = getString(R.string.about_your_x, deviceDisplayName)

        val sectionedItems = ArrayList<List<CommonListItem>>()

        sectionedItems.add(
            listOf(
                CommonListItem.Header(
                    getString(R.string.about_your_device_subtitle, deviceDisplayName)
                )
            )
        )

        // The name captured here, or an empty string when it is null, is what the rename dialog
        // pre-fills. A later change only reaches the dialog after the next rebuild.
        val name = deviceInfo.name.orEmpty()
        sectionedItems.add(
            listOf(
                CommonListItem.Routing(
                    title = getString(R.string.name),
                    value = name,
                    identifier = "name",
                    callback = {
                        AnalyticsHelper.logNameTapped()
                        showNameDialog(name)
                    }
                )
            )
        )

        
        val location = deviceInfo.location.orEmpty()
        sectionedItems.add(
            listOf(
                CommonListItem.Routing(
                    title = getString(R.string.location),
                    value = location,
                    identifier = "location",
                    callback = {
                        AnalyticsHelper.logLocationTapped()
                        viewModel?.onLocationFieldClicked(this)
                    }
                )
            )
        )


        val aboutDeviceHintList = ArrayList<CommonListItem>()

        // The region row appears only when both the locale and its complianceRegion are non-null.
        deviceInfo
            .locale
            ?.let { locale ->
                locale.complianceRegion?.let {
                    aboutDeviceHintList.add(
                        CommonListItem.Routing(
                            title = getString(R.string.region),
                            value = getString(it.localizedNameResource),
                            identifier = "region",
                            callback = {
                                AnalyticsHelper.logComplianceRegionTapped()
                                showComplianceRegionDialog()
                            }
                        )
                    )
                }
            }

        if (addDeviceType == AddDeviceType.SBB) {
            aboutDeviceHintList.add(CommonListItem.Hint(getString(R.string.about_your_device_hint)))
        }

        // The section is added only when it has a region row or the SBB hint, so no empty section
        // is shown.
        if (aboutDeviceHintList.isNotEmpty()) {
            sectionedItems.add(aboutDeviceHintList)
        }

        // Assigning this replaces the adapter's previous sections entirely.
        adapter.sectionedItems = sectionedItems
    }

    private fun setupView() {
        title = getString(R.string.about_your_device)

        setSupportActionBar(binding.toolbar)
        showBackButton()

        binding.appBar.setCollapsible(false)

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))

        binding.continueButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            viewModel?.onContinueButtonClicked(this)
        }
    }

    private fun showNameDialog(name: String) {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = R.string.rename_your_device,
                defaultText = name,
                hint = getString(R.string.name),
                positiveCallback = {
                    if (!it.isNullOrBlank()) {
                        viewModel?.onDeviceNameChange(it)
                    }
                }
            )
            .setTitle(R.string.device_name)
            .show()
    }

    private fun showComplianceRegionDialog() {

        // Falls back to the default region list when the view model, the current info, its locale
        // or that locale's list is null.
        val availableRegions = viewModel
            ?.deviceInfoLiveData
            ?.value
            ?.locale
            ?.availableComplianceRegions
            ?: ComplianceRegion.DEFAULT_AVAILABLE_REGIONS

        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setItems(availableRegions.map { getString(it.localizedNameResource) }.toTypedArray()) { dialog, index ->
                val region = availableRegions[index]
                AnalyticsHelper.logComplianceRegionSelected(region.value)
                viewModel?.onRegionSelected(region)
                dialog.dismiss()
            }
            .show()
    }


    companion object {
        /**
         * Stores the flow data as a JSON string under the key that onCreate reads. The
         * AP-connection flag is written only when it is given.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, requiresAPConnection: Boolean? = null): Intent {
            return Intent(context, SetupInfoActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                if (requiresAPConnection != null) {
                    putExtra("requires_ap_connection", requiresAPConnection)
                }
            }
        }
    }
}
