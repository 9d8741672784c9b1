/*
 * Builds a synthetic MP3 in the public Music directory and drives the AudioRedactor screen through
 * Robolectric. The MP3 is an ID3v2.3 tag followed by 200 frames of equal size, each carrying its
 * own index. Tests move the range seek bar's thumbs, press next, and check the file named by the
 * result's "get_path" byte for byte: whether the tag was kept, which frames survived, and whether
 * the original was deleted or handed back unchanged. One test swaps in a second file through the
 * back button's picker, and one checks that both AudioRedactor and AudioPlayer play again after a
 * stop and restart.
 */
package com.velvitia.wellappmessenger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velvitia.wellappmessenger.audioredactor.AudioPlayer;
import com.velvitia.wellappmessenger.audioredactor.AudioRedactor;
import com.velvitia.wellappmessenger.audioredactor.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio trimmer job: an MP3 with a title, an artist and a described cover, trimmed to its
 * middle half, keeps its tag and gets the frames of the range; the whole range hands back the
 * original.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTrimTest {

    private static final int FRAMES = 200, FRAME = 417;   // MPEG 1 layer III, 128 kbit/s, 44100 Hz
    private static final int DURATION = 5224;              // 200 * 1152 / 44100 s

    /**
     * Builds an ID3v2.3 frame: the four-character id, a four-byte size of which only the low byte
     * (index 7) is set, two zero flag bytes, then the body. copyOf pads the header with zeros, so
     * a body must stay under 256 bytes.
     */
    private static byte[] frame(String id, byte[] body) {
        byte[] f = Arrays.copyOf(id.getBytes(), 10 + body.length);
        f[7] = (byte) body.length;
        System.arraycopy(body, 0, f, 10, body.length);
        return f;
    }

    /**
     * Each text body starts with its ID3 encoding byte: 0 for ISO-8859-1, and 1 for UTF-16 with a
     * byte order mark. The three frames come to 15 + 25 + 37 = 77 bytes.
     */
    private static byte[] tagBody() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(frame("TIT2", ("\0Song").getBytes("ISO-8859-1")));
        byte[] artist = "Artist".getBytes("UTF-16");          // FE FF byte order mark, as written back
        byte[] tpe1 = new byte[artist.length + 1];
        tpe1[0] = 1;
        System.arraycopy(artist, 0, tpe1, 1, artist.length);
        b.write(frame("TPE1", tpe1));
        // The APIC body holds encoding 0, the MIME type, picture type 3 (front cover in ID3v2),
        // the description "front" with its terminator, then picture bytes that begin with the PNG
        // signature's first four bytes.
        b.write(frame("APIC", ("\0image/png\0\3front\0\u0089PNGcover").getBytes("ISO-8859-1")));
        return b.toByteArray();
    }

    private File track() throws Exception {
        return track("track.mp3", tagBody());
    }

    /**
     * Writes a tag header with version 3.0 and no flags. Only the last byte of the size carries
     * the body length, which works because the ID3 size is synchsafe (7 bits per byte) and these
     * bodies stay under 128 bytes, e.g. 77 for tagBody. It then appends the frames and registers
     * the path with ShadowMediaPlayer, so a shadow player given this file reports DURATION ms.
     */
    private File track(String name, byte[] body) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) body.length});
        b.write(body);
        for (int i = 0; i < FRAMES; i++) {
            byte[] f = new byte[FRAME];
            // Every frame gets the same three header bytes. Byte 4, the first body byte, holds the
            // frame's index cast to a byte, and the assertions read it back to tell which source
            // frames were kept.
            f[0] = (byte) 0xff; f[1] = (byte) 0xfb; f[2] = (byte) 0x90; f[4] = (byte) i;
            b.write(f);
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), b.toByteArray());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        return file;
    }

    private Activity open(File file, boolean deleteOriginal) {
        return screen(AudioRedactor.class, file, deleteOriginal).get();
    }

    private static ActivityController<? extends Activity> screen(Class<? extends Activity> type, File file, boolean deleteOriginal) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("file_uri", Uri.fromFile(file).toString()).putExtra("del_orig_audio", deleteOriginal);
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void trimsTheMiddleHalfKeepingTheTags() throws Exception {
        File file = track();
        byte[] original = Files.readAllBytes(file.toPath());
        Activity activity = open(file, true);
        RangeSeekBar bar = (RangeSeekBar) activity.findViewById(R.id.seekBar);
        // Thumb 0 is the range start and thumb 1 the end, so 0.25 and 0.75 of the bar select the
        // middle half of the 5224 ms track.
        MediaScreens.drag(bar, 0, 0.25);
        MediaScreens.drag(bar, 1, 0.75);
        // The trim runs after the click, so the test waits for the activity to finish before it
        // reads the result.
        activity.findViewById(R.id.next).performClick();
        MediaScreens.awaitFinish(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File out = new File(shadowOf(activity).getResultIntent().getStringExtra("get_path"));
        // The trimmed copy is a new file under WellApp/WellAppAudio; it is not written over the
        // source.
        assertNotEquals(file, out);
        assertTrue(out.getParent().endsWith("WellApp/WellAppAudio"));
        byte[] trimmed = Files.readAllBytes(out.toPath());
        // The tag comes back as it was read; 1300..3900 ms are frames 50..148 (1152 samples each).
        byte[] tag = Arrays.copyOf(original, 10 + tagBody().length);
        assertArrayEquals(tag, Arrays.copyOf(trimmed, tag.length));
        // Frames 50..148 inclusive are 99 frames of 417 bytes each, following the tag.
        assertEquals(tag.length + 99 * FRAME, trimmed.length);
        assertEquals(50, trimmed[tag.length + 4]);
        // Frame 148 cast to a signed byte is -108, hence the mask; 50 fits without it.
        assertEquals(148, trimmed[trimmed.length - FRAME + 4] & 0xff);
        // Asked to, the editor deletes the original, but only after it has been read.
        assertFalse(file.exists());
    }

    @Test
    public void wholeRangeHandsBackTheOriginalUntouched() throws Exception {
        File file = track();
        byte[] original = Files.readAllBytes(file.toPath());
        Activity activity = open(file, false);
        // With the whole range selected, the click finishes the screen at once, with no await, and
        // returns the source path itself.
        activity.findViewById(R.id.next).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(file.getPath(), shadowOf(activity).getResultIntent().getStringExtra("get_path"));
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anotherPickedFileKeepsNothingOfTheFirst() throws Exception {
        // The second file's tag holds only a TALB frame (10 + 6 = 16 bytes). Any TIT2 or APIC
        // found in its trimmed copy would therefore have come from the first file.
        byte[] album = frame("TALB", "\0Album".getBytes("ISO-8859-1"));
        File other = track("other.mp3", album);
        // The range start moved on the first file, the second is saved untouched: it comes back as is
        Activity activity = pickOtherAfter(track(), other, 0.25);
        // The title view now shows the newly picked file's name.
        assertEquals("other.mp3", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        activity.findViewById(R.id.next).performClick();
        assertEquals(other.getPath(), shadowOf(activity).getResultIntent().getStringExtra("get_path"));

        // Trimmed, the second file gets its own tag, without the first one's cover
        activity = pickOtherAfter(track(), other, -1);
        MediaScreens.drag((RangeSeekBar) activity.findViewById(R.id.seekBar), 1, 0.75);
        activity.findViewById(R.id.next).performClick();
        MediaScreens.awaitFinish(activity);
        byte[] trimmed = Files.readAllBytes(new File(shadowOf(activity).getResultIntent().getStringExtra("get_path")).toPath());
        // The expected tag is the second file's 10-byte header plus its 16-byte TALB frame.
        byte[] tag = Arrays.copyOf(Files.readAllBytes(other.toPath()), 10 + album.length);
        assertArrayEquals(tag, Arrays.copyOf(trimmed, tag.length));
    }

    /** Opens first, drags the range start to start (if not negative), then picks second through the back button. */
    private Activity pickOtherAfter(File first, File second, double start) {
        Activity activity = open(first, false);
        if (start >= 0) MediaScreens.drag((RangeSeekBar) activity.findViewById(R.id.seekBar), 0, start);
        activity.findViewById(R.id.back).performClick();
        // The back button starts a picker for a result. Answering that intent with the second
        // file's URI plays the user's choice.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(second)));
        return activity;
    }

    @Test
    public void playsAgainAfterTheScreenComesBack() throws Exception {
        File file = track();
        for (Class<? extends Activity> type : Arrays.asList(AudioRedactor.class, AudioPlayer.class)) {
            ActivityController<? extends Activity> screen = screen(type, file, false);
            // The hidden play control starts playback. The pause, stop, restart and resume
            // sequence then takes the screen away and brings it back, and the second click must
            // start playing again.
            View play = screen.get().findViewById(R.id.invisiblePlay);
            play.performClick();
            screen.pause().stop().restart().resume();
            play.performClick();
            // Advancing the main looper 2050 ms, just past two seconds, must leave the
            // elapsed-time label at 0:02. The assert message names the screen type that failed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2050));
            assertEquals(type.getSimpleName(), "0:02", ((TextView) screen.get().findViewById(R.id.current_time)).getText().toString());
        }
    }
}
