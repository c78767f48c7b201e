/*
 * Drives the screen shown after a fixture is commissioned: it reads the add-device flow data from
 * the launching intent, looks up the new device in the Bond shadow to display its fixture address,
 * and handles two buttons. Done passes the flow data on unchanged, while Add Another re-fetches
 * the shadow to suggest a next name and location. setupWithIntent must succeed before either tap
 * handler runs, because both read the lateinit fields.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.commissioningsuccess

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.extensions.analyticsName
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class FixtureCommissioningSuccessViewModel(
    app: Application,
) : BaseViewModel(app) {

    // region Fields
    val fixtureAddressDisplayLiveData = MutableLiveData<String>()
    val navigateToDoneLiveData = MutableLiveData<DeviceAddFlowData>()
    val navigateToAddAnotherLiveData = MutableLiveData<AddAnotherData>()

    /**
     * Both are set only by a successful setupWithIntent; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var flowData: DeviceAddFlowData
    private lateinit var bondID: String
    // endregion

    // region Setup
    fun setupWithIntent(intent: Intent?) {
        val flowDataString = intent?.getStringExtra("device_add_flow_data")
        val flowData = flowDataString?.let { DeviceAddFlowData.fromJsonString(it) }
        if (flowData == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(
                "Flow data is null",
                LoggerFakeException("Flow data is null"),
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )
            // Returning here leaves flowData and bondID unset, so the tap handlers must not run
            // after this path.
            return
        }
        this.flowData = flowData

        // The lambda parameter shadows the field; the field is assigned only once the value is
        // known to be non-null.
        flowData.bondID.let { bondID ->
            if (bondID == null) {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError(
                    "BondID is null",
                    LoggerFakeException("BondID is null"),
                    Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
                )
                return
            }

            this.bondID = bondID
        }

        val deviceID = flowData.deviceID ?: ""
        val deviceShadowSingle = BondHelper.getCachedBondShadow(bondID = this.bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        // Show the fixture address if the device reports one, otherwise the device ID
        val shadowDisposable = deviceShadowSingle.subscribe({ bondShadow ->
            val deviceShadow = bondShadow.devices[deviceID]
            // Example: a device whose properties lack fixtureAddress, or that is missing from the
            // shadow, shows its device ID instead.
            val deviceAddress = deviceShadow?.properties?.fixtureAddress ?: deviceID
            fixtureAddressDisplayLiveData.value = deviceAddress
        }, {
            BondLogger.logError(it)
        })

        compositeDisposable.add(shadowDisposable)
    }
    // endregion

    // region Interactions
    fun onDoneTapped() {
        navigateToDoneLiveData.value = flowData
    }

    fun onAddAnotherTapped() {
        // Disposes earlier subscriptions, including the address lookup and any prior Add Another
        // request, so repeated taps deliver only one navigation event.
        compositeDisposable.clear()

        baseLoadingLiveData.value = true
        val getShadowSingle = BondHelper.getAndSyncShadow(bondID = this.bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val getShadowDisposable = getShadowSingle.subscribe({ bondShadow ->
            baseLoadingLiveData.value = false
            // If the flow has no device ID or the synced shadow no longer lists it, the name and
            // location fall back to defaults.
            val previousDeviceShadow = flowData.deviceID?.let { bondShadow.devices[it] }

            val incrementedDeviceName = getIncrementedDeviceName(
                currentName = previousDeviceShadow?.name,
                deviceType = flowData.deviceType ?: DeviceType.LIGHT
            )
            val previousDeviceLocation = previousDeviceShadow?.location

            val addAnotherData = AddAnotherData(
                flowData = flowData.copy(deviceID = null),
                incrementedName = incrementedDeviceName,
                location = previousDeviceLocation,
            )
            navigateToAddAnotherLiveData.value = addAnotherData
        }, {
            baseLoadingLiveData.value = false
            BondLogger.logError(it)
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        })

        compositeDisposable.add(getShadowDisposable)
    }
    // endregion

    companion object {
        fun getIncrementedDeviceName(
            currentName: String?,
            deviceType: DeviceType
        ): String {
            // Blank or whitespace-only names trim to empty and fall through to the device type's
            // analytics name.
            val trimmedName = currentName?.trim()
            if (trimmedName.isNullOrEmpty()) {
                val defaultName = deviceType.analyticsName
                return defaultName
            }

            // Matches only a digit run at the very end, so "Light 2 Left" has no match and becomes
            // "Light 2 Left 2".
            val trailingNumberRegex = Regex("(\\d+)$")
            val matchResult = trailingNumberRegex.find(trimmedName)

            // If there's no match, append " 2"
            if (matchResult == null) {
                val nameWithAddedToken = "$trimmedName 2"
                return nameWithAddedToken
            }

            // If there was a match, increment that number
            val oldNumber = matchResult.value.toInt()
            val newNumber = oldNumber + 1

            val oldNumberRangeStart = matchResult.range.first
            val baseSubstring = trimmedName.substring(0, oldNumberRangeStart)
            val baseTrimmedSubstring = baseSubstring.trim()

            // Trimming the base and rejoining with one space turns "Lamp9" into "Lamp 10".
            val incrementedName = "$baseTrimmedSubstring $newNumber"
            return incrementedName
        }
    }
}
