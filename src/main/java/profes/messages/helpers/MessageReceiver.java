/*
 * Callbacks a screen implements to learn about fetched and audited messages.
 */
package profes.messages.helpers;

public interface MessageReceiver {
    void gotMessages(int contacts, boolean hasMessages);
    void auditedMessage(boolean isAudited, boolean sent, boolean fromMe);
    void setAuditingScreen();
}
