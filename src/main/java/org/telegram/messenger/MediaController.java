/*
 * Holds PhotoEntry, a plain record of a media path and whether it is a video.
 */
package org.telegram.messenger;

public class MediaController {

    public static class PhotoEntry {
        public String path;
        public boolean isVideo;
    }
}
