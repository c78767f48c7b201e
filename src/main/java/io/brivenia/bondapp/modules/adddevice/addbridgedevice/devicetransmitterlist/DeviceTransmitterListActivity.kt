/*
 * Shows a searchable list of transmitter technologies in the add-device flow and passes the user's
 * pick to the view model. onCreate gives the view model the launch intent, setupView wires the
 * RecyclerView and search bar, and registerObservers turns the view model's list data into
 * sections through onItemsChanged. When launched with return_result true, a chip filter header
 * sits above the list and receives the raw list data. The "Show all" header rebuilds the sections
 * with a new expanded state, and unsupported technologies open an alert instead of being selected.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityShadeManufacturerListBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.ImageSource

import kotlin.LazyThreadSafetyMode

import brivenia.io.bondcommons.BondLogger

class DeviceTransmitterListActivity : AddDeviceActivity(Screens.DEVICE_TRANSMITTER_LIST) {
    /**
     * Lazy without locking because it is only read on the main thread; setContentView in onCreate
     * forces the inflation before any view is touched.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityShadeManufacturerListBinding.inflate(layoutInflater)
    }

    override var shouldShowExitConfirmation: Boolean = false
    /**
     * Stays null until onCreate, so callbacks use safe calls and do nothing before then.
     */
    private var viewModel: DeviceTransmitterListViewModel? = null
    private val adapter = CommonListAdapter()

    // Only created when the screen is opened to return a result
    private var chipHeaderAdapter: ChipFilterAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The view model gets the intent before setupView and registerObservers start using it.
        viewModel =
            getViewModel<DeviceTransmitterListViewModel>().apply {
                setupWithIntent(intent)
            }

        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        // Same key that buildIntent writes; a missing extra means the normal add-device mode.
        val returnResult = intent.getBooleanExtra("return_result", false)
        setTitle(
            if (returnResult) R.string.select_technology else R.string.add_a_new_device,
        )
        showBackButton()

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = if (returnResult) {
            // The chip adapter reads the current filter through a lambda each time, so it never
            // holds a stale copy, and it sends filter changes back to the view model.
            val chipAdapter = ChipFilterAdapter(
                { viewModel?.currentChipFilter },
                { type -> viewModel?.onChipFilterChanged(type) }
            )
            chipHeaderAdapter = chipAdapter
            // ConcatAdapter puts the chip rows above the common list rows in one RecyclerView.
            ConcatAdapter(chipAdapter, adapter)
        } else {
            adapter
        }
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.searchBar.queryHint = getString(R.string.search)

        // Each query change goes to the view model; stream errors are reported and not rethrown,
        // and the subscription is kept in compositeDisposable.
        compositeDisposable.add(
            binding.searchBar
                .queryTextChanges()
                .subscribe(
                    { text -> viewModel?.onSearchTextChanged(text.toString()) },
                    { error ->
                        BondLogger.reportError(error)
                    },
                ),
        )
    }

    override fun registerObservers() {
        super.registerObservers()

        // Outside return-result mode chipHeaderAdapter is null, so raw data is dropped here.
        viewModel?.rawTransmitterListLiveData?.observe(this) { data ->
            chipHeaderAdapter?.updateRawData(data)
        }

        // Every new list starts collapsed, so an earlier "Show all" expansion is reset.
        viewModel?.transmitterListLiveData?.observe(this) {
            onItemsChanged(it, false)
        }
    }

    private fun onItemsChanged(
        listData: TransmitterListData?,
        isExpanded: Boolean,
    ) {
        // Each inner list is one section of the adapter.
        val combinedList: MutableList<List<CommonListItem>> = mutableListOf()

        // Null list data or null featured technologies gives a null featuredList; a missing id
        // becomes an empty identifier.
        val featuredList = listData?.featuredTechnologies?.map {
            CommonListItem.Routing(
                title = it.name ?: getString(R.string.unknown),
                value = it.description,
                identifier = it.trasmitterId ?: "",
                callback = { viewModel?.onTransmitterSelected(it, this) },
            )
        }

        // The logo and section title are added only when the brand logo converts to a loadable
        // image; with two featured items and no logo the sections are just those items and the
        // header.
        if (featuredList?.isNotEmpty() == true) {
            listData?.brandLogo?.asImageLoadable()?.let {
                combinedList.add(listOf(CommonListItem.Logo(it), CommonListItem.SectionTitle(getString(R.string.featured_technologies))))
            }
            combinedList.add(featuredList)
            combinedList.add(
                listOf(
                    CommonListItem.ExpandableHeader(
                        title = getString(R.string.show_all),
                        isExpanded = isExpanded,
                        callback = { onItemsChanged(listData, it) }, // Rebuild list with new state
                    ),
                ),
            )
        }

        // The full list shows when there are no featured items (null or empty) or the user
        // expanded the header; with three featured items and isExpanded false, only the featured
        // sections appear.
        if (featuredList?.isNotEmpty() != true || (isExpanded)) {

            listData?.allTechnologies?.let { allTechnologies ->
                val fullList =
                    allTechnologies.map {
                        // Every item is checked against the first bond shadow only.
                        val bondShadow = listData?.bondShadows?.firstOrNull()
                        val errorEnum = BondSupportError.from(it, bondShadow)
                        val isGraberUnsupported = BondSupportError.isGraberUnsupported(it, bondShadow)
                        // For example, a description "Motorized" with an error gives "Motorized
                        // [short text]"; with no description the error text alone is used, which
                        // may be null.
                        val errorText = errorEnum?.let { " [${getString(it.shorTextRes)}]" }

                        // The identifier joins transmitter id and device type, so one transmitter
                        // listed under two device types gets two distinct identifiers.
                        CommonListItem.Thumbnail(
                            title = it.name ?: getString(R.string.unknown),
                            description =
                                it.description?.let {
                                    "$it${errorText.orEmpty()}"
                                } ?: errorText,
                            imageSource = ImageSource.Url(it.iconUrl, fallbackImageResource = R.drawable.ic_other),
                            identifier = "${it.trasmitterId ?: ""}_${it.deviceType?.value ?: ""}",
                            onTapCallback = {
                                if (errorEnum == BondSupportError.NOT_SUPPORTED) {
                                    // Logs the id, then the name, then "ERROR" as the last
                                    // fallback.
                                    AnalyticsHelper.logNotSupportedTechTapped(it.trasmitterId ?: it.name ?: "ERROR")
                                    // Only NOT_SUPPORTED blocks selection; any other error value
                                    // still goes to onTransmitterSelected below.
                                    if (isGraberUnsupported) {
                                        showGraberIncompatibleBridgeAlert()
                                    } else {
                                        showBuyBridgeProAlert(
                                            R.string.buy_bridge_title_tech_flow,
                                            R.string.buy_bridge_message_tech_flow,
                                        )
                                    }
                                } else {
                                    viewModel?.onTransmitterSelected(it, this)
                                }
                            },
                        )
                    }

                combinedList.add(fullList)
            }
            listData?.let {
                // The "Other" entry passes a null transmitter to the view model.
                if (it.showOther) {
                    val otherItems =
                        listOf(
                            CommonListItem.Thumbnail(
                                title = getString(R.string.other),
                                description = null,
                                imageSource = ImageSource.DrawableResource(R.drawable.ic_other),
                                onTapCallback = { viewModel?.onTransmitterSelected(null, this) },
                            ),
                        )
                    combinedList.add(otherItems)
                }
            }
        }

        // Replaces every section at once with the rebuilt list.
        adapter.sectionedItems = combinedList
    }

    private fun showGraberIncompatibleBridgeAlert() {
        // Dismisses any open dialog first so only one alert shows at a time.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this@DeviceTransmitterListActivity, R.style.CustomDialogTheme)
            .setTitle(R.string.graber_incompatible_bridge_title)
            .setMessage(R.string.graber_incompatible_bridge_message)
            .setNeutralButton(R.string.cancel, { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }).show()
    }

    companion object {
        /**
         * The flow data goes in as a JSON string, and the "return_result" key must match the one
         * read in setupView.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            returnResult: Boolean = false,
        ): Intent {
            val contentIntent = Intent(context, DeviceTransmitterListActivity::class.java)
            contentIntent.putExtra("device_add_flow_data", flowData.toJsonString())
            contentIntent.putExtra("return_result", returnResult)
            return contentIntent
        }
    }
}
