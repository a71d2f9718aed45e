/*
 * Computes a GIF's total play time once, in the constructor, by walking the file's blocks and
 * summing its frame delays. The file is the only constructor argument read. getDurationMs returns
 * the stored value and recycle resets it to 0.
 */
package org.telegram.ui.Components;

import java.io.File;
import java.nio.file.Files;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLObject;

// Reads what the sticker maker needs of an animated file: a GIF's duration.
public class AnimatedFileDrawable {

    private long durationMs;

    public AnimatedFileDrawable(File file, boolean createDecoder, long streamSize, int streamLoadingPriority, TLObject document, TLObject location, Object parentObject, long seekTo, int account, boolean preview, int w, int h, TLObject cacheOptions) {
        try {
            durationMs = gifDurationMs(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            // Any read or parse failure is logged and leaves durationMs at 0.
            FileLog.e(e);
        }
    }

    // Adds up the delays (hundredths of a second) of the GIF's graphic control extensions.
    private static long gifDurationMs(byte[] gif) {
        long total = 0;
        // Skips the 6-byte header and the 7-byte screen descriptor, then the global colour table
        // if bit 0x80 of byte 10 is set. The table is 3 << (n+1) bytes long, so n=7 gives 768 and
        // p starts at 781.
        int p = 13 + ((gif[10] & 0x80) != 0 ? 3 << ((gif[10] & 7) + 1) : 0);
        while (p < gif.length) {
            int block = gif[p] & 0xff;
            if (block == 0x21) {
                if ((gif[p + 1] & 0xff) == 0xF9) {
                    // The delay is little-endian in bytes 4 and 5 of the extension, in hundredths
                    // of a second: bytes 0x0A,0x00 give 10 * 10 = 100 ms.
                    total += ((gif[p + 4] & 0xff) | (gif[p + 5] & 0xff) << 8) * 10L;
                }
                p = skipSubBlocks(gif, p + 2);
            } else if (block == 0x2C) {
                int packed = gif[p + 9];
                p += 10 + ((packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0);
                // After the descriptor and any local colour table, one byte (the LZW code size) is
                // stepped over before the data sub-blocks.
                p = skipSubBlocks(gif, p + 1);
            } else {
                // Any other block, such as the trailer, ends the walk.
                break;
            }
        }
        return total;
    }

    private static int skipSubBlocks(byte[] gif, int p) {
        while (p < gif.length && gif[p] != 0) {
            // Each sub-block is a length byte followed by that many bytes. The loop stops at the
            // zero-length terminator, and the return steps past it.
            p += (gif[p] & 0xff) + 1;
        }
        return p + 1;
    }

    public int getDurationMs() {
        // The long total is narrowed to int here.
        return (int) durationMs;
    }

    public void recycle() {
        durationMs = 0;
    }
}
