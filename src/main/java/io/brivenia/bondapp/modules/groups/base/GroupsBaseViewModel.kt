/*
 * Tracks one group's sync flag and latest shadow in a single State object, which is republished
 * through stateLiveData after each change. setupWithIntent must run before onResume, since it sets
 * groupID and the subscription reads it. When the group id is missing, it reports an error and
 * closes the screen instead. onResume starts a live subscription, and onPause clears the composite
 * disposable that holds it.
 */
package io.brivenia.bondapp.modules.groups.base

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.timeoutFirstMessage

open class GroupsBaseViewModel(app: Application) : BaseViewModel(app) {

    protected lateinit var groupID: String
    var syncDisposable: Disposable? = null

    class State(var isSyncing: Boolean, var groupShadow: GroupShadow? = null)

    /**
     * Mutated in place and reposted, so observers get the same reference each time; it starts as
     * syncing.
     */
    var state: State = State(true)
    var stateLiveData = MutableLiveData<State>()

    fun setupWithIntent(intent: Intent?) {
        intent?.getStringExtra("group_id")?.let {
            groupID = it
            loadGroupShadowFromDB(groupID, { groupShadowUpdated(it) }, { BondLogger.logError(it) })
            // Returns so the error path below runs only when the intent or its extra is null.
            return
        }

        // Report the location of the call together with the error
        val element = Throwable().stackTrace[0]
        BondLogger.reportError(
            "BondID is NULL!",
            LoggerFakeException("BondID is NULL!"),
            "${element.fileName}:${element.lineNumber}"
        )
        closeScreenLiveData.value = true
    }

    fun onResume() {
        observeGroupShadow()
    }

    fun onPause() {
        compositeDisposable.clear()

    }

    private fun groupShadowUpdated(groupShadow: GroupShadow) {
        this.state.groupShadow = groupShadow
        stateLiveData.value = state
    }

    private fun observeGroupShadow() {
        state.isSyncing = true
        stateLiveData.value = state

        // Disposes any earlier subscription so repeated resumes don't leave two running.
        syncDisposable?.dispose()
        syncDisposable = BondHelper.getAndObserveGroupShadow(groupID, true)
            .timeoutFirstMessage(7, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                state.isSyncing = false
                groupShadowUpdated(it)
            }, {
                state.isSyncing = false
                stateLiveData.value = state

                BondLogger.logError(it)
                snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
            })
        // Also tracked by the composite, so onPause's clear stops it.
        compositeDisposable.add(syncDisposable!!)
    }
}
