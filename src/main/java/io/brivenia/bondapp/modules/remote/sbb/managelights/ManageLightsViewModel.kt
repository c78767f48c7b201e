/*
 * Backs a screen that shows and edits the properties of one device on a bond. setupWithIntent must
 * run first: it reads the bond and device ids from the intent, loads the cached shadow from the
 * database, then subscribes to live shadow updates. onFeatureUpdated sends one property change at
 * a time. The loaded shadow, each live shadow and each property-update outcome are passed to
 * onShadowUpdated, which stores the shadow and publishes that device's properties.
 */
package io.brivenia.bondapp.modules.remote.sbb.managelights

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class ManageLightsViewModel(app: Application) : BaseViewModel(app) {

    var propertiesLiveData: MutableLiveData<DeviceProperties> = MutableLiveData()
    var refreshingLiveData = MutableLiveData<Boolean>()

    private lateinit var bondID: String
    private lateinit var deviceID: String
    private lateinit var bondShadow: BondShadow

    fun setupWithIntent(intent: Intent?) {
        if (intent == null) {
            // With no intent, the screen closes and the lateinit fields stay unset, so calling any
            // other method afterwards would throw.
            onCleared()
            closeScreenLiveData.value = true
            return
        }

        bondID = intent.getStringExtra("bond_id") ?: kotlin.run {
            onCleared()
            closeScreenLiveData.value = true
            // The first frame of a fresh Throwable is this method, so its file and line mark where
            // the report came from.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Bond ID is NULL!",
                LoggerFakeException("Bond ID is NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        deviceID = intent.getStringExtra("device_id") ?: kotlin.run {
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

        loadBondShadowFromDB(
            bondID,
            { bondShadow ->
                this.bondShadow = bondShadow
                // The cached shadow is shown at once, and the live subscription then replaces it
                // as updates arrive.
                onShadowUpdated(bondShadow)
                observeDeviceShadow()
            },
            { error ->
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("BondShadow is NULL!", error)
            }
        )
    }

    fun observeDeviceShadow() {
        // Clearing first keeps only one stream subscription on repeated calls, but it also
        // disposes any property update still pending in the same composite.
        compositeDisposable.clear()

        // Refreshing goes true on subscribe and false on each emission. postValue is used there
        // because those callbacks may run off the main thread.
        val disposable = BondHelper.getAndObserveShadow(bondID)
            .subscribeOn(Schedulers.io())
            .doOnNext { refreshingLiveData.postValue(false) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { refreshingLiveData.postValue(true) }
            .subscribe({ bondShadow: BondShadow ->
                refreshingLiveData.value = false
                onShadowUpdated(bondShadow)
            }, { error: Throwable ->
                BondLogger.logError(error)
                snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                refreshingLiveData.value = false
                // On a stream error, the last known shadow is republished so the screen keeps its
                // previous properties.
                onShadowUpdated(bondShadow)
            })
        compositeDisposable.add(disposable)
    }

    fun onFeatureUpdated(featureKey: DeviceProperties.Keys, value: Any) {
        val disposable = BondSDK.communication.updateDeviceProperty(bondID, deviceID, featureKey.key, value)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ deviceProperties ->
                AnalyticsHelper.logChangeFeature(true, featureKey.key, value, bondID)

                // The returned properties replace the device's entry in the held shadow. If the
                // device is absent, the result is dropped and onShadowUpdated reports an error.
                val deviceShadow = bondShadow.devices[deviceID]
                deviceShadow?.properties = deviceProperties
                onShadowUpdated(bondShadow)
            }, { error: Throwable ->
                AnalyticsHelper.logChangeFeature(false, featureKey.key, value, bondID)
                snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)

                // On failure, the unchanged shadow is republished so controls revert to their last
                // confirmed values.
                onShadowUpdated(bondShadow)
            })
        compositeDisposable.add(disposable)
    }

    private fun onShadowUpdated(bondShadow: BondShadow) {
        this.bondShadow = bondShadow
        val deviceProperties = bondShadow.devices[deviceID]?.properties
        if (deviceProperties != null) {
            // For LIGHT devices, the light feature key is removed from the shadow's own values
            // map, so it stays removed whenever this shadow is republished.
            if (bondShadow.devices[deviceID]?.type == DeviceType.LIGHT) {
                deviceProperties.values?.remove(DeviceProperties.Keys.FEATURE_LIGHT.key)
            }
            propertiesLiveData.value = deviceProperties
        } else {
            // When the device or its properties are missing, propertiesLiveData keeps its previous
            // value and only an error is shown and reported.
            snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
            BondLogger.reportError("Error getting the device properties", Throwable("For device $deviceID: $bondShadow"))
        }

    }
}
