// Stand-in for zendesk.core.AnonymousIdentity (Zendesk Support SDK core).
package zendesk.core;

public final class AnonymousIdentity implements Identity {
    private AnonymousIdentity() {
    }

    public static final class Builder {
        public Builder withEmailIdentifier(String email) {
            return this;
        }

        public Builder withNameIdentifier(String name) {
            return this;
        }

        /**
         * Drops the name and email, unlike the SDK builder.
         */
        public Identity build() {
            return new AnonymousIdentity();
        }
    }
}
