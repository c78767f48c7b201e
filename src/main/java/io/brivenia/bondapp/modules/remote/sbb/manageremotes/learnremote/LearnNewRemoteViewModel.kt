/*
 * Runs a session that teaches a Bond device a new remote through BondSDK, and publishes its
 * progress as LearnRemoteState through stateLiveData. setupWithIntent must run before startPairing
 * or cancelPairing, because they read the lateinit bondID. startPairing opens the learn window and
 * then polls the remote info once a second until the window closes or the timeout is reached.
 * Every response goes through onRemoteInfoReceived, which turns it into Learning, Success or
 * Error. goToSuccessScreen launches the result screen and clears all subscriptions.
 */
package io.brivenia.bondapp.modules.remote.sbb.manageremotes.learnremote

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class LearnNewRemoteViewModel(app: Application) : BaseViewModel(app) {

    /**
     * The setter pushes every assignment into stateLiveData. Each assignment therefore happens
     * after observeOn(mainThread), because LiveData values must be set on the main thread.
     */
    private var state: LearnRemoteState = LearnRemoteState.Learning("")
        set(value) {
            field = value
            stateLiveData.value = value
        }
    val stateLiveData: MutableLiveData<LearnRemoteState> = MutableLiveData()
    private lateinit var bondID: String
    /**
     * Stays "1" when the intent has no device_id extra.
     */
    private var deviceID: String = "1"
    /**
     * Each response's learnWindowInMillis replaces this value. startPollingState uses it, plus one
     * second, as its timeout.
     */
    private var maxTimerValueInMillis = 60000
    private var timerDisposable: Disposable? = null
    /**
     * The learn count reported when pairing starts. It is the baseline that decides Success or
     * Error once the window closes.
     */
    private var learnCount: Int = 0

    fun setupWithIntent(intent: Intent) {
        val bondID = intent.getStringExtra("bond_id")
        if (bondID == null) {
            BondLogger.reportError("bondID is NULL!", LoggerFakeException("bondID is NULL!"))
            // bondID stays uninitialized on this path, so calling startPairing afterwards would
            // throw.
            closeScreenLiveData.value = true
            return
        } else {
            this.bondID = bondID
        }

        intent.getStringExtra("device_id")?.let {
            this.deviceID = it
        }
    }

    fun startPairing() {
        val d = BondSDK.communication
                .startSBBLearnRemote(bondID, deviceID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ info ->
                    info.learnCount?.let {
                        // A null count leaves the previous baseline, which starts at 0.
                        learnCount = it
                    }
                    onRemoteInfoReceived(info)
                    startPollingState()
                }, {
                    state = LearnRemoteState.Error
                    BondLogger.logError(it)
                })
        compositeDisposable.add(d)
    }

    fun cancelPairing() {
        timerDisposable?.dispose()
        state = LearnRemoteState.Cancelling
        val d = BondSDK.communication
                .stopSBBLearnRemote(bondID, deviceID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A null learnWindowOpen also takes the else branch and is handled as if the
                    // window were still open.
                    if (it.learnWindowOpen == false) {
                        state = LearnRemoteState.Canceled
                    } else {
                        // The window is still open, so the stop failed and the countdown and
                        // polling resume.
                        snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                        BondLogger.reportError("stop SBB learn remote failed!", LoggerFakeException("stop SBB learn remote failed!"))
                        onRemoteInfoReceived(it)
                        startPollingState()
                    }
                }, {
                    state = LearnRemoteState.Error
                    BondLogger.logError(it)
                })
        compositeDisposable.add(d)
    }

    fun showSuccessScreen(activity: Activity) {
        goToSuccessScreen(isSuccess = true, activity = activity)
    }

    fun showErrorScreen(activity: Activity) {
        goToSuccessScreen(isSuccess = false, activity = activity)
    }

    private fun startPollingState() {
        // This is read once per call. For example, a 60000 ms window gives a 61000 ms timeout for
        // the whole polling run.
        val maxTimerValue = maxTimerValueInMillis + 1000L
        // Dispose previous polling
        timerDisposable?.dispose()

        // retry() resubscribes each failed request without limit, so request errors never end the
        // polling. Only the timeout or a closed window does.
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .flatMap {
                    BondSDK.communication
                            .getSBBRemoteInfo(bondID, deviceID)
                            .toObservable()
                            .retry()
                }
                .timeout(maxTimerValue, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // Every response refreshes the countdown text, and once the window closes it
                    // also moves Learning to Success or Error.
                    onRemoteInfoReceived(it)
                }
                .filter {
                    it.learnWindowOpen == false
                }
                .firstElement()
                .subscribe({
                    // The state is no longer Learning after doOnNext, so this second call changes
                    // only the stored window length.
                    onRemoteInfoReceived(it)
                    timerDisposable?.dispose()
                }, {
                    BondLogger.reportError(it)
                    // A timeout reaches this handler and ends the session as Error.
                    state = LearnRemoteState.Error
                })

        compositeDisposable.add(timerDisposable!!)
    }

    private fun onRemoteInfoReceived(info: RemotesInfo) {
        info.learnWindowInMillis?.let {
            maxTimerValueInMillis = it
        }
        if (info.learnWindowOpen == true) {
            updatePairingState(info = info)
        } else {
            // Only Learning can move to a result, so Cancelling, Canceled and Error are never
            // overwritten here.
            if (state is LearnRemoteState.Learning) {
                // For example, a baseline of 3 and a final count of 3 gives Error, while a final
                // count of 4 gives Success. A null final count also gives Success.
                val newState = if (learnCount == info.learnCount) {
                    LearnRemoteState.Error
                } else {
                    LearnRemoteState.Success
                }
                state = newState
            }
        }
    }

    private fun updatePairingState(
            info: RemotesInfo) {
        // Integer division truncates, so 45500 ms becomes 45. A null remaining time shows 0.
        val seconds = (info.learnRemainingInMillis
                ?: 0) / 1000
        val secondsString = app.getString(R.string.seconds_left, seconds)
        state = LearnRemoteState.Learning(secondsString)
    }

    private fun goToSuccessScreen(isSuccess: Boolean, activity: Activity) {
        val titleRes = if (isSuccess) R.string.learn_remote_success_title else R.string.learn_remote_error_title
        val descriptionRes = if (isSuccess) R.string.learn_remote_success_description else R.string.learn_remote_error_description
        activity.startActivityForResult(SuccessActivity.buildIntent(
                context = activity,
                screenTitle = app.getString(R.string.learn_a_new_remote),
                title = app.getString(titleRes),
                description = app.getString(descriptionRes),
                isSuccess = isSuccess,
                screen = Screens.LEARN_NEW_REMOTE_SUCCESS
        ), 0)
        // Stops the polling and any pending SDK call once the result screen is launched.
        compositeDisposable.clear()
    }
}
