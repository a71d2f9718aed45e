/*
 * Posts runnables to a Handler on the main looper, at once or after a delay in milliseconds, and
 * withdraws posts that are still pending.
 */
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

public class AndroidUtilities {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        // Posts are matched by Runnable instance, so the caller must keep the exact reference it
        // posted.
        handler.removeCallbacks(runnable);
    }
}
