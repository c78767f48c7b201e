// Stand-in for zendesk.messaging.android.DefaultMessagingFactory (Zendesk Messaging SDK).
package zendesk.messaging.android;

public final class DefaultMessagingFactory {
}
