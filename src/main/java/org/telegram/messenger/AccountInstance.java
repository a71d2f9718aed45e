/*
 * Gives each of up to four accounts one lazily created AccountInstance. It holds only the account
 * number and looks up that account's MessagesController, MessagesStorage and NotificationCenter
 * again on every call.
 */
package org.telegram.messenger;

public class AccountInstance {

    private static final AccountInstance[] instances = new AccountInstance[4];
    private final int currentAccount;

    /**
     * Slots 0 to 3 only; any other number throws ArrayIndexOutOfBoundsException.
     */
    public static synchronized AccountInstance getInstance(int num) {
        if (instances[num] == null) {
            instances[num] = new AccountInstance(num);
        }
        return instances[num];
    }

    private AccountInstance(int num) {
        currentAccount = num;
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }
}
