// Stand-in for zendesk.chat.PushData (Zendesk Chat SDK): a processed chat push.
package zendesk.chat;

public final class PushData {
    private final Type type;
    private final String message;

    PushData(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public enum Type {
        MESSAGE
    }
}
