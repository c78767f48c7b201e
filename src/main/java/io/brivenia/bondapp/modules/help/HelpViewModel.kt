/*
 * Passes each help action on to a helper: ZendeskHelper for the help center, tickets and chat, and
 * MessagingHelper for messaging. It holds no state of its own, and every call needs a Context to
 * start from.
 */
package io.brivenia.bondapp.modules.help

import android.app.Application
import android.content.Context
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.MessagingHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper

class HelpViewModel(app: Application) : BaseViewModel(app) {

    fun openKnowledgeBase(context: Context) {
        ZendeskHelper.showHelpCenter(context)
    }

    fun openMyTickets(context: Context) {
        ZendeskHelper.showMyTickets(context)
    }

    fun openChat(context: Context) {
        ZendeskHelper.showChat(context)
    }

    fun openMessaging(context: Context) {
        MessagingHelper.showMessaging(context)
    }
}
