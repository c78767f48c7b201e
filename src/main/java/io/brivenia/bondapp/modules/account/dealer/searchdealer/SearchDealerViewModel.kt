/*
 * Keeps the state for a paged search of business cards and marks which results are already in the
 * user's list. onSearchQueryChanged stores the query, starts again from the first page and flags
 * each result whose email matches the cached list read at construction. onLoadMoreBusinessCards
 * then asks for the next page of that same query and appends it, as long as the server's total
 * count is above the number already loaded. onAddToListTapped swaps in the updated list and
 * republishes the current results so observers redraw the changed card.
 */
package io.brivenia.bondapp.modules.account.dealer.searchdealer

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.account.dealer.base.BaseDealerViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondsdk.BondSDK

class SearchDealerViewModel(app: Application): BaseDealerViewModel(app) {

    val businessCardsLiveData = MutableLiveData<List<BusinessCard>>()
    val isLoadingPageLiveData = MutableLiveData<Boolean>()
    private var count = 0
    private var page = 0
    /**
     * Last submitted query, reused by onLoadMoreBusinessCards so later pages belong to the same
     * search.
     */
    private var query = ""
    /**
     * Snapshot of the user's list used only to compute isAddedToList; replaced after a successful
     * add.
     */
    private var currentBusinessCards: List<BusinessCard> = emptyList()

    init {
        currentBusinessCards = BondSDK.backend.cachedBusinessCards
    }

    fun onSearchQueryChanged(query: String) {
        baseLoadingLiveData.value = true
        this.query = query
        // Page stays 0 until the first page arrives and sets it to 1.
        page = 0
        val disposable = BondSDK.backend.searchBusinessCards(query, pageSize)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    page = 1
                    count = response.count
                    businessCardsLiveData.value = response.results.map { businessCard ->
                        businessCard.isAddedToList = currentBusinessCards.any { it.email == businessCard.email }; businessCard
                    }
                    baseLoadingLiveData.value = false
                },
                {
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    baseLoadingLiveData.value = false
                })
        compositeDisposable.add(disposable)
    }

    fun onLoadMoreBusinessCards() {
        // Stops once all results are loaded, e.g. count 25 and pageSize 10: at page 2, 25 > 20
        // loads page 3; at page 3, 25 <= 30 returns.
        if (count <= page * pageSize) return
        isLoadingPageLiveData.value = true
        page += 1
        // Captured so a failure rolls back only if no other request has moved page since.
        val requestedPage = page
        val disposable = BondSDK.backend.searchBusinessCards(query, pageSize, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    count = response.count
                    // Appends to the shown list; if nothing was ever published the value stays
                    // null.
                    businessCardsLiveData.value = businessCardsLiveData.value?.plus(response.results)
                    isLoadingPageLiveData.value = false
                },
                {
                    // Stepping back lets the next load-more ask for the failed page again.
                    if (page == requestedPage) page = requestedPage - 1
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    isLoadingPageLiveData.value = false
                })
        compositeDisposable.add(disposable)
    }

    fun onSeeReviewsTapped(businessCard: BusinessCard, activity: SearchDealerActivity) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(businessCard.googleBusinessUrl)
        activity.startActivity(intent)
    }

    fun onAddToListTapped(email: String) {
        addDealerToList(email, {
            AnalyticsHelper.logAddToListTapped(true, email)
            currentBusinessCards = it
            businessCardsLiveData.value?.firstOrNull { businessCard ->
                businessCard.email == email
            }?.let { businessCard ->
                businessCard.isAddedToList = true
            }
            // The card was changed in place, so the same list is set again to make observers
            // redraw.
            businessCardsLiveData.value?.let { businessCardsLiveData.value = it }
        }, {
            AnalyticsHelper.logAddToListTapped(false, email)
        })
    }

    companion object {
        const val pageSize = 10
    }

}
