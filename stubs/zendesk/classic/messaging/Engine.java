// Stand-in for zendesk.classic.messaging.Engine (Zendesk classic messaging UI): a conversation engine.
package zendesk.classic.messaging;

public interface Engine {
}
