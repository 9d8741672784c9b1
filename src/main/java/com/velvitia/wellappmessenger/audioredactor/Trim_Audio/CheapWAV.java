/*
 * Reads a PCM WAV file into the frame list of CheapSoundFile and writes the RIFF header that a cut
 * copy needs. readFile walks the chunks, takes channels, rate and block size from the fmt chunk
 * and splits the data chunk into frames of 1024 blocks. writeHeader reuses those fields, so
 * readFile must have run first.
 */
package com.velvitia.wellappmessenger.audioredactor.Trim_Audio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * PCM WAV: the samples of the data chunk are cut into frames of 1024 sample frames; the new file
 * gets a RIFF header of its own.
 */
public class CheapWAV extends CheapSoundFile {

    /**
     * Set from the fmt chunk. blockAlign, the bytes of one sample over all channels, stays 0 until
     * fmt is read, so a data chunk seen before fmt is skipped.
     */
    private int channels, bitsPerSample, blockAlign;

    @Override
    protected void readFile(File inputFile) throws IOException {
        RandomAccessFile in = new RandomAccessFile(inputFile, "r");
        try {
            byte[] riff = new byte[12];
            in.readFully(riff);
            // Returning here leaves no frames, so create gives null.
            if (!new String(riff, 0, 4, "ISO-8859-1").equals("RIFF") || !new String(riff, 8, 4, "ISO-8859-1").equals("WAVE")) return;
            byte[] chunk = new byte[8];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "ISO-8859-1");
                // Masked to unsigned, since a 4-byte value above 0x7fffffff comes back negative
                // from littleEndian.
                long size = littleEndian(chunk, 4, 4) & 0xffffffffL;
                long start = in.getFilePointer();
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    if (littleEndian(fmt, 0, 2) != 1) return;   // PCM only
                    channels = littleEndian(fmt, 2, 2);
                    mSampleRate = littleEndian(fmt, 4, 4);
                    blockAlign = littleEndian(fmt, 12, 2);
                    bitsPerSample = littleEndian(fmt, 14, 2);
                } else if (id.equals("data") && blockAlign > 0) {
                    // A truncated file declares more than it holds, so the frames stop at the real
                    // end of the file.
                    long length = Math.min(size, in.length() - start);
                    mSamplesPerFrame = 1024;
                    int frameLength = 1024 * blockAlign;
                    // E.g. stereo 16-bit gives blockAlign 4 and frames of 4096 bytes; 10000 data
                    // bytes give frames of 4096, 4096 and 1808, the last cut to whole blocks.
                    for (long offset = 0; offset + blockAlign <= length; offset += frameLength)
                        addFrame((int) (start + offset), (int) Math.min(frameLength, (length - offset) / blockAlign * blockAlign));
                    return;
                }
                // Chunks are padded to an even length, so an odd size skips one more byte; this
                // also skips any fmt bytes past the 16 read.
                in.seek(start + size + (size & 1));
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected void writeHeader(OutputStream out, int startFrame, int numFrames) throws IOException {
        int dataLength = 0;
        for (int i = startFrame; i < startFrame + numFrames; i++) dataLength += mFrameLens[i];
        out.write("RIFF".getBytes("ISO-8859-1"));
        // The RIFF size counts everything after these 8 bytes: 36 header bytes plus the data.
        writeLittleEndian(out, 36 + dataLength, 4);
        out.write("WAVEfmt ".getBytes("ISO-8859-1"));
        writeLittleEndian(out, 16, 4);
        writeLittleEndian(out, 1, 2);
        writeLittleEndian(out, channels, 2);
        writeLittleEndian(out, mSampleRate, 4);
        writeLittleEndian(out, mSampleRate * blockAlign, 4);
        writeLittleEndian(out, blockAlign, 2);
        writeLittleEndian(out, bitsPerSample, 2);
        out.write("data".getBytes("ISO-8859-1"));
        writeLittleEndian(out, dataLength, 4);
    }

    private static int littleEndian(byte[] b, int offset, int count) {
        int value = 0;
        // Works from the last byte down, so b[offset] ends up as the lowest byte.
        for (int i = count - 1; i >= 0; i--) value = (value << 8) | (b[offset + i] & 0xff);
        return value;
    }

    private static void writeLittleEndian(OutputStream out, int value, int count) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so each call writes the next byte, lowest
        // first.
        for (int i = 0; i < count; i++) out.write(value >> (8 * i));
    }
}
