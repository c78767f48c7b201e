// Stand-in for zendesk.logger.Logger (Zendesk Messaging SDK logging): there are no SDK logs to switch.
package zendesk.logger;

public final class Logger {
    private Logger() {
    }

    public static void setLoggable(boolean loggable) {
    }
}
