package org.telegram.ui.Components.Paint.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.TLRPC;

public class StickerMakerView extends FrameLayout {

    protected int currentAccount;

    public StickerMakerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void uploadStickerFile(String path, VideoEditedInfo videoEditedInfo, String emoji, CharSequence stickerPackName, boolean addToFavorite, long dialogId, TLRPC.StickerSet setToAdd, TLRPC.InputDocument replacedSticker, String replacedStickerPack, String thumbPath, Utilities.Callback<Boolean> whenDone, Utilities.Callback2<String, TLRPC.InputDocument> customStickerHandler) {
    }
}
