/*
 * Drives a screen that edits the settings of one device under a bond. setupWithIntent reads the
 * bond and device IDs from the Intent and loads the stored shadow. It renders that shadow and then
 * starts a live shadow subscription. A feature edit pauses that subscription, writes the property
 * through BondSDK, re-renders, and always resumes observing. Every render goes through
 * onShadowUpdated, which chooses a ManageFeaturesState and publishes it to screenStateLiveData.
 */
package io.brivenia.bondapp.modules.remote.sbb.managefeatures

import android.app.Application
import android.content.Intent

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonElement

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.manageableFeatures
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class ManageFeaturesViewModel(app: Application) : BaseViewModel(app) {

    // region - Properties

    private var observeDisposable: Disposable? = null

    /**
     * These lateinit IDs are only assigned in setupWithIntent, so the other public methods must
     * not run before it succeeds.
     */
    private lateinit var bondID: String
    private lateinit var deviceID: String
    private var deviceType: DeviceType? = null
    /**
     * Holds the latest shadow, which is re-rendered when an observation or a write fails.
     */
    private lateinit var bondShadow: BondShadow

    /**
     * Only changes when the device type changes, so it keeps its value across renders of the same
     * device.
     */
    private var screenState: ManageFeaturesState = ManageFeaturesState.GENERAL

    val screenStateLiveData = MutableLiveData<ManageFeaturesState>()
    val refreshingLiveData = MutableLiveData<Boolean>()

    // endregion

    // region - ViewModel lifecycle

    override fun onCleared() {
        super.onCleared()
        // Stops the live shadow subscription, which is not part of compositeDisposable.
        observeDisposable?.dispose()
    }

    // endregion

    // region - Public

    fun setupWithIntent(intent: Intent?) {
        // Get extras from intent
        if (intent == null) {
            // onCleared is called directly so any existing subscription is disposed before the
            // screen closes.
            onCleared()
            closeScreenLiveData.value = true
            return
        }

        bondID = intent.getStringExtra("bond_id") ?: run {
            onCleared()
            closeScreenLiveData.value = true
            // Frame 0 is the point where this Throwable was created, so the report names the file
            // and line of this check.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Bond ID is NULL!",
                LoggerFakeException("Bond ID is NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        deviceID = intent.getStringExtra("device_id") ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Device ID is NULL!",
                LoggerFakeException("Device ID is NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        // Retrieve shadow and start observing device updates
        loadBondShadowFromDB(
            this.bondID,
            onDone = {
                bondShadow = it
                onShadowUpdated(it)
                observeDeviceShadow()
            },
            onError = { error ->
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("BondShadow is NULL!", error)
            }
        )
    }

    fun observeDeviceShadow() {
        // Disposing the previous subscription first keeps at most one shadow observation alive.
        observeDisposable?.dispose()

        // refreshing is posted as true on subscribe and as false on each emission. The subscriber
        // sets it to false again on the main thread.
        observeDisposable = BondHelper.getAndObserveShadow(bondID)
            .subscribeOn(Schedulers.io())
            .doOnNext { refreshingLiveData.postValue(false) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { refreshingLiveData.postValue(true) }
            .subscribe({ deviceShadow ->
                refreshingLiveData.value = false
                onShadowUpdated(deviceShadow)

            }, { error ->
                BondLogger.logError(error)
                snackbarErrorLiveData.value =
                    error.bondErrorDescriptionOrNull
                        ?: app.getString(R.string.error_communicating_with_device)

                refreshingLiveData.value = false
                // On error the last stored shadow is published again, so the screen still gets a
                // state.
                onShadowUpdated(bondShadow)
            })
    }

    fun onFeatureUpdated(featureKey: DeviceProperties.Keys, value: Any) {
        baseLoadingLiveData.value = true
        // Live updates are paused while the property write is in flight. doFinally restarts them
        // whether the write succeeds or fails.
        observeDisposable?.dispose()

        val disposable = BondSDK.communication
            .updateDeviceProperty(
                bondID,
                deviceID,
                featureKey.key,
                value
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally runs after the main-thread observeOn, so setting LiveData.value here
                // is done on the main thread.
                baseLoadingLiveData.value = false
                observeDeviceShadow()
            }
            .subscribe({ properties ->
                // Update feature
                AnalyticsHelper.logChangeFeature(true, featureKey.key, value, bondID)
                // The write returns the device's full property set, which replaces the cached one.
                // If deviceID is missing from the shadow, the cache is left unchanged.
                bondShadow.devices[deviceID]?.properties = properties
                onShadowUpdated(bondShadow)

            }, { error ->
                AnalyticsHelper.logChangeFeature(false, featureKey.key, value, bondID)
                snackbarErrorLiveData.value =
                    error.bondErrorDescriptionOrNull
                        ?: app.getString(R.string.error_communicating_with_device)

                onShadowUpdated(bondShadow)
            })

        // compositeDisposable comes from BaseViewModel, unlike observeDisposable.
        compositeDisposable.add(disposable)
    }

    // endregion

    // region - Private

    private fun onShadowUpdated(bondShadow: BondShadow) {
        this.bondShadow = bondShadow

        val updatedDevice = bondShadow.devices[deviceID]

        // For example, a SHADES device maps to SHADES. A LIGHT device, or a missing device whose
        // type is null, maps to GENERAL.
        if (deviceType != updatedDevice?.type) {
            deviceType = updatedDevice?.type
            screenState =
                if (deviceType == DeviceType.SHADES) ManageFeaturesState.SHADES
                else ManageFeaturesState.GENERAL
        }

        // Filter properties to only display editables
        updatedDevice?.manageableFeatures?.let {
            // For LIGHT devices the FEATURE_LIGHT entry is removed, so it is not offered as an
            // editable feature.
            if (deviceType == DeviceType.LIGHT) it.remove(DeviceProperties.Keys.FEATURE_LIGHT)

            // The properties are stored on the enum constant itself, so this value is shared by
            // every user of that constant.
            screenState.properties = it
        }

        screenStateLiveData.value = screenState
    }

    // endregion

    enum class ManageFeaturesState(
        @StringRes val titleRes: Int,
        @StringRes val subtitleRes: Int,
        var properties: HashMap<DeviceProperties.Keys, JsonElement>? = null
    ) {
        /**
         * Each constant pairs a title string with a description string. properties starts as null
         * until a render fills it.
         */
        SHADES(R.string.manage_open_direction, R.string.manage_features_description_shades),
        GENERAL(R.string.feature_settings, R.string.manage_features_description);
    }
}
