/*
 * Walks the bytes after any leading ID3 tag looking for ADTS frame headers and registers each
 * complete frame with addFrame. The first valid frame sets the sample rate and samples per frame.
 */
package com.velvitia.wellappmessenger.audioredactor.Trim_Audio;

import java.io.File;
import java.io.IOException;

/**
 * AAC in ADTS frames: each frame starts with a 7- or 9-byte header that gives its length.
 */
public class CheapAAC extends CheapSoundFile {

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    @Override
    protected void readFile(File inputFile) throws IOException {
        byte[] data = readAll(inputFile);
        // Scanning starts at the offset id3Length returns.
        int pos = id3Length(data);
        while (pos + 7 <= data.length) {
            int rateIndex = (data[pos + 2] >> 2) & 0xf;
            // The 13-bit frame length, header included, spans bytes 3 to 5; bytes 0x01, 0x20, 0x00
            // give 2048 + 256 = 2304.
            int length = ((data[pos + 3] & 3) << 11) | ((data[pos + 4] & 0xff) << 3) | ((data[pos + 5] & 0xff) >> 5);
            // A byte that fails the sync, rate index or length check is skipped one byte at a
            // time, so stray data between frames is passed over.
            if ((data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xf6) != 0xf0 || rateIndex >= SAMPLE_RATES.length || length < 7) {
                pos++;
                continue;
            }
            // A frame cut off by the end of the file stops the scan.
            if (pos + length > data.length) break;
            if (mNumFrames == 0) {
                mSampleRate = SAMPLE_RATES[rateIndex];
                // The low two bits of byte 6 count the raw data blocks minus one, each holding
                // 1024 samples.
                mSamplesPerFrame = 1024 * ((data[pos + 6] & 3) + 1);
            }
            addFrame(pos, length);
            pos += length;
        }
    }
}
