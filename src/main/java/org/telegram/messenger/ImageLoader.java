/*
 * Shrinks a bitmap to fit a box, writes it to the media cache and returns a PhotoSize whose
 * location and type let FileLoader rebuild the same path. The file name joins a per-run volume id
 * with a counter.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.tgnet.TLRPC;

public class ImageLoader {

    /**
     * Class load time in milliseconds; with the counter, names do not repeat within a run or
     * across runs loaded at different milliseconds.
     */
    private static final long volumeId = System.currentTimeMillis();
    private static final AtomicInteger lastLocalId = new AtomicInteger();

    // Scaled down to fit the size, saved as a new cache file.
    public static TLRPC.PhotoSize scaleAndSaveImage(Bitmap bitmap, Bitmap.CompressFormat format, float maxWidth, float maxHeight, int quality, boolean cache, int minWidth, int minHeight) {
        // Never below 1, so images only shrink. 4000x3000 into 1280x1280 gives 3.125 and 1280x960,
        // while 800x600 keeps scale 1 and is written unchanged.
        float scale = Math.max(1f, Math.max(bitmap.getWidth() / maxWidth, bitmap.getHeight() / maxHeight));
        int width = Math.max(1, (int) (bitmap.getWidth() / scale));
        int height = Math.max(1, (int) (bitmap.getHeight() / scale));
        Bitmap scaled = scale > 1f ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
        TLRPC.PhotoSize size = new TLRPC.PhotoSize();
        size.location = new TLRPC.FileLocation();
        size.location.volume_id = volumeId;
        size.location.local_id = lastLocalId.incrementAndGet();
        size.type = format == Bitmap.CompressFormat.PNG ? "png" : format == Bitmap.CompressFormat.JPEG ? "jpg" : "webp";
        size.w = width;
        size.h = height;
        File file = FileLoader.getInstance(UserConfig.selectedAccount).getPathToAttach(size, true);
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(format, quality, out);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        } finally {
            // Only the scaled copy is recycled, so the caller's bitmap stays usable.
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
        // Read after the stream has closed, so it is the size actually written.
        size.size = (int) file.length();
        return size;
    }
}
