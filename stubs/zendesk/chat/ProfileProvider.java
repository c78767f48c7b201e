// Stand-in for zendesk.chat.ProfileProvider (Zendesk Chat SDK): accepts the visitor details and
// sends nothing. The app passes no callback (null).
package zendesk.chat;

import java.util.List;

public final class ProfileProvider {
    ProfileProvider() {
    }

    public void setVisitorInfo(VisitorInfo visitorInfo, Object callback) {
    }

    public void setVisitorNote(String note) {
    }

    public void addVisitorTags(List<String> tags, Object callback) {
    }
}
