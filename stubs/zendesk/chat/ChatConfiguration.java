// Stand-in for zendesk.chat.ChatConfiguration (Zendesk Chat SDK): settings of the chat screen.
package zendesk.chat;

import zendesk.configurations.Configuration;

public final class ChatConfiguration implements Configuration {
    private ChatConfiguration() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Settings are dropped here, unlike the Chat SDK; every build() is alike.
         */
        public Builder withChatMenuActions(ChatMenuAction... actions) {
            return this;
        }

        public Builder withPreChatFormEnabled(boolean enabled) {
            return this;
        }

        public ChatConfiguration build() {
            return new ChatConfiguration();
        }
    }
}
