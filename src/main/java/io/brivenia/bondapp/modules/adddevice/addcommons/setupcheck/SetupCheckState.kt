/*
 * Lists the steps a setup check moves through: two steps carry the device name to display, and a
 * failure carries its error type. getStateAnalyticsName turns each step into a fixed label for
 * analytics.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck

import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorType

sealed class SetupCheckState {
    object CheckingConnection : SetupCheckState()
    data class CheckingOnAccount(val thingName: String) : SetupCheckState()
    data class Syncing(val thingName: String) : SetupCheckState()
    object SyncComplete : SetupCheckState()
    data class Error(val errorType: SetupErrorType) : SetupCheckState()

    fun getStateAnalyticsName() : String {
        /**
         * The when has no else branch, so adding a subclass requires a new branch here.
         */
        return when (this) {
            CheckingConnection -> "Checking Connection"
            is CheckingOnAccount -> "Checking On Account"
            is Syncing -> "Syncing"
            SyncComplete -> "Sync Complete"
            is Error -> "Error"
        }
    }
}
