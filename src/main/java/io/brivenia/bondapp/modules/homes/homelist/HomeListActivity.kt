/*
 * Shows the current home in a header and the user's other homes in a searchable, pull-to-refresh
 * list, and lets the user switch homes, add one, or open settings for the current one.
 * HomeListViewModel holds the state as LiveData, which registerObservers binds to views, while
 * setupView sends search text, refresh gestures and button taps back to it. onCreate must assign
 * the view model before setupView and registerObservers, because both reach it through a nullable
 * reference and would otherwise do nothing. Picking a home always closes the screen and reports
 * HOME_CHANGED only when the view model says the home changed.
 */
package io.brivenia.bondapp.modules.homes.homelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityHomeListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.homes.createhome.CreateHomeActivity
import io.brivenia.bondapp.modules.homes.homesettings.HomeSettingsActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.badgeContent
import io.brivenia.bondapp.shared.extensions.analyticsValue
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.Home
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.ResultCodes

class HomeListActivity : BaseActivity(Screens.HOME_LIST) {
    /**
     * Inflated on first access, which is setContentView in onCreate on the main thread, so no lazy
     * locking is used.
     */
    private val binding: ActivityHomeListBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityHomeListBinding.inflate(layoutInflater)
    }
    private val adapter = CommonListAdapter()
    private var viewModel: HomeListViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The same instance is handed to BaseActivity through baseViewModel, so base-class logic
        // and this screen share one view model.
        viewModel = ViewModelProvider(this).get(HomeListViewModel::class.java)
        baseViewModel = viewModel
        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen returns to the foreground, including after CreateHomeActivity
        // or HomeSettingsActivity close.
        viewModel?.onResume()
    }

    override fun finish() {
        super.finish()
        // Placed in finish so every exit path, whether the close button, a picked home or back,
        // slides the screen down.
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_to_bottom)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home_list_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up button, which setupView shows as a close icon.
            android.R.id.home -> {
                AnalyticsHelper.logCloseTapped()
                finish()
                true
            }
            R.id.addHome -> {
                onAddHomeTapped(source = "nav")
                true
            }
            R.id.homeSettings -> {
                onHomeSettingsTapped()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // A null or blank name falls back to the my_home string, and the address row is hidden
        // when the address is null or empty.
        viewModel?.currentHomeLiveData?.observe(this) { home ->
            binding.currentHomeNameTextView.text = home?.name?.takeIf(String::isNotBlank)
                ?: getString(R.string.my_home)
            if (!home?.address.isNullOrEmpty()) {
                binding.currentHomeAddressTextView.text = home?.address
                binding.currentHomeAddressTextView.visible()
            } else {
                binding.currentHomeAddressTextView.gone()
            }
        }
        viewModel?.otherHomesLiveData?.observe(this) { homes ->
            updateRecyclerView(homes)
        }
        viewModel?.homesHeaderLabelLiveData?.observe(this) {
            // A null label hides the other-homes header entirely.
            if(it == null) {
                binding.otherHomesHeader.gone()
            } else {
                binding.otherHomesHeader.setText(it)
                binding.otherHomesHeader.visible()
            }
        }
        viewModel?.showEmptyStateLiveData?.observe(this) { showEmpty ->
            if (showEmpty) {
                binding.newHomeButton.visible()
                binding.searchBar.gone()
                binding.swipeRefreshLayout.gone()
            } else {
                binding.newHomeButton.gone()
                binding.searchBar.visible()
                binding.swipeRefreshLayout.visible()
            }
        }
        viewModel?.isRefreshingLiveData?.observe(this) { isRefreshing ->
            binding.swipeRefreshLayout.isRefreshing = isRefreshing
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)

        // The toolbar stays blank because the home name appears in the header views instead.
        title = ""

        adapter.recyclerView = binding.recyclerView
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        binding.searchBar.queryHint = getString(R.string.search)
        // The subscription is kept in compositeDisposable with the screen's other subscriptions,
        // and stream errors are only logged.
        compositeDisposable.add(
            binding.searchBar.queryTextChanges().subscribe(
                { charSequence ->
                    viewModel?.onSearchTextChanged(charSequence.toString())
                },
                { error -> BondLogger.logError(error) }
            )
        )

        // Refreshing starts in the view model, and the spinner stops only when
        // isRefreshingLiveData emits false.
        binding.swipeRefreshLayout.setOnRefreshListener {
            viewModel?.refreshData()
        }

        binding.newHomeButton.setOnClickListener { onAddHomeTapped(source = "empty_state") }
    }

    private fun updateRecyclerView(homes: List<Home>) {
        // No homes clears the adapter instead of leaving a section with zero rows.
        if (homes.isEmpty()) {
            adapter.sectionedItems = emptyList()
            return
        }
        val items = mutableListOf<CommonListItem>()
        for (home in homes) {
            // A null name becomes an empty title, and each row's callback captures its own home,
            // so a tap picks exactly that home.
            items.add(
                CommonListItem.MultilineRouting(
                    title = home.name ?: "",
                    subtitle = home.address,
                    tertiary = tertiaryText(home),
                    identifier = "home-${home.id}",
                    badge = home.role?.badgeContent(this),
                    callback = { onHomeTapped(home) }
                )
            )
        }
        // All rows go into one section.
        adapter.sectionedItems = listOf(items)
    }

    private fun tertiaryText(home: Home): String? {
        // Without a created date the row has no third line; the value is read as epoch
        // milliseconds by Date(long).
        val createdDate = home.createdDate ?: return null
        // The pattern gives an abbreviated month and a four-digit year, in the device's default
        // locale.
        val formatter = SimpleDateFormat("MMM yyyy", Locale.getDefault())
        return getString(R.string.homes_created_at, formatter.format(Date(createdDate)))
    }

    private fun onHomeTapped(home: Home) {
        AnalyticsHelper.logSelectHomeTapped(home.role?.analyticsValue)
        // A missing view model yields null, which counts as no change, so no result is set.
        if (viewModel?.onHomePicked(home) == true) {
            // Tells the caller that the active home was changed
            setResult(ResultCodes.HOME_CHANGED)
        }
        finish()
    }

    private fun onAddHomeTapped(source: String) {
        AnalyticsHelper.logAddHomeTapped(source)
        startActivity(CreateHomeActivity.buildIntent(this))
    }

    private fun onHomeSettingsTapped() {
        AnalyticsHelper.logHomeSettingsTapped()
        // Null when no current home has been emitted yet or the emitted home is null.
        val currentHomeId = viewModel?.currentHomeLiveData?.value?.id
        if (currentHomeId != null) {
            startActivity(HomeSettingsActivity.buildIntent(this, currentHomeId))
        } else {
            // Nothing opens in this case; the report includes the active id from HomesHelper to
            // show the mismatch.
            val message = "HomeList: settings tapped with no resolved current home — active id ${HomesHelper.getActiveHomeID() ?: "null"} is not in the cached list"
            // Frame zero of a fresh Throwable is this method, which supplies the file and line for
            // the report.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                message,
                LoggerFakeException(message),
                "${element.fileName}:${element.lineNumber}",
            )
        }
    }

    companion object {
        /**
         * Builds an explicit intent with no extras, so the screen needs no input from the caller.
         */
        fun buildIntent(context: Context): Intent {
            return Intent(context, HomeListActivity::class.java)
        }
    }
}
