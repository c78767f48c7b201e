/*
 * Loads a device's current state, offers it as toggleable entries, and writes the edited state
 * back. setupWithIntent stores the IDs and starts a fetch through BondSDK.communication. The fetch
 * result fills both the states map and fixableStatesLiveData. onStateToggled edits the states map,
 * and onSaveTapped sends the whole map, toggling the loading flag and reporting errors through the
 * base view model's LiveData.
 */
package io.brivenia.bondapp.modules.remote.fixstate

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos.CommandState
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.getAsInt
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.toAnyHashMap
import brivenia.io.bondsdk.BondSDK

class FixStateViewModel(app: Application) : BaseViewModel(app) {

    private var bondID: String? = null
    private var deviceID: String? = null

    /**
     * This map is sent as-is on save. It holds the loaded "light" value plus any toggled keys,
     * with 1 meaning on and 0 meaning off.
     */
    private var states = HashMap<String, Any>()

    /**
     * This emits at most a one-element list, and only when the loaded state has a "light" value.
     */
    var fixableStatesLiveData: MutableLiveData<List<CommandState>> = MutableLiveData()

    fun setupWithIntent(intent: Intent?) {
        // If the intent or either extra is missing, no fetch starts, and onSaveTapped later
        // returns early because its IDs are null.
        if (intent == null) return

        bondID = intent.getStringExtra(FixStateActivity.BOND_ID_EXTRA) ?: return
        deviceID = intent.getStringExtra(FixStateActivity.DEVICE_ID_EXTRA) ?: return

        syncBondState()
    }

    private fun syncBondState() {
        if (bondID == null || deviceID == null) return

        // Loading is posted as true on subscribe, and each terminal branch sets it back to false.
        // Those branches run on the main thread, so assigning .value directly there is allowed.
        compositeDisposable.add(
            BondSDK.communication.getDeviceState(bondID!!, deviceID!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { baseLoadingLiveData.postValue(true) }
                .map { it.toAnyHashMap() ?: hashMapOf() }
                .subscribe(
                    { state ->
                        stateLoaded(state)
                        baseLoadingLiveData.value = false
                    },
                    { e ->
                        BondLogger.logError(e)
                        // If the error has no Bond description, a generic communication message is
                        // shown instead.
                        snackbarErrorLiveData.value = e.bondErrorDescriptionOrNull ?: app.getString(R.string.error_communicating_with_device)
                        baseLoadingLiveData.value = false
                    }
                )
        )
    }

    private fun stateLoaded(state: HashMap<String, Any>) {
        // If "light" is absent or getAsInt yields null, nothing is stored or emitted, so a later
        // save sends an empty map. For example, light = 1 produces a checked entry, while light =
        // 0 produces an unchecked one.
        state["light"]?.getAsInt()?.let {
            states["light"] = it
            fixableStatesLiveData.value = listOf(CommandState("light", "Light", it == 1))
        }
    }

    // Toggled states are stored as 1 (on) / 0 (off)
    fun onStateToggled(commandState: CommandState, value: Boolean) {
        // For example, turning an entry off stores 0 under its state key, replacing the value that
        // was loaded earlier.
        states[commandState.state] = if (value) 1 else 0
    }

    fun onSaveTapped(activity: Activity) {
        // These locals shadow the nullable fields so that the lambdas below capture non-null
        // values.
        val bondID = bondID ?: return
        val deviceID = deviceID ?: return

        compositeDisposable.add(
            BondSDK.communication.changeDeviceState(bondID, deviceID, states)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { baseLoadingLiveData.postValue(true) }
                .subscribe(
                    {
                        AnalyticsHelper.logChangeDeviceState(
                            successful = true,
                            bondID = bondID,
                            deviceID = deviceID)
                        baseLoadingLiveData.value = false
                        // The activity is finished only on success; on failure the screen stays
                        // open so the user can try again.
                        activity.finish()
                    },
                    { e ->
                        AnalyticsHelper.logChangeDeviceState(
                            successful = false,
                            bondID = bondID,
                            deviceID = deviceID)
                        BondLogger.logError(e)

                        snackbarErrorLiveData.value = e.bondErrorDescriptionOrNull
                            ?: app.getString(R.string.error_communicating_with_device)

                        baseLoadingLiveData.value = false
                    }
                )
        )
    }
}
