/*
 * Lists open source libraries from AssetsHelper, sorted by name, and opens a detail screen for the
 * one tapped. onCreate sets up the RecyclerView and its adapter before loading, and assigning the
 * sorted list to the adapter then redraws it. The activity is the adapter's click listener, so a
 * tap in any row comes back to onItemClicked. That method logs the tap and starts the detail
 * activity with the library as an extra.
 */
package io.brivenia.bondapp.modules.opensource

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityOpenSourceListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.locationselector.LocationItemDecoration
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.AssetsHelper
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

class OpenSourceListActivity : BaseActivity(Screens.OPEN_SOURCE_LIST), OpenSourceClickListener {

    companion object {
        /**
         * Builds the intent that opens this list; it carries no extras.
         */
        fun buildIntent(context: Context) = Intent(context, OpenSourceListActivity::class.java)
    }

    private val binding: ActivityOpenSourceListBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityOpenSourceListBinding.inflate(layoutInflater)
    }

    private val adapter = OpenSourceAdapter(this)

    private var libraries: List<OpenSourceLibrary> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        setupView()
        loadOpenSourceLibraries()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.open_source_licenses)
        showBackButton()

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(LocationItemDecoration(this))
        binding.recyclerView.adapter = adapter

    }

    private fun loadOpenSourceLibraries() {
        libraries = AssetsHelper.getOpenSourceLibraries(this).sortedNaturalOrderBy { it.libraryName }
        adapter.items = libraries
    }

    override fun onItemClicked(library: OpenSourceLibrary) {
        // A null name is still logged, using a fixed fallback text.
        AnalyticsHelper.logOpenSourceCellTapped(library.libraryName ?: "Open Source Library Name error")

        val intent = Intent(this, OpenSourceDetailActivity::class.java)
        // This key must match the one OpenSourceDetailActivity reads, or the detail screen shows
        // nothing.
        intent.putExtra("open_source_library", library)
        startActivity(intent)
    }

}
