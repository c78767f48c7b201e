/*
 * Lets the user search dealers by typed text and page through the matching business cards. Text
 * changes are debounced and sent to the view model. Its card list and loading flag flow back
 * through observers into the adapter, and scrolling near the end asks it for another page. One
 * view model instance is stored in three references, and it must be assigned before the view is
 * set up and observers are registered, because every later use goes through a null-safe call. Taps
 * on a card come back through the listener methods at the end, which log analytics and then open a
 * dialog or call the view model.
 */
package io.brivenia.bondapp.modules.account.dealer.searchdealer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding3.widget.textChanges

import android.app.Dialog

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySearchInstallerBinding
import io.brivenia.bondapp.modules.account.dealer.base.BaseDealerActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.contactDealerDialog
import io.brivenia.bondapp.shared.listeners.BusinessCardListener
import io.brivenia.bondapp.shared.views.BusinessCardViewType
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BusinessCard

class SearchDealerActivity : BaseDealerActivity(Screens.SEARCH_DEALER), BusinessCardListener {

    companion object {
        fun buildIntent(context: Context): Intent =
            Intent(context, SearchDealerActivity::class.java)
    }

    /**
     * The binding is inflated on first access, in setContentView, and NONE means the lazy value is
     * created without synchronization.
     */
    private val binding: ActivitySearchInstallerBinding by lazy(
        LazyThreadSafetyMode.NONE,
        SearchDealerActivityBindingProvider(this)
    )
    /**
     * This stays null until onCreate, and every call through it uses ?. so it does nothing before
     * then.
     */
    private var viewModel: SearchDealerViewModel? = null
    /**
     * Only one contact sheet is tracked, so a new tap can dismiss the one shown before it.
     */
    private var dialog: Dialog? = null

    private val adapter = SearchBusinessCardAdapter(this, BusinessCardViewType.DEALER_SEARCH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideKeyBoardWhenDisplayingLoading = false
        setContentView(binding.root)

        val model = ViewModelProvider(this).get(
            SearchDealerViewModel::class.java
        )
        // The same instance goes into the inherited fields and the local field, so they all work
        // on one state.
        baseViewModel = model
        contactInstallerBaseViewModel = model
        viewModel = model

        // This runs after the assignments above; otherwise the ?. calls in setup and in the
        // observers would silently skip.
        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.businessCardsLiveData?.observe(this) {
            when {
                // An empty list shows "no results" only while the search field has text; with an
                // empty field, the initial hint is shown instead.
                it.isEmpty() && binding.searchView.query.isNotEmpty() -> setEmptyState()
                it.isEmpty() -> setInitialState()
                else -> {
                    binding.emptyStateLayout.visibility = View.GONE
                    binding.recyclerView.visibility = View.VISIBLE
                    // Setting this property makes the adapter redraw the whole list.
                    adapter.businessCards = it
                }
            }
        }

        viewModel?.isLoadingPageLiveData?.observe(this) {
            adapter.isLoadingPage = it
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.look_for_your_dealer)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Requests the next page once the list is scrolled close to its end
                val layoutManager = (recyclerView.layoutManager as? LinearLayoutManager)
                // The target is max(itemCount, 10) - 5, so with 30 rows the request fires when row
                // 25 is the last fully visible row. With fewer than 10 rows the target is 5, so at
                // least 6 rows are needed before scrolling can reach it.
                if (layoutManager?.findLastCompletelyVisibleItemPosition() == maxOf(
                        adapter.itemCount,
                        10
                    ) - 5
                ) {
                    viewModel?.onLoadMoreBusinessCards()
                }
            }
        })

        binding.searchView.setOnClickListener { binding.searchView.requestFocus() }

        val editText = binding.searchView.findViewById<TextView>(R.id.search_src_text)
        // The initial value is skipped so opening the screen sends no search. Debounce waits for a
        // 300 ms pause in typing, and distinctUntilChanged drops repeats of the same text. The
        // debounced values arrive off the main thread, so observeOn moves them back to the main
        // thread before the views are touched.
        val disposable = editText.textChanges()
            .skipInitialValue()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { it.toString() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Clearing the field restores the hint without asking the view model to search
                    // for an empty query.
                    if (it.isEmpty()) {
                        setInitialState()
                    } else {
                        viewModel?.onSearchQueryChanged(it)
                    }
                },
                { BondLogger.logError(it) })
        // The subscription is kept with the base class's other disposables instead of being
        // dropped.
        compositeDisposable.add(disposable)

        binding.searchView.requestFocus()
    }


    /**
     * The initial state hides the list and the title text, and shows an identification image with
     * the email hint.
     */
    private fun setInitialState() {
        binding.emptyStateLayout.visibility = View.VISIBLE
        binding.emptyStateView.noResultsImageView.setImageResource(
            R.drawable.ic_identification_card
        )
        binding.emptyStateView.noResultsTextView.visibility = View.GONE
        binding.emptyStateView.noResultsMessageTextView.text =
            getString(R.string.look_for_your_dealer_by_email)
        binding.recyclerView.visibility = View.GONE
    }

    /**
     * Unlike the initial state, this shows the "no results" title along with its message.
     */
    private fun setEmptyState() {
        binding.emptyStateLayout.visibility = View.VISIBLE
        binding.emptyStateView.noResultsImageView.setImageResource(R.drawable.ic_no_results)
        binding.emptyStateView.noResultsTextView.text = getString(R.string.ops_no_results)
        binding.emptyStateView.noResultsTextView.visibility = View.VISIBLE
        binding.emptyStateView.noResultsMessageTextView.text =
            getString(R.string.no_results_message)
        binding.recyclerView.visibility = View.GONE
    }

    override fun onContactInstallerClicked(businessCard: BusinessCard) {
        AnalyticsHelper.logContactDealerTapped(businessCard.email)
        // Any sheet that is already open is closed before the new one replaces the reference.
        dialog?.dismiss()
        dialog = BottomSheetDialog(this).contactDealerDialog(businessCard, this)
        dialog?.show()
    }

    override fun seeReviewsClicked(businessCard: BusinessCard) {
        AnalyticsHelper.logSeeReviewsTapped(businessCard.email)
        viewModel?.onSeeReviewsTapped(businessCard, this)
    }

    override fun onAddToListClicked(businessCard: BusinessCard) {
        // The result is recorded at the moment of the tap, before the view model handles the add,
        // and it reaches the caller when this screen finishes.
        setResult(Activity.RESULT_OK)
        viewModel?.onAddToListTapped(businessCard.email)
    }
}
