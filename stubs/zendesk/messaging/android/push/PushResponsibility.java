// Stand-in for zendesk.messaging.android.push.PushResponsibility (Zendesk Messaging SDK).
package zendesk.messaging.android.push;

public enum PushResponsibility {
    MESSAGING_SHOULD_DISPLAY,
    MESSAGING_SHOULD_NOT_DISPLAY,
    NOT_FROM_MESSAGING
}
