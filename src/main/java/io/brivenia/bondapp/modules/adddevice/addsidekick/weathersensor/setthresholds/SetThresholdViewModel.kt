/*
 * Runs the weather sensor threshold screen. It reads the add-device flow data from the launching
 * intent, loads the sidekick's properties once, and then observes the sidekick shadow, publishing
 * a new WeatherSensor through LiveData only when its properties, event links or state change.
 * Toggle and slider edits go through updateProperty, which pauses observation, sends the change,
 * checks the echoed value and then reloads, which resumes observation. Each navigation method
 * first calls onCleared to stop the timer and observer, and onResume restarts observation when the
 * screen returns. setupWithIntent must succeed before any other method runs, because bondID and
 * sidekickID are set only there.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.selectactions.SelectWeatherSensorActionsActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.selectdevices.SelectWeatherSensorDevicesActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.simulatetrigger.SimulateTriggerActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.SidekickEventLink
import brivenia.io.bondcommons.dataclasses.WeatherSensor
import brivenia.io.bondcommons.dataclasses.WeatherSensorState
import brivenia.io.bondcommons.enums.ThresholdType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.helpers.UnitHelper
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ZendeskConstants

class SetThresholdViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set only in setupWithIntent; reading these two before it succeeds throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bondID: String
    private lateinit var sidekickID: String
    private lateinit var flowData: DeviceAddFlowData
    /**
     * Last sensor built from the shadow: new emissions are compared against it, and updateProperty
     * takes its backup properties from it.
     */
    private var weatherSensor: WeatherSensor? = null
    val weatherSensorLiveData = MutableLiveData<WeatherSensor>()

    /**
     * Delays the loading indicator during a property update so that it appears only if the request
     * takes more than two seconds.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Holds the one live shadow subscription; every place that restarts or pauses observation
     * disposes it first.
     */
    private var observerDisposable: Disposable? = null

    /**
     * Navigation methods also call this directly; it stops only the timer and the shadow observer,
     * so they can be restarted later.
     */
    override fun onCleared() {
        timerDisposable?.dispose()
        observerDisposable?.dispose()
        super.onCleared()
    }

    /**
     * Any failure closes the screen and logs an error. Failures include a null intent, a missing
     * extra, unparsable JSON, or a missing bond or sidekick ID.
     */
    fun setupWithIntent(intent: Intent?) {
        intent?.getStringExtra("device_add_flow_data")?.let { jsonString ->
            DeviceAddFlowData.fromJsonString(jsonString)?.let {
                flowData = it
                // The return inside run exits setupWithIntent, so nothing after a missing ID runs.
                flowData.bondID?.let { bondID = it } ?: run {
                    onCleared()
                    closeScreenLiveData.value = true
                    reportError("BondID is NULL!")
                    return
                }
                flowData.sidekickID?.let { sidekickID = it } ?: run {
                    onCleared()
                    closeScreenLiveData.value = true
                    reportError("SidekickID is NULL!")
                    return
                }
                // The first shadow emission in observeWeatherSensor clears this loading state.
                baseLoadingLiveData.value = true
                loadSensorProperties()
                // Skips the fallback failure handling below.
                return
            }
        }

        onCleared()
        closeScreenLiveData.value = true
        reportError("BondID is NULL!")
        return
    }

    /**
     * Restarts the observation that the navigation methods stop with onCleared.
     */
    fun onResume() {
        observeWeatherSensor()
    }

    fun onToggleUpdated(thresholdType: ThresholdType, isChecked: Boolean) {
        // Sends a boolean under the threshold type's feature key, so the switch enables or
        // disables that threshold.
        updateProperty(thresholdType.featureKey, isChecked)
    }

    fun linkADeviceToBeTriggered(activity: Activity, thresholdType: ThresholdType) {
        // Stops observing while the device picker is shown; onResume resumes it.
        onCleared()
        activity.startActivityForResult(
            SelectWeatherSensorDevicesActivity.buildIntent(
                activity,
                bondID,
                sidekickID,
                thresholdType.event
            ), 0
        )
    }

    fun onSliderUpdated(thresholdType: ThresholdType, value: Int) {
        // Types without a threshold key send nothing. Wind values from the slider pass through
        // UnitHelper.mphToDms before sending, and every other type is sent as is.
        thresholdType.thresholdKey?.let {
            updateProperty(
                it,
                if (thresholdType == ThresholdType.WIND) UnitHelper.mphToDms(value) else value
            )
        }
    }

    fun onLinkedDeviceTapped(activity: Activity, thresholdType: ThresholdType, actor: BondActor) {
        onCleared()
        activity.startActivityForResult(
            SelectWeatherSensorActionsActivity.buildIntent(
                app,
                bondID,
                sidekickID,
                actor.actorID,
                thresholdType
            ), 0
        )
    }

    fun onContinueButtonTapped(activity: Activity) {
        onCleared()
        activity.startActivityForResult(
            SetupCompleteActivity.buildIntent(activity, flowData), 0
        )
    }

    /**
     * If the sensor's shadow is null, the error at the end fires; if there is no key for the type,
     * the error just before it fires. Otherwise the link is removed and the shadow is re-synced.
     */
    fun onUnlinkConfirmationTapped(thresholdType: ThresholdType, eventLink: SidekickEventLink) {
        weatherSensor?.sidekickShadow?.let { sidekickShadow ->
            weatherSensor?.getKeyForThresholdType(thresholdType)?.let { key ->
                baseLoadingLiveData.value = true
                // Observation is paused during the request so stale emissions don't redraw;
                // doAfterTerminate restarts it whatever the outcome.
                observerDisposable?.dispose()
                BondSDK.communication
                    .removeSidekickShadowEventLink(sidekickShadow, key, eventLink)
                    .flatMap { updated ->
                        BondHelper.getAndSyncSidekickShadow(sidekickID).lastOrError()
                            .map { updated }
                            .onErrorReturn { updated }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate {
                        // Runs on success and on error alike, so the indicator is always cleared.
                        baseLoadingLiveData.value = false
                        observeWeatherSensor()
                    }
                    .subscribe(
                        { updated ->
                            if (!updated) onError(
                                Throwable("Error: $key was not updated with $eventLink."),
                                R.string.unlink_error_message
                            )
                        },
                        { error ->
                            onError(error, R.string.unlink_error_message)
                        }
                    )
                    .apply { compositeDisposable.add(this) }
                return
            }
            onError(Throwable("Threshold key is NULL!"), R.string.unlink_error_message)
            return
        }
        onError(Throwable("Weather sensor SidekickShadow is NULL!"), R.string.unlink_error_message)
    }

    fun testTriggerTapped(activity: Activity, thresholdType: ThresholdType) {
        onCleared()
        activity.startActivity(SimulateTriggerActivity.buildIntent(activity, flowData, thresholdType))
    }

    fun onLearnMoreTapped(activity: Activity) {
        onCleared()
        ZendeskHelper.showArticle(activity, ZendeskConstants.BREEZE_PRO_ARTICLE_ID)
    }

    // #####################################################
    // ##                   INTERNAL                      ##
    // #####################################################

    // Reports a missing value together with the caller's source position
    private inline fun reportError(message: String) {
        val element = Throwable().stackTrace[0]
        BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
    }

    /**
     * The fetched properties are discarded; the call is used only to start observing after it
     * completes. On error, observation is not restarted.
     */
    private fun loadSensorProperties() {
        observerDisposable?.dispose()
        BondSDK.communication
            .getSidekickProperties(bondID, sidekickID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                observeWeatherSensor()
            }, { error ->
                onError(error)
            })
            .apply { compositeDisposable.add(this) }
    }

    private fun observeWeatherSensor() {
        observerDisposable?.dispose()
        observerDisposable = BondHelper.getAndObserveSidekickShadowWithUpdatedState(
            sidekickID
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sidekickShadow ->
                if (baseLoadingLiveData.value == true)
                    baseLoadingLiveData.value = false

                // On the first emission weatherSensor is null. isStateSame is then false, because
                // null == true is false, so the first shadow is always published.
                val isPropertySame = weatherSensor?.sidekickShadow?.properties == sidekickShadow.properties
                        && weatherSensor?.eventLinks == sidekickShadow.eventLinks
                // States that differ only by date count as the same, so date-only changes don't
                // republish.
                val isStateSame = weatherSensor?.state?.equalsIgnoreDate(sidekickShadow.state?.let {
                    WeatherSensorState.fromJson(it)
                }) == true

                // A new WeatherSensor is built only when something visible differs, so repeated
                // identical shadows don't trigger redraws.
                if (!isPropertySame || !isStateSame) {
                    val weatherSensor = WeatherSensor(sidekickShadow)
                    this.weatherSensor = weatherSensor
                    weatherSensorLiveData.value = weatherSensor
                }
            }, { error ->
                onError(error)
            })
            .apply { observerDisposable = this }
    }

    private fun updateProperty(key: String, value: Any) {
        // Observation is paused, and clearing compositeDisposable cancels any update, load or
        // unlink still in flight. Only the latest edit's response is handled, for example when a
        // slider is dragged twice in quick succession.
        observerDisposable?.dispose()
        compositeDisposable.clear()

        timerDisposable?.dispose()
        // Replaces any earlier timer, so rapid edits restart the two-second delay before the
        // loading indicator shows.
        timerDisposable = Observable.timer(2, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { baseLoadingLiveData.value = true }

        // Kept to restore the sensor's properties if the update fails
        val sidekickShadowPropertiesBackup = weatherSensor?.sidekickShadow?.properties

        // Update the property
        BondSDK.communication
            .updateSidekickProperties(
                bondID,
                sidekickID,
                mapOf(key to value)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                // Reloads after success or failure, and loadSensorProperties then restarts
                // observation.
                loadSensorProperties()
            }
            .subscribe({ properties ->
                baseLoadingLiveData.value = false
                timerDisposable?.dispose()
                // The comparison is done on strings. For example, sending true gives a JSON true
                // whose string is "true", which matches value.toString().
                if (properties.get(key).toString() == value.toString()) {
                    updateWeatherSensorProperties(properties)
                } else {
                    onError(Throwable("Error: $key was not updated to $value (current value: ${properties.get(key)})."))
                }
            }, { error ->
                timerDisposable?.dispose()
                // Restores the pre-edit properties so the UI stops showing the rejected value.
                updateWeatherSensorProperties(sidekickShadowPropertiesBackup)
                onError(error)
            })
            .apply { compositeDisposable.add(this) }
    }

    /**
     * Changes the shared sensor in place: it writes the properties into the sidekick entry of the
     * bond shadow whose ID matches. If there is no match, only the repost happens, and nothing
     * happens when weatherSensor is null.
     */
    private fun updateWeatherSensorProperties(properties: JsonObject?) {
        weatherSensor?.let {
            it.sidekickShadow.bondShadows.firstOrNull {
                it.bondID == bondID
            }?.sidekicks
                ?.get(sidekickID)
                ?.apply {
                    this.properties = properties
                }
            // Reposts the same instance so observers redraw with the changed properties.
            weatherSensorLiveData.value = it
        }
    }

    /**
     * Used by every failure path: it clears loading, logs the throwable and shows the given
     * message, or the generic unknown-error text when none is passed.
     */
    private fun onError(error: Throwable, messageResID: Int? = null) {
        baseLoadingLiveData.value = false
        BondLogger.reportError(error)
        snackbarErrorLiveData.value = app.getString(
            messageResID ?: R.string.unknown_error
        )
    }

}
