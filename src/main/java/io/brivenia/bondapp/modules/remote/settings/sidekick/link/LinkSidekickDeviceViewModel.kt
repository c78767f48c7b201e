/*
 * Runs the flow that links a sidekick to a device on a bond. It reads the ids from the intent,
 * records which sidekicks the shadow already lists, opens the association window, and then polls
 * remote info every second until the learn window closes. Every RemotesInfo goes through
 * onRemoteInfoReceived, which either refreshes the countdown or, once the window has closed,
 * chooses Success or Error. The chosen state is pushed to stateLiveData, and the view then calls
 * showSuccessScreen or showErrorScreen. setupWithIntent must run first, because the lateinit ids
 * are read by startPairing and cancelPairing.
 */
package io.brivenia.bondapp.modules.remote.settings.sidekick.link

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.dataclasses.SidekickAddress
import brivenia.io.bondcommons.enums.SidekickControlMode
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class LinkSidekickDeviceViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var bondID: String
    private lateinit var deviceID: String

    /**
     * Sets the polling timeout. It is replaced by learnWindowInMillis whenever a RemotesInfo
     * carries that value.
     */
    private var maxTimerValueInMillis: Int = 60_000

    private var timerDisposable: Disposable? = null

    /**
     * Sidekick addresses the device had before pairing, taken from the shadow. If this is null,
     * every reported sidekick counts as new.
     */
    private var existingSidekicks: List<SidekickAddress>? = null

    /**
     * Learn count taken from the start response. If it is unchanged when the window closes,
     * nothing was learned and the result is Error.
     */
    private var learnCount = 0

    /**
     * Starts as Learning so that a closing window is judged even if no countdown has arrived yet.
     */
    private var state: LinkSidekickDeviceState = LinkSidekickDeviceState.Learning("")

    internal val stateLiveData = MutableLiveData<LinkSidekickDeviceState>()

    /**
     * Sets the LiveData value directly, so callers must be on the main thread, which every
     * subscriber here observes on.
     */
    private fun setState(value: LinkSidekickDeviceState) {
        state = value
        stateLiveData.value = value
    }

    fun setupWithIntent(intent: Intent) {
        // If an extra is missing, the error is reported with a file:line tag from this frame and
        // the screen is asked to close. The method then returns and leaves the id uninitialized.
        bondID = intent.getStringExtra("bond_id")
            ?: run {
                val stackMock = Throwable().stackTrace[0]
                val tag = stackMock.fileName + ":" + stackMock.lineNumber
                BondLogger.reportError("bondID is NULL!", LoggerFakeException("bondID is NULL!"), tag)
                closeScreenLiveData.value = true
                return
            }

        deviceID = intent.getStringExtra("device_id")
            ?: run {
                val stackMock = Throwable().stackTrace[0]
                val tag = stackMock.fileName + ":" + stackMock.lineNumber
                BondLogger.reportError("deviceID is NULL!", LoggerFakeException("deviceID is NULL!"), tag)
                closeScreenLiveData.value = true
                return
            }

        deviceID = intent.getStringExtra("device_id") ?: deviceID
    }

    fun startPairing() {
        // The shadow is fetched first so existingSidekicks is filled before the window opens.
        // flatMap starts the association only after the shadow call succeeds.
        BondHelper.getAndSyncShadow(bondID, false)
            .doOnSuccess { bondShadow ->
                existingSidekicks =
                        bondShadow.devices[deviceID]?.remotesInfo?.sidekickAddresses
            }
            .toMaybe()
            .flatMap {
                BondSDK.communication.startSidekickDeviceAssociation(bondID, deviceID)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Keeps the previous count if the response has none.
                learnCount = it.learnCount ?: learnCount
                onRemoteInfoReceived(it)
                startPollingState()
            }, {
                setState(LinkSidekickDeviceState.Error)
                BondLogger.logError(it)
            })
            .also { compositeDisposable.add(it) }
    }

    fun cancelPairing() {
        // Polling is stopped before the state is set, so a late poll cannot overwrite Cancelling.
        timerDisposable?.dispose()
        setState(LinkSidekickDeviceState.Cancelling)
        BondSDK.communication.stopSidekickDeviceAssociation(bondID, deviceID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only an explicit false means the window closed. Null or true counts as a failed
                // stop: a snackbar is shown and polling resumes, because the window may still be
                // open.
                if (it.learnWindowOpen == false)
                    setState(LinkSidekickDeviceState.Canceled)
                else {
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    val stackMock = Throwable().stackTrace[0]
                    val tag = stackMock.fileName + ":" + stackMock.lineNumber
                    BondLogger.reportError("stop associate sidekick failed!", LoggerFakeException("stop associate sidekick failed!"), tag)

                    onRemoteInfoReceived(it)
                    startPollingState()
                }
            }, {
                setState(LinkSidekickDeviceState.Error)
                BondLogger.logError(it)
            })
            .also { compositeDisposable.add(it) }
    }

    fun showSuccessScreen(sidekick: SidekickAddress?, activity: Activity) {
        goToSuccessScreen(true, sidekick, activity)
    }

    fun showErrorScreen(activity: Activity) {
        goToSuccessScreen(false, null, activity)
    }

    private fun startPollingState() {
        // Uses the window length known at call time. For example, the default 60000 ms becomes
        // 61000 ms.
        val timeoutValueInMillis = maxTimerValueInMillis.toLong() + 1_000L // Add one more second

        timerDisposable?.dispose()
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.io())
            .flatMap {
                // retry() resubscribes after every failure, so failed requests never end polling.
                // Only the timeout or a closed window ends it.
                BondSDK.communication.getSidekickRemotesInfo(bondID, deviceID)
                    .toObservable()
                    .retry()
            }
            .timeout(timeoutValueInMillis, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Also handles the closing response, which is then passed to onRemoteInfoReceived
                // a second time at 147. That second call has no effect on the state, because by
                // then the state is no longer Learning.
                onRemoteInfoReceived(it)
            }
            .filter {
                it.learnWindowOpen == false
            }
            .firstElement()
            .subscribe({
                onRemoteInfoReceived(it)
                timerDisposable?.dispose()
            }, {
                BondLogger.reportError(it)
                setState(LinkSidekickDeviceState.Error)
            })
            .also { compositeDisposable.add(it) }
    }

    private fun onRemoteInfoReceived(remoteInfo: RemotesInfo) {
        remoteInfo.learnWindowInMillis?.let {
            maxTimerValueInMillis = it
        }
        // A closed window is judged only while the state is Learning. Later responses, and
        // responses after Cancelling, leave the state unchanged.
        if (remoteInfo.learnWindowOpen == true)
            updatePairingState(remoteInfo)
        else if (state is LinkSidekickDeviceState.Learning) {
            // Only sidekicks that were not linked before pairing started
            val newSidekicks = remoteInfo.sidekickAddresses?.filter { sidekickFromShadow ->
                val result = existingSidekicks?.map { existingSidekick ->
                    existingSidekick.rawAddress
                }?.contains(sidekickFromShadow.rawAddress) ?: false
                // Keeps only sidekicks whose rawAddress was not there before pairing. For example,
                // existing [A] and reported [A, B] give [B].
                !result
            }
            // A sidekick is passed on only when exactly one is new. Zero or several new sidekicks
            // give Success(null).
            val sidekick = if (newSidekicks?.count() == 1) newSidekicks.first() else null
            // Compares the count from the start response with this one. For example, 3 and then 4
            // gives Success, while 3 and 3 gives Error.
            setState(
                if (learnCount == remoteInfo.learnCount)
                    LinkSidekickDeviceState.Error
                else
                    LinkSidekickDeviceState.Success(sidekick)
            )
        }
    }

    private fun updatePairingState(remoteInfo: RemotesInfo) {
        // Integer division drops the remainder, so 12999 ms shows as 12, and a missing value shows
        // as 0.
        val timeLeftInSeconds = (remoteInfo.learnRemainingInMillis ?: 0) / 1_000
        val timerValueLabel =
            app.getString(R.string.seconds_left, timeLeftInSeconds)
        setState(LinkSidekickDeviceState.Learning(timerValueLabel))
    }

    private fun goToSuccessScreen(isSuccess: Boolean, sidekick: SidekickAddress?, activity: Activity) {
        val titleResId = if (isSuccess)
            R.string.link_sidekick_success_title
        else
            R.string.link_sidekick_error_title

        val descResId = when {
            !isSuccess -> R.string.link_sidekick_error_description
            // A null sidekick falls through to the relay description.
            sidekick?.mode == SidekickControlMode.DIRECT -> R.string.link_sidekick_success_description_direct
            else -> R.string.link_sidekick_success_description_relay
        }

        activity.startActivityForResult(
            SuccessActivity.buildIntent(
                activity,
                app.getString(R.string.link_sidekick),
                app.getString(titleResId),
                app.getString(descResId),
                isSuccess = isSuccess,
                screen = if (isSuccess)
                    Screens.LINK_SIDEKICK_SUCCESS
                else
                    Screens.LINK_SIDEKICK_FAILURE
            ),
            0
        )

        // Launching the result screen ends all subscriptions, including polling. clear() leaves
        // the composite usable for new ones.
        compositeDisposable.clear()
    }
}
