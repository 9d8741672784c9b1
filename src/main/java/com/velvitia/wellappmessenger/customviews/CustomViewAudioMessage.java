/*
 * Shows one voice message as a row with a play/pause button, a seek bar, a date with a
 * delivery-status dot and a duration that a background task fills in. All rows share one static
 * MediaPlayer, one main-thread Handler and static playback state, so at most one message plays at
 * a time, and the playing row is known by its list position. startPlayAudio prepares and starts
 * the player, a background thread then advances currentPlayProgress every DURATION_FACTOR ms, and
 * a main-thread Runnable copies that value onto the seek bar. When the list reuses a row view,
 * setViewPosition reattaches drawing if the row shows the playing position. releasePlayer may only
 * be called after stopPlayAudio.
 */
package com.velvitia.wellappmessenger.customviews;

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
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.SetAudioDurationTask;
import com.velvitia.wellappmessenger.classes.WellMessage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

public class CustomViewAudioMessage extends BaseMessageLinearLayout {

    private static final String TAG = CustomViewAudioMessage.class.getSimpleName();

    /**
     * The first row that is built creates this player and all rows share it; releasePlayer sets it
     * back to null, and the next row built then creates a new one.
     */
    private static MediaPlayer mPlayer;
    private static Handler handler;
    /**
     * The row that currently draws playback; startPlayAudio uses it to reset that row's seek bar
     * and button when playback is switched or stopped.
     */
    private static CustomViewAudioMessage last;

    private int position;
    private static volatile boolean isPlayNow = false;

    /**
     * Progress and duration are counted in DURATION_FACTOR steps, not milliseconds; they are
     * volatile because UpdateProgressThread writes the progress while updateSeekBar reads it on
     * the main thread.
     */
    private static volatile int currentPlayProgress = 0;
    private static volatile int currentPlayDuration = 0;
    /**
     * List position of the playing row; it is 0 both after a stop and for the first row, so it is
     * only meaningful together with isPlayNow.
     */
    private static volatile int currentPlayViewPosition = 0;


    // Playback progress is counted in steps of this many milliseconds
    private static final int DURATION_FACTOR = 45;

    private ImageView controll;
    private SeekBar seekBar;
    private TextView dateTime;
    private TextView duration;
    private String filename;


    /**
     * Runs on the main looper every DURATION_FACTOR ms and mirrors the shared progress onto this
     * row's seek bar; once progress reaches the duration it stops the player and restores the play
     * icon, and the loop ends because it does not repost itself.
     */
    private Runnable updateSeekBar = new Runnable() {

        @Override
        public void run() {

            if (currentPlayProgress < currentPlayDuration) {
                seekBar.setProgress(currentPlayProgress);
                handler.postDelayed(this, DURATION_FACTOR);
            } else {
                stopPlayAudio();
                stopUpdateSeekBar();
                setControllImage(true);
            }

        }
    };

    public CustomViewAudioMessage(Context context, AttributeSet attr) {
        super(context, attr);

        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }

        if (handler == null) {
            handler = new Handler(context.getMainLooper());
        }

