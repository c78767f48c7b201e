/*
 * States of fixture commissioning as observed by the activity; only Error carries data, the
 * message passed to the error screen.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.commissioning

sealed class FixtureCommissioningState {
    object Setup : FixtureCommissioningState()
    object Identifying : FixtureCommissioningState()
    object Creating : FixtureCommissioningState()
    object Success : FixtureCommissioningState()
    object Timeout : FixtureCommissioningState()
    data class Error(val errorMsg: String) : FixtureCommissioningState()
}
