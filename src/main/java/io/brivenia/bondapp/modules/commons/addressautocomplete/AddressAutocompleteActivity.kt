/*
 * Shows a search field whose text is debounced and sent to the view model on the main thread, and
 * renders the predictions that come back as selectable rows. Tapping a row asks the view model to
 * resolve that prediction. When a picked address is published, the activity returns it to the
 * caller as RESULT_OK and closes. The view model must be assigned before the view is set up and
 * the observers are registered, because the search and click callbacks reach it through nullable
 * calls that would otherwise do nothing.
 */
package io.brivenia.bondapp.modules.commons.addressautocomplete

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericSearchListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.helpers.AddressAutocompleteHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import brivenia.io.bondcommons.BondLogger
import java.util.concurrent.TimeUnit

/**
 * Full-screen autocomplete screen. Returns the picked address and its
 * lat/lng via the result intent (keys: [EXTRA_ADDRESS], [EXTRA_LATITUDE], [EXTRA_LONGITUDE]).
 *
 * Optional input: [EXTRA_INITIAL_QUERY] seeds the search field.
 */
class AddressAutocompleteActivity : BaseActivity(Screens.ADDRESS_AUTOCOMPLETE) {

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericSearchListBinding.inflate(layoutInflater) }
    private var viewModel: AddressAutocompleteViewModel? = null
    private val adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[AddressAutocompleteViewModel::class.java]
        // Hands the same instance to BaseActivity, so the base class works with the view model
        // this screen drives.
        baseViewModel = viewModel
        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.address)
        showBackButton()
        binding.searchBar.queryHint = getString(R.string.address_search_hint)

        // The subscription is added to compositeDisposable, whose lifetime is managed by
        // BaseActivity. Search errors are reported and are never shown to the user.
        compositeDisposable.add(
            binding.searchBar.queryTextChanges()
                .debounce(DEBOUNCE_MS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { viewModel?.onSearchTextChanged(it.toString()) },
                    { BondLogger.reportError(it) }
                )
        )

        // A missing or whitespace-only extra counts as no query, so "  " leaves the field empty.
        val initialQuery = intent.getStringExtra(EXTRA_INITIAL_QUERY)?.takeIf { it.isNotBlank() }
        if (initialQuery != null) {
            binding.searchBar.setQuery(initialQuery)
        }

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.animateListChanges(animate = false)
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.predictionsLiveData?.observe(this) { renderPredictions(it) }
        // There is no confirmation step: the first picked address posted finishes the screen.
        viewModel?.pickedAddressLiveData?.observe(this) { picked ->
            finishWithResult(picked)
        }
    }

    private fun renderPredictions(predictions: List<AddressPrediction>) {
        val items = predictions.map { prediction ->
            CommonListItem.Selectable(
                title = prediction.primaryText,
                subtitle = prediction.secondaryText,
                isSelected = false,
                clickListener = { viewModel?.onPredictionSelected(prediction) }
            )
        }
        // All rows go into a single section, replacing the previous list. An empty prediction list
        // clears the screen.
        adapter.sectionedItems = listOf(items)
    }

    private fun finishWithResult(picked: AddressAutocompleteHelper.PickedAddress) {
        val data = Intent().apply {
            putExtra(EXTRA_ADDRESS, picked.address)
            putExtra(EXTRA_LATITUDE, picked.latitude)
            putExtra(EXTRA_LONGITUDE, picked.longitude)
        }
        // Latitude and longitude go into the intent as doubles under their own keys, alongside the
        // address string.
        setResult(RESULT_OK, data)
        finish()
    }

    companion object {
        const val EXTRA_ADDRESS = "address_autocomplete_address"
        const val EXTRA_LATITUDE = "address_autocomplete_latitude"
        const val EXTRA_LONGITUDE = "address_autocomplete_longitude"

        private const val EXTRA_INITIAL_QUERY = "address_autocomplete_initial_query"
        /**
         * A query is sent only after typing pauses for this long, so typing "ma" then "main"
         * within 300 ms sends only "main".
         */
        private const val DEBOUNCE_MS = 300L

        /**
         * When initialQuery is null, the extra is stored as null, and setupView then leaves the
         * search field unseeded.
         */
        fun buildIntent(context: Context, initialQuery: String? = null): Intent {
            return Intent(context, AddressAutocompleteActivity::class.java).apply {
                putExtra(EXTRA_INITIAL_QUERY, initialQuery)
            }
        }
    }
}
