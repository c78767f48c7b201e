/*
 * States of one learning session; only Learning carries text, the formatted seconds-left
 * countdown.
 */
package io.brivenia.bondapp.modules.remote.sbb.manageremotes.learnremote

sealed class LearnRemoteState {
    data class Learning(val progressText: String) : LearnRemoteState()
    object Success : LearnRemoteState()
    object Error : LearnRemoteState()
    object Canceled : LearnRemoteState()
    object Cancelling : LearnRemoteState()
}
