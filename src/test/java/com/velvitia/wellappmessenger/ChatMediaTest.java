/*
 * Exercises the chat screen under Robolectric as pictures, voice recordings and music tracks move
 * between the app and the server. Each test opens the chat with Bob through the fixture and
 * answers the chat's started activities by reading the intent it launched and feeding a result
 * back through the shadow activity. Background work is waited on with the fixture's await. Test
 * media is built here: JPEGs from blank bitmaps, and MP3s with ID3 tags whose durations are
 * registered with the shadow media player. Rows are read after laying the list out at 480 by 800.
 */
package com.velvitia.wellappmessenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvitia.wellappmessenger.audioredactor.AudioRedactor;
import com.velvitia.wellappmessenger.audioredactor.RangeSeekBar;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.imageredactor.ImageRedactor;
import com.velvitia.wellappmessenger.imageredactor.ImageViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import static com.velvitia.wellappmessenger.ChatFixture.adapter;
import static com.velvitia.wellappmessenger.ChatFixture.await;
import static com.velvitia.wellappmessenger.ChatFixture.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures, voice and music in the chat, Alice in the app and Bob through the server's API. The
 * gallery, the audio picker and the microphone are played by the test: it hands over the picked
 * file or writes the recording where the recorder was told to.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    private ChatFixture fx;
    private ActivityController<WellChatActivity> controller;
    private WellChatActivity chat;

    @Before
    public void setUp() throws Exception {
        fx = new ChatFixture().online();
        // Any source without its own registration plays for 3000 ms with no preparation delay, so
        // voice rows show 00:03; measure registers exact durations for the MP3 files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = fx.openChat("Bob");
        chat = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Runs the activity down through pause, stop and destroy before the fixture is closed.
        controller.pause().stop().destroy();
        fx.close();
    }

    @Test
    public void pickedPicturesGoThroughTheEditorAndAreSentInItsOrder() throws Exception {
        File picture = jpeg("picked.jpg", 1600, 1200);
        chat.findViewById(R.id.cvim_photo).performClick();
        // Returns the next activity the chat started for a result; its intent is handed back with
        // the result below, which ties the answer to that request.
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent edit = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ImageRedactor.class.getName(), edit.getComponent().getClassName());
        assertEquals(Uri.fromFile(picture).toString(), edit.getStringExtra("file_uri"));
        // The editor is built from the exact intent the chat sent, so it sees the same file_uri
        // extra.
        ImageRedactor editor = Robolectric.buildActivity(ImageRedactor.class, edit).setup().get();
        // The add tile after the first picture picks the second from the gallery
        ((RecyclerView) editor.findViewById(R.id.rv)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent more = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(more, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("small.jpg", 700, 1000))));
        editor.findViewById(R.id.next).performClick();
        // The editor's result lists the paths in the order the pictures were added: the picked one
        // first, then small.jpg.
        ArrayList<String> paths = shadowOf(editor).getResultIntent().getStringArrayListExtra("get_array_path");
        assertEquals(2, paths.size());
        // The first picture still decodes at 1600 pixels wide, as it was picked.
        assertEquals(1600, BitmapFactory.decodeFile(paths.get(0)).getWidth());
        // Handing back the editor's own result intent against the original edit request delivers
        // both paths to the chat.
        shadowOf(chat).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // Waits until both messages are in the list and the last has reached SEND; the loop then
        // checks that list order and stored order both follow the editor's path order.
        await(() -> adapter(chat).getCount() == 2 && last(chat).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.SEND);
        for (int i = 0; i < 2; i++) {
            assertEquals(WellMessage.MESSAGE_TYPE.IMAGE, adapter(chat).getItem(i).getMessageType());
            assertEquals(paths.get(i), adapter(chat).getItem(i).getFilePath());
            assertEquals(paths.get(i), fx.stored().get(i).getFilePath());
        }
        // Bob fetching the file is what moves the message from SEND to DELIVERED.
        fx.bobFetches("image", last(chat).getMessageGlobalId());
        await(() -> last(chat).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.DELIVERED);
    }

    @Test
    public void receivedPictureShowsItsPreviewAndOpensFull() throws Exception {
        // Sends a full image and a separate preview, so the message can show the preview before
        // the full file is downloaded.
        fx.bobSendsFile("image", jpeg("full.jpg", 512, 384), jpeg("preview.jpg", 90, 68));
        await(() -> last(chat) != null);
        WellMessage message = last(chat);
        assertEquals(WellMessage.MESSAGE_TYPE.IMAGE_INCOMING, message.getMessageType());
        assertTrue(new File(message.getImagePreviewPath()).exists());
        // An empty file path shows that only the preview has arrived so far.
        assertTrue(TextUtils.isEmpty(message.getFilePath()));

        await(() -> row(0).findViewById(R.id.cvim_load_file).getVisibility() == View.VISIBLE);
        View row = row(0);
        row.findViewById(R.id.cvim_load_file).performClick();
        // The loader fills in the path on this same message object, so waiting on it shows when
        // the full image has been stored.
        await(() -> !TextUtils.isEmpty(message.getFilePath()));
        // The image opens in the viewer only once a full file path exists, and the viewer receives
        // that path.
        row.findViewById(R.id.cvimi_image).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(message.getFilePath(), viewer.getStringExtra("file_path"));
    }

    @Test
    public void heldMicrophoneRecordsAndSendsVoice() throws Exception {
        // Without both permissions the microphone would not record, and each press below would do
        // nothing.
        shadowOf(fx.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View mic = chat.findViewById(R.id.cvim_mic);
        byte[] voice = new byte[4000];
        new Random(3).nextBytes(voice);

        // Too short, then slid left, then slid left and further left: nothing is kept or sent
        touch(mic, MotionEvent.ACTION_DOWN, 200);
        // Has to run just after the press, while the new recording is the newest file in the
        // folder.
        File shortOne = recording();
        // 500 ms is too short a hold to keep the recording, so the file is gone after release.
        Thread.sleep(500);
        touch(mic, MotionEvent.ACTION_UP, 200);
        assertFalse(shortOne.exists());
        // The first pass moves to x 100 once; the second moves to 100, then to 30; each release
        // happens at the last x.
        for (float[] moves : new float[][]{{100}, {100, 30}}) {
            touch(mic, MotionEvent.ACTION_DOWN, 200);
            File slid = recording();
            for (float x : moves) {
                touch(mic, MotionEvent.ACTION_MOVE, x);
            }
            // Held 1100 ms so that length alone would keep the file; only the slide discards it.
            Thread.sleep(1100);
            touch(mic, MotionEvent.ACTION_UP, moves[moves.length - 1]);
            assertFalse(slid.exists());
        }
        // The gesture cancelled, as when a parent takes the touch: recording mode ends
        touch(mic, MotionEvent.ACTION_DOWN, 200);
        File cancelled = recording();
        Thread.sleep(1100);
        touch(mic, MotionEvent.ACTION_CANCEL, 200);
        assertFalse(cancelled.exists());
        // A hidden timer shows recording mode has ended.
        assertEquals(View.GONE, chat.findViewById(R.id.cvim_timer).getVisibility());
        // No picker was started either, so the cancelled press was not taken as a tap.
        assertNull(shadowOf(chat).getNextStartedActivityForResult());

        touch(mic, MotionEvent.ACTION_DOWN, 200);
        File recorded = recording();
        // Robolectric's recorder writes nothing, so the test fills the file itself, giving the
        // sent message real bytes.
        Files.write(recorded.toPath(), voice);
        Thread.sleep(1100);
        touch(mic, MotionEvent.ACTION_UP, 200);
        await(() -> last(chat) != null && last(chat).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.SEND);
        // One stored message proves that none of the discarded attempts above was saved.
        assertEquals(1, fx.stored().size());
        assertEquals(WellMessage.MESSAGE_TYPE.AUDIO, last(chat).getMessageType());
        assertEquals(recorded.getPath(), last(chat).getFilePath());
        TextView duration = (TextView) row(0).findViewById(R.id.cvam_duration);
        // Shows 00:03 because the recording has no duration of its own, so the setUp provider
        // supplies 3000 ms.
        await(() -> "00:03".equals(duration.getText().toString()));
        fx.bobFetches("audio", last(chat).getMessageGlobalId());
        await(() -> last(chat).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.DELIVERED);
    }

    @Test
    public void receivedVoicePlaysAndStops() throws Exception {
        File voice = new File(fx.app.getCacheDir(), "voice.m4a");
        byte[] bytes = new byte[3000];
        new Random(4).nextBytes(bytes);
        Files.write(voice.toPath(), bytes);
        // A null preview, because audio is sent without one.
        fx.bobSendsFile("audio", voice, null);
        await(() -> last(chat) != null);
        assertEquals(WellMessage.MESSAGE_TYPE.AUDIO_INCOMING, last(chat).getMessageType());
        // The received file holds exactly the bytes Bob sent.
        assertArrayEquals(bytes, Files.readAllBytes(new File(last(chat).getFilePath()).toPath()));

        View row = row(0);
        await(() -> "00:03".equals(((TextView) row.findViewById(R.id.cvam_duration)).getText().toString()));
        ImageView control = (ImageView) row.findViewById(R.id.cvam_play_audio);
        // The first tap starts playback and the icon becomes pause; the second stops it and the
        // play icon returns.
        tap(row);
        assertEquals(R.drawable.ic_av_pause_circle_fill, shadowOf(control.getDrawable()).getCreatedFromResId());
        tap(row);
        assertEquals(R.drawable.ic_play_audio, shadowOf(control.getDrawable()).getCreatedFromResId());
    }

    /**
     * Play state follows the message and not the view it is bound to, so a reused view shows
     * whichever row it now holds.
     */
    @Test
    public void voiceRowsInReusedViewsStopAndSwitchAsTapped() throws Exception {
        for (int i = 0; i < 2; i++) {
            File voice = new File(fx.app.getCacheDir(), "voice" + i + ".m4a");
            byte[] bytes = new byte[3000];
            new Random(i).nextBytes(bytes);
            Files.write(voice.toPath(), bytes);
            fx.bobSendsFile("audio", voice, null);
        }
        await(() -> adapter(chat).getCount() == 2);
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_activity);
        // Each view is bound directly through the adapter, so the test chooses which view holds
        // which row.
        View first = adapter(chat).getView(0, null, list);
        View second = adapter(chat).getView(1, null, list);
        // A click passes view, position and id; here the view is first and the position is 0.
        list.performItemClick(first, 0, 0);
        assertEquals(R.drawable.ic_av_pause_circle_fill, playIcon(first));

        // Scrolling rebinds the views: the playing row 0 now shows in the second one
        adapter(chat).getView(1, first, list);
        adapter(chat).getView(0, second, list);
        // Row 0 still plays, so its new view, second, shows the pause icon.
        assertEquals(R.drawable.ic_av_pause_circle_fill, playIcon(second));
        // A tap on row 1 stops row 0 and starts row 1, so the views swap icons.
        list.performItemClick(first, 1, 1);
        assertEquals(R.drawable.ic_av_pause_circle_fill, playIcon(first));
        assertEquals(R.drawable.ic_play_audio, playIcon(second));

        // Row 1 plays out of sight: a tap on row 0 in the first view plays row 0
        adapter(chat).getView(0, first, list);
        list.performItemClick(first, 0, 0);
        assertEquals(R.drawable.ic_av_pause_circle_fill, playIcon(first));
        // Row 0 back in the second view: a tap there stops it
        adapter(chat).getView(1, first, list);
        adapter(chat).getView(0, second, list);
        // Tapping the playing row 0 in its new view stops it; row 1 stopped when row 0 began, so
        // both views show play.
        list.performItemClick(second, 0, 0);
        assertEquals(R.drawable.ic_play_audio, playIcon(second));
        assertEquals(R.drawable.ic_play_audio, playIcon(first));
    }

    /**
     * A full-image load that finishes after its view has been rebound must update its own message,
     * not the one the view now shows.
     */
    @Test
    public void pictureViewReusedWhileItsFullImageLoadsLeavesTheNextMessageAlone() throws Exception {
        fx.bobSendsFile("image", jpeg("one.jpg", 512, 384), jpeg("one-preview.jpg", 90, 68));
        fx.bobSendsFile("image", jpeg("two.jpg", 384, 512), jpeg("two-preview.jpg", 68, 90));
        await(() -> adapter(chat).getCount() == 2);
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_activity);
        View view = adapter(chat).getView(0, null, list);
        await(() -> view.findViewById(R.id.cvim_load_file).getVisibility() == View.VISIBLE);

        view.findViewById(R.id.cvim_load_file).performClick();
        // Scrolled on before the first picture's full image has come
        adapter(chat).getView(1, view, list);
        // Reads the image-loading pool by name, so the test can wait until it has no active tasks
        // and an empty queue.
        ThreadPoolExecutor loads = ChatFixture.pool("loadChatImageThreadPoolExecutor");
        await(() -> !TextUtils.isEmpty(fx.stored().get(0).getFilePath()) && loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
        // Runs what the load posted to the main thread, so any write it makes to the rebound view
        // has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The second message still has no file path, so the finished load did not touch it.
        assertTrue(TextUtils.isEmpty(adapter(chat).getItem(1).getFilePath()));
    }

    @Test
    public void tappedMicrophonePicksMusicThatShowsAndPlays() throws Exception {
        shadowOf(fx.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioRedactor redactor = pickMusic(track());
        Intent trim = redactor.getIntent();
        RangeSeekBar bar = (RangeSeekBar) redactor.findViewById(R.id.seekBar);
        // Thumbs 0 and 1 are dragged to a quarter and three quarters of the bar, which keeps the
        // middle 200 of 400 frames.
        MediaScreens.drag(bar, 0, 0.25);
        MediaScreens.drag(bar, 1, 0.75);
        redactor.findViewById(R.id.next).performClick();
        MediaScreens.awaitFinish(redactor);
        File trimmed = new File(shadowOf(redactor).getResultIntent().getStringExtra("get_path"));
        // Registers the trimmed file's own duration; otherwise it would get the 3000 ms that setUp
        // gives every source.
        measure(trimmed);
        // What the system's retriever reads from the tag the trim keeps
        ShadowMediaMetadataRetriever.addMetadata(trimmed.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(trimmed.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Returned against the trimmer's starting intent, so the chat takes the result as the
        // answer to that request.
        shadowOf(chat).receiveResult(trim, Activity.RESULT_OK, shadowOf(redactor).getResultIntent());

        await(() -> last(chat) != null);
        assertEquals(WellMessage.MESSAGE_TYPE.MUSIC, last(chat).getMessageType());
        assertEquals(trimmed.getPath(), last(chat).getFilePath());
        View row = row(0);
        await(() -> "Artist - Song".equals(((TextView) row.findViewById(R.id.mus_name)).getText().toString()));
        // 200 of the 400 frames of 26 ms; the whole track would show 00:11
        await(() -> "00:06".equals(((TextView) row.findViewById(R.id.mus_duration)).getText().toString()));
        // The album art becomes a bitmap only once the cover has been read from the tag.
        await(() -> ((ImageView) row.findViewById(R.id.music_album)).getDrawable() instanceof BitmapDrawable);
        ImageView control = (ImageView) row.findViewById(R.id.mus_play_audio);
        tap(row);
        assertEquals(R.drawable.ic_av_pause_circle_fill, shadowOf(control.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pickedVersion4TrackShowsItsCoverInTheTrimmerAndTheChat() throws Exception {
        shadowOf(fx.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Frame sizes seven bits to a byte (a private frame of 200 bytes first), a described cover,
        // and a tag size whose low byte is 0x0c
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Tag version 4 writes frame sizes synchsafe: 200 becomes 0, 0, 1, 0x48, whereas a plain
        // integer would be 0, 0, 0, 0xc8.
        frames.write(frame4("PRIV", new byte[200]));
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        // APIC body: text encoding 0, MIME type, picture type 3 (front cover) and the description
        // front, each string ending in a zero byte, then the PNG bytes.
        cover.write("\0image/png\0\3front\0".getBytes("ISO-8859-1"));
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover);
        frames.write(frame4("APIC", cover.toByteArray()));
        // Zero padding brings the size to 12 more than a multiple of 128; for a 300-byte tag (12 −
        // 300) & 0x7f gives 96, and 396 is 3 × 128 + 12.
        frames.write(new byte[(0x0c - frames.size()) & 0x7f]);
        File track = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "v4.mp3");
        track.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(track)) {
            // Header: ID3, version 4, revision 0, no flags, then the size seven bits to a byte in
            // the last two bytes, which fits only tags under 16384 bytes.
            out.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (frames.size() >> 7), (byte) (frames.size() & 0x7f)});
            frames.writeTo(out);
            // Each frame is a 4-byte header and 413 zero bytes, 417 in all, matching the frame
            // size measure divides by.
            for (int i = 0; i < 400; i++) {
                out.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
                out.write(new byte[413]);
            }
        }
        measure(track);

        AudioRedactor redactor = pickMusic(track);
        // The trimmer shows the cover from the version 4 tag as a bitmap.
        assertTrue(((ImageView) redactor.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        // The whole range sends the track as it is
        redactor.findViewById(R.id.next).performClick();
        shadowOf(chat).receiveResult(redactor.getIntent(), Activity.RESULT_OK, shadowOf(redactor).getResultIntent());
        await(() -> last(chat) != null);
        // The chat receives the picked file's own path, with no trimmed copy.
        assertEquals(track.getPath(), last(chat).getFilePath());
        View row = row(0);
        await(() -> ((ImageView) row.findViewById(R.id.music_album)).getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Builds one ID3 version 4 frame: the four-character ID, a synchsafe size (correct only for
     * bodies under 16384 bytes), two zero flag bytes, then the body.
     */
    private static byte[] frame4(String id, byte[] body) throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(id.getBytes("ISO-8859-1"));
        f.write(new byte[]{0, 0, (byte) (body.length >> 7), (byte) (body.length & 0x7f), 0, 0});
        f.write(body);
        return f.toByteArray();
    }

    /** A tap on the microphone opens the audio picker; the picked track opens in the trimmer. */
    private AudioRedactor pickMusic(File track) throws Exception {
        // Loaded ahead, so that the recorder's first start can't make the tap a long press
        new MediaRecorder().release();
        View mic = chat.findViewById(R.id.cvim_mic);
        touch(mic, MotionEvent.ACTION_DOWN, 200);
        touch(mic, MotionEvent.ACTION_UP, 200);
        // Passes a condition that is already true, so the call does no more than await's own work
        // before its first check.
        ChatFixture.await(() -> true);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Only one activity may start, so the tap did not also open something else.
        assertNull(shadowOf(chat).getNextStartedActivityForResult());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(track)));

        Intent trim = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(AudioRedactor.class.getName(), trim.getComponent().getClassName());
        return Robolectric.buildActivity(AudioRedactor.class, trim).setup().get();
    }

    /** An MP3 of 400 frames (MPEG 1 layer III, 128 kbit/s, 44100 Hz) with a cover in its ID3 tag, shorter than a frame. */
    private static File track() throws Exception {
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        // Same APIC layout as in the version 4 test, but with an empty description.
        cover.write("\0image/png\0\3\0".getBytes("ISO-8859-1"));
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        File track = new File(dir, "track.mp3");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(track))) {
            // Version 3 header; the tag size counts the 10-byte APIC frame header as well as the
            // cover.
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) ((10 + cover.size()) >> 7), (byte) ((10 + cover.size()) & 0x7f)});
            out.writeBytes("APIC");
            // Version 3 frame sizes are plain 4-byte integers, which DataOutputStream writes
            // big-endian, followed by two zero flag bytes.
            out.writeInt(cover.size());
            out.writeShort(0);
            cover.writeTo(out);
            for (int i = 0; i < 400; i++) {
                // FF FB 90 00 is an MPEG 1 Layer III header without CRC, at 128 kbit/s and 44100
                // Hz with no padding, giving 417-byte frames.
                out.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
                out.write(new byte[413]);
            }
        }
        measure(track);
        return track;
    }

    /** The duration the system's player finds in such an MP3: 1152 samples a frame of 417 bytes. */
    private static void measure(File mp3) {
        // Whole frames are counted first by long division, so a tag shorter than 417 bytes adds
        // nothing; 400 frames give 460800000 / 44100 = 10448 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) (mp3.length() / 417 * 1152_000L / 44100), 0));
    }

    /**
     * Returns the resource ID the play control's drawable was created from, so the icon can be
     * compared with the resource constants.
     */
    private static int playIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.cvam_play_audio)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Writes a blank bitmap of the given size as JPEG at quality 90 into the app's cache, so
     * decoding it gives back those dimensions.
     */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = new File(fx.app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The file the recorder writes to: the newest in the app's audio folder. */
    private static File recording() {
        File newest = null;
        // listFiles returns null if the folder does not exist, so this needs a press to have
        // created a recording first.
        for (File f : Environment.getExternalStoragePublicDirectory("WellApp/WellAppAudio").listFiles()) {
            // With >=, a tie in modification time goes to whichever file is listed later.
            if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
        }
        return newest;
    }

    private static void touch(View view, int action, float x) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at height 10 and the given x, so a gesture's
        // length comes only from the test's sleeps between events.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger on the row, as the list gets it. */
    private void tap(View row) {
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_activity);
        // Both coordinates are in list space: x 240 is the middle of the 480-pixel width that row
        // lays out, and y is the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event goes to the list rather than the row, so the list's own click handling
            // decides which item was tapped.
            MotionEvent event = MotionEvent.obtain(now, now, action, 240, y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        // The list clicks once the pressed state has shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    private View row(int position) {
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_activity);
        // Measures and lays out the list at exactly 480 by 800, so that children exist and their
        // positions are known before one is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // List children are counted from the first visible position, so an offset row is found by
        // subtracting it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
