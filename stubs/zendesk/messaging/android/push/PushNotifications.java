// Stand-in for zendesk.messaging.android.push.PushNotifications (Zendesk Messaging SDK): with no
// Zendesk service no push comes from messaging, so every push is left to the app.
package zendesk.messaging.android.push;

import android.content.Context;

import java.util.Map;

public final class PushNotifications {
    private PushNotifications() {
    }

    public static void updatePushNotificationToken(String token) {
    }

    public static PushResponsibility shouldBeDisplayed(Map<String, String> messageData) {
        return PushResponsibility.NOT_FROM_MESSAGING;
    }

    /**
     * Posts nothing, while the SDK shows the messaging notification.
     */
    public static void displayNotification(Context context, Map<String, String> messageData) {
    }
}
