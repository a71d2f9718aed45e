/*
 * Opens the selected account's socket when the activity is created. When the activity was started
 * by a share carrying a media stream, it passes a source that VideoStickerMaker accepts as
 * animated on to it, together with the dialog named in the intent.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.telegram.messenger.MediaController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.SocketBridge;
import org.telegram.ui.Components.Paint.Views.VideoStickerMaker;

public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every creation, including launches without a share.
        SocketBridge.getInstance(UserConfig.selectedAccount).connect();
        Intent intent = getIntent();
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (Intent.ACTION_SEND.equals(intent.getAction()) && uri != null && uri.getPath() != null) {
            MediaController.PhotoEntry entry = new MediaController.PhotoEntry();
            entry.path = uri.getPath();
            // A missing MIME type counts as not video.
            entry.isVideo = intent.getType() != null && intent.getType().startsWith("video/");
            if (VideoStickerMaker.isAnimatedSource(entry)) {
                // A missing dialog_id extra becomes 0.
                VideoStickerMaker.create(this, intent.getLongExtra("dialog_id", 0), entry.path, null);
            }
        }
    }
}
