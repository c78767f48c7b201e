// Stand-in for zendesk.chat.ChatMenuAction (Zendesk Chat SDK).
package zendesk.chat;

public enum ChatMenuAction {
    END_CHAT
}
