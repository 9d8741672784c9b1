/*
 * Shows a picked video on a surface with a range bar for choosing trim bounds and a seek bar for
 * playback, then returns either the original path or a trimmed copy as the activity result. The
 * path comes from the FILE_URI extra or from the gallery picker; loadMediaPlayer builds the
 * MediaPlayer once the surface exists, and onPrepared fills in duration and the trim bounds. Range
 * changes store previousMin and previousMax in milliseconds, and the next button passes them to
 * TrimVideo, which finishes the activity when its write ends. Two handler loops move the seek bar
 * and time label while state is PLAYING.
 */
package com.velvitia.wellappmessenger.videoredactor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.audioredactor.RangeSeekBar;
import com.velvitia.wellappmessenger.classes.Helpers;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class VideoRedactor extends AppCompatActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback {

    /**
     * Values of state; the trackers and the surface tap read it to choose between play and pause.
     */
    private static final int PAUSED = 0;
    private static final int PLAYING = 1;
    /**
     * Main-thread handler that reposts the seek bar and time tracker steps.
     */
    private final Handler handler = new Handler();
    /**
     * Request code for the gallery pick, checked in onActivityResult.
     */
    int GALLERY_VIDEO = 1;
    private ImageView mPlay;
    private MediaPlayer mediaPlayer;
    private RangeSeekBar mSeekBar;
    private SurfaceHolder holder;
    private SurfaceView videoView;
    private TextView current_time, total_time;
    private LinearLayout.LayoutParams params;
    private ViewGroup.LayoutParams lp;
    /**
     * Set when the range bar moves and cleared by a seek bar change or by starting playback; while
     * set, both trackers stop and the next play seeks to position first.
     */
    private boolean trim;
    private DisplayMetrics displaymetrics;
    private int screenWidth, screenHeight;
    private String selectedPath;
    /**
     * Length in milliseconds, known only after onPrepared.
     */
    private int duration;
    /**
     * Trim bounds in milliseconds; left at 0 and duration they mean the whole video.
     */
    private int previousMin, previousMax;
    private int state;
    /**
     * Last seek bar progress on its 0 to 1000 scale.
     */
    private int position;
    private boolean delete_original;
    private ProgressDialog progress;
    /**
     * Width divided by height, used to fit the surface to the screen.
     */
    float videoProportion;
    float screenProportion;
    private int videoWidth;
    private int videoHeight;
    private Uri uri;
    private ImageView back;
    private TextView next;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);

        videoView = (SurfaceView) findViewById(R.id.textureView);
        mPlay = (ImageView) findViewById(R.id.play);
        current_time = (TextView) findViewById(R.id.current_time);
        total_time = (TextView) findViewById(R.id.total_time);
        mSeekBar = (RangeSeekBar) findViewById(R.id.seekBar);
        next = (TextView) findViewById(R.id.next);
        back = (ImageView) findViewById(R.id.back);

        // Hidden until a readable path is known.
        videoView.setVisibility(View.INVISIBLE);
        mSeekBar.playButton(mPlay);

        lp = videoView.getLayoutParams();

        holder = videoView.getHolder();
        // surfaceCreated builds the player, which needs this holder for its display.
        holder.addCallback(this);

        progress = new ProgressDialog(this);
        progress.setMessage("Trim Video");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // When true, deleteOriginal removes the source after a successful trim.
            delete_original = extras.getBoolean(Variables.DEL_ORIG_VIDEO);
            if (extras.getString(Variables.FILE_URI) != null) {
                uri = Uri.parse(extras.getString(Variables.FILE_URI));
                // A null result leaves selectedPath null, so surfaceCreated builds no player.
                selectedPath = Helpers.getRealPathImageUri(uri, this);

                if (selectedPath != null) {
                    videoView.setVisibility(View.VISIBLE);

                    if (mediaPlayer != null) {
                        loadMediaPlayer();
                    }
                }
            }
        }

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                state = PAUSED;

                Intent result = new Intent();
                // If Trim information was not entered
                if (previousMin == 0 && previousMax == duration) {
                    result.putExtra(Variables.GET_PATH, selectedPath);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                } else {

                    TrimVideo trimVideo = new TrimVideo();
                    progress.show();
                    // Returns before the copy is written; TrimVideo's onPostExecute sets the
                    // result and finishes this activity.
                    trimVideo.doShorten(previousMin, previousMax, selectedPath, VideoRedactor.this);

                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // Scans the uri taken from the starting intent.
                    mediaScanIntent.setData(uri);
                    sendBroadcast(mediaScanIntent);
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                state = PAUSED;
                // Opens the picker for another video; onActivityResult loads it or finishes on
                // cancel.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setType("video/*");
                startActivityForResult(intent, GALLERY_VIDEO);
            }
        });

        mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar,
                                                    Integer minValue, Integer maxValue) {
                trim = true;

                // Pausing also ends the tracker loops, which run only while state is PLAYING.
                if (state == PLAYING)
                    pauseVideo();

                // Range values are percentages: with duration 60000 and minValue 25, min is 15000
                // ms. The long cast keeps duration times 100 from overflowing int.
                int min = (int) ((long) duration * minValue / 100);
                int max = (int) ((long) duration * maxValue / 100);

                // Seeks to whichever thumb moved so its frame is shown; if both changed, the start
                // thumb wins.
                if (min != previousMin)
                    mediaPlayer.seekTo(min);
                else if (max != previousMax)
                    mediaPlayer.seekTo(max);

                previousMin = min;
                previousMax = max;
            }
        });

        // In landscape the surface keeps the height layout gave it, and its width follows the
        // video's proportion.
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lp.height = videoView.getHeight();
                    lp.width = (int) (videoProportion * (float) lp.height);
                }
            }
        });

        // Sets margins for the current orientation; onConfigurationChanged repeats this.
        setTimeMargin();
        setOnSeekBarChangeListener();
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Tapping the surface toggles between play and pause once a player exists.
        videoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mediaPlayer != null) {
                    videoView.setVisibility(View.VISIBLE);

                    switch (state) {
                        case PAUSED:
                            playVideo();
                            break;
                        case PLAYING:
                            pauseVideo();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Shows the play icon again; with state no longer PLAYING, both tracker loops stop at their
     * next step.
     */
    public void pauseVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            state = PAUSED;

            mPlay.setVisibility(View.VISIBLE);
        }
    }

    private void playVideo() {
        try {
            if (mediaPlayer != null) {
                // Progress 1000 is the end of the bar, so play restarts from the start; otherwise,
                // after a range change, playback starts at the seek bar point, e.g. position 500
                // of a 60000 ms video seeks to 30000 ms.
                if (mSeekBar.getProgress() * duration / 1000 == duration)
                    mSeekBar.setProgress(0);
                else if (trim)
                    mediaPlayer.seekTo((int) ((long) position * (long) duration / 1000));

                trim = false;
                mediaPlayer.start();
                state = PLAYING;
                mPlay.setVisibility(View.GONE);

                setSeekBarTracker();
                setTimeTracker();
            }
        } catch (Exception e) {
            // Any exception while starting stops the player.
            if (mediaPlayer != null)
                mediaPlayer.stop();
        }
    }

    /**
     * Updates the label once a second while playing; the posted step checks state again, so a
     * pause ends the loop.
     */
    private void setTimeTracker() {
        if (mediaPlayer == null || trim)
            return;

        String time = getTime();
        current_time.setText(time);

        if (mediaPlayer.getCurrentPosition() < duration) {
            Runnable notification = new Runnable() {
                public void run() {
                    if (state == PLAYING)
                        setTimeTracker();
                }
            };

            handler.postDelayed(notification, 1000);
        }
    }

    /**
     * Moves the seek bar every 100 ms while playing, rechecking state before each repost.
     */
    private void setSeekBarTracker() {
        if (mediaPlayer == null || trim)
            return;

        int position = mediaPlayer.getCurrentPosition();

        if (mSeekBar.getProgress() != duration) {
            // Maps milliseconds onto the 0 to 1000 bar: 30000 ms of a 60000 ms video gives 500.
            long currentSeekBarPos = 1000 * (long) position / (long) duration;

            mSeekBar.setProgress((int) currentSeekBarPos);

            if (mediaPlayer.getCurrentPosition() < duration) {
                Runnable notification = new Runnable() {
                    public void run() {
                        if (state == PLAYING)
                            setSeekBarTracker();
                    }
                };

                handler.postDelayed(notification, 100);
            } else {
                // At the end the bar is pushed to its end and playback paused.
                mSeekBar.setProgress(duration);

                pauseVideo();
            }
        }
    }

    private void setOnSeekBarChangeListener() {
        mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Any progress change, from the user or from the tracker, clears trim, so the next
                // play starts where the player already is.
                position = progress;
                trim = false;

                // Only user drags seek, since tracker updates already follow the player.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo((int) ((long) progress * (long) duration / 1000));

                    // While playing, the time tracker refreshes the label itself.
                    if (state != PLAYING) {
                        String time = getTime();
                        current_time.setText(time);
                    }
                }
            }
        };
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        // Returning false makes MediaPlayer call the completion listener, which moves the bar to
        // its end and pauses.
        return false;
    }

    /**
     * Builds a fresh player for selectedPath on the surface holder and prepares it synchronously;
     * onPrepared then fills in duration and the trim bounds.
     */
    public void loadMediaPlayer() {
        state = PAUSED;

        mPlay.setVisibility(View.VISIBLE);

        try {
            // Releases any earlier player before replacing it.
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDisplay(holder);

            mediaPlayer.setDataSource(selectedPath);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.prepare();

            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();

            displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;
            screenHeight = displaymetrics.heightPixels;

            lp.width = screenWidth;

            lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);

            videoProportion = (float) videoWidth / (float) videoHeight;
            screenProportion = (float) screenWidth / (float) screenHeight;

            // Fits the video inside the screen: a 1920 by 1080 video (1.78) on a 1080 by 1920
            // screen (0.56) is the wider one, so it gets width 1080 and height 607.
            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) screenHeight);
                lp.height = screenHeight;
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mSeekBar.setProgress(duration);

                    pauseVideo();
                }
            });

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = mediaPlayer.getDuration();
        // The trim points follow the range bar: a new video puts it back to the whole length, a
        // player made anew keeps the range the user set.
        previousMin = (int) ((long) duration * Math.round(mSeekBar.normalizedMinValue * 100) / 100);
        // Rounded to whole percents: a normalized max of 0.756 gives 76, which for duration 60000
        // is 45600 ms.
        previousMax = (int) ((long) duration * Math.round(mSeekBar.normalizedMaxValue * 100) / 100);

        // The seek bar runs from 0 to 1000 whatever the length, which every progress-to-time
        // conversion here assumes.
        mSeekBar.setMax(1000);
        // Shared static, put back to 100 in onDestroy.
        RangeSeekBar.DEFAULT_MAXIMUM = duration;

        // Example: 125000 ms gives 2:05; minutes wrap at 60, so hours are not shown.
        int endTimeSec = (duration / 1000) % 60;
        int endTimeMin = (duration / 1000 / 60) % 60;
        String endTime = String.format("%01d:%02d", endTimeMin, endTimeSec);

        total_time.setText(endTime);
        state = PAUSED;
    }

    /**
     * Called by TrimVideo once the trimmed copy is written, so the original is read before it goes.
     */
    void deleteOriginal() {
        // Check if the original file must be deleted
        if (delete_original) {
            File fdelete = new File(selectedPath);

            if (fdelete.exists()) {
                fdelete.delete();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
        if (selectedPath != null) {
            // A new surface gets a new player bound to its holder.
            loadMediaPlayer();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Margins depend on orientation, so they are set again here.
        setTimeMargin();

        // Null until a player has loaded, when there are no video sizes to fit.
        if (displaymetrics != null) {
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;
            screenHeight = displaymetrics.heightPixels;

            screenProportion = (float) screenWidth / (float) screenHeight;

            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) screenHeight);
                lp.height = screenHeight;
            }
        }
    }

    private void setTimeMargin() {
        int marginTopTime;
        int marginTopThumb;

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            marginTopTime = convertDpToPx(43);
            marginTopThumb = convertDpToPx(40);
        } else {
            marginTopTime = convertDpToPx(57);
            marginTopThumb = convertDpToPx(54);
        }

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Subtracting half the text size puts the labels' middle, not their top, at marginTopTime.
        params.setMargins(0, marginTopTime - (int) current_time.getTextSize() / 2, 0, 0);
        current_time.setLayoutParams(params);
        total_time.setLayoutParams(params);

        mSeekBar.setPadding(convertDpToPx(15), marginTopThumb, convertDpToPx(15), 0);
    }

    /**
     * Example: at a density of 2.0, 15 dp becomes 30 px.
     */
    private int convertDpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private String getTime() {
        int currentSec = (mediaPlayer.getCurrentPosition() / 1000) % 60;
        int currentMin = (mediaPlayer.getCurrentPosition() / 1000 / 60) % 60;
        return String.format("%01d:%02d", currentMin, currentSec);
    }

    @Override
    public void onBackPressed() {
        // Back opens the picker instead of leaving; cancelling it ends the activity through
        // onActivityResult.
        state = PAUSED;
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("video/*");
        startActivityForResult(intent, GALLERY_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_VIDEO) {
                // Resets the range to the whole length, so onPrepared derives previousMin 0 and
                // previousMax equal to the new duration.
                mSeekBar.normalizedMinValue = 0;
                mSeekBar.normalizedMaxValue = 1;
                mSeekBar.invalidate();

                mSeekBar.setProgress(0);
                current_time.setText("0:00");

                // reset drops the old source; loadMediaPlayer then releases this player and makes
                // a new one.
                if (mediaPlayer != null)
                    mediaPlayer.reset();

                Uri uri = data.getData();
                selectedPath = Helpers.getRealPathImageUri(uri, this);

                if (selectedPath != null) {
                    loadMediaPlayer();
                }
            }
        }
        else if(resultCode == Activity.RESULT_CANCELED)
        {
            // Any cancelled result, the picker included, closes the screen with RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    protected void onPause() {
        // Stopping leaves the player needing prepare before it plays again, which onResume does.
        if (mediaPlayer != null)
            mediaPlayer.stop();

        super.onPause();
    }

    protected void onResume() {
        super.onResume();

        // onPause stopped the player, which plays or pauses again only once prepared; a player
        // prepared already, as for a newly picked video, refuses it. A new surface builds a new
        // player in surfaceCreated.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            state = PAUSED;
            mPlay.setVisibility(View.VISIBLE);
        }

        // Restores the seek bar to the last progress; 0 is left alone.
        if(position != 0)
            mSeekBar.setProgress(position);
    }

    protected void onDestroy() {
        // Restores the shared static that onPrepared set to this video's duration.
        RangeSeekBar.DEFAULT_MAXIMUM = 100;

        if (mediaPlayer != null)
            mediaPlayer.release();

        // Dismissed before the activity goes, since a trim may still be showing it.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

        super.onDestroy();
    }
}