        this.setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.customviewaudiomessage, this, true);
        controll = (ImageView) rootView.findViewById(R.id.cvam_play_audio);
        seekBar = (SeekBar) rootView.findViewById(R.id.cvam_seekbar);
        dateTime = (TextView) rootView.findViewById(R.id.cvam_date);
        duration = (TextView) rootView.findViewById(R.id.cvam_duration);

    }

    public void setViewPosition(int position) {
        this.position = position;
        duration.setTag(position);
        Log.v(TAG, "Current view play position: " + currentPlayViewPosition);
        // Rows are reused by the list. If this view now shows the playing row, it becomes the
        // playing view and drawing resumes from the shared progress; otherwise any progress left
        // over from the previous row is cleared.
        if (isPlayNow && this.position == currentPlayViewPosition) {
            last = this;
            setSeekBarMax(currentPlayDuration);
            seekBar.setProgress(currentPlayProgress);
            seekBar.setEnabled(false);
            runUpdateSeekBar();
            setControllImage(false);
        } else {
            stopUpdateSeekBar();
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
            setControllImage(true);
        }
    }


    private void setControllImage(boolean isStop) {
        if (isStop) {
            controll.setImageResource(R.drawable.ic_play_audio);
        } else {
            controll.setImageResource(R.drawable.ic_av_pause_circle_fill);
        }
    }

    public void setFilename(String filename, long messageLocalId) {
        this.filename = filename;
        setDuration(messageLocalId);
    }

    private String getFilename() {
        return filename;
    }


    private void setSeekBarMax(int duration) {
        seekBar.setMax(duration);
    }

    private void runUpdateSeekBar() {
        handler.postDelayed(updateSeekBar, DURATION_FACTOR);
    }

    private void runUpdateProgress() {
        final UpdateProgressThread upt = new UpdateProgressThread(position);
        upt.start();
    }

    /**
     * Removes only this view's seek bar Runnable and clears its bar; the shared player keeps
     * playing.
     */
    public void stopUpdateSeekBar() {
        handler.removeCallbacks(updateSeekBar);
        seekBar.setProgress(0);
    }


    /**
     * Does nothing when nothing is playing; otherwise it stops the shared player and resets it to
     * idle so that a new data source can be set, and it zeroes the shared state, which also ends
     * the loop in UpdateProgressThread.
     */
    public static final void stopPlayAudio() {
        if (isPlayNow) {
            mPlayer.stop();
            isPlayNow = false;
            mPlayer.reset();
            currentPlayViewPosition = 0;
            currentPlayProgress = 0;
            currentPlayDuration = 0;

        }
    }

    /**
     * Works as a toggle: on the playing row it stops playback and returns, and on another row it
     * stops the old playback and then starts this one. Nothing starts when the filename is empty
     * or the file does not exist.
     */
    public static final void startPlayAudio(final CustomViewAudioMessage v) throws IOException {
        if (isPlayNow) {
            // stopPlayAudio clears the playing row, so it is read first.
            int playingPosition = currentPlayViewPosition;
            Log.v(TAG, "Stop previos audio");
            stopPlayAudio();
            Log.v(TAG, "Stop update seekbar");
            last.stopUpdateSeekBar();
            Log.v(TAG, "Stop change image");
            last.setControllImage(true);
            if (playingPosition == v.position) {
                Log.v(TAG, "Return");
                return;
            }
        }


        if (!TextUtils.isEmpty(v.getFilename()) && (new File(v.getFilename())).exists()) {

            // prepare() blocks the calling thread and can throw IOException to the caller, after
            // reset() has returned the player to idle for the next attempt.
            try {
                mPlayer.setDataSource(v.getFilename());
                mPlayer.prepare();
            } catch (IOException e) {
                mPlayer.reset();
                throw e;
            }
            // The duration is converted to steps: a 9000 ms clip gives 9000 / 45 = 200, which
            // becomes both the seek bar max and the bound for the counting thread.
            currentPlayDuration = (mPlayer.getDuration() / DURATION_FACTOR);
            mPlayer.start();
            // isPlayNow and the playing position are set before the counting thread starts,
            // because its loop checks both and would otherwise exit at once.
            isPlayNow = true;
            currentPlayViewPosition = v.position;
            v.setSeekBarMax(currentPlayDuration);
            v.runUpdateProgress();
            v.runUpdateSeekBar();
            v.setControllImage(false);
            last = v;
        }

    }


    /**
     * Throws IllegalStateException while audio is playing; a second call does nothing because the
     * player has already been set to null.
     */
    public static final void releasePlayer() {
        if (isPlayNow)
            throw new IllegalStateException("Stop play audio first");
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Maps the delivery status to a dot drawn to the right of the date: light gray for CREATE,
     * normal gray for SEND, light green for DELIVERED and main green for READ on outgoing
     * messages; read incoming messages and unknown values show no dot.
     */
    public void setIndicator(int status, boolean isIncoming) {

        if (status == WellMessage.DELIVERY_STATUS.CREATE.getValue()) {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_light_gray, 0);
        } else if (status == WellMessage.DELIVERY_STATUS.SEND.getValue()) {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_normal_gray, 0);
        } else if (status == WellMessage.DELIVERY_STATUS.DELIVERED.getValue()) {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_light_green, 0);
        } else if (status == WellMessage.DELIVERY_STATUS.READ.getValue()) {
            if (isIncoming) {
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_main_green, 0);
            }
        } else {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void setDate(Date date) {
        // In Android's DateFormat, kk is the 1 to 24 hour field, so half past midnight shows as
        // 24:30:00.
        String dateString = DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString();
        dateTime.setText(dateString);
    }

    /**
     * Passes the duration view through a WeakReference so the pending task does not keep the view
     * reachable; the position passed here must already be set, which is why messageProcessing
     * calls setViewPosition first.
     */
    private void setDuration(long messageLocalId) {
        SetAudioDurationTask setAudioDurationTask = new SetAudioDurationTask(
                new WeakReference<TextView>(duration), position, messageLocalId);
        setAudioDurationTask.execute(filename);
    }

    /**
     * Estimates playback progress by counting one step per DURATION_FACTOR ms of sleep rather than
     * by asking the player; it stops when playback ends, when progress reaches the duration, or
     * when another position starts playing.
     */
    private final class UpdateProgressThread extends Thread {

        int position;

        public UpdateProgressThread(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            while (isPlayNow && currentPlayProgress < currentPlayDuration && currentPlayViewPosition == position) {
                currentPlayProgress++;
                try {
                    Thread.sleep(DURATION_FACTOR);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void messageProcessing(WellMessage message, int position) {
        setViewPosition(position);
        setIndicator(message.getDeliveryStatus().getValue(), message.isIncomingMessage());
        // createdAt is treated as milliseconds since the epoch.
        setDate(new Date(Long.valueOf(message.getCreatedAt())));
        setFilename(message.getFilePath(), message.getMessageLocalId());
        Log.i(TAG, "Crated at: " + message.getCreatedAt());
    }
}
