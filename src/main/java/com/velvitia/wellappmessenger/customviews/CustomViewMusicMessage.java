package com.velvitia.wellappmessenger.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.SetAudioDurationTask;
import com.velvitia.wellappmessenger.SetMusicIconTask;
import com.velvitia.wellappmessenger.SetMusicNameTask;
import com.velvitia.wellappmessenger.classes.WellMessage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Class is used to display audio messages in the chat
 *
 * Note:
 * Only one audio message plays at a time, so all audio message views share:
 * 1. One player (MediaPlayer).
 * 2. One Handler for updating the indicator row.
 * Before starting a new audio the currently playing one is stopped.
 * A background thread advances the shared playback progress that the indicator displays.
 */

public class CustomViewMusicMessage extends BaseMessageLinearLayout {
    private final static String TAG = CustomViewMusicMessage.class.getSimpleName();
    // Current position playback
    private volatile static int currentPlayViewPosition;
    // Current playback time
    private volatile static int currentPlayProgress;
    // Duration DURATION_FACTOR in milliseconds
    private final static int DURATION_FACTOR = 45;
    // Current playback duration in DURATION_FACTOR in milliseconds
    private volatile static int currentPlayDuration;
    // Is there now playing?
    private volatile static boolean isPlayNow = false;

    // Last object.
    private static CustomViewMusicMessage last;
    /**
     * Shared by every audio message view. The first constructor creates it, and releasePlayer sets
     * it to null so that the next constructed view creates a new one.
     */
    private static MediaPlayer mPlayer;
    /**
     * Bound to the main looper so that updateSeekBar runs on the UI thread, where the SeekBar may
     * be touched.
     */
    private static Handler handler;
    private TextView dateTime;

    // filename
    private String filename;
    private Context context;
    // Element management for playback
    private ImageView control;
    // audio duration
    private TextView duration;
    // audio album
    private ImageView album;
    // audio name
    private TextView musicName;
    // Dynamic indicator play
    private SeekBar seekBar;

    /**
     * Row position of this view. It identifies the playing audio: it is compared with
     * currentPlayViewPosition, and setViewPosition replaces it when the view is reused.
     */
    private int position;

    // Advances the playback progress counter while the audio of the given position is playing
    private final class UpdateProgressThread extends Thread {
        int position;

        public UpdateProgressThread(int position) {
            super();
            this.position = position;
        }

        @Override
        public void run() {
            // The loop ends when playback stops, when the counter reaches the duration, or when
            // another position starts playing. A thread left from an earlier playback therefore
            // exits by itself.
            while (
                    (isPlayNow == true) && // stream is on
                            (currentPlayProgress < currentPlayDuration) && // and the end is not reached yet
                            (currentPlayViewPosition == position) // position for which the data
            ) {
                // Each step stands for DURATION_FACTOR ms. A 9000 ms audio has a duration of 200
                // steps, so the counter reaches it after at least 200 × 45 ms = 9000 ms.
                currentPlayProgress = currentPlayProgress + 1; // simple counter instead of querying the player position

                try {
                    Thread.sleep(
                            DURATION_FACTOR
                                    // So in milliseconds at a factor of 45
                    );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The player and handler are created only if no earlier instance has created them.
     */
    public CustomViewMusicMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }

        if (handler == null) {
            handler = new Handler(context.getMainLooper());
        }

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.customviewmusicmessage, this, true);

        control = (ImageView) view.findViewById(R.id.mus_play_audio);
        seekBar = (SeekBar) view.findViewById(R.id.mus_seekbar);
        dateTime = (TextView) view.findViewById(R.id.mus_date);
        musicName = (TextView) view.findViewById(R.id.mus_name);
        duration = (TextView) view.findViewById(R.id.mus_duration);
        album = (ImageView) view.findViewById(R.id.music_album);
    }

