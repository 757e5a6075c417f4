/*
 * Receives the success flag and the contacts agent once a contacts preload ends.
 */
package profes.messages;

import profes.messages.helpers.ContactsAgent;

public interface FinishContactsPreloader {
	public void onFinishContactsPreload(boolean success, ContactsAgent cAgent);
}
