// Stand-in for zendesk.chat.VisitorInfo (Zendesk Chat SDK).
package zendesk.chat;

public final class VisitorInfo {
    private VisitorInfo() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder withEmail(String email) {
            return this;
        }

        public Builder withName(String name) {
            return this;
        }

        /**
         * Drops the name and email, which the SDK keeps.
         */
        public VisitorInfo build() {
            return new VisitorInfo();
        }
    }
}
