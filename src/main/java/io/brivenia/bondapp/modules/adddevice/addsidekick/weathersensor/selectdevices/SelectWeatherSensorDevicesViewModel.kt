/*
 * Prepares the list of devices a weather sensor threshold event can drive, and routes the chosen
 * device to the action-selection step. setupWithIntent checks the bond, sidekick and event extras
 * in turn, closing the screen and reporting an error on the first one missing; only when all three
 * are present does it call buildState. buildState publishes a state with a subtitle right away,
 * then fills in the devices loaded in the background. onActorSelected uses bondID, sidekickID and
 * thresholdType, so it relies on setup having succeeded.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.selectdevices

import android.app.Activity
import android.app.Application
import android.content.Intent

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.selectactions.SelectWeatherSensorActionsActivity
import io.brivenia.bondapp.modules.base.selectdevice.BaseSelectActorViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.getNameDetectionRes
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.enums.ThresholdType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectWeatherSensorDevicesViewModel(
        application: Application
) : BaseSelectActorViewModel(application) {

    /**
     * Set only by setupWithIntent; after a failed setup, some of these three fields stay
     * uninitialised.
     */
    private lateinit var bondID: String
    private lateinit var sidekickID: String

    private lateinit var thresholdType: ThresholdType

    fun setupWithIntent(intent: Intent) {
        // BondID
        val bondID = intent.getStringExtra("bond_id")
        // Each missing extra ends setup here: the view model is cleared, the screen is told to
        // close, and the fields below stay unset. Taking stackTrace[0] of a fresh Throwable gives
        // this method's own file and line for the report.
        if (bondID == null) {
            onCleared()
            closeScreenLiveData.value = true
            // Report with the call site location
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                    "BondID is NULL!",
                    LoggerFakeException("BondID is NULL!"),
                    "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        this.bondID = bondID

        // SidekickID
        val sidekickId = intent.getStringExtra("sidekick_id")
        if (sidekickId == null) {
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
        this.sidekickID = sidekickId

        // Threshold type
        val thresholdEvent = intent.getStringExtra("event")
        // An event string that fromEvent does not recognise yields null and takes the same failure
        // path as a missing one.
        val isUp = thresholdEvent?.let { ThresholdType.fromEvent(it) }
        if (thresholdEvent == null || isUp == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                    "Weather Sensor Event is NULL!",
                    LoggerFakeException("Weather Sensor Event is NULL!"),
                    "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        this.thresholdType = isUp

        // Build state
        buildState()
    }

    /**
     * Build state with all possible devices that could trigger the given threshold.
     */
    private fun buildState() {
        // Subtitle
        val triggerRes = thresholdType.getNameDetectionRes()
        val triggeredBy = app.getString(triggerRes)
        val subtitle = app.getText(R.string.select_device_triggered_message, triggeredBy)

        // Build state skeleton
        state = State(subtitle, listOf(), false)
        // Published before loading so the subtitle shows at once, with no devices and isEmpty
        // false until the result arrives.
        stateLiveData.value = state
        baseLoadingLiveData.value = true

        // Get all possible devices and fill the state
        ActorHelper.getAllPossibleWeatherSensorActors(sidekickID, thresholdType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    // doAfterTerminate runs after the success or error callback, so both flags end
                    // false whichever way the load finishes.
                    isRefreshingLiveData.value = false
                    baseLoadingLiveData.value = false
                }
                .subscribe({
                    // The result is written into the current state object, which is then
                    // republished so observers see the filled list.
                    state?.let { currentState ->
                        currentState.actorsWithActions = it
                        currentState.isEmpty = it.isEmpty()
                    }
                    stateLiveData.value = state
                    baseLoadingLiveData.value = false
                    isRefreshingLiveData.value = true
                }, {
                    BondLogger.reportError(it)
                    snackbarErrorLiveData.value = app.getString(R.string.error_loading_devices)
                }).also { compositeDisposable.add(it) }
    }

    override fun onActorSelected(activity: Activity, actor: BondActor) {
        AnalyticsHelper.logWeatherSensorLinkActorTapped(thresholdType, actor)
        val intent = SelectWeatherSensorActionsActivity.buildIntent(
                activity,
                bondID,
                sidekickID,
                actor.actorID,
                thresholdType
        )
        // Disposes any load still running, so its callbacks no longer update this screen's live
        // data once the next screen opens.
        compositeDisposable.clear()
        activity.startActivityForResult(intent, 0)
    }

}
