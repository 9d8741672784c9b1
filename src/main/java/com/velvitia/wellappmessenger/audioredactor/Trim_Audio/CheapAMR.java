/*
 * Tells narrow band from wide band AMR by the leading magic and sets the sample rate and samples
 * per frame to match. It then walks the frames from just past the magic and registers each with
 * addFrame. A file with neither magic returns with no frames. writeHeader writes the same magic,
 * so output keeps the input's band.
 */
package com.velvitia.wellappmessenger.audioredactor.Trim_Audio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * AMR (narrow band "#!AMR\n" or wide band "#!AMR-WB\n"): after the magic each frame is a table of
 * contents byte, whose frame type gives the length of the speech bits that follow.
 */
public class CheapAMR extends CheapSoundFile {

    private static final String MAGIC_NB = "#!AMR\n", MAGIC_WB = "#!AMR-WB\n";
    private static final int[] SIZES_NB = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};
    private static final int[] SIZES_WB = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};

    private String magic;

    @Override
    protected void readFile(File inputFile) throws IOException {
        byte[] data = readAll(inputFile);
        // Nine bytes cover the longer magic; a shorter file gives a shorter string. "#!AMR-WB\n"
        // does not start with "#!AMR\n", so the order of the checks below does not matter.
        String start = new String(data, 0, Math.min(data.length, 9), "ISO-8859-1");
        int[] sizes;
        if (start.startsWith(MAGIC_NB)) {
            magic = MAGIC_NB;
            sizes = SIZES_NB;
            mSampleRate = 8000;
            mSamplesPerFrame = 160;
        } else if (start.startsWith(MAGIC_WB)) {
            magic = MAGIC_WB;
            sizes = SIZES_WB;
            mSampleRate = 16000;
            mSamplesPerFrame = 320;
        } else {
            return;
        }
        int pos = magic.length();
        while (pos < data.length) {
            // Masking with 0xf keeps the index in 0..15 even though the byte is signed; the extra
            // 1 counts the table of contents byte itself, so every step advances at least one
            // byte.
            int length = 1 + sizes[(data[pos] >> 3) & 0xf];
            if (pos + length > data.length) break;
            addFrame(pos, length);
            pos += length;
        }
    }

    @Override
    protected void writeHeader(OutputStream out, int startFrame, int numFrames) throws IOException {
        // startFrame and numFrames are unused because the header is the same for any range.
        out.write(magic.getBytes("ISO-8859-1"));
    }
}
