/*
 * Plays one audio file picked from a content URI. The URI is resolved to a file path through
 * MediaStore, loadMediaPlayer prepares a MediaPlayer for that path and shows embedded art and
 * tags, and the invisiblePlay view toggles between playing and paused. While playing, two Handler
 * loops repost themselves, one moving the seek bar every 100 ms and one updating elapsed time
 * every second, and both stop once state is no longer PLAYING. The seek bar works in thousandths
 * of duration, which onPrepared sets. Back and the back view open the system audio picker, and
 * cancelling that picker finishes the activity.
 */
package com.velvitia.wellappmessenger.audioredactor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioPlayer extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Values of state; only PLAYING lets the tracker loops repost.
     */
    private static final int PLAYING = 1;
    private static final int PAUSED = 0;

    private MediaPlayer mediaPlayer;
    private SeekBar mSeekBar;
    private ImageView image;
    private ImageView back;
    private ImageView mPlay;
    private ImageView invisiblePlay;
    private TextView title;
    private TextView current_time;
    private TextView total_time;
    private TextView next;

    private int state;
    /**
     * Last seek bar progress the listener saw, in thousandths, restored in onResume.
     */
    private int position;
    /**
     * Track length in milliseconds, set in onPrepared; the seek bar conversions divide by it.
     */
    private int duration;
    private String selectedPath;
    private Uri uri;

    /**
     * True when the file has embedded art; the play icon is then hidden while playing instead of
     * swapped.
     */
    private boolean isAlbumImage;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
    /**
     * Created with the activity on the main thread and runs both tracker loops.
     */
    private final Handler handler = new Handler();

    /**
     * Request code for the audio picker, matched in onActivityResult.
     */
    int GALLERY_AUDIO = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);

        image = (ImageView) findViewById(R.id.image);
        invisiblePlay = (ImageView) findViewById(R.id.invisiblePlay);
        mPlay = (ImageView) findViewById(R.id.play);
        current_time = (TextView) findViewById(R.id.current_time);
        total_time = (TextView) findViewById(R.id.total_time);
        title = (TextView) findViewById(R.id.title);
        mSeekBar = (SeekBar) findViewById(R.id.mSeekBar);
        next = (TextView) findViewById(R.id.next);
        back = (ImageView) findViewById(R.id.back);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // When file_uri is absent or resolves to no path, mediaPlayer stays null and taps on
        // invisiblePlay do nothing until a file is picked.
        if (extras != null) {
            if (extras.getString("file_uri") != null) {
                uri = Uri.parse(extras.getString("file_uri"));
                selectedPath = getAudioPath(uri);
                if (selectedPath != null) {
                    loadMediaPlayer();
                }
            }
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PAUSED makes both tracker loops stop at their next tick. Opening the picker
                // pauses this activity, and onPause pauses the player.
                state = PAUSED;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setType("audio/*");
                startActivityForResult(intent, GALLERY_AUDIO);

            }
        });

        invisiblePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    switch (state) {
                        case PAUSED: {
                            playVideo();
                            break;
                        }
                        case PLAYING: {
                            pauseVideo();
                            break;
                        }
                    }
                }
            }
        });

        setOnSeekBarChangeListener();
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public void pauseVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            state = PAUSED;

            if (isAlbumImage) {
                mPlay.setVisibility(View.VISIBLE);
            } else {
                mPlay.setImageResource(R.drawable.play_arrow_round);
            }
        }
    }

    /**
     * Starts playback and starts both tracker loops again; if start throws, the player is stopped.
     */
    private void playVideo() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                state = PLAYING;

                if (isAlbumImage) {
                    mPlay.setVisibility(View.GONE);
                } else {
                    mPlay.setImageResource(R.drawable.stop_arrow_round);
                }

                setSeekBarTracker();
                setTimeTracker();
            }
        } catch (Exception e) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        }
    }

    /**
     * Shows elapsed time and reposts itself every second while the position is below duration and
     * state is PLAYING.
     */
    private void setTimeTracker() {
        if (mediaPlayer != null) {
            String text = getTime();
            current_time.setText(text);
            if (mediaPlayer.getCurrentPosition() < duration) {
                Runnable notification = new Runnable() {
                    public void run() {
                        if (state == PLAYING) {
                            setTimeTracker();
                        }
                    }
                };
                handler.postDelayed(notification, 1000);
            }
        }
    }

    private void setSeekBarTracker() {
        if (mediaPlayer != null) {
            int position = mediaPlayer.getCurrentPosition();
            if (mSeekBar.getProgress() != duration) {
                // Maps milliseconds onto the 0 to 1000 scale: 45000 ms into a 180000 ms track
                // gives 250.
                long pos = (1000 * (long) position) / duration;
                mSeekBar.setProgress((int) pos);
                if (mediaPlayer.getCurrentPosition() < duration) {
                    Runnable notification = new Runnable() {
                        public void run() {
                            if (state == PLAYING) {
                                setSeekBarTracker();
                            }
                        }
                    };
                    handler.postDelayed(notification, 100);
                } else {
                    // At or past the end the bar is pushed to its end and playback is paused,
                    // which also ends the loop.
                    mSeekBar.setProgress(duration);
                    pauseVideo();
                }
            }
        }
    }


    private void setOnSeekBarChangeListener() {
        mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Stored for every change, from the user or from code, so onResume can restore it.
                position = progress;
                if (mediaPlayer != null && fromUser) {
                    // progress is in thousandths of the duration
                    mediaPlayer.seekTo((int) ((long) duration * progress / 1000));
                    // While playing, the time loop refreshes the label; when paused it is set here
                    // so a drag shows the new time.
                    if (state != PLAYING) {
                        String text = getTime();
                        current_time.setText(text);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    public void loadMediaPlayer() {
        // Resets to paused with the play icon visible before the new source is set up.
        state = PAUSED;
        mPlay.setVisibility(View.VISIBLE);
        try {
            mediaPlayer = new MediaPlayer();
            // Only paths containing .mp3 get a data source, art and tags; any other path leaves
            // the new player without a source but still sets the completion listener.
            if (selectedPath.contains(".mp3")) {
                mediaPlayer.setDataSource(selectedPath);
                // Registered before prepare() so it is in place when preparation completes.
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepare();
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(selectedPath);
                byte[] artBytes = mmr.getEmbeddedPicture();

                if (artBytes != null) {
                    isAlbumImage = true;
                    InputStream is = new ByteArrayInputStream(artBytes);
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageBitmap(bm);

                }

                String name = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

                // Title is built as artist - name(album), so artist A, title T and album B give "A
                // - T(B)"; a missing title tag next to an artist or album is joined in as the text
                // null.
                String file_title = name;
                if (artist != null) {
                    file_title = artist + " - " + file_title;
                }

                if (album != null) {
                    file_title = file_title + "(" + album + ")";
                }

                title.setText(file_title);
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Mirrors the tracker's end case: bar at its end, state paused, play icon
                    // restored.
                    mSeekBar.setProgress(duration);
                    pauseVideo();
                }
            });
        } catch (IllegalArgumentException e) {
            // Failures are only printed; mediaPlayer has already been replaced by the new
            // instance.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void onPrepared(MediaPlayer mp) {
        duration = mediaPlayer.getDuration();
        // The bar always has 1000 steps, so seeking moves in thousandths of the track whatever its
        // length.
        mSeekBar.setMax(1000);

        // For example 185000 ms gives 3:05; minutes are taken modulo 60.
        int seconds = (duration / 1000) % 60;
        int minutes = (duration / (60000)) % 60;

        String text = String.format("%01d:" + "%02d", minutes, seconds);
        total_time.setText(text);
        state = PAUSED;

    }

    /**
     * Reads the MediaStore DATA column for the URI. When there is no cursor or no row, the URI's
     * own path is used, while a missing column or any exception returns null, which callers treat
     * as nothing to load.
     */
    public String getAudioPath(Uri uri) {
        String path = null;
        String[] projection = {MediaStore.Audio.Media.DATA};
        try {
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                int column_index = cursor.getColumnIndex(projection[0]);
                if (column_index != -1) {
                    path = cursor.getString(column_index);

                }

            } else {
                path = uri.getPath();
            }
        } catch (Exception e) {
            Log.e("get path from uri", e.toString()); // just show error
        }
        return path;

    }

    /**
     * Loads the player again for the current path when a surface is created.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (selectedPath != null) {
            loadMediaPlayer();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }


    /**
     * Same m:ss format as onPrepared, computed from the live position.
     */
    private String getTime() {
        int seconds = (mediaPlayer.getCurrentPosition() / 1000) % 60;
        int minutes = (mediaPlayer.getCurrentPosition() / (60000)) % 60;
        return String.format("%01d:" + "%02d", minutes, seconds);
    }

    @Override
    public void onBackPressed() {
        // Back opens the picker instead of leaving; the activity closes only when the picker is
        // cancelled.
        state = PAUSED;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("audio/*");
        startActivityForResult(intent, GALLERY_AUDIO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked file clears art, icon, bar and time, resets the current player, then builds a
        // new MediaPlayer for the new path.
        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_AUDIO) {
                isAlbumImage = false;
                mPlay.setImageResource(R.drawable.play_arrow_round);
                image.setImageDrawable(null);
                mSeekBar.setProgress(0);
                current_time.setText("0:00");
                if (mediaPlayer != null) mediaPlayer.reset();
                Uri uri = data.getData();
                selectedPath = getAudioPath(uri);
                if (selectedPath != null) {
                    loadMediaPlayer();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Cancelling the picker ends this activity as well, with RESULT_CANCELED.
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Playback pauses whenever the activity leaves the foreground, including when the picker
        // opens. A paused player, unlike a stopped one, plays and seeks again on return.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pauseVideo();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the last progress the listener saw; zero leaves the bar as it is.
        if (position != 0) mSeekBar.setProgress(position);
    }

    @Override
    protected void onDestroy() {
        // Resets the player to its idle state when the activity is destroyed.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        super.onDestroy();
    }
}
