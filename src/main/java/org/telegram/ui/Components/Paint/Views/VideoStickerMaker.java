/*
 * Turns a picked video or GIF into a square sticker and offers the sticker action menu for it.
 * create reads the source's first frame, size, rotation and duration on a background queue. It
 * saves two rounded, center-cropped previews and a small transparent base image, then switches to
 * the UI thread. There it builds a VideoEditedInfo that places the clip as one media entity over
 * the base and opens the preview viewer's custom sticker actions. Each chosen action forwards to a
 * shared, normally hidden Host view that runs the upload and hides itself again once its extra
 * children are gone.
 */
package org.telegram.ui.Components.Paint.Views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedFileDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.ContentPreviewViewer;

/**
 * Turns a picked video / GIF into a video sticker. Uploading runs in an offscreen
 * {@link StickerMakerView} host that stays hidden while idle.
 */
public class VideoStickerMaker {

    private static final int SIZE = 512;
    private static final long MAX_DURATION_MS = 2999;
    private static final long MIN_DURATION_MS = 500;

    /**
     * True for a non-null entry with a path that is either flagged as video or ends in ".gif". The
     * extension check ignores case, so "CLIP.GIF" also counts.
     */
    public static boolean isAnimatedSource(MediaController.PhotoEntry entry) {
        return entry != null && entry.path != null &&
                (entry.isVideo || entry.path.toLowerCase(Locale.US).endsWith(".gif"));
    }

    /**
     * The account is read here, on the calling thread, so the background work and the saved files
     * all use the account that was selected when the user picked the file. The first frame is
     * recycled as soon as both previews are written, since only the Source's numbers are used
     * afterwards. A missing thumbnail path does not abort; only a missing source, preview or base
     * image, or a finishing activity, shows the failure toast.
     */
    public static void create(Activity activity, long dialogId, String path, Utilities.Callback2<String, TLRPC.InputDocument> customStickerHandler) {
        if (activity == null || path == null) {
            return;
        }
        final int selectedAccount = UserConfig.selectedAccount;
        Utilities.globalQueue.postRunnable(() -> {
            Source source = readSource(path, selectedAccount);
            String preview = null;
            String thumbPath = null;
            String initial = null;
            if (source != null) {
                preview = savePreview(source.firstFrame, SIZE, 100, selectedAccount, "webp");
                thumbPath = savePreview(source.firstFrame, 256, 83, selectedAccount, null);
                initial = transparentBase();
                source.firstFrame.recycle();
            }
            String finalPreview = preview;
            String finalThumbPath = thumbPath;
            String finalInitial = initial;
            AndroidUtilities.runOnUIThread(() -> {
                if (source == null || finalPreview == null || finalInitial == null || activity.isFinishing()) {
                    Toast.makeText(activity, LocaleController.getString(R.string.S7AnimatedStickerFailed), Toast.LENGTH_SHORT).show();
                    return;
                }
                showActions(activity, dialogId, path, source, finalPreview, finalThumbPath, finalInitial, customStickerHandler);
            });
        });
    }

    /**
     * Metadata gathered once per pick; firstFrame is owned by create and recycled there.
     */
    private static class Source {
        Bitmap firstFrame;
        int width;
        int height;
        long durationMs;
        int rotation;
    }

