/*
 * Plays one local video, named by the "file_uri" extra, on a SurfaceView with a seek bar and time
 * labels. onCreate resolves the extra to a file path and wires the listeners, but the player
 * itself is built in loadMediaPlayer from surfaceCreated, once the surface holder exists to draw
 * into. loadMediaPlayer prepares synchronously and sizes the surface to fit the screen at the
 * video's aspect ratio, and onPrepared fills in the duration. Playback then runs through the
 * shared state and position fields, with a handler tick moving the seek bar once a second, and the
 * lifecycle methods stop, re-prepare and finally release the player.
 */
package com.velvitia.wellappmessenger.videoredactor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.Helpers;

import java.io.File;
import java.io.IOException;

public class VideoViewer extends AppCompatActivity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

	private SeekBar mSeekBar;
	private SurfaceView videoView;
	private MediaPlayer mediaPlayer;
	private ActionBar actionBar;
	/**
	 * invPlay is the tap target that toggles play and pause; mPlay is the play icon, hidden on
	 * play and shown again on pause or load.
	 */
	private ImageView mPlay, invPlay, back, delete;
	private String selectedPath;
	/**
	 * position is the last seek bar progress in milliseconds, which playVideo seeks to; duration
	 * is the length in milliseconds set by onPrepared; state holds PAUSED or PLAYING and picks
	 * what an overlay tap does.
	 */
	private int position, duration, state;
	private static final int PAUSED = 0;
	private static final int PLAYING = 1;
	private TextView current_time, total_time;
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
	private Uri uri;
	/**
	 * The seek bar tracker runs only while trim is false; an overlay tap or any progress change
	 * clears it.
	 */
	private boolean trim;
	private SurfaceHolder holder;
	private ProgressDialog progress;
	private RelativeLayout videoLayout;
	private int screenWidth;
	private int screenHeight;
	private int videoWidth;
	private int videoHeight;
	private DisplayMetrics displaymetrics;
	/**
	 * The surface view's own layout params object; the sizing code writes width and height into it
	 * in place.
	 */
	private ViewGroup.LayoutParams lp;
	/**
	 * Width divided by height of the video, e.g. 1920 by 1080 gives about 1.78; screenProportion
	 * is the same ratio for the display.
	 */
	float videoProportion;
	float screenProportion;
	private LinearLayout seekBarZone;
	/**
	 * Runs the seek bar ticks on the looper of the thread that creates the activity; onDestroy
	 * clears its queue.
	 */
	private final Handler handler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_viewer);
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_viewer);

		videoView = (SurfaceView) findViewById(R.id.textureViewer);
		mPlay = (ImageView) findViewById(R.id.play);
		invPlay = (ImageView) findViewById(R.id.invisiblePlay);
		current_time = (TextView) findViewById(R.id.current_time);
		total_time = (TextView) findViewById(R.id.total_time);
		mSeekBar = (SeekBar) findViewById(R.id.mSeekBar);
		seekBarZone = (LinearLayout) findViewById(R.id.linearLayout);
		videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
		back = (ImageView) findViewById(R.id.back);
		delete = (ImageView) findViewById(R.id.delete);
		lp = videoView.getLayoutParams();

		// The surface stays hidden until a path is resolved below or the overlay is tapped.
		videoView.setVisibility(View.INVISIBLE);
		holder = videoView.getHolder();
		// Through this callback, surfaceCreated is where loadMediaPlayer first runs.
		holder.addCallback(this);

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no resolved path the delete button does nothing and the viewer stays open.
				if (selectedPath != null) {
					File file = new File(selectedPath);
					if (file.exists()) {
						// The result of delete is not checked; the broadcast and finish follow
						// either way.
						file.delete();
					}

					// The scan broadcast on the file's uri lets the media store notice that the file
					// is gone.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(Uri.fromFile(file));
					VideoViewer.this.sendBroadcast(mediaScanIntent);

					finish();
				}
			}
		});

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			state = PLAYING;
			onPrepared(mediaPlayer);
			setSeekBarTracker();
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null && extras.getString("file_uri") != null) {
			uri = Uri.parse(extras.getString("file_uri"));
			// A null path here leaves the surface hidden, and since surfaceCreated checks the same
			// field, no player is built at all.
			selectedPath = Helpers.getRealPathImageUri(uri, this);

			if (selectedPath != null) {
				videoView.setVisibility(View.VISIBLE);
				if (mediaPlayer != null) {
					loadMediaPlayer();
				}
			}
		}

		// The listener has to exist before it is attached on the next line, or the seek bar would
		// get null.
		setOnSeekBarChangeListener();

		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

		// In landscape the surface width is recomputed from the height on every layout pass: the
		// current view height while the controls show, the full screen height once they are
		// hidden; a 4:3 video with height 1080 gets width 1440.
		videoView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {

						if (VideoViewer.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							if (seekBarZone.getVisibility() == View.VISIBLE) {
								lp.height = videoView.getHeight();
							} else {
								lp.height = screenHeight;
							}
							lp.width = (int) (videoProportion * lp.height);

						}

					}
				});

		invPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPlayer != null) {
					// A tap reopens the tracker's gate, then acts on the state left by playVideo,
					// pauseVideo, loadMediaPlayer or onPrepared.
					trim = false;
					videoView.setVisibility(View.VISIBLE);
					switch (state) {
					case PAUSED:
						mPlay.setVisibility(View.GONE);
						playVideo();
						break;

					case PLAYING:
						mPlay.setVisibility(View.VISIBLE);
						pauseVideo();
						break;
					default:
						break;
					}
				}
			}
		});

		videoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPlayer != null) {
					// Refreshes the metrics object created in loadMediaPlayer; the tap then shows
					// or hides the action bar and the seek bar zone together, and the landscape
					// layout listener reads that visibility to pick the surface height.
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

					if (seekBarZone.getVisibility() != View.VISIBLE) {
						actionBar.show();
						seekBarZone.setVisibility(View.VISIBLE);
					} else {
						actionBar.hide();
						seekBarZone.setVisibility(View.GONE);
					}
				}
			}
		});

	}

	/** Pause the current media file and set state to paused **/
	public void pauseVideo() {
		if (mediaPlayer != null) {
			// position is not touched here; the tracker's last setProgress already stored it
			// through the seek bar listener, and playVideo resumes from there.
			mediaPlayer.pause();
			state = PAUSED;
		}
	}

	/** Play video from position and set state to playing **/
	private void playVideo() {
		try {
			if (mediaPlayer != null) {
				// Starting and then seeking to position resumes from the last seek bar value; a
				// fresh player with position 0 starts from the beginning. Any exception stops the
				// player.
				mediaPlayer.start();
				state = PLAYING;
				mediaPlayer.seekTo(position);
				setSeekBarTracker();
			}

		} catch (Exception e) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
		}
	}

	/**
	 * Seekbar progress tracker, this method calls itself repeatedly and updates
	 * the seekbar and the duration text field with the current media position
	 **/
	private void setSeekBarTracker() {
		// Writing the seek bar calls onProgressChanged with fromUser false, so position follows
		// playback without causing a seek.
		if (mediaPlayer != null && !trim) {
			mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
			// Times show as m:ss, e.g. 125000 ms is 125 s, so min 2 and sec 5, printed "2:05";
			// minutes wrap at 60, so 75 minutes shows as "15:00".
			int sec = (mediaPlayer.getCurrentPosition() / 1000) % 60;
			int min = ((mediaPlayer.getCurrentPosition() / 1000) / 60) % 60;
			String s = String.format("%01d:%02d", min, sec);
			current_time.setText(s);
			// A new tick is posted one second later until the player reaches duration; each call
			// starts its own chain, and onDestroy drops any that are pending.
			if (mediaPlayer.getCurrentPosition() < duration) {
				Runnable notification = new Runnable() {
					public void run() {
						setSeekBarTracker();
					}
				};
				handler.postDelayed(notification, 1000);
			}
		}
	}

	/** Seekbar position listener **/
	private void setOnSeekBarChangeListener() {
		mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Every change, including the tracker's own setProgress, is stored in position;
				// only user drags move the player.
				position = progress;
				trim = false;
				if (mediaPlayer != null && fromUser) {
					mediaPlayer.seekTo(progress);
				}
			}
		};
	}

	/** MediaPlayer error listener **/
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/** Initialize media player **/
	public void loadMediaPlayer() {
		// Every load starts paused with the play icon showing, whether or not the file opens.
		state = PAUSED;
		mPlay.setVisibility(View.VISIBLE);
		try {
			if (mediaPlayer != null) {
				// The old player is released first so two players are not left holding the
				// surface.
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();

			// The display is attached whatever the file's container or the case of its extension.
			mediaPlayer.setDisplay(holder);

			mediaPlayer.setDataSource(selectedPath);
			mediaPlayer.setOnPreparedListener(this);
			// prepare blocks until the file is ready, so the video size can be read right after
			// it.
			mediaPlayer.prepare();
			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();

			displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			lp = videoView.getLayoutParams();

			screenWidth = displaymetrics.widthPixels;
			screenHeight = displaymetrics.heightPixels;

			lp.width = screenWidth;
			lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);

			// Fit to screen: if the video is wider than the screen its width fills the screen,
			// else its height does. A 1920x1080 video (1.78) on a 1080x1920 portrait screen (0.56)
			// gets 1080 by 607; on a 1920x1080 landscape screen the ratios tie and the else branch
			// gives 1920 by 1080.
			videoProportion = (float) videoWidth / (float) videoHeight;
			screenProportion = (float) screenWidth / (float) screenHeight;

			if (videoProportion > screenProportion) {
				lp.width = screenWidth;
				lp.height = (int) ((float) screenWidth / videoProportion);
			} else {
				lp.width = (int) (videoProportion * (float) screenHeight);
				lp.height = screenHeight;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A file that can't be opened or prepared leaves no player to tap, and the user is told.
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(this, "Failed to open video.", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Duration is in milliseconds, the same unit onProgressChanged passes to seekTo, so seek
		// bar progress maps straight onto player positions; the total label uses the tracker's
		// m:ss format.
		duration = mediaPlayer.getDuration();
		mSeekBar.setMax(duration);
		int sec = (duration / 1000) % 60;
		int min = ((duration / 1000) / 60) % 60;
		String s = String.format("%01d:%02d", min, sec);
		total_time.setText(s);
		state = PAUSED;
	}

	/**
	 * Get the video path from content URI
	 */
	public String getVideoPath(Uri contentUri) {
		// Reads the media store's DATA column for the uri from the first row; the cursor is closed
		// in finally whether or not the read throws.
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(contentUri, proj, null, null,
					null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Building the player waits for this callback because setDisplay needs the surface holder;
		// with no resolved path nothing is loaded.
		if (selectedPath != null	) {
			loadMediaPlayer();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// displaymetrics stays null until loadMediaPlayer reaches it, so a rotation before then
		// changes nothing; afterwards the screen ratio is recomputed and the same fit rule is
		// applied again with the stored videoProportion.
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

	@Override
	protected void onPause() {
		if (mediaPlayer != null) {
			// The player is stopped, not released, so onResume can reuse the same object.
			mediaPlayer.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause stopped the player, which plays or pauses again only once prepared; a player
		// prepared already refuses it. A new surface builds a new player in surfaceCreated.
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
		// The stored position goes back on the seek bar and returns through the listener without
		// seeking.
		if (position != 0) {
			mSeekBar.setProgress(position);
		}
	}

	@Override
	protected void onDestroy() {
		// Pending ticks are removed before release, so none of them reads a released player.
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

		super.onDestroy();
	}

}
