// Stand-in for zendesk.answerbot.AnswerBotEngine (Zendesk Answer Bot SDK).
package zendesk.answerbot;

import zendesk.classic.messaging.Engine;

public final class AnswerBotEngine implements Engine {
    private AnswerBotEngine() {
    }

    public static Engine engine() {
        return new AnswerBotEngine();
    }
}
