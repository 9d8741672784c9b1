/*
 * Fills a music row's TextView with a display name read from the file's metadata on a background
 * thread, caching names in a static map keyed by message local id. onPreExecute shows a cached
 * name and cancels the task, or else puts up the "audio file" placeholder. onPostExecute caches
 * and shows the result only while the view's tag still equals the task's position.
 */
package com.velvitia.wellappmessenger;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SetMusicNameTask extends AsyncTask<String, Void, String> {

    private final WeakReference<TextView> weakReference;
    private final int position;
    private final long messageLocalId;
    /**
     * Only ever added to, so a message whose name is present is not looked up again; names are
     * cached only from onPostExecute while the row still matches.
     */
    private static final Map<Long, String> nameStorage = new HashMap<>();

    public SetMusicNameTask(WeakReference<TextView> weakReference, int position, long messageLocalId) {
        this.weakReference = weakReference;
        this.position = position;
        this.messageLocalId = messageLocalId;
    }

    @Override
    protected void onPreExecute() {
        if (weakReference != null) {
            TextView name = weakReference.get();
            if (name !=null) {
                if (name.getTag() != null) {
                    if ((int) name.getTag() == position) {
                        if (nameStorage.containsKey(messageLocalId)) {
                            String fileName = nameStorage.get(messageLocalId);
                            name.setText(fileName);
                            weakReference.clear();
                            cancel(true);
                        }
                        else {
                            name.setText("audio file");
                        }
                    }
                }
            }

        }
    }

    @Override
    protected void onPostExecute(String fileName) {
        if (weakReference != null) {
            TextView name = weakReference.get();

            if (name != null) {
                if (name.getTag() != null) {
                    if ((int) name.getTag() == position) {
                        nameStorage.put(messageLocalId, fileName);
                        name.setText(fileName);
                    }
                }
            }
            weakReference.clear();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Stays the placeholder when the path is empty, the file is missing or the retriever
        // throws.
        String result = "audio file";
        String file = params[0];
        if (!TextUtils.isEmpty(file)) {
            if (new File(file).exists()) {

                MediaMetadataRetriever mmr;
                try {
                    mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(file);
                    String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    // Example: title "Song", artist "Band" and album "LP" give "Band - Song(LP)".
                    // With no title the name after the last slash is used, so "/music/a.mp3" gives
                    // "a.mp3", and a path with no slash is returned whole.
                    if (title != null) {
                        result = title;
                        if (artist != null) {
                            result = artist + " - " + result;
                        }
                        if (album != null) {
                            result += ("(" + album + ")");
                        }

                    } else {
                        result = file.substring(file.lastIndexOf("/") + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
