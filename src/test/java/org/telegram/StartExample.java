/*
 * Drives the app for a timed run: it signs the selected account in on the given host and builds
 * LaunchActivity, with a share intent only when -Dmedia is set. It then pumps the Robolectric main
 * looper so that queued UI and network callbacks run, and finally prints the account's connection
 * state.
 */
package org.telegram;

import static org.robolectric.Shadows.*;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.LaunchActivity;

// The host's part of a start (see the README): signs in on -Dhost, starts the launcher (sent
// -Dmedia with -DdialogId when given) and runs the main looper for -Dseconds.
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        TwoUsersTest.signIn(UserConfig.selectedAccount, "Me", System.getProperty("host", "localhost:3443"));
        String media = System.getProperty("media");
        // Without -Dmedia the activity gets a null intent; -DdialogId defaults to 0 and becomes
        // the dialog_id extra.
        Robolectric.buildActivity(LaunchActivity.class, media != null ? TwoUsersTest.shareIntent(media, Long.getLong("dialogId", 0)) : null).setup();
        // Example: -Dseconds=30 puts the end 30000 ms ahead, and the loop idles the looper about
        // every 50 ms until then.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("connection state: " + ConnectionsManager.getInstance(UserConfig.selectedAccount).getConnectionState());
    }
}
