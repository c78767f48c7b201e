/*
 * Loads usage history page by page from the backend and exposes the accumulated list and the
 * loading flags as LiveData. refreshData resets the cursor and the list, then loads the first
 * page. loadMoreItems loads the page named by the last response's cursor. Each response updates
 * the cursor, clears the flags and appends its items to one list that is republished whole.
 */
package io.brivenia.bondapp.modules.usagehistory

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.extensions.date
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.UsageHistoryItem
import brivenia.io.bondsdk.BondSDK

class UsageHistoryViewModel(app: Application) : BaseViewModel(app) {

    // 1. Variables =============================================================================================
    val refreshLiveData = MutableLiveData<Boolean>()
    val historyLiveData = MutableLiveData<List<UsageHistoryItem>>()
    val nextPageFetchingLiveData = MutableLiveData<Boolean>()
    val singleDeviceLiveData = MutableLiveData<Boolean>()

    private var bondID: String? = null
    private var deviceID: String? = null
    /**
     * Holds the cursor from the last response. It is null before the first response and after the
     * last page, and in both cases loadMoreItems does nothing.
     */
    private var nextPage: String? = null
    private var loadDisposable: Disposable? = null
    private var usageHistoryItems = ArrayList<UsageHistoryItem>()


    // 2. Setup =================================================================================================
    fun setupWithIntent(intent: Intent?) {
        bondID = intent?.getStringExtra("bond_id")
        deviceID = intent?.getStringExtra("device_id")
        singleDeviceLiveData.value = deviceID != null
    }


    // 3. Helpers ===============================================================================================
    fun refreshData() {
        // Cancels a load still in flight so its result cannot be appended after the list is
        // cleared.
        loadDisposable?.dispose()
        nextPageFetchingLiveData.value = false
        usageHistoryItems.clear()
        nextPage = null
        refreshLiveData.value = true
        loadItems()
    }

    fun loadMoreItems() {
        if (nextPage == null) return
        nextPageFetchingLiveData.value = true
        loadItems()
    }

    private fun loadItems() {
        // Without both IDs the unscoped request is used. The !! is needed because a mutable
        // property cannot be smart-cast.
        val request = with(deviceID) {
            if (bondID == null || this == null)
                BondSDK.backend.fetchUsageHistory(nextPage)
            else
                BondSDK.backend.fetchUsageHistory(bondID!!, this, nextPage)
        }

        // The request runs on the IO scheduler and results arrive on the main thread, where
        // LiveData values can be set directly.
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                refreshLiveData.value = false
                nextPage = response.next
                nextPageFetchingLiveData.value = false

                // append items
                appendUsageHistoryItems(response.results)
            }, {
                // On error nextPage is unchanged, so the next loadMoreItems requests the same page
                // again.
                refreshLiveData.value = false
                nextPageFetchingLiveData.value = false
                BondLogger.logError(it)
            }).let {
                loadDisposable = it
                compositeDisposable.add(it)
            }
    }

    private fun appendUsageHistoryItems(newEntries: List<UsageHistoryItem>) {
        // Only the new page is sorted, newest first with undated items at its end; earlier pages
        // are not reordered. Example: pages of 20 and 15 items publish one list of 35.
        usageHistoryItems.addAll(newEntries.sortedByDescending { it.date })
        historyLiveData.value = usageHistoryItems
    }
}
