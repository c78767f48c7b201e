// Stand-in for com.zendesk.logger.Logger (Zendesk Support SDK logging): there are no SDK logs to switch.
package com.zendesk.logger;

public final class Logger {
    private Logger() {
    }

    public static void setLoggable(boolean loggable) {
    }
}
