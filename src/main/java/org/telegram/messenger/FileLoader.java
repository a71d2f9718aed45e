package org.telegram.messenger;

import java.io.File;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class FileLoader {

    public static final int MEDIA_DIR_CACHE = 4;

    private static final FileLoader[] instances = new FileLoader[4];

    public static synchronized FileLoader getInstance(int num) {
        if (instances[num] == null) {
            instances[num] = new FileLoader();
        }
        return instances[num];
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
        return new File(getDirectory(MEDIA_DIR_CACHE), size.location.volume_id + "_" + size.location.local_id + "." + (ext != null ? ext : size.type));
    }
}
