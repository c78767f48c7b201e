/*
 * Backs the screen for choosing how a device behaves at power on. setupWithIntent reads the bond
 * ID and loads the bond shadow from the database. bondShadowLoaded then stores the loaded
 * power-cycle state and an editable state built from it, and publishes that state to the UI. The
 * selection and custom-state methods change only the editable state and republish it. onSaveTapped
 * sends it to the device, and onBackPressed compares it with the loaded state to decide whether
 * the user is leaving with unsaved changes.
 */
package io.brivenia.bondapp.modules.remote.poweronbehavior

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.PowerCycleState
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class PowerOnBehaviorViewModel(app: Application) : BaseViewModel(app = app) {

    // region VARIABLES

    var devicePropertiesLiveData = MutableLiveData<DeviceProperties>()
    var powerCycleStateLiveData = MutableLiveData<PowerCycleState>()

    private lateinit var bondID: String
    /**
     * The same key is used to find the device in the shadow and to address the save request.
     */
    private val deviceID: String = "1"

    private var bondShadow: BondShadow? = null
    private var initialPowerCycleState: PowerCycleState? = null
    /**
     * Built from the loaded state's node. It stays null when the shadow has no power-cycle state
     * or node, and then saving, selecting and custom-state edits all do nothing.
     */
    private var currentPowerCycleState: PowerCycleState? = null

    // endregion

    // region MAIN LOGIC

    fun setupWithIntent(intent: Intent?) {

        // get bondID
        val bondID = intent?.getStringExtra("bond_id")

        // With no ID the screen closes before bondID is assigned, so nothing may read the lateinit
        // field afterwards.
        if (bondID == null) {
            // report with the caller's file and line as location
            val location = Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            BondLogger.reportError("BondID is NULL!", LoggerFakeException("BondID is NULL!"), location)
            closeScreenLiveData.value = true
            return
        }
        this.bondID = bondID

        // Read bond_shadow from DB
        loadBondShadowFromDB(
            bondID = bondID,
            onDone = {
                bondShadow = it
                bondShadowLoaded(it)
            },
            onError = { BondLogger.logError(it) }
        )
    }

    fun onSaveTapped() {

        // Returns until a state has loaded. Since loading only starts after bondID is set, this
        // also keeps the lateinit bondID from being read too early.
        val enabled = currentPowerCycleState?.enabled ?: return

        // display loading view
        baseLoadingLiveData.value = true

        // execute request to save PowerCycleState to device
        val disposable = BondSDK.communication.setPowerCycleState(
            bondID = bondID,
            deviceID = deviceID,
            enabled = enabled,
            state = currentPowerCycleState?.state
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // hide loading view
                baseLoadingLiveData.value = false

                // close screen with save OK
                closeScreenLiveData.value = true

            }, {
                // hide loading view
                baseLoadingLiveData.value = false

                // show snackbar error
                snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull ?: app.getString(R.string.error_communicating_with_device)

                BondLogger.logError(it)
            })

        // Adding the subscription to compositeDisposable ties the request to the base view model's
        // disposal.
        compositeDisposable.add(disposable)
    }

    fun restorePreviousStateSelected() {
        // Disabled means the device restores its previous state at power on, and the custom state
        // map is kept but not applied.
        currentPowerCycleState?.enabled = false
        updatePowerCycleStateLiveData()
    }

    fun useCustomStateSelected() {
        currentPowerCycleState?.enabled = true
        updatePowerCycleStateLiveData()
    }

    private fun bondShadowLoaded(bondShadow: BondShadow) {

        // load DeviceShadow
        val deviceShadow = bondShadow.devices[deviceID] ?: return

        // load DeviceProperties into LiveData
        deviceShadow.properties?.let {
            devicePropertiesLiveData.value = it
        }

        // keep the loaded PowerCycleState and edit a copy of it
        deviceShadow.powerCycleState?.let {
            initialPowerCycleState = it
            // The loaded state is kept untouched in initialPowerCycleState so onBackPressed can
            // compare against it.
            currentPowerCycleState = it.node?.let { PowerCycleState(it) }

            // load PowerCycleState into LiveData
            updatePowerCycleStateLiveData()
        }
    }

    private fun updatePowerCycleStateLiveData() {
        currentPowerCycleState?.let {
            powerCycleStateLiveData.value = it
        }
    }

    // endregion

    // region SETTINGS

    fun onCustomStateSelected(stateKey: String, entryValue: Any?) {
        // A null value removes the key, so that setting is dropped from the custom state instead
        // of being stored as null.
        if (entryValue == null) {
            currentPowerCycleState?.state?.remove(stateKey)
        } else {
            currentPowerCycleState?.state?.set(stateKey, entryValue)
        }

        updatePowerCycleStateLiveData()
    }

    // endregion

    fun onBackPressed() {

        // In case State and currentState are equal assume everything is fine, otherwise warn the user
        if (currentPowerCycleState?.enabled == false && initialPowerCycleState?.enabled == false) {
            closeScreenLiveData.value = true
        } else if (currentPowerCycleState?.state != initialPowerCycleState?.state) {
            leaveWithPendingChangesLiveData.value = true
        } else if (currentPowerCycleState?.enabled != initialPowerCycleState?.enabled) {
            leaveWithPendingChangesLiveData.value = true
        } else {
            closeScreenLiveData.value = true
        }
    }
}
