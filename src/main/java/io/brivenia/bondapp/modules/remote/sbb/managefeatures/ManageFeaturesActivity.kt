/*
 * Shows a device's adjustable features as a sectioned list and sends each change the user makes to
 * the view model. onCreate gets the view model and passes it the launch intent, then sets up the
 * view and starts observing. Each screen state changes the toolbar title if needed and rebuilds
 * the list from the state's property map. The low end trim row opens a number picker, and every
 * other key with a title becomes a toggle; both report back through onFeatureUpdated.
 * Pull-to-refresh calls observeDeviceShadow, and the view model's refreshing flag drives the
 * spinner.
 */
package io.brivenia.bondapp.modules.remote.sbb.managefeatures

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonElement
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityManageFeaturesBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.indexOfOrZero
import io.brivenia.bondapp.shared.extensions.numberPicker
import io.brivenia.bondapp.shared.extensions.titleRes
import io.brivenia.bondapp.shared.pokos.ImageSource
import brivenia.io.bondcommons.dataclasses.DeviceProperties.Keys
import brivenia.io.bondcommons.extensions.toArrayList
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull

class ManageFeaturesActivity : BaseActivity(Screens.MANAGE_LIGHTS) {
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityManageFeaturesBinding.inflate(layoutInflater) }

    private var viewModel: ManageFeaturesViewModel? = null
    private var adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this).get(ManageFeaturesViewModel::class.java)
        baseViewModel = viewModel
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.screenStateLiveData?.observe(this) { state ->
            val title = getString(state.titleRes)
            // The toolbar is set up again only when the title text differs, so repeated emissions
            // of the same state skip setSupportActionBar and the height adjustment.
            if (title != this.title) {
                setupToolbar(title)
            }
            buildListItems(getString(state.subtitleRes), state.properties)
        }
        // The spinner follows the view model's flag, so it stays visible until the view model
        // reports that refreshing has finished.
        viewModel?.refreshingLiveData?.observe(this) { binding.refreshLayout.isRefreshing = it }
    }

    private fun setupView() {
        // The toolbar starts with no title, and the first screen state supplies the real one.
        setupToolbar(title = null)
        val commonItemDecoration = CommonItemDecoration(this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.addItemDecoration(commonItemDecoration)
        binding.refreshLayout.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel?.observeDeviceShadow()
        }
    }

    private fun setupToolbar(title: String?) {
        setTitle(title)
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
    }

    /**
     * The list always has a header section holding the subtitle. A feature section is added
     * whenever properties is non-null, even if that section turns out empty. Rows follow the
     * HashMap's iteration order, which is not the order the keys were inserted.
     */
    private fun buildListItems(subtitle: String, properties: HashMap<Keys, JsonElement>?) {
        val sectionedItems = mutableListOf<List<CommonListItem>>()
        val headerItems = arrayListOf<CommonListItem>(CommonListItem.Header(title = subtitle))
        sectionedItems.add(headerItems)
        // Low end trim is picked from a list of percentages; the other keys are on/off toggles
        properties?.map { (property, value) ->
            when (property) {
                Keys.LOW_END_TRIM -> {
                    // If the trim value cannot be read as an integer, no row is produced, and
                    // filterNotNull drops the null.
                    value.asIntOrNull()?.let { trim ->
                        CommonListItem.Routing(
                            title = getString(R.string.low_end_trim),
                            value = "$trim%",
                            identifier = "low_end_trim",
                            iconCallback = {
                                MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                                    .setTitle(R.string.optimize_dimming_performance_title)
                                    .setMessage(R.string.optimize_dimming_performance_message)
                                    .setPositiveButton(R.string.ok, null)
                                    .create()
                                    .show()
                            },
                            callback = {
                                showArgumentDialog(R.string.low_end_trim, (1..33).toList(), trim) {
                                    // The picker offers whole percentages from 1 to 33, and the
                                    // current trim is passed in so the picker opens on it.
                                    viewModel?.onFeatureUpdated(property, it)
                                }
                            },
                            iconSource = ImageSource.DrawableResource(R.drawable.ic_info)
                        )
                    }
                }
                else -> {
                    // Keys with no title resource are left out of the list. A missing or
                    // non-boolean value shows the toggle as off.
                    property.titleRes?.let { titleRes ->
                        CommonListItem.Toggle(
                            getString(titleRes),
                            null,
                            value.asBooleanOrNull() ?: false,
                            CommonListItem.Toggle.Listener { viewModel?.onFeatureUpdated(property, it) })
                    }
                }
            }
        }?.filterNotNull()?.toArrayList()?.let { sectionedItems.add(it) }

        // The whole section list is replaced on each state, and the scroll area is resized
        // afterwards because the content height may have changed.
        adapter.sectionedItems = sectionedItems
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
    }

    private fun showArgumentDialog(
        title: Int,
        dataSource: List<Int>,
        selectedElement: Int,
        callback: (value: Int) -> Unit
    ) {
        // The picker works with positions, not values. For a trim of 10 in the list 1 to 33, it
        // opens at index 9, and choosing index 9 calls back with dataSource[9], which is 10.
        val index = dataSource.indexOfOrZero(selectedElement)
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(title)
            .numberPicker(layoutInflater, dataSource.map { it.toString() }.toTypedArray(), index) { selected ->
                callback.invoke(dataSource[selected])
            }.show()
    }

    companion object {
        /**
         * The bond and device IDs are put in the intent as string extras under the keys "bond_id"
         * and "device_id".
         */
        fun buildIntent(context: Context, bondID: String, deviceID: String): Intent {
            val intent = Intent(context, ManageFeaturesActivity::class.java)
            intent.putExtra("bond_id", bondID)
            intent.putExtra("device_id", deviceID)
            return intent
        }
    }
}
