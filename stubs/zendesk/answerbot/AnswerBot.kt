// Stand-in for zendesk.answerbot.AnswerBot (Zendesk Answer Bot SDK): nothing to set up without Zendesk.
package zendesk.answerbot

import zendesk.core.Zendesk
import zendesk.support.Guide

object AnswerBot {
    fun init(zendesk: Zendesk, guide: Guide) {
    }
}
