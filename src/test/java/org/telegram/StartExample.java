package org.telegram;

import static org.robolectric.Shadows.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.LaunchActivity;

/**
 * The host's part of a start under Robolectric: signs in on the backend given by -Dhost, starts
 * the app's launcher Activity (sent -Dmedia with -DdialogId when given) and runs the main looper
 * for -Dseconds. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Backend.signIn(UserConfig.selectedAccount, "Me", System.getProperty("host", "localhost:3443"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        String media = System.getProperty("media");
        if (media != null) {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(media.toLowerCase().endsWith(".gif") ? "image/gif" : "video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(media)));
            intent.putExtra("dialog_id", Long.getLong("dialogId", 0));
        }
        Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("connection state: " + ConnectionsManager.getInstance(UserConfig.selectedAccount).getConnectionState());
    }
}