    public void setViewPosition(int position) {
        this.position = position;
        duration.setTag(position);
        album.setTag(position);
        musicName.setTag(position);

        // Set the current state of audio elements
        Log.v(TAG, "Current view play position: " + currentPlayViewPosition);
        // A reused view can land on the row that is playing. It then becomes the playing view,
        // picks up the shared progress and keeps updating. The SeekBar stays disabled in both
        // branches, so the user cannot seek.
        if (isPlayNow && (this.position == currentPlayViewPosition)) { // If this view shows the audio that is playing now
            last = this; // it is now the view that shows the playback
            setSeekBarMax(currentPlayDuration); // then set the duration specified
            seekBar.setProgress(currentPlayProgress); // as the current playing
            seekBar.setEnabled(false);
            runUpdateSeekBar();
            setControllImage(false);
        } else {
            // Removes only this instance's runnable, not that of the view that started playback.
            stopUpdateSeekBar(); // stop updating the indicator
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
            setControllImage(true);
        }
    }

    // Set Icon depending on the status
    private void setControllImage(boolean isStop) {
        if (isStop) {
            control.setImageResource(R.drawable.ic_play_audio); // Doing play
        } else {
            control.setImageResource(R.drawable.ic_av_pause_circle_fill); // For the pause
        }
    }

    /**
     * Used to install the audio file
     * @param filename
     */
    public void setFilename(String filename, long messageLocalId) {
        this.filename = filename;
        setDuration(messageLocalId);
        setAlbumImage(messageLocalId);
        setName(messageLocalId);
    }

    private String getFilename() {
        return this.filename;
    }

    // Set the duration of the player
    private void setSeekBarMax(int duration) {
        seekBar.setMax(duration); // Duration in units of DURATION_FACTOR milliseconds
    }

    /**
     * Schedules the indicator update on the current object
     */
    private void runUpdateSeekBar() {
        // Each call queues one more run. updateSeekBar then reschedules itself until the end is
        // reached.
        handler.postDelayed(updateSeekBar, DURATION_FACTOR); // and call once every 45 milliseconds
    }

    private void runUpdateProgress() {
        new UpdateProgressThread(position).start();
    }

    public void stopUpdateSeekBar() {
        handler.removeCallbacks(updateSeekBar); // Stop indicator updates
        seekBar.setProgress(0); // Reset the Seekbar
    }

    // Completely stop play audio and set the default position and progress status
    public final static void stopPlayAudio() {
        // Does nothing when nothing is playing.
        if (isPlayNow) {
            mPlayer.stop(); // Stop audio
            isPlayNow = false; // It stopped playing
            // reset returns the player to the idle state. setDataSource is accepted only from that
            // state.
            mPlayer.reset(); // Allows setting a new audio file or the same one again
            currentPlayViewPosition = 0; // position
            currentPlayProgress = 0; // and duration of the DURATION_FACTOR progress in milliseconds
            currentPlayDuration = 0;
        }
    }

    // Start playing the audio of the given view
    @TargetApi(10)
    public final static void startPlayAudio(CustomViewMusicMessage v) throws IOException {
        // Toggle: a tap on the playing row stops it, and a tap on another row stops the current
        // audio and starts the new one.
        if (isPlayNow) { // Another audio is playing now
            int playingPosition = currentPlayViewPosition; // read before stopPlayAudio clears it
            Log.v(TAG, "Stop previos audio");
            stopPlayAudio(); // Stop the playback and reset the shared state
            Log.v(TAG, "Stop update seekbar");
            // last is the view that shows the playing row, or the one that last showed it.
            last.stopUpdateSeekBar(); // Remove all pending updates of the indicator
            Log.v(TAG, "Stop change image");
            last.setControllImage(true); // Set the image "Run"
            if (playingPosition == v.position) { // If trying to start the same element, it only stops
                Log.v(TAG, "Return");
                return;
            }
        }
        // With an empty name or a missing file nothing starts and the shared state stays stopped.
        if (!TextUtils.isEmpty(v.getFilename()) && new File(v.getFilename()).exists()) {
            // setDataSource and prepare may throw IOException to the caller. isPlayNow is still
            // false at that point, and reset returns the player to idle for the next attempt.
            try {
                mPlayer.setDataSource(v.getFilename()); // Setting source
                mPlayer.prepare(); // Preparing
            } catch (IOException e) {
                mPlayer.reset();
                throw e;
            }
            // Duration in milliseconds converted to units of DURATION_FACTOR for the progress bar
            currentPlayDuration = mPlayer.getDuration() / DURATION_FACTOR;
            mPlayer.start(); // Running
            // isPlayNow and currentPlayViewPosition must be set before the thread starts. Its loop
            // condition checks both and would exit at once otherwise.
            isPlayNow = true; // it actually launched
            currentPlayViewPosition = v.position; // position
            v.setSeekBarMax(currentPlayDuration); // Set the maximum of the progressbar
            v.runUpdateProgress(); // Start thread to change the current position
            v.runUpdateSeekBar(); // Run the indicator updates
            v.setControllImage(false); // set the image
            last = v; // Remember the playing view
        }
    }

