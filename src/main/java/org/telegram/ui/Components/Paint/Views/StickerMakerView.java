/*
 * Turns a sticker image or an edited video into an uploaded sticker on a background queue, then
 * sends it to one destination chosen from the arguments. A progress bar is added as a child while
 * the work runs and is removed on the UI thread afterwards. The outcome goes to whenDone or, when
 * that is null, shows as a failure toast. Backend calls use the account set through
 * setCurrentAccount, so that method must be called before uploading for any account other than 0.
 */
package org.telegram.ui.Components.Paint.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.messenger.video.VideoEncoder;
import org.telegram.tgnet.RestBridge;
import org.telegram.tgnet.TLRPC;

public class StickerMakerView extends FrameLayout {

    /**
     * Index of the account whose RestBridge makes the upload calls; it stays 0 until
     * setCurrentAccount is called.
     */
    protected int currentAccount;

    public StickerMakerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    /**
     * Reads the whole file into memory and returns it as one base64 line without breaks, which is
     * the form the upload JSON carries.
     */
    private static String base64(File file) throws Exception {
        return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
    }

    // Renders and uploads the sticker, then uses it as the arguments say, with a progress child.
    public void uploadStickerFile(String path, VideoEditedInfo videoEditedInfo, String emoji, CharSequence stickerPackName, boolean addToFavorite, long dialogId, TLRPC.StickerSet setToAdd, TLRPC.InputDocument replacedSticker, String replacedStickerPack, String thumbPath, Utilities.Callback<Boolean> whenDone, Utilities.Callback2<String, TLRPC.InputDocument> customStickerHandler) {
        ProgressBar progress = new ProgressBar(getContext());
        addView(progress);
        // Rendering, encoding and network calls run off the UI thread; only view changes and
        // callbacks are posted back to it.
        Utilities.globalQueue.postRunnable(() -> {
            // Both lambdas below read this object: a non-zero id means success, and the catch sets
            // it back to 0 so that any failing step reports failure.
            TLRPC.InputDocument document = new TLRPC.InputDocument();
            try {
                // With edit info, the video is rendered to a new .webm in the cache directory,
                // named from the current nanoTime; without it, the file at path is uploaded as it
                // is.
                File file = videoEditedInfo == null ? new File(path)
                        : VideoEncoder.render(videoEditedInfo, new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), System.nanoTime() + ".webm"));
                JSONObject upload = new JSONObject().put("emoji", emoji).put("file", base64(file));
                // The thumbnail is optional and is skipped when its path is null or the file does
                // not exist.
                if (thumbPath != null && new File(thumbPath).exists()) {
                    upload.put("thumb", base64(new File(thumbPath)));
                }
                RestBridge rest = RestBridge.getInstance(currentAccount);
                // The backend returns the new upload's _id, which is both passed to the
                // destinations below and mapped to the document id.
                String sticker = ((JSONObject) rest.request("POST", "/uploads", upload)).getString("_id");
                document.id = RestBridge.idFromMongoId(sticker);
                // Only the first match is used, in this order: custom handler, chat, favourites,
                // existing set, then a new pack titled stickerPackName. With none of them, the
                // sticker is only uploaded.
                if (customStickerHandler != null) {
                    // The handler receives the original path, not the rendered file.
                    AndroidUtilities.runOnUIThread(() -> customStickerHandler.run(path, document));
                } else if (dialogId != 0) {
                    rest.sendMessage(new JSONObject().put("conversationId", rest.conversationIdForDialog(dialogId)).put("type", "sticker").put("content", emoji).put("sticker", sticker));
                } else if (addToFavorite) {
                    rest.request("POST", "/favorites", new JSONObject().put("sticker", sticker));
                } else if (setToAdd != null) {
                    rest.request("POST", "/sticker-sets/" + setToAdd.short_name, new JSONObject().put("sticker", sticker));
                } else if (stickerPackName != null) {
                    rest.request("POST", "/sticker-sets", new JSONObject().put("title", stickerPackName.toString()).put("sticker", sticker));
                }
            } catch (Exception e) {
                FileLog.e(e);
                document.id = 0;
            }
            // This is posted after the try, so the progress bar is removed whether or not the
            // upload worked.
            AndroidUtilities.runOnUIThread(() -> {
                removeView(progress);
                // A caller that waits for the result shows the failure itself.
                if (whenDone != null) {
                    whenDone.run(document.id != 0);
                } else if (document.id == 0) {
                    Toast.makeText(getContext(), R.string.S7AnimatedStickerFailed, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
