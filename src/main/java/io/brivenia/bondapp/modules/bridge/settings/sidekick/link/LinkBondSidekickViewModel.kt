/*
 * Runs the flow that links a sidekick to a bond and publishes each step as a LinkBondSidekickState
 * through setState. setupWithIntent must run first, because bondID is lateinit. startPairing
 * records the sidekick ids already in the shadow, asks the SDK to open a learn window, then polls
 * the link status every second. When a response reports the window closed while the state is still
 * Learning, it re-syncs the shadow and compares sidekick ids to find the single new one. Cancel
 * and navigation calls dispose the pending work.
 */
package io.brivenia.bondapp.modules.bridge.settings.sidekick.link

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addsidekick.info.BondSidekickInfoActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.SidekickLearnResponse
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class LinkBondSidekickViewModel(app: Application): BaseViewModel(app) {

    private lateinit var bondID : String
    val stateLiveData = MutableLiveData<LinkBondSidekickState>()
    /**
     * Starts as Learning because onLearnResponseReceived only resolves a closed window into
     * Success or Error while the state is Learning. After Canceling, Canceled or Error, a closed
     * window is ignored.
     */
    private var state : LinkBondSidekickState = LinkBondSidekickState.Learning("")
    /**
     * Stays null until the first shadow sync succeeds. The filter at 166 then treats every current
     * sidekick as new.
     */
    private var existingSidekicks: List<SidekickShard>? = null
    private var timerDisposable: Disposable? = null

    /**
     * Keeps the private field, which the when at 158 reads, in step with what the view observes.
     */
    private fun setState(value: LinkBondSidekickState) {
        state = value
        stateLiveData.value = value
    }
    /**
     * If the extra is missing, an error is reported and the screen is asked to close. bondID stays
     * uninitialised, so any later call that reads it throws.
     */
    fun setupWithIntent(intent: Intent){
        intent.getStringExtra("bond_id")?.let {
            bondID = it
        }?: run {
            // Frame 0 of a fresh Throwable is this method, so the report carries this file and
            // line.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("bondID is NULL!", LoggerFakeException("bondID is NULL!"), "${element.fileName}:${element.lineNumber}")
            closeScreenLiveData.value = true
        }
    }
    fun startPairing(){
        BondHelper.getAndSyncShadow(bondID, false)
            .doOnSuccess { bondShadow ->
                val sidekicks = bondShadow.sidekicks.values.toList()
                BondLogger.logDebug("existing Sidekicks: ${sidekicks.map { it.id }}")
                existingSidekicks = sidekicks
            }.toMaybe()
            .flatMap {
                BondSDK.communication.startSidekickLink(bondID)
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { learnResponse ->
                    learnResponse.learnCount?.let {
                        // Baseline for the comparison at 173. If the start response has no count,
                        // the baseline stays 0.
                        learnCount = it
                    }
                    onLearnResponseReceived(learnResponse)
                    startPollingState()
                }, {
                    setState(LinkBondSidekickState.Error)
                    BondLogger.logError(it)
                }
            ).let { compositeDisposable.add(it) }
    }

    fun cancelPairing() {
        // Stops polling first, so a late status response cannot replace Canceling with Learning.
        timerDisposable?.dispose()
        setState(LinkBondSidekickState.Canceling)
        BondSDK.communication.stopSidekickLink(bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ stopLearnResponse ->
                    if (stopLearnResponse.learnWindowOpen == false) {
                        setState(LinkBondSidekickState.Canceled)
                    } else {
                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                        val element = Throwable().stackTrace[0]
                        BondLogger.reportError("stop associate sidekick failed!", LoggerFakeException("stop associate sidekick failed!"), "${element.fileName}:${element.lineNumber}")
                        // The window is still open, so the countdown is shown again and polling
                        // resumes.
                        onLearnResponseReceived(stopLearnResponse)
                        startPollingState()
                    }
                },{
                    setState(LinkBondSidekickState.Error)
                    BondLogger.logError(it)
                }
                ).let { compositeDisposable.add(it) }
    }

    fun showNextScreen(sidekickID: String, activity: Activity) {
        activity.startActivityForResult(BondSidekickInfoActivity.buildIntent(activity,
            DeviceAddFlowData(bondID = bondID, deviceID = sidekickID, addDeviceType = AddDeviceType.SIDEKICK, sidekickType = SidekickType.KEYSTREAM)
        ), 0)
        // Drops pending subscriptions so they cannot change state after leaving this screen.
        compositeDisposable.clear()
    }

    fun showErrorScreen(activity: Activity) {
        activity.startActivityForResult(SuccessActivity.buildIntent(
            context = activity,
            screenTitle = app.getString(R.string.link_sidekick),
            title = app.getString(R.string.link_sidekick_error_title),
            description = app.getString(R.string.link_sidekick_error_description),
            isSuccess = false,
            screen = Screens.LINK_SIDEKICK_FAILURE
        ), 0)
        compositeDisposable.clear()
    }

    /**
     * Defaults to 60 s. It is overwritten by learnWindowInMillis from any response, but only the
     * next startPollingState call uses the new value.
     */
    private var maxTimerValueInMillis = 60 * 1000 //60 secs
    private var learnCount = 0
    private fun startPollingState() {
        // Adds a 1 s margin to the learn window, so the default gives 61000 ms. Because this
        // timeout is per item, it fires only if no status arrives within that time of the previous
        // one.
        val timerValue = 1000 + maxTimerValueInMillis.toLong()
        timerDisposable?.dispose()
        Observable.interval(1,TimeUnit.SECONDS).subscribeOn(Schedulers.computation()).observeOn(Schedulers.io())
            .flatMap {
                // retry() resubscribes without limit, so a failing status call never ends polling
                // by itself. Only the timeout at 129 can.
                BondSDK.communication.getSidekickLinkStatus(bondID).toObservable().retry()
            }
            .timeout(timerValue, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Refreshes the countdown on every response, including the closing one, which is
                // also handled again at 139.
                onLearnResponseReceived(it)
            }
            .filter {
                it.learnWindowOpen == false
            }.firstElement()
            .subscribe(
                {
                    onLearnResponseReceived(it)
                    timerDisposable?.dispose()
                },{
                      // Reached on timeout or any other stream error.
                      BondLogger.reportError(it)
                    setState(LinkBondSidekickState.Error)
                }
            )
            .also { timerDisposable = it }
            .let { compositeDisposable.add(it) }
    }

    private fun onLearnResponseReceived(learnResponse: SidekickLearnResponse) {
        learnResponse.learnWindowInMillis?.let {
            maxTimerValueInMillis = it
        }
        when{
            // learnWindowOpen == true is the only case that updates the countdown. A false or null
            // value falls through to the Learning check.
            learnResponse.learnWindowOpen == true -> {//keep waiting for the client to keep searching
                updatePairingState(learnResponse)
            }
            state is LinkBondSidekickState.Learning -> {// we are done when this is no longer LEARNING

                baseLoadingLiveData.value = true
                BondHelper.getAndSyncShadow(bondID).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { bondShadow ->
                            val currentSidekiList  = bondShadow.sidekicks.values.toList()
                            BondLogger.logDebug("Sidekicks after learning: ${currentSidekiList.map { it.id }}")
                            val newSidekicks = currentSidekiList.filter { learned ->
                                (existingSidekicks?.map { it.id }?.contains(learned.id) ?: false).not()
                            }
                            // Exactly one new sidekick is needed. Zero new sidekicks, or two or
                            // more, give null and lead to Error.
                            val sidekick = newSidekicks.takeIf { it.size == 1 }?.firstOrNull()

                            val preLearnCount = learnCount
                            val learnResCount = learnResponse.learnCount
                            // A missing count skips the check. For example, with a baseline of 3,
                            // a final count of 4 allows Success, while a final count of 3 means
                            // nothing was learned and gives Error.
                            val newState = if (learnResCount == null || preLearnCount != learnResCount){
                                sidekick?.let {
                                    LinkBondSidekickState.Success(it)
                                }?:  LinkBondSidekickState.Error
                            } else LinkBondSidekickState.Error
                            setState(newState)
                            baseLoadingLiveData.value = false
                        }, {
                            setState(LinkBondSidekickState.Error)
                            baseLoadingLiveData.value = false
                        }
                    ).let { compositeDisposable.add(it) }
            }
        }
    }
    private fun updatePairingState(learnResponse: SidekickLearnResponse) {
        val sec = learnResponse.learnRemainingInMillis?.let{
            // Integer division truncates, so 5999 ms shows 5. A missing value shows 0.
            it / 1000
        }?:0
        val text = app.getString(R.string.seconds_left, sec)
        setState(LinkBondSidekickState.Learning(text))
    }
}
