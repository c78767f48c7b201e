/*
 * Holds the pairing or unpairing flows for the selection screen and acts on the one the user taps.
 * setupWithIntent picks a list from the transmitter according to the mode and publishes it through
 * the LiveData that the activity observes. onFlowTapped logs the choice, adopts the flow's mode
 * and moves on to the next step.
 */
package io.brivenia.bondapp.modules.pairing.pairingflowselection

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.pairing.DevicePairingViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondcommons.pokos.PairUnpairFlow
import io.brivenia.bondcommons.pokos.PairUnpairFlows
import io.brivenia.bondcommons.pokos.PairingMode
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class PairingFlowSelectionViewModel(app: Application) : DevicePairingViewModel(app) {

    val pairUnpairFlowsLiveData: MutableLiveData<PairUnpairFlows> = MutableLiveData()

    override fun setupWithIntent(intent: Intent?) {
        super.setupWithIntent(intent)
        // Without a transmitter, setup ends silently and the LiveData stays empty, so the screen
        // shows no cards.
        val supportedDeviceTransmitter = flowData.supportedDeviceTransmitter ?: return
        val pairUnpairFlows = supportedDeviceTransmitter.run {
            // A pairing or UNKNOWN mode selects the pair flows; any other mode selects the unpair
            // flows.
            if (mode.isPair || mode == PairingMode.UNKNOWN) pairFlows else unpairFlows
        }
        if (pairUnpairFlows != null) {
            pairUnpairFlowsLiveData.value = pairUnpairFlows
        } else {
            // The first frame of a new Throwable is this method, which gives a file:line tag for
            // the error report.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "PairUnpairFlows is null",
                LoggerFakeException("PairUnpairFlows is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            // The user also sees a generic error snackbar, and no list is published.
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        }
    }

    fun onFlowTapped(flow: PairUnpairFlow, activity: Activity) {
        // The analytics id always comes from pairFlows, even when unpair flows were shown. Without
        // that id, nothing is logged and no step starts.
        flowData.supportedDeviceTransmitter?.pairFlows?.id?.let {
            AnalyticsHelper.logFlowTapped(it, flow.source)
            // The mode is set before startNextStep so that the next step follows the tapped flow's
            // mode.
            mode = flow.mode
            startNextStep(activity, flow)
            return
        }
        val element = Throwable().stackTrace[0]
        BondLogger.reportError(
            "Should never get here! Trying to get PairUnpairFlows id",
            LoggerFakeException("Should never get here! Trying to get PairUnpairFlows id"),
            "${element.fileName}:${element.lineNumber}"
        )
    }
}
