/*
 * Drives a pairing screen that shows the pair screen's action buttons. When one is tapped, it
 * either sends that button's action to the device and checks the result, or starts transformer
 * commissioning. setupWithIntent loads the flow data through the parent class, sets the title and
 * publishes the button cells. Each tap runs an RxJava chain on the io scheduler and delivers
 * results on the main thread. Each chain toggles the button's isLoading flag, reports failures
 * through snackbarErrorLiveData, and is added to compositeDisposable.
 */
package io.brivenia.bondapp.modules.pairing.pairingactionbuttons

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.pairing.DevicePairingViewModel
import io.brivenia.bondapp.shared.extensions.isPaired
import io.brivenia.bondapp.shared.extensions.getSupportedDeviceTransmitter
import io.brivenia.bondapp.shared.extensions.titleRes
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class PairingActionButtonsViewModel(app: Application) : DevicePairingViewModel(app) {

    /**
     * Copied from flowData during setup; while it is null, non-commissioning taps are ignored.
     */
    private var deviceID: String? = null

    /**
     * Set to true only after an action succeeds and handleActionResult finds no pairing problem.
     */
    val continueVisibleLiveData = MutableLiveData<Boolean>()

    val remoteControlsLiveData = MutableLiveData<List<RemoteControlCell>>()

    /**
     * Pulsed rather than held; see doStartCommissioning.
     */
    val commissioningStartedLiveData = MutableLiveData<Boolean>()

    fun getDeviceID(): String? {
        return deviceID
    }

    fun setDeviceID(deviceID: String?) {
        this.deviceID = deviceID
    }

    /**
     * If the parent setup throws, the model is cleared, screen closing is requested and the error
     * is reported, and the title and buttons are still built afterwards.
     */
    fun setupWithIntent(intent: Intent?, activity: Activity) {
        try {
            super.setupWithIntent(intent)
            this.deviceID = flowData.deviceID
        } catch (e: Exception) {
            this.onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(e)
        }

        setupPairingActionTitle()
        createActionButtons()
    }

    private fun setupPairingActionTitle() {
        titleLiveData.value = app.getString(mode.titleRes)
    }

    private fun createActionButtons() {
        // Each action button with a non-null buttonAction becomes a BIG_BUTTON cell carrying its
        // icon, label and argument. Entries without an action map to null and are dropped by
        // filterNotNull. If pairScreen or its actionButtons is null, the published value is null.
        this.remoteControlsLiveData.value = pairScreen?.actionButtons?.map {
            it.buttonAction?.let { action ->
                RemoteButton.fromAction(action, null, RemoteControlCellType.BIG_BUTTON)
            }?.also { button ->
                button.iconName = it.buttonIcon
                button.name = it.buttonLabel
                button.argument = it.buttonArgument
            }
        }?.filterNotNull()
    }

    fun actionButtonTapped(remoteButton: RemoteButton) {

        // Only an explicit true routes to commissioning; null or false takes the device action
        // path.
        if (flowData.isTransformerCommissioning == true) {
            startTransformerCommissioning(remoteButton)
        } else {

            // A missing action or device ID returns silently, without touching the loading state.
            val action = remoteButton.action ?: return

            val deviceID = deviceID ?: return

            val model = this

            // Sends the action, then fetches and syncs the bond shadow, then reads the device's
            // current state and writes it into that shadow's device entry, so the shadow handed on
            // carries fresh state.
            val disposable = BondSDK.communication
                    .executeAction(bondID, deviceID, action, remoteButton.argument, true)
                    .flatMap {
                        BondHelper.getAndSyncShadow(model.bondID).toMaybe()
                    }
                    .flatMap { bondShadow ->
                        BondSDK.communication.getDeviceState(model.bondID, deviceID).map { state ->
                            bondShadow.devices[deviceID]?.state = state
                            // Returning the bondShadow since the device shadow is referenced in the bondShadow object hierarchy
                            bondShadow
                        }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        // The loading flag is raised on subscribe and cleared on success, on
                        // error, or when the chain is disposed, such as when compositeDisposable
                        // is cleared.
                        remoteButton.isLoading = true
                    }
                    .doOnDispose {
                        remoteButton.isLoading = false
                    }
                    .subscribe({ shadow ->
                        this.handleActionResult(remoteButton, model, deviceID, shadow)
                    }, { t ->
                        remoteButton.isLoading = false
                        // Prefers the SDK's error description and falls back to the generic
                        // communication message.
                        model.snackbarErrorLiveData.value = t.bondErrorDescriptionOrNull ?: model.app.getString(R.string.error_communicating_with_device)
                        BondLogger.reportError(t)
                    })
            this.compositeDisposable.add(disposable)
        }
    }

    private fun handleActionResult(remoteButton: RemoteButton, model: PairingActionButtonsViewModel, deviceID: String, shadow: BondShadow?) {
        remoteButton.isLoading = false
        model.deviceShadow = shadow?.devices?.get(deviceID)

        val deviceShadow = model.deviceShadow

        // Only a paired-mode, bidirectional flow whose refreshed device shadow exists and reports
        // not paired counts as failure. For example, if such a shadow has isPaired false, the user
        // sees the generic error and continue stays hidden. A null shadow counts as success.
        if (model.mode.isPair && model.mode.isBidirectional && deviceShadow != null && !deviceShadow.isPaired) {
            // Showing a generic message, hide the technical error
            model.snackbarErrorLiveData.value = model.app.getString(R.string.error_communicating_with_device)

            val error = "Error pairing device $deviceID with bond ${model.bondID}, using the tech ${model.deviceShadow?.getSupportedDeviceTransmitter()?.trasmitterId}"
            // Element zero of a fresh Throwable's stack trace is this method's own frame, which
            // gives the file:line location attached to the report.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(error, LoggerFakeException(error), "${element.fileName}:${element.lineNumber}")
            return
        }

        model.continueVisibleLiveData.value = true
    }

    private fun startTransformerCommissioning(remoteButton: RemoteButton) {

        val disposable = BondHelper.getCachedBondShadow(this.bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    remoteButton.isLoading = true
                }
                .subscribe({ bondShadow ->

                    if (bondShadow.transformerInfo?.commissionMode == true) {
                        remoteButton.isLoading = false
                        this@PairingActionButtonsViewModel.snackbarErrorLiveData.value = this@PairingActionButtonsViewModel.app.getString(R.string.commissioning_already_in_progress)
                    } else {
                        doStartCommissioning(remoteButton)
                    }

                }, {
                    // Failing to read the cached shadow does not block the attempt; commissioning
                    // is started anyway.
                    doStartCommissioning(remoteButton)
                })

        compositeDisposable.add(disposable)
    }

    private fun doStartCommissioning(remoteButton: RemoteButton) {
        // Starts commissioning, then reads the transformer info back to confirm that
        // commissionMode actually switched on.
        val disposable = BondSDK.communication
                .startCommissioning(this.bondID)
                .flatMap {
                    BondSDK.communication.getTransformerInfo(this.bondID)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ transformerInfo ->
                    remoteButton.isLoading = false

                    if (transformerInfo.commissionMode == true) {
                        // Active observers receive true and then false, so the stored value falls
                        // back to false and a later observer does not see a stale start.
                        this@PairingActionButtonsViewModel.commissioningStartedLiveData.value = true
                        this@PairingActionButtonsViewModel.commissioningStartedLiveData.value = false
                    } else {
                        // The start call succeeded but commissionMode is not true, so a generic
                        // error is shown.
                        this@PairingActionButtonsViewModel.snackbarErrorLiveData.value = this@PairingActionButtonsViewModel.app.getString(R.string.default_error_message)
                    }

                }, { t ->
                    remoteButton.isLoading = false
                    this@PairingActionButtonsViewModel.snackbarErrorLiveData.value = t.bondErrorDescriptionOrNull ?: this@PairingActionButtonsViewModel.app.getString(R.string.error_communicating_with_device)
                    BondLogger.reportError(t)
                })
        compositeDisposable.add(disposable)
    }
}
