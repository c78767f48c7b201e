/*
 * Shows and edits a bond's time zone and location as a sectioned list. In onCreate the activity
 * gets its TimeAndLocationViewModel, shares it with the base class as baseViewModel, attaches the
 * adapter, observes timeInfoLiveData and then passes the launch intent to the view model. Each
 * TimeInfo emission rebuilds every section through refreshListItems. refreshData runs on every
 * resume. Taps on rows call back into the view model, and a location tap first asks for
 * confirmation in a dialog.
 */
package io.brivenia.bondapp.modules.timeandlocation

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import io.brivenia.bondapp.shared.enums.Screens
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.GridLocationHelper
import brivenia.io.bondcommons.dataclasses.TimeInfo

class TimeAndLocationActivity : BaseActivity(Screens.TIME_AND_LOCATION) {
    /**
     * NONE skips synchronization because the binding is only reached from lifecycle callbacks;
     * setContentView in onCreate is its first use.
     */
    private val binding by lazy (LazyThreadSafetyMode.NONE) { ActivityGenericListBinding.inflate(layoutInflater) }
    /**
     * Stays null until onCreate, and every call on it is null-safe, so earlier calls do nothing.
     */
    private var viewModel: TimeAndLocationViewModel? = null
    private val adapter = CommonListAdapter()
    /**
     * Holds the dialog currently on screen so a repeated location tap can dismiss it before
     * opening another.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Assigned before setupView and registerObservers, which both read it.
        viewModel = ViewModelProvider(this).get(TimeAndLocationViewModel::class.java)
        baseViewModel = viewModel
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including right after onCreate.
        viewModel?.refreshData()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.time_and_location)
        showBackButton()
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.timeInfoLiveData?.observe(this) {
            refreshListItems(it)
        }
    }

    /**
     * Each inner list is one section, so this builds four sections: time zone row, time zone hint,
     * location row, then a map or a hint.
     */
    private fun refreshListItems(timeInfo:TimeInfo) {
        val listItemList = mutableListOf<List<CommonListItem>>()

        //Section 1 : Time Info
        listItemList.add(listOf(CommonListItem.Routing(title = getString(R.string.timezone), value = timeInfo.timezone ?: getString(R.string.not_set), identifier = "timezone", callback = {
            AnalyticsHelper.logBondTimezoneTapped()
            viewModel?.onTimezoneTapped(this)
        })))
        listItemList.add(listOf(CommonListItem.Hint(text = getString(R.string.timezone_hint))))

        //Section 2: Location
        var isLocationSet = false
        // The location counts as set only when gridLocation is non-null; its value plays no part
        // here.
        if(timeInfo.gridLocation != null) {
            isLocationSet = true
        }
        listItemList.add(listOf(CommonListItem.Routing(title = getString(R.string.location), value = getString(if(isLocationSet) R.string.set else R.string.not_set), identifier = "location", callback = {
            AnalyticsHelper.logBondLocationTapped()
            showUseCurrentLocationDialog()
        })))
        if(isLocationSet) {
            timeInfo.gridLocation?.let {
                // The returned pair is read as latitude first and longitude second.
                val location = GridLocationHelper.gridToLocation(it)
                listItemList.add(listOf(
                    CommonListItem.Map(
                        latitude = location.first,
                        longitude = location.second,
                        circleRadius = 20000.0,
                        hint = getString(R.string.location_hint)
                    )
                ))
            }
        } else {
            listItemList.add(listOf(
                CommonListItem.Hint( text = getString(R.string.location_hint))
            ))
        }

        // Replaces all sections at once instead of patching the previous list.
        adapter.sectionedItems = listItemList
    }

    private fun showUseCurrentLocationDialog() {
        // Clearing the old dialog and any base loading indicator stops them stacking under the new
        // prompt.
        dialog?.dismiss()
        baseLoading?.dismiss()

        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.use_current_location)
            .setMessage(R.string.set_current_location)
            .setPositiveButton(R.string.yes) { _, _ ->
                AnalyticsHelper.logUseCurrentLocationTapped()
                // The activity is passed so the view model can work with this screen's context.
                viewModel?.useCurrentLocationTapped(this)
            }
            .setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    companion object {
        /**
         * Pass the result to startActivity; onCreate hands the same intent to setupWithIntent.
         */
        fun buildIntent(context: Context, bondID: String): Intent {
            return Intent(context, TimeAndLocationActivity::class.java).apply {
                putExtra("bond_id", bondID)
            }
        }
    }
}
