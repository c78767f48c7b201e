// Stand-in for zendesk.configurations.Configuration (Zendesk SDK screens): a screen's settings.
package zendesk.configurations;

public interface Configuration {
}
