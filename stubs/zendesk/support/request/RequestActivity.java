// Stand-in for zendesk.support.request.RequestActivity (Zendesk Support SDK, tickets): with no
// Zendesk service to file a ticket with, show does nothing.
package zendesk.support.request;

import android.content.Context;

import java.util.List;

import zendesk.configurations.Configuration;

public final class RequestActivity {
    private RequestActivity() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder implements Configuration {
        /**
         * Subject and tags are ignored; the SDK puts them on the ticket.
         */
        public Builder withRequestSubject(String subject) {
            return this;
        }

        public Builder withTags(List<String> tags) {
            return this;
        }

        public Configuration config() {
            return this;
        }

        public void show(Context context, Configuration configuration) {
        }
    }
}
