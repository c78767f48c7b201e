/*
 * Models the stages a sidekick link flow reports: learning with progress text, then success,
 * error, or cancellation.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.link

import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorType

sealed class LinkSidekickState {
    object Canceling : LinkSidekickState()
    object Canceled : LinkSidekickState()
    data class Success(val id: String) : LinkSidekickState()
    /**
     * Omitting the type yields UNKNOWN.
     */
    data class Error(val errorType: SetupErrorType = SetupErrorType.UNKNOWN): LinkSidekickState()
    data class Learning(val progressText: String) : LinkSidekickState()
}
