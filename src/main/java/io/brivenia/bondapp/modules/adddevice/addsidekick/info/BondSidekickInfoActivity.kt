/*
 * Shows the editable details of a sidekick being added: its name, its location and, for mates that
 * have a known region, a compliance region. Every edit and the continue tap are passed to
 * BondSidekickInfoViewModel. The flow data arrives as JSON under device_add_flow_data, the view
 * model emits BondSidekickInfoData, and each emission rebuilds the banner, the titles and the
 * list. A picked location comes back through onActivityResult, and a CLOSE_FLOW result from any
 * later screen is passed back up and ends this one.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAddFlowWithBannerBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.DEFAULT_AVAILABLE_REGIONS
import io.brivenia.bondapp.shared.extensions.infoMessageRes
import io.brivenia.bondapp.shared.extensions.infoTitleRes
import io.brivenia.bondapp.shared.extensions.localizedNameResource
import io.brivenia.bondapp.shared.extensions.renameMessageRes
import io.brivenia.bondapp.shared.extensions.renameTitleRes
import io.brivenia.bondapp.shared.extensions.setupFlowBannerRes
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.setCollapsible
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.visible

import kotlin.LazyThreadSafetyMode

import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.SidekickType
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class BondSidekickInfoActivity : AddDeviceActivity(Screens.BOND_SIDEKICK_INFO) {

    companion object {
        /**
         * Stores the flow data as a JSON string under device_add_flow_data, the same key that
         * ChooseSidekickTypeViewModel.setupWithIntent reads.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            val intent = Intent(context, BondSidekickInfoActivity::class.java)
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            return intent
        }
    }

    /**
     * LazyThreadSafetyMode.NONE skips synchronization. The first access is the setContentView call
     * in onCreate, which runs on the main thread.
     */
    private val binding: ActivityAddFlowWithBannerBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityAddFlowWithBannerBinding.inflate(layoutInflater)
    }

    /**
     * Nullable and assigned in onCreate. Every use goes through ?., so a call made before then
     * does nothing.
     */
    private var viewModel: BondSidekickInfoViewModel? = null

    private val adapter = CommonListAdapter()

    // region set up

    override var closeFlowOnBack = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The view model must be obtained and given the intent before observers are registered.
        // Otherwise registerObservers would see a null viewModel and attach nothing.
        viewModel = getViewModel<BondSidekickInfoViewModel>()
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // A picked location comes back as a string under selected_location. If that extra is
            // missing, the result is ignored.
            requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED -> {
                data?.getStringExtra("selected_location")
                    ?.let { viewModel?.onLocationSelected(it) }
            }
            // Matches CLOSE_FLOW for any request code, so a close from any screen launched here is
            // forwarded to this activity's caller before it finishes, letting the whole chain
            // unwind.
            resultCode == ResultCodes.CLOSE_FLOW -> {
                this.setResult(resultCode, data)
                finish()
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.sidekickInfoLiveData?.observe(this) {
            binding.bannerImageView.setImageResource(it.type.setupFlowBannerRes)
            binding.toolbarLayout.title = getString(it.type.infoTitleRes)
            title = getString(it.type.infoTitleRes)
            updateRecyclerView(it)
        }

        viewModel?.continueButtonEnabledLiveData?.observe(this) {
            // A null emission disables the button instead of leaving its previous state.
            binding.bottomButton.isEnabled = it ?: false
        }
    }

    // endregion

    // region UI

    private fun setupView() {
        showBackAsClose = true
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setAppBarStyle(true)
        title = ""

        binding.appBar.setCollapsible(false)
        binding.bottomButton.visible()
        // Stays disabled until the view model's enabled state arrives.
        binding.bottomButton.isEnabled = false
        binding.bottomButton.setText(R.string.button_continue)

        adapter.recyclerView = binding.recyclerView
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.adapter = adapter

        binding.bottomButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            viewModel?.onContinueButtonClicked(this)
        }
    }

    private fun updateRecyclerView(sidekickInfo: BondSidekickInfoData) {
        // Each inner list is one section: the explanatory header, then one routing row each for
        // name and location, then optionally region. For example, a MATE with complianceRegion set
        // gives four sections, while any other type, or a null region, gives three.
        adapter.sectionedItems = (mutableListOf<List<CommonListItem>>().apply {
            add(listOf(CommonListItem.Header(getString(sidekickInfo.type.infoMessageRes))))

            // The callback captures this emission's name as the dialog default. It stays current
            // because every new info value rebuilds the list.
            add(
                listOf(
                    CommonListItem.Routing(
                        title = getString(R.string.name),
                        value = sidekickInfo.name,
                        identifier = "name",
                        callback = {
                            AnalyticsHelper.logNameTapped()
                            showNameDialog(sidekickInfo.type, sidekickInfo.name)
                        }
                    )
                )
            )

            add(
                listOf(
                    CommonListItem.Routing(
                        title = getString(R.string.location),
                        value = sidekickInfo.location,
                        identifier = "location",
                        callback = {
                            AnalyticsHelper.logLocationTapped()
                            viewModel?.onLocationFieldClicked(this@BondSidekickInfoActivity)
                        })
                )
            )

            // The region row appears only for MATE sidekicks that already have a region. A null
            // region hides the row even when regions are available.
            if (sidekickInfo.type == SidekickType.MATE && sidekickInfo.complianceRegion != null) {
                add(
                    listOf(
                        CommonListItem.Routing(
                            title = getString(R.string.region),
                            value = sidekickInfo.complianceRegion?.let {
                                getString(it.localizedNameResource)},
                            identifier = "region",
                            callback = {
                                AnalyticsHelper.logComplianceRegionTapped()
                                showComplianceRegionDialog()
                            }
                        )
                    )
                )
            }
        })
    }

    private fun showNameDialog(sidekickType: SidekickType, name: String?) {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = sidekickType.renameMessageRes,
                defaultText = name,
                hint = getString(R.string.name),
                inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                positiveCallback = { dialog ->
                    val input = dialog?.trim()?.toString()
                    if (!input.isNullOrBlank()) {
                        // Input is trimmed and blank entries are dropped, so this dialog never
                        // passes an empty or whitespace-only name.
                        viewModel?.onNameChanged(input)
                    }
                }
            )
            .setTitle(sidekickType.renameTitleRes)
            .show()
    }

    private fun showComplianceRegionDialog() {
        // Falls back to DEFAULT_AVAILABLE_REGIONS when the current info value or its
        // availableComplianceRegions is null.
        val complianceRegions: List<ComplianceRegion> = viewModel?.sidekickInfoLiveData?.value?.availableComplianceRegions
            ?: ComplianceRegion.DEFAULT_AVAILABLE_REGIONS
        val builder = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
        // The dialog's which index maps back into complianceRegions, so the labels must come from
        // that same list in the same order. For example, tapping the third label selects
        // complianceRegions[2].
        builder.setItems(
            complianceRegions.map { getString(it.localizedNameResource) }.toTypedArray()
        ) { dialog, which ->
            val selectedRegion = complianceRegions[which]
            AnalyticsHelper.logComplianceRegionSelected(selectedRegion.value)
            viewModel?.onRegionChanged(selectedRegion)
            dialog.dismiss()
        }
        builder.show()
    }

    // endregion

}
