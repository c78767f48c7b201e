// Stand-in for zendesk.support.guide.HelpCenterActivity (Zendesk Support SDK, Help Center): with no
// Help Center to load, show does nothing.
package zendesk.support.guide;

import android.content.Context;

import zendesk.configurations.Configuration;

public final class HelpCenterActivity {
    private HelpCenterActivity() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Both button options are ignored here, unlike in the SDK.
         */
        public Builder withShowConversationsMenuButton(boolean show) {
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            return this;
        }

        public void show(Context context, Configuration configuration) {
        }
    }
}
