package org.telegram.ui;

import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.TLRPC;

public class ContentPreviewViewer {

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

    private static ContentPreviewViewer instance;

    public static synchronized ContentPreviewViewer getInstance() {
        if (instance == null) {
            instance = new ContentPreviewViewer();
        }
        return instance;
    }

    public void showCustomStickerActions(String path, VideoEditedInfo videoEditedInfo, View host, ArrayList<String> emojis, ContentPreviewViewerDelegate delegate) {
    }
}
