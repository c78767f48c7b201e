// Stand-in for zendesk.core.Identity (Zendesk Support SDK core).
package zendesk.core;

public interface Identity {
}
