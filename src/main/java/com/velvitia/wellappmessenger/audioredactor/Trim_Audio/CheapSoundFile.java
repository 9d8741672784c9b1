package com.velvitia.wellappmessenger.audioredactor.Trim_Audio;

import com.velvitia.wellappmessenger.audioredactor.ID3TextFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

/**
 * A sound file read as a list of frames (offset and length in the file), so that a range of
 * frames can be copied to a new file without decoding. create picks the reader by the extension.
 */
public abstract class CheapSoundFile {

    protected File mInputFile;
    protected int mSampleRate;
    protected int mSamplesPerFrame;
    protected int mNumFrames;
    protected int[] mFrameOffsets = new int[256];
    protected int[] mFrameLens = new int[256];

    /**
     * Returns the reader for an .mp3, .aac (ADTS), .amr or .wav file, or null for any other file
     * and for a file in which no frame is found.
     */
    public static CheapSoundFile create(String fileName) throws IOException {
        String name = fileName.toLowerCase(Locale.US);
        CheapSoundFile soundFile;
        if (name.endsWith(".mp3")) soundFile = new CheapMP3();
        else if (name.endsWith(".aac")) soundFile = new CheapAAC();
        else if (name.endsWith(".amr")) soundFile = new CheapAMR();
        else if (name.endsWith(".wav")) soundFile = new CheapWAV();
        else return null;
        soundFile.mInputFile = new File(fileName);
        soundFile.readFile(soundFile.mInputFile);
        return soundFile.mNumFrames > 0 ? soundFile : null;
    }

    protected abstract void readFile(File inputFile) throws IOException;

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return mSamplesPerFrame;
    }

    protected void addFrame(int offset, int length) {
        if (mNumFrames == mFrameOffsets.length) {
            mFrameOffsets = Arrays.copyOf(mFrameOffsets, mNumFrames * 2);
            mFrameLens = Arrays.copyOf(mFrameLens, mNumFrames * 2);
        }
        mFrameOffsets[mNumFrames] = offset;
        mFrameLens[mNumFrames] = length;
        mNumFrames++;
    }

    protected static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return read == data.length ? data : Arrays.copyOf(data, read);
        } finally {
            in.close();
        }
    }

    /**
     * Length of an ID3v2 tag at the start of data (header, synchsafe size and footer), or 0.
     */
    protected static int id3Length(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') return 0;
        int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
        return 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
    }

    /**
     * What comes before the first frame in the new file, such as a format header.
     */
    protected void writeHeader(OutputStream out, int startFrame, int numFrames) throws IOException {
    }

    /**
     * Writes frames [startFrame, startFrame + numFrames), cut to the frames the file has. When
     * header is an ID3v2 header (the 10 bytes AudioRedactor read at the start of the file), a new
     * tag goes first: the header with its size worked out again, the text frames and the picture
     * frame apic. The frames are written as ID3v2.3 frames, so the header says version 3.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames, byte[] apic, byte[] header,
                          Vector<ID3TextFrame> textFrames) throws IOException {
        startFrame = Math.max(0, Math.min(startFrame, mNumFrames));
        numFrames = Math.max(0, Math.min(numFrames, mNumFrames - startFrame));
        FileOutputStream out = new FileOutputStream(outputFile);
        RandomAccessFile in = new RandomAccessFile(mInputFile, "r");
        try {
            if (header != null && header.length >= 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (textFrames != null)
                    for (ID3TextFrame frame : textFrames) body.write(frame.getBytes());
                if (apic != null) body.write(apic);
                byte[] tag = Arrays.copyOf(header, 10);
                tag[3] = 3;
                tag[4] = 0;
                tag[5] = 0;
                int size = body.size();
                tag[6] = (byte) ((size >> 21) & 0x7f);
                tag[7] = (byte) ((size >> 14) & 0x7f);
                tag[8] = (byte) ((size >> 7) & 0x7f);
                tag[9] = (byte) (size & 0x7f);
                out.write(tag);
                body.writeTo(out);
            }
            writeHeader(out, startFrame, numFrames);
            byte[] buffer = new byte[4096];
            for (int i = startFrame; i < startFrame + numFrames; i++) {
                if (mFrameLens[i] > buffer.length) buffer = new byte[mFrameLens[i]];
                in.seek(mFrameOffsets[i]);
                in.readFully(buffer, 0, mFrameLens[i]);
                out.write(buffer, 0, mFrameLens[i]);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
