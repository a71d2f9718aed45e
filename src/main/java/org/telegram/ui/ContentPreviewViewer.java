/*
 * Shows a dialog that previews a custom sticker and lists the actions the delegate allows, then
 * sends the chosen one back to the delegate. Two actions open a second step: choosing one of the
 * user's sticker sets loaded from the backend, or typing a title for a new pack. One shared
 * instance keeps the edit info of the sticker shown last.
 */
package org.telegram.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.RestBridge;
import org.telegram.tgnet.TLRPC;

public class ContentPreviewViewer {

    /**
     * Calls back into the host. canSendSticker and isSettingIntroSticker decide which items
     * appear, and every action gets the first emoji, or null.
     */
    public interface ContentPreviewViewerDelegate {
        boolean canSendSticker();

        void sendSticker(String emoji);

        void addToFavoriteSelected(String emoji);

        void stickerSetSelected(TLRPC.StickerSet set, String emoji);

        void newStickerPackSelected(CharSequence title, String emoji, Utilities.Callback<Boolean> callback);

        void setIntroSticker(String emoji);

        boolean isSettingIntroSticker();

        long getDialogId();

        boolean isStickerEditor();
    }

    /**
     * It is created eagerly, so every caller shares the same videoEditedInfo.
     */
    private static final ContentPreviewViewer instance = new ContentPreviewViewer();
    // What is shown now.
    public VideoEditedInfo videoEditedInfo;

    public static ContentPreviewViewer getInstance() {
        return instance;
    }

    // The preview over the host's activity, an item per action the delegate allows.
    public void showCustomStickerActions(String path, VideoEditedInfo videoEditedInfo, View host, ArrayList<String> emojis, ContentPreviewViewerDelegate delegate) {
        this.videoEditedInfo = videoEditedInfo;
        Context context = host.getContext();
        // Only the first emoji is used; an empty list passes null to every action.
        String emoji = emojis.isEmpty() ? null : emojis.get(0);
        // The map keeps insertion order, so items appear as send, favourites, add to set, new
        // pack, then intro sticker; the localized labels act as keys.
        LinkedHashMap<String, Runnable> actions = new LinkedHashMap<>();
        if (delegate.canSendSticker()) {
            actions.put(LocaleController.getString(R.string.SendSticker), () -> delegate.sendSticker(emoji));
        }
        actions.put(LocaleController.getString(R.string.AddToFavorites), () -> delegate.addToFavoriteSelected(emoji));
        actions.put(LocaleController.getString(R.string.AddToStickerSet), () -> chooseSet(context, delegate, emoji));
        actions.put(LocaleController.getString(R.string.NewStickerPack), () -> askTitle(context, delegate, emoji));
        if (delegate.isSettingIntroSticker()) {
            actions.put(LocaleController.getString(R.string.SetIntroSticker), () -> delegate.setIntroSticker(emoji));
        }
        ImageView preview = new ImageView(context);
        // The preview is decoded from path alone; decodeFile returns null for a file it cannot
        // read, which leaves the image empty.
        preview.setImageBitmap(BitmapFactory.decodeFile(path));
        String[] labels = actions.keySet().toArray(new String[0]);
        // The clicked index goes back through labels to its runnable, which works because labels
        // were taken from the map's ordered key set.
        new AlertDialog.Builder(context).setView(preview).setItems(labels, (dialog, which) -> actions.get(labels[which]).run()).show();
    }

    // The self user's sticker sets from the backend.
    private void chooseSet(Context context, ContentPreviewViewerDelegate delegate, String emoji) {
        // The fetch uses the selected account on the global queue, and the list dialog is posted
        // to the UI thread once the titles are built.
        Utilities.globalQueue.postRunnable(() -> {
            try {
                JSONArray sets = (JSONArray) RestBridge.getInstance(UserConfig.selectedAccount).request("GET", "/sticker-sets", null);
                String[] titles = new String[sets.length()];
                for (int i = 0; i < titles.length; i++) {
                    // A set without a title gets optString's default instead of throwing.
                    titles[i] = sets.getJSONObject(i).optString("title");
                }
                AndroidUtilities.runOnUIThread(() -> new AlertDialog.Builder(context).setItems(titles, (dialog, which) -> {
                    // A StickerSet is built locally from the chosen entry: the backend _id becomes
                    // short_name and, once mapped, the numeric id.
                    TLRPC.StickerSet set = new TLRPC.StickerSet();
                    set.short_name = sets.optJSONObject(which).optString("_id");
                    set.id = RestBridge.idFromMongoId(set.short_name);
                    set.title = titles[which];
                    delegate.stickerSetSelected(set, emoji);
                }).show());
            } catch (Exception e) {
                // A failed fetch or parse is only logged, and no dialog appears.
                FileLog.e(e);
            }
        });
    }

    // Stays open until the pack is made; a failure is shown.
    private void askTitle(Context context, ContentPreviewViewerDelegate delegate, String emoji) {
        EditText title = new EditText(context);
        // The positive button gets a null listener and is rewired after show(), because a listener
        // set through the builder would close the dialog on every click, and getButton works only
        // once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.NewStickerPack).setView(title)
                .setPositiveButton(R.string.Create, null).show();
        // Each click asks the delegate to create a pack from the current text. The dialog closes
        // only when the callback reports true; otherwise a toast appears and the user can try
        // again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> delegate.newStickerPackSelected(title.getText(), emoji, done -> {
            if (done) {
                dialog.dismiss();
            } else {
                Toast.makeText(context, R.string.S7AnimatedStickerFailed, Toast.LENGTH_SHORT).show();
            }
        }));
    }
}
