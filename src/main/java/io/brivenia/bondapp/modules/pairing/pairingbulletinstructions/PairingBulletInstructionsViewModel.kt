/*
 * Sets up the bullet instructions screen from the launching intent and swaps in new flow data when
 * recording restarts.
 */
package io.brivenia.bondapp.modules.pairing.pairingbulletinstructions

import android.app.Activity
import android.app.Application
import android.content.Intent

import io.brivenia.bondapp.modules.pairing.DevicePairingViewModel
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import brivenia.io.bondcommons.BondLogger

class PairingBulletInstructionsViewModel(app: Application) : DevicePairingViewModel(app) {

    /**
     * If setup from the intent throws, the error is reported and the screen is asked to close; the
     * default title is still set.
     */
    fun setupWithIntent(intent: Intent?, activity: Activity) {
        try {
            super.setupWithIntent(intent)
        } catch (e: Exception) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError(e)
        }
        setupDefaultTitle()
    }

    fun onRestartRecording(flowData: DeviceAddFlowData) {
        this.flowData = flowData
    }

}
