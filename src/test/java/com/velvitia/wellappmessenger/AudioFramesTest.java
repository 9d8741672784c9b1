/*
 * Builds small audio files byte by byte in a temporary folder, opens them with
 * CheapSoundFile.create and compares WriteFile's output with the exact bytes expected. The static
 * builders make frames whose headers carry their own length, write joins parts into a file, trim
 * writes a frame range with a given header and picture frame, and cat builds the expected result.
 */
package com.velvitia.wellappmessenger;

import com.velvitia.wellappmessenger.audioredactor.ID3PicFrame;
import com.velvitia.wellappmessenger.audioredactor.Trim_Audio.CheapSoundFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The trimmer's frame rules: each format is read frame by frame, and WriteFile copies exactly the
 * chosen frames (cut to the file's end) behind a new ID3 tag or format header.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFramesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A four-byte header starting with the frame sync bytes 0xff 0xfb and the caller's third byte,
     * then mark in every other byte so the assertions can tell frames apart.
     */
    static byte[] mp3Frame(int b2, int length, int mark) {
        byte[] f = new byte[length];
        Arrays.fill(f, (byte) mark);
        f[0] = (byte) 0xff;
        f[1] = (byte) 0xfb;
        f[2] = (byte) b2;
        f[3] = 0;
        return f;
    }

    static byte[] adtsFrame(int length, int mark) {
        byte[] f = new byte[length];
        Arrays.fill(f, (byte) mark);
        // The 13-bit frame length is spread over three header bytes: for 300, indexes 3 to 5 get
        // 0x80, 300 >> 3 = 37 and (300 & 7) << 5 | 0x1f = 0x9f.
        byte[] h = {(byte) 0xff, (byte) 0xf1, (byte) (0x40 | (4 << 2)), (byte) (0x80 | ((length >> 11) & 3)),
                (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1f), (byte) 0xfc};
        System.arraycopy(h, 0, f, 0, 7);
        return f;
    }

    private File write(String name, byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    private byte[] trim(File in, int start, int count, byte[] header, byte[] apic) throws Exception {
        CheapSoundFile sf = CheapSoundFile.create(in.getPath());
        File out = tmp.newFile();
        // Arguments in order: first frame, frame count, picture frame, header, and a last argument
        // that every test leaves null.
        sf.WriteFile(out, start, count, apic, header, null);
        return Files.readAllBytes(out.toPath());
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void mp3FramesSkipTagJunkAndInfoFrame() throws Exception {
        // Layout: a 10-byte ID3 header whose size bytes give 5, five body bytes, two junk bytes,
        // the Xing frame with its mark at offset 36, f1 to f4, and a 128-byte tag starting TAG;
        // only f1 to f4 count, as frames 0 to 3.
        byte[] xing = mp3Frame(0x90, 417, 0);
        System.arraycopy("Xing".getBytes(), 0, xing, 36, 4);
        byte[] f1 = mp3Frame(0x90, 417, 1), f2 = mp3Frame(0x92, 418, 2), f3 = mp3Frame(0xa0, 522, 3), f4 = mp3Frame(0x90, 417, 4);
        byte[] id3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 5, 1, 2, 3, 4, 5};
        byte[] id3v1 = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, id3v1, 0, 3);
        File mp3 = write("a.mp3", id3, new byte[]{7, 7}, xing, f1, f2, f3, f4, id3v1);
        CheapSoundFile sf = CheapSoundFile.create(mp3.getPath());
        assertEquals(44100, sf.getSampleRate());
        assertEquals(1152, sf.getSamplesPerFrame());
        // Frames 1..2 are f2, f3; a header that is no ID3 header adds no tag.
        assertArrayEquals(cat(f2, f3), trim(mp3, 1, 2, Arrays.copyOf(xing, 10), null));
    }

    @Test
    public void adtsFramesAndRangeCutAtTheEnd() throws Exception {
        byte[] f0 = adtsFrame(20, 1), f1 = adtsFrame(300, 2), f2 = adtsFrame(9, 3);
        // The last two bytes start a header but hold no frame, so the file has three frames, and a
        // count of 50 from frame 1 is cut to f1 and f2.
        File aac = write("b.aac", f0, f1, f2, new byte[]{(byte) 0xff, (byte) 0xf1});
        CheapSoundFile sf = CheapSoundFile.create(aac.getPath());
        assertEquals(44100, sf.getSampleRate());
        assertEquals(1024, sf.getSamplesPerFrame());
        assertArrayEquals(cat(f1, f2), trim(aac, 1, 50, null, null));
    }

    @Test
    public void amrFramesKeepTheMagic() throws Exception {
        byte[] magic = "#!AMR\n".getBytes("ISO-8859-1");
        byte[] a = new byte[32], b = new byte[13], c = {(byte) (15 << 3)};
        a[0] = (byte) (7 << 3 | 4);
        b[0] = (byte) 4;
        // The frames are a, b, c, a, so frames 1 and 2 are b and c, and the output begins with the
        // magic line.
        File amr = write("c.amr", magic, a, b, c, a);
        CheapSoundFile sf = CheapSoundFile.create(amr.getPath());
        assertEquals(8000, sf.getSampleRate());
        assertEquals(160, sf.getSamplesPerFrame());
        assertArrayEquals(cat(magic, b, c), trim(amr, 1, 2, null, null));
    }

    @Test
    public void wavFramesGetANewHeader() throws Exception {
        byte[] head = wavHeader(2500 * 2);
        byte[] list = {'L', 'I', 'S', 'T', 3, 0, 0, 0, 1, 2, 3, 0};
        // 2500 samples of 16-bit mono are 5000 bytes; frames 1 and 2 hold 1024 + 452 = 1476
        // samples, bytes 2048 to 4999, and the counting bytes expose any offset error.
        byte[] pcm = new byte[2500 * 2];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        byte[] riff = cat(Arrays.copyOf(head, 36), list, Arrays.copyOfRange(head, 36, 44));
        File wav = write("d.wav", riff, pcm);
        CheapSoundFile sf = CheapSoundFile.create(wav.getPath());
        assertEquals(8000, sf.getSampleRate());
        // Frames of 1024 samples: the second and the short last one hold samples 1024..2499.
        assertArrayEquals(cat(wavHeader(1476 * 2), Arrays.copyOfRange(pcm, 2048, 5000)), trim(wav, 1, 2, null, null));
    }

    static byte[] wavHeader(int dataLength) {
        byte[] h = new byte[44];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // A standard 44-byte PCM header: RIFF size 36 plus the data, a 16-byte fmt chunk, format
        // 1, one channel, 8000 Hz, 8000 × 2 = 16000 bytes per second, block size 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataLength);
        return h;
    }

    @Test
    public void otherFilesAnswerNull() throws Exception {
        assertNull(CheapSoundFile.create(write("e.ogg", new byte[100]).getPath()));
        // An .mp3 name alone is not enough: with no frame sync in the bytes, create gives null.
        assertNull(CheapSoundFile.create(write("f.mp3", new byte[100]).getPath()));
    }

    @Test
    public void id3TagIsWrittenAsVersion3WithASynchsafeSize() throws Exception {
        File mp3 = write("g.mp3", mp3Frame(0x90, 417, 1));
        byte[] apic = new ID3PicFrame("image/png", (byte) 3, (byte) 0, new byte[0], new byte[200], "APIC", 99, (short) 0).getBytes();
        // The given header has version 4, a flag set and its own size bytes; the expected output
        // shows all three replaced.
        byte[] header = {'I', 'D', '3', 4, 0, 0x40, 0, 0, 0x7f, 0x7f};
        // The picture frame is 223 bytes: 1 * 128 + 95 in seven-bit bytes, not 0, 223.
        assertArrayEquals(cat(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 1, 95}, apic, mp3Frame(0x90, 417, 1)), trim(mp3, 0, 1, header, apic));
    }
}
