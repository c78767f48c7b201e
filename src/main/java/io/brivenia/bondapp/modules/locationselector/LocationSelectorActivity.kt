/*
 * Screen for picking a location from sectioned lists, or for typing a custom one. onCreate gets
 * the ViewModel and hands it the launch intent. It then builds the adapter around the ViewModel's
 * selected-location LiveData and a click listener, and only afterwards observes the location map.
 * Each map the ViewModel publishes replaces the adapter's items. A tapped row goes to
 * locationChosen, the Other row opens a text-input dialog, and the save menu item calls
 * onSaveClicked. buildIntent writes the extras used to launch this screen.
 */
package io.brivenia.bondapp.modules.locationselector

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityLocationSelectorBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.inputField
import java.util.HashMap

class LocationSelectorActivity : BaseActivity(Screens.LOCATION_SELECTOR) {

    /**
     * Inflated on first access, without locking, because it is used only from activity callbacks.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityLocationSelectorBinding.inflate(layoutInflater)
    }

    private var viewModel: LocationSelectorViewModel? = null
    private var adapter: LocationSelectorAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this).get(LocationSelectorViewModel::class.java)
        // Gives the same instance to the base class's field.
        viewModel?.let { baseViewModel = it }
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    override fun showBackButton() {
        super.showBackButton()
        // Shows a close icon instead of the default up arrow.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.location_list_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Consumes the save tap and leaves all other items to the base class.
        if (item.itemId == R.id.save_menu_item) {
            viewModel?.onSaveClicked(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.location)
        showBackButton()
        // Must run before registerObservers, since the observer silently drops maps while the
        // adapter is null.
        adapter = LocationSelectorAdapter(
            viewModel?.selectedLocationLiveData,
            object : LocationSelectorClickListener {
                override fun onOtherSelected() {
                    AnalyticsHelper.logOtherLocationTapped()
                    showLocationDialog()
                }

                override fun onLocationSelected(location: String) {
                    AnalyticsHelper.logLocationCellTapped(location)
                    viewModel?.locationChosen(location)
                }
            }, this
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(LocationItemDecoration(this))
        binding.recyclerView.adapter = adapter
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.locationsLiveData?.observe(
            this,
            Observer<HashMap<LocationType, List<String>>> { map ->
                adapter?.let {
                    // The adapter's setter triggers a full refresh.
                    it.items = map
                }
            }
        )
    }

    private fun showLocationDialog() {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).inputField(
            R.string.enter_a_custom_location,
            null,
            getString(R.string.location),
            {
                AnalyticsHelper.logOKTapped()
                // Null or blank input, such as "   ", is ignored.
                it?.let { if (it.isNotBlank()) viewModel?.onCustomLocationEntered(it) }
            },
            {
                AnalyticsHelper.logCancelTapped()
            }
        )
            .setTitle(R.string.device_location)
            .show()
    }

    companion object {
        fun buildIntent(
            context: Context,
            location: String?,
            actuallySave: Boolean = false,
            bondID: String? = null,
            deviceID: String? = null
        ): Intent {
            return Intent(context, LocationSelectorActivity::class.java).apply {

                // Null location and ids are left out entirely, while actually_save is always
                // written and defaults to false.
                location?.let { putExtra("selected_location", it) }
                putExtra("actually_save", actuallySave)
                bondID?.let { putExtra("bond_id", bondID) }
                deviceID?.let { putExtra("device_id", deviceID) }
            }
        }
    }
}
