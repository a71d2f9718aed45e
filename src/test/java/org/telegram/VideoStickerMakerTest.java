package org.telegram;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MediaController;
import org.telegram.ui.Components.Paint.Views.VideoStickerMaker;

@RunWith(RobolectricTestRunner.class)
public class VideoStickerMakerTest {

    private static MediaController.PhotoEntry entry(String path, boolean isVideo) {
        MediaController.PhotoEntry entry = new MediaController.PhotoEntry();
        entry.path = path;
        entry.isVideo = isVideo;
        return entry;
    }

    @Test
    public void animatedSourceIsAVideoOrAGif() {
        assertTrue(VideoStickerMaker.isAnimatedSource(entry("/sdcard/clip.mp4", true)));
        assertTrue(VideoStickerMaker.isAnimatedSource(entry("/sdcard/FUNNY.GIF", false)));
        assertFalse(VideoStickerMaker.isAnimatedSource(entry("/sdcard/photo.jpg", false)));
        assertFalse(VideoStickerMaker.isAnimatedSource(null));
    }
}
