// Stand-in for zendesk.core.JwtIdentity (Zendesk Support SDK core).
package zendesk.core;

public final class JwtIdentity implements Identity {
    /**
     * The identifier is dropped; the SDK keeps it.
     */
    public JwtIdentity(String jwtUserIdentifier) {
    }
}
