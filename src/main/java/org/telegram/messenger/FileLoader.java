/*
 * Builds cache file paths for saved photo sizes. One loader serves every account number, each
 * directory type gets its own media subfolder of the app cache, and a file name is made from the
 * size's location ids and type.
 */
package org.telegram.messenger;

import java.io.File;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class FileLoader {

    public static final int MEDIA_DIR_CACHE = 4;

    // The cache folder is the app's, so every account shares one loader.
    private static final FileLoader instance = new FileLoader();

    public static FileLoader getInstance(int num) {
        return instance;
    }

    public static File getDirectory(int type) {
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "media" + type);
        dir.mkdirs();
        return dir;
    }

    public File getPathToAttach(TLObject attach, boolean forceCache) {
        return getPathToAttach(attach, null, forceCache);
    }

    // A saved size's file is named by its location; its type is the extension it was saved with.
    public File getPathToAttach(TLObject attach, String ext, boolean forceCache) {
        TLRPC.PhotoSize size = (TLRPC.PhotoSize) attach;
        // Any attach that is not a PhotoSize throws ClassCastException. Example: volume 1700,
        // local 3, no ext and type jpg give media4/1700_3.jpg.
        return new File(getDirectory(MEDIA_DIR_CACHE), size.location.volume_id + "_" + size.location.local_id + "." + (ext != null ? ext : size.type));
    }
}
