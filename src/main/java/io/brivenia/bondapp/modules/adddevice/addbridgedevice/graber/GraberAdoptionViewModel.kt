/*
 * Reads device-add flow data from an Intent, then repeatedly fetches one device's properties until
 * they report adoption, a 45-second window passes, or the device keeps answering 404.
 * setupWithIntent must run first, because it fills bondID, deviceID and startTimeMs, which polling
 * reads. If any required value is missing, it closes the screen and reports an error instead.
 * onResume starts polling and onPause stops it. finishWith ends polling, logs analytics and
 * publishes the outcome through resultLiveData.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.graber

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrors
import brivenia.io.bondsdk.BondSDK

/**
 * Polls the device properties until the graber reports it has been adopted,
 * or the deadline passes.
 */
class GraberAdoptionViewModel(app: Application) : BaseViewModel(app) {

    enum class Result { ADOPTED, TIMEOUT, DEVICE_NOT_FOUND }

    val flowDataLiveData = MutableLiveData<DeviceAddFlowData>()
    val deviceAssetsProfileLiveData = MutableLiveData<DeviceAssetsProfile>()
    val resultLiveData = MutableLiveData<Result>()

    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private var startTimeMs: Long = 0L
    private var pollingDisposable: Disposable? = null

    /**
     * Each 404 uses up one retry and restarts polling at once. With a limit of 1, the first 404
     * drops this to 0, and the second ends with DEVICE_NOT_FOUND.
     */
    private var notFoundRetriesLeft: Int = MAX_NOT_FOUND_RETRIES
    /**
     * The clock is read through this function, so the deadline and the reported duration come from
     * one replaceable source.
     */
    internal var nowMs: () -> Long = { System.currentTimeMillis() }

    fun setupWithIntent(intent: Intent?) {
        val flowDataJson = intent?.getStringExtra("device_add_flow_data")
        val flow = flowDataJson?.let { DeviceAddFlowData.fromJsonString(it) }
        if (flow == null) {
            this.onCleared()
            closeScreenLiveData.value = true
            // Report the caller's file and line along with the error
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        flowData = flow

        // The run block returns from setupWithIntent, so deviceID and startTimeMs stay unset when
        // bondID is missing.
        bondID = flowData.bondID ?: run {
            this.onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is null",
                LoggerFakeException("BondID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        deviceID = flowData.graberDeviceID ?: run {
            this.onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "graberDeviceID is null",
                LoggerFakeException("graberDeviceID is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        flowDataLiveData.value = flowData
        flowData.deviceAssetsProfile?.let { deviceAssetsProfileLiveData.value = it }
        // The deadline is counted from setup rather than from onResume, so time spent paused
        // counts toward the 45 seconds.
        startTimeMs = nowMs()
        notFoundRetriesLeft = MAX_NOT_FOUND_RETRIES
    }

    fun onResume() {
        pollAdoption()
    }

    fun onPause() {
        pollingDisposable?.dispose()
        pollingDisposable = null
    }

    /**
     * delayMs only delays the first fetch; later fetches follow every POLL_INTERVAL_MS. Any fetch
     * error ends the whole interval stream, which is why the error branch calls this method again
     * to resubscribe.
     */
    private fun pollAdoption(delayMs: Long = 0L) {
        // Disposing the previous subscription keeps at most one interval running when polling
        // restarts.
        pollingDisposable?.dispose()
        val disposable = Observable.interval(delayMs, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .flatMapMaybe {
                BondSDK.communication.getDeviceProperties(bondID, deviceID)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { properties ->
                    lastFailureReason = null
                    // Adoption wins even past the deadline. An unadopted result before the
                    // deadline does nothing, and the interval simply fires again.
                    if (properties.isGraberAdopted) {
                        finishWith(Result.ADOPTED)
                    } else if (isPastDeadline()) {
                        finishWith(Result.TIMEOUT)
                    }
                },
                { error ->
                    when {
                        is404(error) -> {
                            if (notFoundRetriesLeft > 0) {
                                notFoundRetriesLeft -= 1
                                pollAdoption(delayMs = 0L)
                            } else {
                                finishWith(Result.DEVICE_NOT_FOUND)
                            }
                        }
                        else -> {
                            BondLogger.logError(error)
                            // A later TIMEOUT is then logged as device_fetch_error instead of
                            // timeout, unless a successful fetch clears this first.
                            lastFailureReason = "device_fetch_error"
                            if (isPastDeadline()) {
                                finishWith(Result.TIMEOUT)
                            } else {
                                // After a non-404 failure, polling waits a full interval before
                                // retrying instead of fetching again at once.
                                pollAdoption(delayMs = POLL_INTERVAL_MS)
                            }
                        }
                    }
                },
            )
        pollingDisposable = disposable
        compositeDisposable.add(disposable)
    }

    /**
     * Example: with a start of 10,000 ms and now at 55,000 ms, the difference of 45,000 meets
     * DEADLINE_MS. The check only runs when a fetch returns, so the timeout is noticed at the
     * first response after 45 seconds.
     */
    private fun isPastDeadline(): Boolean =
        nowMs() - startTimeMs >= DEADLINE_MS

    /**
     * A 404 is recognised either from the error's attached bondErrors list or from a
     * BondResponseException's own status code.
     */
    private fun is404(error: Throwable): Boolean {
        val bondErrors = error.bondErrors
        if (bondErrors.any { it.statusCode == 404 }) return true
        if (error is BondResponseException && error.statusCode == 404) return true
        return false
    }

    private var lastFailureReason: String? = null

    private fun finishWith(result: Result) {
        // Stopping polling before publishing keeps further results from calling finishWith a
        // second time.
        pollingDisposable?.dispose()
        pollingDisposable = null
        when (result) {
            Result.ADOPTED -> {
                // The reported duration is the milliseconds since setupWithIntent.
                AnalyticsHelper.logGraberAdoptionSucceeded(deviceID, nowMs() - startTimeMs)
            }
            Result.TIMEOUT -> {
                AnalyticsHelper.logGraberAdoptionFailed(deviceID, lastFailureReason ?: "timeout")
            }
            Result.DEVICE_NOT_FOUND -> {
                AnalyticsHelper.logGraberAdoptionFailed(deviceID, "device_fetch_error")
            }
        }
        resultLiveData.value = result
    }

    companion object {
        private const val POLL_INTERVAL_MS = 2_000L
        private const val DEADLINE_MS = 45_000L
        private const val MAX_NOT_FOUND_RETRIES = 1
    }
}
