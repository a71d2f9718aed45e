/*
 * Plain holder of public fields for an edited video or photo: result and original sizes,
 * durations, frame rate, bitrate, estimated size and MediaEntity overlays with their position,
 * size, rotation and view size. Nothing here computes or checks them.
 */
package org.telegram.messenger;

import java.util.ArrayList;

public class VideoEditedInfo {

    public boolean isPhoto;
    public boolean isSticker;
    public String originalPath;
    public int resultWidth;
    public int resultHeight;
    public int originalWidth;
    public int originalHeight;
    public long originalDuration;
    public long estimatedDuration;
    public int framerate;
    public int bitrate;
    public long estimatedSize;
    public ArrayList<MediaEntity> mediaEntities;

    public static class MediaEntity {
        public byte type;
        public byte subType;
        public String text;
        public float x;
        public float y;
        public float width;
        public float height;
        public float rotation;
        public int viewWidth;
        public int viewHeight;
    }
}