    /**
     * GIFs get their first frame and size from BitmapFactory and their duration from a temporary
     * AnimatedFileDrawable. Other files go through MediaMetadataRetriever, which is released in
     * the finally block even when a read throws. Any exception, a missing frame or a non-positive
     * side yields null.
     */
    private static Source readSource(String path, int account) {
        Source source = new Source();
        try {
            if (path.toLowerCase(Locale.US).endsWith(".gif")) {
                source.firstFrame = BitmapFactory.decodeFile(path);
                if (source.firstFrame == null) {
                    return null;
                }
                source.width = source.firstFrame.getWidth();
                source.height = source.firstFrame.getHeight();
                AnimatedFileDrawable drawable = new AnimatedFileDrawable(new File(path), true, 0, 0, null, null, null, 0, account, true, SIZE, SIZE, null);
                source.durationMs = drawable.getDurationMs();
                drawable.recycle();
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    source.width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    source.height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    source.rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    source.durationMs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    source.firstFrame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } finally {
                    retriever.release();
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
        if (source.firstFrame == null || source.width <= 0 || source.height <= 0) {
            return null;
        }
        // Unknown or overlong durations are set to the maximum: 0 and 10000 both become 2999.
        if (source.durationMs <= 0 || source.durationMs > MAX_DURATION_MS) {
            source.durationMs = MAX_DURATION_MS;
        }
        // Very short clips are lengthened to the minimum, so 300 becomes 500; the result is always
        // between 500 and 2999 ms.
        if (source.durationMs < MIN_DURATION_MS) {
            source.durationMs = MIN_DURATION_MS;
        }
        return source;
    }

    /**
     * Metadata values can be absent or malformed; both cases yield 0, which readSource then treats
     * as an unknown size or duration.
     */
    private static int parseInt(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignore) {
            return 0;
        }
    }

    /**
     * Draws a center square of the frame into a sizePx square with rounded corners of radius
     * sizePx/8 (64 px at 512, 32 px at 256) and saves it as WEBP at the given quality. pathType
     * picks which attach-path overload resolves the file. Returns null on any failure.
     */
    private static String savePreview(Bitmap firstFrame, int sizePx, int quality, int account, String pathType) {
        try {
            Bitmap canvasBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, sizePx, sizePx), sizePx / 8f, sizePx / 8f, Path.Direction.CW);
            canvas.clipPath(clip);
            int width = firstFrame.getWidth();
            int height = firstFrame.getHeight();
            int crop = Math.min(width, height);
            // Center crop on the shorter side: a 1920x1080 frame uses crop 1080 and source rect
            // (420, 0, 1500, 1080).
            Rect from = new Rect((width - crop) / 2, (height - crop) / 2, (width + crop) / 2, (height + crop) / 2);
            canvas.drawBitmap(firstFrame, from, new Rect(0, 0, sizePx, sizePx), new Paint(Paint.FILTER_BITMAP_FLAG));
            TLRPC.PhotoSize photoSize = ImageLoader.scaleAndSaveImage(canvasBitmap, Bitmap.CompressFormat.WEBP, sizePx, sizePx, quality, false, 101, 101);
            canvasBitmap.recycle();
            if (photoSize == null) {
                return null;
            }
            File file = pathType != null ? FileLoader.getInstance(account).getPathToAttach(photoSize, pathType, true) : FileLoader.getInstance(account).getPathToAttach(photoSize, true);
            return file.toString();
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * A cached 8x8 PNG serves as the base image the clip is drawn over. A new ARGB_8888 bitmap has
     * all pixels transparent, so the PNG is fully transparent. An existing non-empty file is
     * reused; a write failure returns null, which makes create fail.
     */
    private static String transparentBase() {
        File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), "7e9_sticker_base.png");
        if (file.exists() && file.length() > 0) {
            return file.getAbsolutePath();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return file.getAbsolutePath();
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return null;
    }

    private static VideoEditedInfo buildInfo(String mediaPath, Source source, String initialPath) {
        // Normalizes negative rotations into 0..359, for example -90 becomes 270.
        int orientation = ((source.rotation % 360) + 360) % 360;
        int baseWidth = orientation == 90 || orientation == 270 ? source.height : source.width;
        int baseHeight = orientation == 90 || orientation == 270 ? source.width : source.height;
        // Scaling by the shorter displayed side makes that side exactly 1.0 of the canvas. For
        // example, 1920x1080 with rotation 90 gives base 1080x1920, scale 1/1080, width about
        // 1.778 and height 1.0.
        float scale = 1.0f / Math.min(baseWidth, baseHeight);
        VideoEditedInfo.MediaEntity entity = new VideoEditedInfo.MediaEntity();
        entity.type = 0;
        entity.subType = 4;
        entity.text = mediaPath;
        // size is kept in unrotated coordinates; the rotation below turns it
        entity.width = source.width * scale;
        entity.height = source.height * scale;
        // Centers the entity on the canvas midpoint 0.5. In the example above x is about -0.389
        // and y is 0, so the rotated clip covers the canvas and its overflow is cropped.
        entity.x = 0.5f - entity.width / 2f;
        entity.y = 0.5f - entity.height / 2f;
        // Applied as negative radians, so 90 degrees becomes about -1.571.
        entity.rotation = (float) -Math.toRadians((source.rotation % 360 + 360) % 360);
        entity.viewWidth = SIZE;
        entity.viewHeight = SIZE;

        VideoEditedInfo info = new VideoEditedInfo();
        // The output is described as a 512x512 photo-sticker edit whose original is the
        // transparent base. The clip exists only as the media entity, so its duration drives the
        // result. Frame rate, bitrate and size estimate are fixed values.
        info.isPhoto = true;
        info.isSticker = true;
        info.originalPath = initialPath;
        info.resultWidth = SIZE;
        info.originalWidth = SIZE;
        info.resultHeight = SIZE;
        info.originalHeight = SIZE;
        info.originalDuration = info.estimatedDuration = source.durationMs;
        info.framerate = 30;
        info.bitrate = 500000;
        info.estimatedSize = 256 * 1024;
        info.mediaEntities = new ArrayList<>();
        info.mediaEntities.add(entity);
        return info;
    }

