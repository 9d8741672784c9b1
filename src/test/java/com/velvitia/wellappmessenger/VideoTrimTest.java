/*
 * Drives the video trimmer and viewer screens under Robolectric against a generated clip.
 * tenSeconds writes an mp4 of 80 frames, each storing its own index. pick maps a content Uri to
 * that file through the Media provider and gives the player shadow its duration, and open starts a
 * screen with the Uri and the delete flag, then fires its surface callbacks. range drags the seek
 * bar thumbs, and trimmed presses next, waits for the background save and returns the result path;
 * track reads that file back so the tests can check duration, frame count and first frame. Other
 * tests pause, stop and destroy screens through the stored controller and check player states,
 * broadcasts and toasts.
 */
package com.velvitia.wellappmessenger;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.velvitia.wellappmessenger.audioredactor.RangeSeekBar;
import com.velvitia.wellappmessenger.videoredactor.VideoRedactor;
import com.velvitia.wellappmessenger.videoredactor.VideoViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video trimmer and viewer, started with the extras they read. The picker's answer is a media
 * store Uri, answered by a small provider; the test video is ten seconds of 8 frames a second,
 * each frame holding its own number.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimTest {

    /** The media store's answer to the screens' query: the file path of a picked video. */
    public static class Media extends ContentProvider {
        /**
         * Static and never cleared, so entries from earlier tests stay; each pick adds a new Uri,
         * so old entries are not reached again.
         */
        static final Map<Uri, String> paths = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order and always returns one row with a DATA column; a
         * Uri never picked yields a row holding null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{paths.get(uri)});
            return cursor;
        }
        /**
         * Every Uri reports the mp4 type.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        /**
         * The screens only read, so the write operations do nothing here.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A video track of numbered frames of 125 ms. */
    static class Frames extends AbstractTrack {
        /**
         * Timescale 1000 makes durations milliseconds: 80 frames of 125 ms give 10000 ms, 8 frames
         * a second.
         */
        final TrackMetaData meta = new TrackMetaData();
        final SampleDescriptionBox stsd = new SampleDescriptionBox();
        final long[] durations;
        final List<Sample> samples = new ArrayList<>();

        Frames(int count) {
            super("frames");
            meta.setTimescale(1000);
            meta.setWidth(64);
            meta.setHeight(48);
            // An avc1 sample entry sized 64 by 48, matching the track metadata.
            VisualSampleEntry avc1 = new VisualSampleEntry("avc1");
            avc1.setWidth(64);
            avc1.setHeight(48);
            stsd.addBox(avc1);
            durations = new long[count];
            Arrays.fill(durations, 125);
            // Each sample's first byte is its index, which lets a test name the first frame kept
            // after a trim; the byte cast stays exact below 128 frames.
            for (int i = 0; i < count; i++) samples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{(byte) i, 1, 2, 3})));
        }

        @Override public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }
        @Override public long[] getSampleDurations() { return durations; }
        @Override public TrackMetaData getTrackMetaData() { return meta; }
        @Override public String getHandler() { return "vide"; }
        @Override public List<Sample> getSamples() { return samples; }
        @Override public void close() { }
    }

    /**
     * Gives each pick a new Uri: first .../media/1, then .../media/2, even for the same file.
     */
    private int picks;
    /**
     * The last opened screen's controller, used by tests that pause, stop, restart or destroy it.
     */
    private ActivityController<? extends Activity> lifecycle;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** The Uri a picker gives for the file, with the media facts the player shadow asks for. */
    private String pick(File file, int duration) {
        Uri uri = Uri.parse("content://media/external/video/media/" + (++picks));
        Media.paths.put(uri, file.getPath());
        // The player shadow only knows media it has been told about; this gives the path its
        // duration in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return uri.toString();
    }

    /**
     * Builds the clip in memory with mp4parser and writes it as clip.mp4 in the public Movies
     * directory, overwriting it on every call.
     */
    private File tenSeconds() throws Exception {
        Movie movie = new Movie();
        movie.addTrack(new Frames(80));
        Container mp4 = new DefaultMp4Builder().build(movie);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Creates the Movies directory if it is not there yet, so the file can be opened for
        // writing.
        dir.mkdirs();
        File file = new File(dir, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            mp4.writeContainer(out.getChannel());
        }
        return file;
    }

    /** Starts a screen and hands it its surface, as the window would. */
    private <T extends Activity> T open(Class<T> screen, String uri, int surface, boolean deleteOriginal) {
        // The screens read the Uri from "file_uri" and the delete flag from "del_orig_video".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("file_uri", uri)
                .putExtra("del_orig_video", deleteOriginal);
        // setup takes the activity through create, start and resume before any surface exists.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        lifecycle = controller;
        T activity = controller.get();
        surface(activity, surface, true);
        return activity;
    }

    /** Hands the screen a new surface, or takes its surface away, as the window would. */
    private static void surface(Activity activity, int surface, boolean created) {
        // Calls every callback registered on the shadow's fake holder with the view's holder, then
        // idles the main looper so the work they post runs before the test goes on.
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(surface)).getHolder();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) activity.findViewById(surface)).getFakeSurfaceHolder().getCallbacks())
            if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With a 10000 ms clip, the left thumb moves from 0 to from and the right one from 1 to to;
     * 0.2 and 0.6 select 2000 to 6000 ms.
     */
    private VideoRedactor range(File video, double from, double to, boolean deleteOriginal) {
        VideoRedactor redactor = open(VideoRedactor.class, pick(video, 10000), R.id.textureView, deleteOriginal);
        RangeSeekBar bar = (RangeSeekBar) redactor.findViewById(R.id.seekBar);
        MediaScreens.drag(bar, 0, from);
        MediaScreens.drag(bar, 1, to);
        return redactor;
    }

    private File trim(File video, double from, double to, boolean deleteOriginal) throws Exception {
        return trimmed(range(video, from, to, deleteOriginal));
    }

    /**
     * Waits for the background save, because the result is read only after the screen finishes;
     * RESULT_OK is required and "get_path" holds the output path.
     */
    private File trimmed(VideoRedactor redactor) throws Exception {
        redactor.findViewById(R.id.next).performClick();
        MediaScreens.awaitFinish(redactor);
        assertEquals(Activity.RESULT_OK, shadowOf(redactor).getResultCode());
        return new File(shadowOf(redactor).getResultIntent().getStringExtra("get_path"));
    }

    /**
     * The first track of the written file, read back from disk.
     */
    private static Track track(File mp4) throws Exception {
        return MovieCreator.build(mp4.getPath()).getTracks().get(0);
    }

    @Test
    public void trimsARangeThenTheViewerPlaysAndDeletesIt() throws Exception {
        File video = tenSeconds();
        File out = trim(video, 0.2, 0.6, false);

        assertTrue(out.getPath().endsWith(".mp4") && out.getParent().endsWith("WellApp/WellAppVideo"));
        // 0.6 minus 0.2 of 10000 ms leaves 4000 ms.
        assertEquals(4000, track(out).getDuration());
        // The original stays, as the delete flag is false.
        assertTrue(video.exists());

        // The trimmer's answer is a path; the viewer gets it as a file Uri
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The output path was given to the player shadow just above, at 4000 ms, before the viewer
        // opens it.
        VideoViewer viewer = open(VideoViewer.class, Uri.fromFile(out).toString(), R.id.textureViewer, false);
        viewer.findViewById(R.id.invisiblePlay).performClick();
        // 2500 ms of playback shows as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", ((TextView) viewer.findViewById(R.id.current_time)).getText().toString());
        // Delete removes the trimmed file and closes the viewer.
        viewer.findViewById(R.id.delete).performClick();
        assertFalse(out.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void untouchedRangeKeepsTheFileAndTrimPointsKeepTheirTenths() throws Exception {
        File video = tenSeconds();
        VideoRedactor redactor = open(VideoRedactor.class, pick(video, 10000), R.id.textureView, true);
        redactor.findViewById(R.id.next).performClick();
        // With both thumbs unmoved, next answers with the original path, neither cutting nor
        // deleting it though the flag is set.
        assertEquals(video.getPath(), shadowOf(redactor).getResultIntent().getStringExtra("get_path"));

        // 2.5 s to 6.5 s are frames 20 to 51, not the whole seconds 2 to 6; the original, to be
        // deleted, goes only after it has been cut.
        Track track = track(trim(video, 0.25, 0.65, true));
        // 2500 / 125 = 20 and 6500 / 125 = 52, so frames 20 to 51 are kept: 32 samples.
        assertEquals(32, track.getSamples().size());
        assertEquals(20, track.getSamples().get(0).asByteBuffer().get(0));
        assertFalse(video.exists());
    }

    @Test
    public void trimmerPlaysAfterAPauseKeepsItsRangeInTheBackgroundAndReleasesItsPlayers() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created from here on is collected, so each one's state can be checked at
        // the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        VideoRedactor redactor = range(tenSeconds(), 0.2, 0.6, false);
        View video = redactor.findViewById(R.id.textureView);
        video.performClick();
        // A pause and resume between two taps; the second tap must leave the first player playing.
        lifecycle.pause().resume();
        video.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Going to the background: pause and stop, surface destroyed, then restart, resume and a
        // new surface.
        lifecycle.pause().stop();
        surface(redactor, R.id.textureView, false);
        lifecycle.restart().resume();
        surface(redactor, R.id.textureView, true);
        // The 2000 to 6000 ms range chosen before the background survives it, giving a 4000 ms
        // trim.
        assertEquals(4000, track(trimmed(redactor)).getDuration());
        lifecycle.destroy();
        // After destroy, every collected player is in END.
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void trimOfAVideoGoneFromStorageIsCancelled() throws Exception {
        File video = tenSeconds();
        VideoRedactor redactor = range(video, 0.2, 0.6, true);
        // The file goes after the range is chosen and before next, so the save finds no source.
        video.delete();
        redactor.findViewById(R.id.next).performClick();
        MediaScreens.awaitFinish(redactor);
        // The screen still finishes, but with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(redactor).getResultCode());
    }

    /**
     * Runs with the "land" qualifier, so landscape resources are chosen where they exist.
     */
    @Test
    @Config(qualifiers = "land")
    public void viewerInLandscapePlaysAfterAPauseAndLetsGoOfItsPlayers() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File video = tenSeconds();
        VideoViewer viewer = open(VideoViewer.class, pick(video, 10000), R.id.textureViewer, false);
        View play = viewer.findViewById(R.id.invisiblePlay);
        play.performClick();
        // 1500 ms of playback before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // A dialog over the screen pauses it and leaves its surface.
        lifecycle.pause().resume();
        play.performClick();
        // After the second tap, the most recently created player must be playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        surface(viewer, R.id.textureViewer, true);
        // Once a new surface arrives, the first player is in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Deleting it scans the file, and the closed screen's time stands still.
        viewer.findViewById(R.id.delete).performClick();
        // The first broadcast sent carries the deleted file's Uri.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Uri.fromFile(video), scan.getData());
        lifecycle.pause().stop().destroy();
        // Closing the screen leaves every collected player in END.
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
        TextView time = (TextView) viewer.findViewById(R.id.current_time);
        String shown = time.getText().toString();
        // Three more seconds on the looper must not move the destroyed viewer's time label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void viewerTellsWhenTheFileCannotBeOpened() throws Exception {
        File video = tenSeconds();
        String uri = pick(video, 10000);
        // The shadow throws this IOException when the path is set as a data source, so opening the
        // video fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video.getPath()), new IOException("unreadable"));
        VideoViewer viewer = open(VideoViewer.class, uri, R.id.textureViewer, false);
        // The failure happens while the screen starts, and its message appears as a toast.
        assertEquals("Failed to open video.", ShadowToast.getTextOfLatestToast());
        // A tap on play then finds no player to start.
        viewer.findViewById(R.id.invisiblePlay).performClick();
    }
}
