package org.telegram.messenger.video;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.telegram.messenger.VideoEditedInfo;

// Stand-in for the device's encoder that renders a VideoEditedInfo to a WebM: it writes the
// source video (the media entity's file) as the sticker file.
public class VideoEncoder {

    public static File render(VideoEditedInfo info, File out) throws IOException {
        Files.copy(new File(info.mediaEntities.get(0).text).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return out;
    }
}
