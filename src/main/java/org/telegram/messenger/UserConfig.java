/*
 * Holds the selected account number, 0 until something assigns it.
 */
package org.telegram.messenger;

public class UserConfig {
    public static int selectedAccount;
}