    // Releases the shared player; the playback must be stopped first
    public final static void releasePlayer() {
        // Throws IllegalStateException while audio plays. Call stopPlayAudio first.
        if (isPlayNow) {
            throw new IllegalStateException("Stop play audio first"); // exception
        }
        // Free the resources occupied by the player
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    // Updates the indicator during playback
    private Runnable updateSeekBar = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself every 45 milliseconds until the end of the audio is reached
            if (currentPlayProgress < currentPlayDuration) {
                seekBar.setProgress(currentPlayProgress);
                handler.postDelayed(this, DURATION_FACTOR); // and call once every 45 milliseconds
            } else {
                stopPlayAudio();
                stopUpdateSeekBar();
                setControllImage(true);
            }
        }
    };

    /**
     * Set indicator for message state: read, not sent, sent, delivered,
     * @param status
     * @param isIncoming if false - set read mark
     */
    public void setIndicator(int status, boolean isIncoming) {
        // CREATE shows light gray, SEND normal gray, DELIVERED light green, and READ main green.
        // Any other value shows no mark.
        if (status == WellMessage.DELIVERY_STATUS.CREATE.getValue()) {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_light_gray, 0);
        }
        else if (status == WellMessage.DELIVERY_STATUS.SEND.getValue()) {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_normal_gray, 0);
        }
        else if (status == WellMessage.DELIVERY_STATUS.DELIVERED.getValue()) {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_light_green, 0);
        }
        else if (status == WellMessage.DELIVERY_STATUS.READ.getValue()) {
            // An incoming message that has been read shows no mark.
            if(isIncoming)
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            else
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_main_green, 0);
        }
        else {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Message date and time
     * @param date Date
     */
    private void setDate(Date date) {
        dateTime.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString());
    }

    /**
     * Set duration audio
     */
    private void setDuration(long messageLocalId) {
        // The task holds the TextView weakly and gets the row position. setViewPosition puts the
        // same position in the tag, so it must run first.
        new SetAudioDurationTask(new WeakReference<TextView>(duration), this.position, messageLocalId).execute(filename);
    }

    /**
     * Set name audio
     */
    private void setName(long messageLocalId) {
        new SetMusicNameTask(new WeakReference<TextView>(musicName), this.position, messageLocalId).execute(filename);
    }

    /**
     * Set audio album
     */
    private void setAlbumImage(long messageLocalId) {
        new SetMusicIconTask(new WeakReference<ImageView>(album), this.position, messageLocalId, context).execute(filename);
    }

    @Override
    public void messageProcessing(WellMessage message, int position){
        // Order matters: the position and tags are set before setFilename starts the tasks that
        // receive them.
        setViewPosition(position);
        setIndicator(message.getDeliveryStatus().getValue(), message.isIncomingMessage());
        // createdAt is taken as milliseconds since the epoch.
        setDate(new Date(Long.valueOf(message.getCreatedAt())));
        setFilename(message.getFilePath(), message.getMessageLocalId());
        Log.i(TAG, "Crated at: " + message.getCreatedAt());
    }
}
