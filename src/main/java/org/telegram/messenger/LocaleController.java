/*
 * Resolves a string resource id through the application context.
 */
package org.telegram.messenger;

public class LocaleController {

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }
}
