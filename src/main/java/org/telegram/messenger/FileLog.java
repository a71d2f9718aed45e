/*
 * Sends errors and debug text to the Android log under one tag.
 */
package org.telegram.messenger;

import android.util.Log;

public class FileLog {

    public static void e(Throwable e) {
        Log.e("messenger", "", e);
    }

    public static void d(String message) {
        Log.d("messenger", message);
    }
}
