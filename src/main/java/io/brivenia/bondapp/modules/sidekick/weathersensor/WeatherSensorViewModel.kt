/*
 * Runs a weather sensor screen. setupWithIntent reads the bond and sidekick IDs from the intent;
 * if either is missing it closes the screen and reports an error, and otherwise it shows the
 * cached sidekick shadow. onRefreshData marks the state as refreshing and subscribes to a live
 * shadow stream. Every shadow or failure is folded into one mutable SensorInfo, which is posted
 * again to sensorInfoLiveData. setupWithIntent must succeed before any other call, because the IDs
 * are lateinit.
 */
package io.brivenia.bondapp.modules.sidekick.weathersensor

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds.SetThresholdActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.sidekick.settings.SidekickSettingsActivity
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.dataclasses.WeatherSensor
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull

class WeatherSensorViewModel(app: Application) : BaseViewModel(app) {
    /**
     * Only setupWithIntent sets this; reading it, or sidekickID, before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var sidekickID: String
    val sensorInfoLiveData = MutableLiveData<SensorInfo>()
    /**
     * Holds only the live shadow subscription. It is kept apart from the base compositeDisposable,
     * which holds cache loads, so it can be cleared on refresh or navigation without cancelling a
     * cache read.
     */
    private var observerDisposable = CompositeDisposable()

    /**
     * One instance is reused for every emission: updates mutate it and post the same object again,
     * so observers see the latest fields, not a snapshot.
     */
    private var sensorInfo = SensorInfo()

    data class SensorInfo(
        var isRefreshing: Boolean = false,
        var weatherSensor: WeatherSensor? = null
    )

    /**
     * Clears the live subscription before the base cleanup runs.
     */
    override fun onCleared() {
        observerDisposable.clear()
        super.onCleared()
    }

    fun setupWithIntent(intent: Intent) {
        val bondID = intent.getStringExtra("bond_id")
        // A missing ID stops setup: subscriptions are cleared, the screen is asked to close, and
        // sidekickID stays uninitialised.
        if (bondID == null) {
            onCleared()
            closeScreenLiveData.value = true
            // Report together with the file:line where the problem was detected
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is NULL!",
                LoggerFakeException("BondID is NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        this.bondID = bondID

        val sidekickID = intent.getStringExtra("sidekick_id")
        if (sidekickID == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "SidekickID is null",
                LoggerFakeException("SidekickID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        this.sidekickID = sidekickID

        loadCachedSidekick()
    }

    fun onRefreshData() {
        sensorInfo.apply { isRefreshing = true }
        sensorInfoLiveData.value = sensorInfo

        observeWeatherSensor()
    }

    fun onSetThresholdsTapped(activity: Activity) {
        // Stops the live stream before leaving the screen; it starts again only on the next
        // onRefreshData.
        observerDisposable.clear()
        val intent =
            SetThresholdActivity.buildIntent(
                activity,
                DeviceAddFlowData(
                    bondID = bondID,
                    sidekickID = sidekickID
                ),
                false
            )
        activity.startActivityForResult(intent, 0)
    }

    fun onSettingsClicked(activity: Activity) {
        observerDisposable.clear()
        activity.startActivityForResult(
            SidekickSettingsActivity.buildIntent(activity, sidekickID, SidekickType.WEATHER_SENSOR), 0
        )
    }

    /**
     * Fills sensorInfo from the cached shadow without touching isRefreshing; a failure is only
     * reported, not shown to the user.
     */
    private fun loadCachedSidekick() {
        val disposable = BondHelper
            .getCachedSidekickShadow(sidekickID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { shadow ->
                    updateSensorInfo(shadow)
                },
                { e ->
                    BondLogger.reportError(e)
                }
            )

        compositeDisposable.add(disposable)
    }

    private fun observeWeatherSensor() {
        // Clearing first keeps at most one live subscription, so repeated refreshes don't stack
        // streams.
        observerDisposable.clear()

        val disposable = BondHelper
            .getAndObserveSidekickShadowWithUpdatedState(sidekickID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { shadow ->
                    updateSensorInfo(shadow, false)
                },
                { e ->
                    updateSensorInfo(isRefreshing = false)
                    BondLogger.reportError(e)
                    showError(e)
                    loadCachedSidekick()
                }
            )

        observerDisposable.add(disposable)
    }

    /**
     * A null argument leaves its field unchanged. For example, updateSensorInfo(isRefreshing =
     * false) keeps the last weatherSensor, only turns refreshing off, and then posts again.
     */
    private fun updateSensorInfo(
        sidekickShadow: SidekickShadow? = null,
        isRefreshing: Boolean? = null
    ) {
        if (sidekickShadow != null) {
            sensorInfo.apply { weatherSensor = WeatherSensor(sidekickShadow) }
        }
        if (isRefreshing != null) {
            sensorInfo.apply { this.isRefreshing = isRefreshing }
        }
        sensorInfoLiveData.value = sensorInfo
    }

    private fun showError(throwable: Throwable? = null) {
        // Uses the error's own description when it has one, and otherwise the generic device
        // communication error string.
        snackbarErrorLiveData.value = throwable?.bondErrorDescriptionOrNull ?: app.getString(R.string.error_communicating_with_device)
    }
}
