// Stand-in for zendesk.chat.ChatEngine (Zendesk Chat SDK).
package zendesk.chat;

import zendesk.classic.messaging.Engine;

public final class ChatEngine implements Engine {
    private ChatEngine() {
    }

    public static Engine engine() {
        return new ChatEngine();
    }
}
