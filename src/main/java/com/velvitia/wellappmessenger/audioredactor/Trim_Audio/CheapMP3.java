package com.velvitia.wellappmessenger.audioredactor.Trim_Audio;

import java.io.File;
import java.io.IOException;

/**
 * MPEG audio layer III: each frame starts with a 4-byte header that gives its length. Bytes that
 * are no frame header (an ID3v2 tag, junk, an ID3v1 tag at the end) are skipped.
 */
public class CheapMP3 extends CheapSoundFile {

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    @Override
    protected void readFile(File inputFile) throws IOException {
        byte[] data = readAll(inputFile);
        int pos = id3Length(data);
        while (pos + 4 <= data.length) {
            int b1 = data[pos + 1] & 0xff, b2 = data[pos + 2] & 0xff;
            int version = (b1 >> 3) & 3;       // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int bitrateIndex = b2 >> 4, rateIndex = (b2 >> 2) & 3;
            if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || ((b1 >> 1) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
            int length = (version == 3 ? 144000 : 72000) * bitrate / sampleRate + ((b2 >> 1) & 1);
            if (pos + length > data.length) break;
            if (mNumFrames == 0 && mSampleRate == 0) {
                mSampleRate = sampleRate;
                mSamplesPerFrame = version == 3 ? 1152 : 576;
                // A Xing, Info or VBRI frame describes the whole original file and holds no sound.
                String head = new String(data, pos, Math.min(length, 40), "ISO-8859-1");
                if (head.contains("Xing") || head.contains("Info") || head.contains("VBRI")) {
                    pos += length;
                    continue;
                }
            }
            addFrame(pos, length);
            pos += length;
        }
    }
}
