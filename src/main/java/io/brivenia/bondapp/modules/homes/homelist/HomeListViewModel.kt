/*
 * Keeps the home-list screen's state. Two subscriptions made at construction copy the full home
 * list and the active home ID into private fields, and every change to those or to the search text
 * re-derives the current home, the remaining homes, the empty-state flag and the header label
 * together. Refreshing only asks the helper to reload and tracks the spinner and errors. All
 * outputs are written on the main thread.
 */
package io.brivenia.bondapp.modules.homes.homelist

import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.Home

class HomeListViewModel(app: Application) : BaseViewModel(app) {

    val currentHomeLiveData = MutableLiveData<Home?>()
    val otherHomesLiveData = MutableLiveData<List<Home>>()
    val showEmptyStateLiveData = MutableLiveData(false)
    val isRefreshingLiveData = MutableLiveData<Boolean>()

    /** String resource for the section header, or null when there is none. */
    val homesHeaderLabelLiveData = MutableLiveData<Int?>()

    /**
     * These hold the last values from the helper's observables. recomputeOutputs reads them
     * together with searchFilter, so they must be updated before it runs.
     */
    private var allHomes: List<Home> = emptyList()
    private var activeHomeID: String? = null
    private var searchFilter: String = ""

    init {
        bindHelper()
    }

    fun onResume() = loadHomes()

    fun refreshData() = loadHomes()

    fun onSearchTextChanged(text: String) {
        searchFilter = text
        recomputeOutputs()
    }

    /**
     * Picks a home as the active one. Returns true when the selection actually
     * changed.
     */
    fun onHomePicked(home: Home): Boolean {
        // A home without an id cannot be selected and reports no change. The comparison runs
        // before setActiveHome, so it reflects the previous selection.
        val homeID = home.id ?: return false
        val changed = homeID != HomesHelper.getActiveHomeID()
        HomesHelper.setActiveHome(homeID)
        return changed
    }

    private fun loadHomes() {
        isRefreshingLiveData.value = true
        // Success and failure both clear the refreshing flag. This method never writes the homes
        // themselves; they reach the outputs only through the list observable bound in bindHelper.
        val disposable = HomesHelper.refreshHomes()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    isRefreshingLiveData.value = false
                },
                { error ->
                    BondLogger.logError(error)
                    isRefreshingLiveData.value = false
                    val message = BackendErrorMessages.message(
                        app, error, R.string.homes_load_error
                    )
                    // The localized text is shown to the user, and the English text of the same
                    // message goes to analytics.
                    snackbarErrorLiveData.value = message.shown
                    AnalyticsHelper.logHomeError(HomeOperation.LOAD_HOMES, error, message.english)
                }
            )
        compositeDisposable.add(disposable)
    }

    private fun bindHelper() {
        compositeDisposable.add(
            HomesHelper.getAllHomesObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    allHomes = it
                    recomputeOutputs()
                }
        )

        compositeDisposable.add(
            HomesHelper.getActiveHomeIDObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    activeHomeID = it.orElse(null)
                    recomputeOutputs()
                }
        )
    }

    private fun recomputeOutputs() {
        // With a null active ID, only a home whose id is also null would match, so every home with
        // an id falls into the other list.
        currentHomeLiveData.value = allHomes.firstOrNull { it.id == activeHomeID }

        val otherHomes = allHomes.filterNot { it.id == activeHomeID }
        // The empty state is judged before the search filter is applied. For example, with homes A
        // (active), B and C and a filter that matches neither B nor C, the flag is false, the
        // filtered list is empty and the header shows results.
        showEmptyStateLiveData.value = otherHomes.isEmpty()
        otherHomesLiveData.value = otherHomes.filter { matchesFilter(it) }

        // A non-empty filter always shows the results label, even with no other homes. Otherwise
        // the label appears only when other homes exist.
        homesHeaderLabelLiveData.value = when {
            searchFilter.isNotEmpty() -> R.string.results
            otherHomes.isNotEmpty() -> R.string.other_homes
            else -> null
        }
    }

    private fun matchesFilter(home: Home): Boolean {
        // An empty filter keeps every home. Otherwise the match is a case-insensitive substring
        // test on the name or the address, and a null field never matches.
        if (searchFilter.isEmpty()) return true
        return home.name?.contains(searchFilter, ignoreCase = true) == true ||
                home.address?.contains(searchFilter, ignoreCase = true) == true
    }
}
