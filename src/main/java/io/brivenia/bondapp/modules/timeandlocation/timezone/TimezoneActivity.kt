/*
 * Screen that lists timezones for one or more bonds and lets the user pick one. onCreate sets up
 * the view, observes the view model's TimezonesData and then passes it the launch intent. Each
 * emission rebuilds the adapter's sections. Search text, item taps, the save action and back
 * presses are all forwarded to TimezoneViewModel. Callers start the screen through buildIntent,
 * which puts the bond IDs under "bond_ids".
 */
package io.brivenia.bondapp.modules.timeandlocation.timezone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericSearchListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import brivenia.io.bondcommons.BondLogger

class TimezoneActivity : BaseActivity(Screens.TIMEZONE) {
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericSearchListBinding.inflate(layoutInflater) }
    /**
     * Typed copy of baseViewModel, set in onCreate; until then every ?. call on it is skipped.
     */
    private var viewModel: TimezoneViewModel? = null
    /**
     * Created once with the activity; each refresh replaces its sectionedItems instead of building
     * a new adapter.
     */
    private val adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        baseViewModel = ViewModelProvider(this).get(TimezoneViewModel::class.java)
        viewModel = baseViewModel as TimezoneViewModel
        setupView()
        // Observers are attached before setupWithIntent so that data the view model produces from
        // the intent already has a listener to update the list.
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.save) {
            AnalyticsHelper.logSaveTapped()
            viewModel?.onSaveTapped(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back is routed to the view model only; super is not called, so this method does not
        // finish the activity itself.
        viewModel?.onBackPressed()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.timezone)
        showBackButton()

        binding.searchBar.queryHint = getString(R.string.search_your_timezone)
        // Every query change reaches the view model as a plain string. The subscription is kept in
        // compositeDisposable, and errors go to BondLogger.
        compositeDisposable.add(binding.searchBar.queryTextChanges()
            .subscribe(
                { viewModel?.onSearchTextChanged(it.toString()) },
                { BondLogger.reportError(it) }
            )
        )

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.animateListChanges(false)
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.timezonesDataLiveData?.observe(this) {
            refreshListItems(it)
        }
    }

    private fun refreshListItems(timezones: TimezonesData) {
        // Each inner list becomes one section in the adapter.
        val sections = arrayListOf<List<CommonListItem.Selectable>>()

        // When present, the phone timezone gets its own one-item section placed first. It shows a
        // fixed label as its title and the zone's title as its subtitle, and its tap is logged
        // with the phone flag set to true.
        timezones.phoneTimezone?.also { phoneTimezone ->
            val commonListItem = CommonListItem.Selectable(
                title = getString(R.string.use_phone_timezone),
                subtitle = phoneTimezone.title,
                isSelected = phoneTimezone.isSelected,
                clickListener = {
                    AnalyticsHelper.logTimezoneTapped(phoneTimezone.title, true)
                    viewModel?.onTimezoneSelected(phoneTimezone)
                }
            )
            sections.add(listOf(commonListItem))
        }

        // The available zones always form a section, even when the list is empty. For example, a
        // phone timezone plus 3 zones gives sections of sizes 1 and 3; without a phone timezone,
        // only the size-3 section remains.
        sections.add(timezones.availableTimezones.map { timezone ->
            CommonListItem.Selectable(
                title = timezone.title,
                subtitle = null,
                isSelected = timezone.isSelected,
                clickListener = {
                    AnalyticsHelper.logTimezoneTapped(timezone.title, false)
                    viewModel?.onTimezoneSelected(timezone)
                }
            )
        })

        // Assigning the whole list replaces every previous section at once.
        adapter.sectionedItems = sections
    }

    companion object {
        fun buildIntent(context: Context, bondID: String): Intent {
            // Wraps the single ID in a one-element list so that both overloads produce the same
            // "bond_ids" extra.
            return buildIntent(context, arrayListOf(bondID))
        }

        fun buildIntent(context: Context, bondIDs: ArrayList<String>): Intent {
            val intent = Intent(context, TimezoneActivity::class.java)
            intent.putStringArrayListExtra("bond_ids", bondIDs)
            return intent
        }
    }
}
