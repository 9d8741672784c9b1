/*
 * Cuts a video file to a time range on a background thread and hands the result back to the
 * VideoRedactor screen. doShorten turns the millisecond bounds into seconds, stores them and the
 * context in fields, and starts a SaveVideo task that reads those fields from its worker thread.
 * doInBackground parses the file with mp4parser, replaces each track by a cropped copy chosen by
 * walking its sample durations, and writes a new container to a fresh temp file. onPostExecute
 * then runs on the UI thread, deletes the original on success and closes the activity with the
 * output path as its result.
 */
package com.velvitia.wellappmessenger.videoredactor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.velvitia.wellappmessenger.classes.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TrimVideo {

    /**
     * Must be a VideoRedactor, since onPostExecute casts it to one.
     */
    Context context;
    String result;
    /**
     * Trim bounds in seconds, compared with each track's running sample times.
     */
    double startTime, endTime;

    public String doShorten(final int start_trim, final int end_trim,
                            String path, Context context) {

        this.context = context;
        // Example: a start_trim of 1500 becomes 1.5 seconds.
        startTime = start_trim / 1000.0;
        endTime = end_trim / 1000.0;

        // Returns at once; the trimmed path reaches the caller only through the activity result
        // set in onPostExecute.
        new SaveVideo().execute(path);
        return result;
    }

    class SaveVideo extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String file_path = "";
            try {
                String path = params[0];
                Movie movie = MovieCreator.build(path);

                List<Track> tracks = movie.getTracks();

                movie.setTracks(new LinkedList<Track>());
                // remove all tracks; we will create new ones

                for (Track track : tracks) {
                    long currentSample = 0;
                    double currentTime = 0;
                    long startSample = -1;
                    long endSample = -1;

                    for (int i = 0; i < track.getSampleDurations().length; i++) {
                        long delta = track.getSampleDurations()[i];

                        // Keeps the index of the last sample starting at or before startTime, so
                        // the cut begins on that sample. Example with a timescale of 1000, each
                        // sample 500 long and startTime 1.2: samples start at 0, 0.5, 1.0 and 1.5
                        // seconds, so startSample ends as 2.
                        if (currentTime <= startTime) {
                            startSample = currentSample;
                        }

                        // Same walk for endTime: with endTime 2.0 in that example endSample ends
                        // as 4, and a track with no samples keeps both at -1.
                        if (currentTime <= endTime) {
                            endSample = currentSample;
                        }

                        currentTime += (double) delta
                                / (double) track.getTrackMetaData().getTimescale();

                        currentSample++;
                    }

                    // Each track is cropped on its own sample grid, so audio and video bounds can
                    // differ slightly.
                    movie.addTrack(new CroppedTrack(track, startSample, endSample));
                }

                Container out = new DefaultMp4Builder().build(movie);
                FileOutputStream fos = null;
                File outputFile = null;

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String filename = "Video_" + timeStamp + "_";
                String fileExt = "";
                // The extension is .3gp only when the text after the last dot is exactly 3gp; any
                // other text gives .mp4.
                String[] array = path.split("\\.");
                if (array.length > 0) {
                    if (array[array.length - 1].equals("3gp")) {
                        fileExt = ".3gp";
                    } else {
                        fileExt = ".mp4";
                    }
                }

                outputFile = Helpers.FileHelper.createTempFile("WellApp/WellAppVideo", filename, fileExt);

                if (outputFile != null) {
                    fos = new FileOutputStream(outputFile);

                    FileChannel fc = fos.getChannel();
                    out.writeContainer(fc);

                    fc.close();
                    fos.close();

                    // Only a fully written copy is handed back.
                    file_path = outputFile.getPath();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file_path;
        }

        @Override
        protected void onPostExecute(String path) {
            // Passing data back to previous
            Intent result = new Intent();

            result.putExtra(Variables.GET_PATH, path);
            // The original is deleted only when a path came back, meaning the write finished; an
            // empty path cancels the result instead.
            if (!path.isEmpty()) ((VideoRedactor) context).deleteOriginal();

            ((VideoRedactor) context).setResult(path.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            ((VideoRedactor) context).finish();
        }
    }
}
