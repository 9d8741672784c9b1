/*
 * Fills a TextView with the "mm:ss" length of an audio file, read in the background with
 * MediaPlayer. It caches the text per message local id in a static map, so later tasks for the
 * same message skip the work. The view's tag must equal the position given at construction. If the
 * view now carries another position, it is left alone, which keeps recycled list rows from showing
 * another message's length.
 */
package com.velvitia.wellappmessenger;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SetAudioDurationTask extends AsyncTask<String, Void, String> {
    private final WeakReference<TextView> weakReference;
    private final int position;
    /**
     * Shared by all instances and read and written only in onPreExecute and onPostExecute, which
     * AsyncTask runs on the main thread. Entries are never removed.
     */
    private static final Map<Long, String> durationStorage = new HashMap<>();
    private final long messageLocalId;
    public SetAudioDurationTask(WeakReference<TextView> weakReference, int position, long messageLocalId) {
        this.weakReference = weakReference;
        this.position = position;
        this.messageLocalId = messageLocalId;
    }

    @Override
    protected void onPreExecute() {
        if (weakReference != null) {
            TextView textView = weakReference.get();
            if (textView != null) {
                // The tag is cast to int, so it must hold an Integer when set.
                if (textView.getTag() != null && (int) textView.getTag() == position) {
                    if (durationStorage.containsKey(messageLocalId)) {
                        textView.setText(durationStorage.get(messageLocalId));
                        // On a cache hit, the task is cancelled before it starts, so onPostExecute
                        // is not called.
                        weakReference.clear();
                        cancel(true);
                    } else {
                        textView.setText("00:00");
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(final String s) {
        if (weakReference != null) {
            TextView textView = weakReference.get();
            if (textView != null) {
                if (textView.getTag() != null && (int) textView.getTag() == position) {
                    // The result is cached only when the view still matches the position;
                    // otherwise it is dropped.
                    durationStorage.put(messageLocalId, s);
                    textView.setText(s);
                }
            }
            weakReference.clear();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String filePath = params[0];
        // Returned unchanged if the path is empty, the file is missing or MediaPlayer throws.
        String result = "00:00";

        if (!TextUtils.isEmpty(filePath) && (new File(filePath)).exists()) {
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();

                // For example, 61500 ms gives ceil(61.5) = 62 seconds, so minutes is 1 and secs is
                // 2, shown as "01:02". The % 3600 drops whole hours from the minutes.
                int totalSeconds = (int) Math.ceil(mediaPlayer.getDuration() / 1000.0);
                int minutes = (totalSeconds % 3600) / 60;
                int secs = totalSeconds % 60;
                // A zero seconds part becomes 1, so 120 s shows "02:01" and a zero-length duration
                // shows "00:01".
                if (secs == 0) {
                    secs = 1;
                }
                result = String.format("%02d:%02d", minutes, secs);
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
