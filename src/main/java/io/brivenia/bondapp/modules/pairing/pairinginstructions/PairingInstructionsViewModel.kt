/*
 * Reads the pairing step from the launching intent through the parent class. If that throws, it
 * clears the model, asks the screen to close and reports the error. The default title is set in
 * either case.
 */
package io.brivenia.bondapp.modules.pairing.pairinginstructions

import android.app.Activity
import android.app.Application
import android.content.Intent
import io.brivenia.bondapp.modules.pairing.DevicePairingViewModel
import brivenia.io.bondcommons.BondLogger

class PairingInstructionsViewModel(app: Application) : DevicePairingViewModel(app) {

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

}