    /**
     * Starts with one default emoji. Each delegate action maps to one upload call that differs
     * only in its target: a chat via dialogId, favorites, an existing set, a new pack with its
     * title and callback, or the intro-sticker handler. Sending is offered only when dialogId is
     * non-zero.
     */
    private static void showActions(Activity activity, long dialogId, String originalPath, Source source, String preview, String thumb, String initialPath, Utilities.Callback2<String, TLRPC.InputDocument> customStickerHandler) {
        final VideoEditedInfo info = buildInfo(originalPath, source, initialPath);
        final Host host = host(activity);
        ArrayList<String> emojis = new ArrayList<>();
        emojis.add("\uD83D\uDC4D");
        ContentPreviewViewer.getInstance().showCustomStickerActions(preview, info, host, emojis, new ContentPreviewViewer.ContentPreviewViewerDelegate() {
            @Override
            public boolean canSendSticker() {
                return dialogId != 0;
            }

            @Override
            public void sendSticker(String emoji) {
                host.upload(preview, info, emoji, null, false, dialogId, null, thumb, null, null);
            }

            @Override
            public void addToFavoriteSelected(String emoji) {
                host.upload(preview, info, emoji, null, true, 0, null, thumb, null, null);
            }

            @Override
            public void stickerSetSelected(TLRPC.StickerSet set, String emoji) {
                host.upload(preview, info, emoji, null, false, 0, set, thumb, null, null);
            }

            @Override
            public void newStickerPackSelected(CharSequence title, String emoji, Utilities.Callback<Boolean> callback) {
                host.upload(preview, info, emoji, title, false, 0, null, thumb, callback, null);
            }

            @Override
            public void setIntroSticker(String emoji) {
                host.upload(preview, info, emoji, null, false, 0, null, thumb, null, customStickerHandler);
            }

            @Override
            public boolean isSettingIntroSticker() {
                return customStickerHandler != null;
            }

            @Override
            public long getDialogId() {
                return dialogId;
            }

            @Override
            public boolean isStickerEditor() {
                return true;
            }
        });
    }

    /**
     * Held weakly so the static field does not keep a destroyed activity's view tree alive.
     */
    private static WeakReference<Host> hostRef;

    /**
     * A cached Host is reused only if it belongs to this same activity and is still attached.
     * Otherwise a new one is added full-size to the decor view, and that one replaces the cached
     * reference. The current account is refreshed on every call, because the host can outlive an
     * account switch.
     */
    private static Host host(Activity activity) {
        Host host = hostRef != null ? hostRef.get() : null;
        if (host != null && host.getContext() == activity && host.isAttachedToWindow()) {
            host.setCurrentAccount(UserConfig.selectedAccount);
            return host;
        }
        host = new Host(activity);
        host.setCurrentAccount(UserConfig.selectedAccount);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(host, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        hostRef = new WeakReference<>(host);
        return host;
    }

    /**
     * A StickerMakerView kept invisible except while an upload adds children beyond those it had
     * when it was built.
     */
    private static class Host extends StickerMakerView {
        /**
         * Child count right after construction; any count above it means upload UI is still
         * showing.
         */
        private final int idleChildren;
        private final Runnable checkIdle = new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms while extra children remain, then hides the host.
                if (getChildCount() > idleChildren) {
                    AndroidUtilities.runOnUIThread(this, 500);
                } else {
                    setVisibility(GONE);
                }
            }
        };

        Host(Activity activity) {
            super(activity, null);
            setLayerType(View.LAYER_TYPE_NONE, null);
            idleChildren = getChildCount();
            setVisibility(GONE);
        }

        /**
         * Shows the host and restarts the idle check so the first poll comes 1500 ms later, after
         * the upload has had time to add its views. Cancelling first keeps repeated uploads from
         * stacking several polling loops.
         */
        void upload(String preview, VideoEditedInfo info, String emoji, CharSequence newPackTitle, boolean favorite, long dialogId, TLRPC.StickerSet set, String thumb, Utilities.Callback<Boolean> newPackCallback, Utilities.Callback2<String, TLRPC.InputDocument> customStickerHandler) {
            setVisibility(VISIBLE);
            AndroidUtilities.cancelRunOnUIThread(checkIdle);
            AndroidUtilities.runOnUIThread(checkIdle, 1500);
            uploadStickerFile(preview, info, emoji, newPackTitle, favorite, dialogId, set, null, null, thumb, newPackCallback, customStickerHandler);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // With no extra children the host declines every touch, so touches reach the views
            // below it.
            if (getChildCount() <= idleChildren) {
                return false;
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
