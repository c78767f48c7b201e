/*
 * Runs a screen for a bridge-connected motor where the user jogs it up or down, sets or clears one
 * limit, and then moves on to the next limit or finishes. setupWithIntent must run first. It reads
 * the limit type, the flow data and the bond and device IDs; if any is missing it clears the
 * model, closes the screen and reports an error, and otherwise it loads the device shadow. Holding
 * a button sends a step action, then repeats a long action every half second until release.
 * Setting a limit waits, refetches properties to learn the next limit type, then reopens this
 * screen for that type or, after switching the motor to normal mode, opens a test or success
 * screen.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.setLimitTypesOrder
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class SetLimitsViewModel(app: Application) : AddDeviceViewModel(app) {

    /**
     * Pairs the current limit type with the device subtype, falling back to ROLLER_SHADE when the
     * shadow or its subtype is null.
     */
    val setLimitTypeLiveData = MutableLiveData<Pair<SetLimitType, DeviceSubtype>>()
    /**
     * True only when the device's action list contains MOTOR_DIRECTION; false when the shadow or
     * its actions are null.
     */
    val reverseAvailableLiveData = MutableLiveData<Boolean>()
    /**
     * True only when the limit is already set and the device also offers this limit type's clear
     * action.
     */
    val showClearLimitOptionLiveData = MutableLiveData<Boolean>()

    /**
     * Serves as both the initial delay and the repeat period of the hold-to-repeat interval, in
     * milliseconds.
     */
    private val debounceDuration: Long = 500 // 0.5 second
    /**
     * Delay applied before a refetch after a limit change, so the fetched properties reflect the
     * motor's finished move.
     */
    private val delayFetchPropertiesDuration: Long = 2000 // 2 seconds

    /**
     * This and the lateinit fields below are assigned only by a successful setupWithIntent;
     * reading them earlier, for example in onSetLimitTapped, throws.
     */
    private lateinit var flowData: DeviceAddFlowData

    private lateinit var deviceID: String
    private lateinit var bondID: String
    private var isSetupFlow: Boolean = false

    private lateinit var setLimitType: SetLimitType

    /**
     * Kept outside compositeDisposable so each press can cancel the previous repeat and action on
     * its own; onCleared disposes both.
     */
    private var intervalDisposable: Disposable? = null
    private var actionDisposable: Disposable? = null

    /**
     * Assigned by fetchProperties only when a following limit exists; while it stays null,
     * goToNextScreen ends the flow instead of opening another limit.
     */
    private var nextLimitType: SetLimitType? = null

    fun setupWithIntent(intent: Intent?) {
        // Every failed check below does the same thing: dispose subscriptions, request closing,
        // report the call site's file and line from a fresh stack trace, and return before later
        // fields are set.
        if (intent == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "SetLimitsViewModel: SetLimitType not found in intent",
                LoggerFakeException("SetLimitsViewModel: SetLimitType not found in intent"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // API 33 and later use the typed overload; older versions cast with as?, so an extra of
        // the wrong type becomes null and takes the failure path.
        val setLimitType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                "set_limit_type",
                SetLimitType::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            (intent.getSerializableExtra("set_limit_type") as? SetLimitType)
        }

        if (setLimitType == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "SetLimitsViewModel: SetLimitType not found in intent",
                LoggerFakeException("SetLimitsViewModel: SetLimitType not found in intent"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        this.setLimitType = setLimitType

        val flowDataString =
            intent.getStringExtra("device_add_flow_data")
        if (flowDataString == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "AddDeviceViewModel: DeviceAddFlowData not found in intent",
                LoggerFakeException("AddDeviceViewModel: DeviceAddFlowData not found in intent"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // A null result from parsing is handled the same way as a missing extra.
        val flowData = DeviceAddFlowData.fromJsonString(flowDataString)
        if (flowData == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "AddDeviceViewModel: DeviceAddFlowData not found in intent",
                LoggerFakeException("AddDeviceViewModel: DeviceAddFlowData not found in intent"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        this.flowData = flowData

        val bondID = flowData.bondID
        if (bondID == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "AddDeviceViewModel: BondID not found in flowData",
                LoggerFakeException("AddDeviceViewModel: BondID not found in flowData"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        this.bondID = bondID

        val deviceID = flowData.deviceID
        if (deviceID == null) {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "AddDeviceViewModel: DeviceID not found in flowData",
                LoggerFakeException("AddDeviceViewModel: DeviceID not found in flowData"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        this.deviceID = deviceID

        // Defaults to false when absent, which routes the end of the flow to the success screen
        // rather than the test screen.
        this.isSetupFlow = intent.getBooleanExtra("is_setup_flow", false)

        // The first load skips the delay and is the only fetch that posts the limit type before
        // the properties arrive.
        fetchProperties(waitMotorDelay = false)
    }

    /**
     * Sends the short step once, then the long variant after 500 ms and every 500 ms while held.
     * For example, a 1.2 s hold sends a step at 0 ms and long actions at 500 and 1000 ms. Any
     * action other than RAISE_STEP maps to LOWER_STEP_LONG.
     */
    fun onButtonPressed(action: DeviceActionType) {
        // Stops a repeat left running by an earlier press that had no matching release.
        intervalDisposable?.dispose()

        actionDisposable?.dispose()

        val longAction = if (action == DeviceActionType.RAISE_STEP) {
            DeviceActionType.RAISE_STEP_LONG.value
        } else {
            DeviceActionType.LOWER_STEP_LONG.value
        }

        actionDisposable = executeAction(actionName = action.value)

        val intervalObservable: Observable<Long> = Observable.interval(
            /* initialDelay = */ debounceDuration,
            /* period = */ debounceDuration,
            /* unit = */ TimeUnit.MILLISECONDS
        )

        intervalDisposable = intervalObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Only the newest action's result callbacks stay subscribed; the previous
                    // subscription is dropped.
                    actionDisposable?.dispose()

                    actionDisposable = executeAction(actionName = longAction)
                },
                { throwable ->
                    BondLogger.logError(throwable)
                })
    }

    /**
     * Stops the repeats but leaves the last action subscribed, so its result is still logged.
     */
    fun onButtonReleased() {
        intervalDisposable?.dispose()
    }

    fun onReverseDirectionTapped() {
        baseLoadingLiveData.value = true

        // Added to compositeDisposable, so a later jog press does not cancel it.
        val disposable = executeAction(DeviceActionType.MOTOR_DIRECTION.value,
            successCallback = {
                baseLoadingLiveData.value = false

                snackbarMessageLiveData.value =
                    app.getString(R.string.reverse_direction_success)
            },
            errorCallback = {
                baseLoadingLiveData.value = false

                snackbarErrorLiveData.value =
                    app.getString(R.string.reverse_direction_error)
            })

        compositeDisposable.add(disposable)
    }

    fun onSetLimitTapped(activity: Activity) {
        baseLoadingLiveData.value = true

        // On success the loading flag stays on through the delayed refetch and the navigation;
        // goToNextScreen or the error paths turn it off.
        val disposable = executeAction(setLimitType.action.value,
            successCallback = {
                // wait some time for the motor to finish the change
                fetchProperties(waitMotorDelay = true) {
                    goToNextScreen(activity)
                }
            },
            errorCallback = {
                baseLoadingLiveData.value = false

                snackbarErrorLiveData.value =
                    app.getString(R.string.default_error_message)
            })

        compositeDisposable.add(disposable)
    }

    fun onDeleteLimitTapped() {
        // Logged before the action is sent, so the event counts taps whatever the outcome.
        AnalyticsHelper.logClearLimitConfirmationTapped(setLimitType)

        baseLoadingLiveData.value = true

        // The success refetch uses the default delay, so the clear option updates about 2 s after
        // loading has already been switched off.
        val disposable = executeAction(setLimitType.clearAction.value,
            successCallback = {
                fetchProperties()

                baseLoadingLiveData.value = false
            },
            errorCallback = {
                baseLoadingLiveData.value = false

                snackbarErrorLiveData.value =
                    app.getString(R.string.default_error_message)
            })

        compositeDisposable.add(disposable)
    }

    override fun onCleared() {
        super.onCleared()

        intervalDisposable?.dispose()

        actionDisposable?.dispose()
    }

    /**
     * Success always logs a debug line. With no errorCallback, an error shows the default error
     * snackbar; passing one replaces that snackbar.
     */
    private fun executeAction(
        actionName: String,
        successCallback: (() -> Unit)? = null,
        errorCallback: ((Throwable) -> Unit)? = null
    ): Disposable {
        val actionMaybe = BondSDK.communication.executeAction(bondID, deviceID, actionName, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        return actionMaybe.subscribe(
            {
                BondLogger.logDebug("Action $actionName executed successfully for device $deviceID")

                successCallback?.invoke()
            },
            { throwable ->
                BondLogger.logError(throwable)

                // The run block fires only when errorCallback is null, because invoke otherwise
                // returns Unit.
                errorCallback?.invoke(throwable) ?: run {
                    snackbarErrorLiveData.value =
                        app.getString(R.string.default_error_message)
                }
            }
        )
    }

    /**
     * Reads the stored shadow, optionally waits, then requests fresh properties, writes them onto
     * that shadow object and works out the next limit type before updating the LiveData on the
     * main thread.
     */
    private fun fetchProperties(
        waitMotorDelay: Boolean = true,
        successCallback: (() -> Unit)? = null
    ) {
        val fetchSingle = BondSDK.database.fetch(bondID)
            .delay(
                if (waitMotorDelay) delayFetchPropertiesDuration else 0,
                TimeUnit.MILLISECONDS
            )
            .flatMap { bondShadow ->
                val deviceShadow = bondShadow.devices[deviceID]

                // Uses postValue because this runs on the io scheduler; it lets the view show the
                // limit type before the properties call returns.
                if (!waitMotorDelay) {
                    setLimitTypeLiveData.postValue(
                        Pair(
                            setLimitType,
                            deviceShadow?.subtype ?: DeviceSubtype.ROLLER_SHADE
                        )
                    )
                }

                BondSDK.communication.getDeviceProperties(bondID, deviceID)
                    .map { properties ->
                        // update the shadow with properties
                        deviceShadow?.properties = properties

                        // get next limit type
                        val orderList = deviceShadow?.setLimitTypesOrder?.zipWithNext()
                        // zipWithNext pairs neighbours. For the order [A, B, C] it gives (A,B) and
                        // (B,C), so current B yields C. For current C no pair matches and
                        // nextLimitType keeps its previous value.
                        val nextLimit = orderList?.firstOrNull { it.first == setLimitType }?.second
                        if (nextLimit != null) {
                            this@SetLimitsViewModel.nextLimitType = nextLimit
                        }

                        deviceShadow
                    }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val disposable = fetchSingle.subscribe({ deviceShadow ->
                setLimitTypeLiveData.value =
                    Pair(setLimitType, deviceShadow?.subtype ?: DeviceSubtype.ROLLER_SHADE)

                reverseAvailableLiveData.value =
                    deviceShadow?.actions?.contains(DeviceActionType.MOTOR_DIRECTION.value) ?: false

                // Receives the shadow even when it is null; the clear option needs this and a
                // matching clear action.
                val hasLimitSet = setLimitType.hasLimitSet(deviceShadow)
                val hasClearAction = deviceShadow?.actions?.any {
                    it == setLimitType.clearAction.value
                } ?: false

                showClearLimitOptionLiveData.value = hasLimitSet && hasClearAction

                successCallback?.invoke()

            },
            { throwable ->
                BondLogger.logError(throwable)

                // On failure no LiveData but the snackbar changes, and the success callback is
                // skipped, so navigation after a limit change does not happen.
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            })

        compositeDisposable.add(disposable)
    }

    private fun goToNextScreen(activity: Activity) {
        // Disposes the repeat and jog subscriptions, plus whatever the base class clears, before
        // leaving or switching mode.
        onCleared()

        // When a next limit exists, reopens this screen for it with the same flow data and setup
        // flag, skipping the mode switch.
        nextLimitType?.let {
            baseLoadingLiveData.value = false
            activity.startActivityForResult(
                SetLimitsActivity.buildIntent(activity, flowData, it, isSetupFlow, false, false),
                0
            )
            return
        }

        // Otherwise switches the motor to normal mode first and navigates only after that
        // succeeds: the test screen in the setup flow, the success screen outside it.
        val disposable = executeAction(DeviceActionType.SWITCH_MODE_NORMAL.value,
            successCallback = {
                baseLoadingLiveData.value = false

                if (isSetupFlow) {
                    showTestDevice(activity)
                } else {
                    val title = app.getString(R.string.adjust_shade_limits)
                    val subTitle = app.getString(R.string.success)
                    val message = app.getString(R.string.shade_limits_updated)
                    activity.startActivityForResult(
                        SuccessActivity.buildIntent(
                            context = activity,
                            screenTitle = title,
                            title = subTitle,
                            description = message,
                            screen = Screens.ADJUST_LIMITS_SUCCESS
                        ), 0)
                }
            },
            errorCallback = {
                baseLoadingLiveData.value = false

                snackbarErrorLiveData.value =
                    app.getString(R.string.default_error_message)
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Passes the same flow data and setup flag on to the remote-command test screen.
     */
    private fun showTestDevice(activity: Activity) {
        activity.startActivityForResult(
            BridgeDeviceTestRemoteCommandsActivity.buildIntent(activity, flowData, isSetupFlow), 0
        )
    }
}
