// Stand-in for zendesk.classic.messaging.MessagingActivity (Zendesk classic messaging UI): with no
// chat service there is no conversation to show; show does nothing.
package zendesk.classic.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import zendesk.configurations.Configuration;

public final class MessagingActivity {
    private MessagingActivity() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Engines are ignored here; the SDK's builder keeps them to run the conversation.
         */
        public Builder withEngines(List<Engine> engines) {
            return this;
        }

        public void show(Context context, Configuration configuration) {
        }

        /** An intent that names this stand-in; it starts no screen. */
        public Intent intent(Context context, Configuration configuration) {
            return new Intent(context, MessagingActivity.class);
        }
    }
}
