// Stand-in for zendesk.chat.PushNotificationsProvider (Zendesk Chat SDK): with no chat service no
// push is a chat push, so processing gives null.
package zendesk.chat;

import java.util.Map;

public final class PushNotificationsProvider {
    PushNotificationsProvider() {
    }

    public void registerPushToken(String pushToken) {
    }

    public PushData processPushNotification(Map<String, String> data) {
        return null;
    }
}
