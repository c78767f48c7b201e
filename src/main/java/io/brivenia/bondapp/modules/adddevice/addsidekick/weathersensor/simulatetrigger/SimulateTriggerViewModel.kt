/*
 * Holds the simulate-trigger step's state and sends the test event to the hub. setupWithIntent
 * must run first: it reads the bond ID, sidekick ID and threshold type from the intent, builds the
 * big button and publishes both in stateLiveData. simulateTrigger then uses those fields to call
 * the SDK's testSidekickEvent and drives the button's loading and active flags. Failures show up
 * through snackbarErrorLiveData, and subscriptions are collected in compositeDisposable.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.simulatetrigger

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.extensions.getIconName
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.ThresholdType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ZendeskConstants

class SimulateTriggerViewModel(app: Application) : BaseViewModel(app) {

    data class State(val thresholdType: ThresholdType, val remoteButton: RemoteButton)

    val stateLiveData = MutableLiveData<State>()

    // region Variables
    private lateinit var bondID: String

    private lateinit var sidekickID: String

    private lateinit var thresholdType: ThresholdType

    private lateinit var remoteButton: RemoteButton
    // endregion

    fun setupWithIntent(intent: Intent?) {
        // A missing extra or ID leads to one of the early returns below. Each one calls onCleared,
        // asks the screen to close, reports an error tagged with the code location, and leaves the
        // later lateinit fields unset.
        val data = intent?.getStringExtra("device_add_flow_data")?.let { DeviceAddFlowData.fromJsonString(it) }

        bondID = data?.bondID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            // Because run is inline, frame 0 of a fresh Throwable is this method, so the report
            // points at the spot inside setupWithIntent.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is NULL!",
                LoggerFakeException("BondID is NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        sidekickID = data.sidekickID ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "SidekickID is NULL!",
                LoggerFakeException("SidekickID is NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // An event string that ThresholdType.fromEvent maps to null takes the same failure path as
        // a missing extra.
        thresholdType = intent?.getStringExtra("event")
            ?.let { event -> ThresholdType.fromEvent(event) }
            ?: run {
                onCleared()
                closeScreenLiveData.value = true
                val message = "Weather Sensor ThresholdType is NULL!"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    message,
                    LoggerFakeException(message),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }

        // The button starts INACTIVE; simulateTrigger later flips it to ACTIVE and back, and its
        // icon follows the threshold type.
        remoteButton = RemoteButton.fromAction(
            action = "simulate_trigger",
            type = RemoteControlCellType.BIG_BUTTON
        ).also { remoteButton ->
            remoteButton.activatedColorResource = R.color.azure
            remoteButton.iconName = thresholdType.getIconName()
            remoteButton.buttonState = RemoteControlState.INACTIVE
        }

        stateLiveData.value = State(thresholdType, remoteButton)
    }

    /**
     * Requires setupWithIntent to have succeeded, because it reads the lateinit fields.
     */
    fun simulateTrigger() {
        // Taps during a request, or during the one-second active period after a success, are
        // dropped.
        if (remoteButton.isLoading || remoteButton.buttonState == RemoteControlState.ACTIVE) {
            return
        }

        remoteButton.isLoading = true

        val disposable = BondSDK.communication
            .testSidekickEvent(bondID = bondID, sidekickID = sidekickID, event = thresholdType.event)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { remoteButton.isLoading = false }
            .subscribe(
                { result ->
                    if (result) {
                        // Example: if a true result arrives 0.3 s after the tap, the button stays
                        // ACTIVE until about 1.3 s, when the timer resets it to INACTIVE.
                        remoteButton.buttonState = RemoteControlState.ACTIVE

                        val innerDisposable = Completable.timer(1, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { remoteButton.buttonState = RemoteControlState.INACTIVE }

                        compositeDisposable.add(innerDisposable)
                    } else {
                        // The user sees a false result the same way as an error, but it is not
                        // reported to BondLogger.
                        snackbarErrorLiveData.value = app.getString(R.string.simulate_alert_error)
                    }
                },
                { error ->
                    BondLogger.reportError(error)
                    snackbarErrorLiveData.value = app.getString(R.string.simulate_alert_error)
                }
            )

        // Both this subscription and the inner timer are held in compositeDisposable.
        compositeDisposable.add(disposable)
    }

    fun onLearnMoreTapped(activity: Activity) {
        onCleared()
        ZendeskHelper.showArticle(activity, ZendeskConstants.BREEZE_PRO_ARTICLE_ID)
    }

}
