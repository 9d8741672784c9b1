/*
 * An Android screen that plays one audio file, lets the user mark a start and end on a range
 * slider, and saves that part to a new file. A path comes from the starting intent or from the
 * audio picker. loadMediaPlayer reads the ID3v2 tags through getID3v2, parseText and parseCover,
 * shows the cover and title, and prepares the player; onPrepared then sets the duration. The range
 * listener stores the bounds in milliseconds. The next button either returns the original path or
 * runs SaveAudio, which passes the stored header, APIC bytes and text tags to writeFile and
 * returns the new path as the result.
 */
package com.velvitia.wellappmessenger.audioredactor;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.audioredactor.Trim_Audio.CheapSoundFile;
import com.velvitia.wellappmessenger.audioredactor.Trim_Audio.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class AudioRedactor extends AppCompatActivity implements OnErrorListener, OnPreparedListener, SurfaceHolder.Callback {
	
	private MediaPlayer mediaPlayer;
	/**
	 * Holds PAUSED or PLAYING.
	 */
	private int state;
	/**
	 * Last seek bar progress on the 0 to 1000 scale, reapplied by onResume when non-zero.
	 */
	private int position;
	/**
	 * Trim bounds in milliseconds, written by the range listener, onPrepared and onActivityResult,
	 * and read by the next button and SaveAudio.
	 */
	private int previousMin;
	private int previousMax;
	/**
	 * Length of the loaded audio in milliseconds, set in onPrepared; the seek and time math
	 * divides by it.
	 */
	private int duration;
	private Uri uri;
	/**
	 * Read from the "del_orig_audio" extra; when set, SaveAudio deletes the source file after a
	 * successful trim.
	 */
	private boolean delete_original;
	private File file;
	private File outputFile;
	
	//views
	private RangeSeekBar mSeekBar;
	private ImageView back;
	private TextView next;
	private ImageView image;
	private ImageView invisiblePlay;
	private ImageView mPlay;
	private TextView title;
	private TextView current_time;
	private TextView total_time;
	
	//others
	private OnSeekBarChangeListener mOnSeekBarChangeListener;
	private LayoutParams params;
	private ProgressDialog progress;
	
	//constants
	private static final int PLAYING = 1;
	private static final int PAUSED = 0;
	
	private String selectedPath;
	private boolean isAlbumImage;
	private CheapSoundFile cheapSoundFile;
	/**
	 * Created with the activity, so the tracker callbacks it posts run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	//ID3
	private byte[] header;
	/**
	 * Cover image bytes cut out of the APIC frame; loadMediaPlayer decodes them for the image
	 * view.
	 */
	private byte[] imageDataBytes;
	/**
	 * Encoded APIC frame handed to WriteFile so the trimmed file keeps the cover.
	 */
	private byte[] apicFrame;
	/**
	 * Text frames read from the source tags. parseText skips a keyword it already holds, so this
	 * list must be cleared before another file is read.
	 */
	private Vector<ID3TextFrame> tags = new Vector<ID3TextFrame>();
	private String file_title;
	
	/**
	 * Request code for the audio picker that the back button and onBackPressed start.
	 */
	int GALLERY_AUDIO = 1;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);
		
		//views
		image = (ImageView) findViewById(R.id.image);
		invisiblePlay = (ImageView) findViewById(R.id.invisiblePlay);
		mPlay = (ImageView) findViewById(R.id.play);
		current_time = (TextView) findViewById(R.id.current_time);
		total_time = (TextView) findViewById(R.id.total_time);
		title = (TextView) findViewById(R.id.title);
		
		mSeekBar = (RangeSeekBar) findViewById(R.id.seekBar);
		next = (TextView) findViewById(R.id.next);
		back = (ImageView) findViewById(R.id.back);
		
		progress = new ProgressDialog(this);
		progress.setMessage("Trim Audio");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			delete_original = extras.getBoolean("del_orig_audio");
			
			if ( extras.getString("file_uri") != null ) {
				uri = Uri.parse(extras.getString("file_uri"));
				// The player loads only when the URI resolves to a file path; otherwise the screen
				// stays empty until another file is picked.
				selectedPath = Helpers.getRealPathImageUri(uri, this);
				if (selectedPath != null) loadMediaPlayer();
			}
		}
		
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state = PAUSED;
				// A range within 100 ms of both ends counts as the whole file, and the original
				// path is returned without cutting. Example: with a duration of 180000, a range of
				// 50 to 179950 returns the original.
				if (previousMin<100 && previousMax>duration-100) {
					Intent result = new Intent();
		            result.putExtra("get_path", selectedPath);
		            setResult(RESULT_OK, result);
		            finish();
				} else {
					file = new File(selectedPath);
					progress.show();
					// A start of exactly zero is moved to 100 ms before cutting.
					if (previousMin == 0) previousMin = 100;
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
					String filename = "Audio_" + timeStamp + "_";
					String format;
		            // The output extension follows the first of these substrings found anywhere in
		            // the path, with .amr as the fallback.
		            if (selectedPath.contains(".mp3")) format = ".mp3";
		            else if (selectedPath.contains(".aac")) format = ".aac";
		            else if (selectedPath.contains(".wav")) format = ".wav";
		            else format = ".amr";
					outputFile = Helpers.FileHelper.createTempFile("WellApp/WellAppAudio", filename, format);
					SaveAudio saveAudio = new SaveAudio();
					// The cut runs on a background thread; when it is done, SaveAudio either
					// finishes the activity or shows an error dialog.
					saveAudio.execute();
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state = PAUSED;
				// Clearing the tags here keeps the old file's text frames out of the new one,
				// because parseText ignores a keyword that is already present.
				tags.clear();
		        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		        intent.setType("audio/*");
		        startActivityForResult(intent, GALLERY_AUDIO);
			}
		});
		
		invisiblePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null) {
					switch(state){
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
		
		mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
				// Each slider value is scaled by duration/100 with integer division: a duration of
				// 185000 and a value of 20 give 1850 × 20 = 37000 ms.
				int currentMin = duration / 100 * (Integer)minValue;
				int currentMax = duration / 100 * (Integer)maxValue;
				previousMin = currentMin;
				previousMax = currentMax;
			}
		});
		
		setTimeMargin();
		setOnSeekBarChangeListener();
		// The plain seek bar listener moves the playhead and is separate from the range listener
		// above.
		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
	}

	public void pauseVideo() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			state = PAUSED;
			// With a cover image the play icon is shown or hidden; without one, it switches
			// between the play and stop images.
			if (isAlbumImage) mPlay.setVisibility(View.VISIBLE);
			else mPlay.setImageResource(R.drawable.play_arrow_round);
		}	
	}

	private void playVideo() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.start ();
				state = PLAYING;
				if (isAlbumImage) mPlay.setVisibility(View.GONE);
				else mPlay.setImageResource(R.drawable.stop_arrow_round);
				// Both trackers reschedule themselves through the handler and stop once state
				// leaves PLAYING.
				setSeekBarTracker();
				setTimeTracker();
			}
		} catch (Exception e) {
			if (mediaPlayer != null) mediaPlayer.stop();
		}
	}
	
	private void setTimeTracker() {
		if (mediaPlayer != null) {
			String text = getTime();
			current_time.setText(text);
			
			// Re-posts itself every second until the playhead reaches the duration or playback
			// pauses.
			if (mediaPlayer.getCurrentPosition() < duration) {
				
				Runnable notification = new Runnable() {
				  public void run() {
					  if (state == PLAYING) setTimeTracker();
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
				// Maps the playhead to the 0 to 1000 bar scale using long arithmetic: position
				// 90000 of 180000 gives 500.
				long pos = 1000L * position / duration;
				mSeekBar.setProgress((int)pos);
			
				if (mediaPlayer.getCurrentPosition() < duration) {
				
					Runnable notification = new Runnable() {
						public void run() {
							if (state == PLAYING) setSeekBarTracker();
						}
					};
			 
					// The bar is updated ten times a second, and each run checks state, so a pause
					// ends the loop.
					handler.postDelayed(notification, 100);
				
				} else {
					mSeekBar.setProgress(duration);
					pauseVideo();
				}
			}
		}
	}
	
	private void setOnSeekBarChangeListener() {
		mOnSeekBarChangeListener = new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Saved for onResume, including updates that come from the tracker.
				position = progress;
				if (mediaPlayer != null && fromUser) {
					// Reverses the tracker's mapping: progress 500 in a 180000 ms file seeks to
					// 90000 ms. Only user drags seek, so tracker updates never feed back into the
					// player.
					mediaPlayer.seekTo((int)(duration * progress / 1000L));
					if (state != PLAYING) {
						// While playing, the time tracker updates the label; while paused, it is
						// refreshed here.
						String text = getTime();
						current_time.setText(text);
					}
				}
			}
		};
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call the completion listener, which moves the bar to
		// the end and pauses.
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public void loadMediaPlayer() {
		state = PAUSED;
		mPlay.setVisibility(View.VISIBLE);
		// Tags are read first, so the cover, title, header, APIC bytes and tag list are ready for
		// display here and for writeFile later.
		getID3v2();
		try {
			mediaPlayer = new MediaPlayer();
			
			// Only paths containing one of these extensions get a data source and are prepared;
			// any other path leaves the player without a source or duration.
			if ( (selectedPath.contains(".mp3")) || (selectedPath.contains(".aac"))
				|| (selectedPath.contains(".wav")) || (selectedPath.contains(".amr")) ) {
				mediaPlayer.setDataSource(selectedPath);
				mediaPlayer.setOnPreparedListener(this);
				// prepare blocks and throws IOException when the file cannot be opened; the
				// exception is caught below.
				mediaPlayer.prepare();
					 
				if (imageDataBytes != null) {
					InputStream is = new ByteArrayInputStream(imageDataBytes);
					Bitmap bm = BitmapFactory.decodeStream(is);
					if (bm != null) {
						image.setScaleType(ScaleType.CENTER_CROP);
						image.setImageBitmap(bm);
					} else {
						image.setImageDrawable(null);
					}
				} else {
					image.setImageDrawable(null);
				}
			
				// Without a title from the tags, the file name after the last slash is shown.
				if (file_title == null) file_title = selectedPath.substring(selectedPath.lastIndexOf("/") + 1);
				title.setText(file_title);
			}

			mediaPlayer.setOnCompletionListener(new OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					// At the end of playback the bar is moved to its end and the controls return
					// to the paused look.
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
	
	public void onPrepared(MediaPlayer mp) {	
		duration = mediaPlayer.getDuration();
		// previousMax starts at the full length, so a range the user never touches means the whole
		// file.
		previousMax = duration;
		mSeekBar.setMax(1000);
		
		// DEFAULT_MAXIMUM is static on RangeSeekBar, which is why onDestroy sets it back to 100.
		mSeekBar.DEFAULT_MAXIMUM = duration;
		
		// Example: 185000 ms gives 3 minutes and 5 seconds, shown as "3:05"; minutes wrap at 60,
		// so hours are not shown.
		int seconds = (duration/1000)%60;
        int minutes = (duration/60000)%60;
        String text = String.format("%01d:%02d", minutes, seconds);
        total_time.setText(text);
		
		state = PAUSED;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (selectedPath != null) loadMediaPlayer();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	private void setTimeMargin() {
		int marginTopTime;
		int marginTopThumb;
		// check orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		  marginTopTime = convertDpToPx(43);
		  marginTopThumb = convertDpToPx(40);
		} else {
			marginTopTime = convertDpToPx(57);
			marginTopThumb = convertDpToPx(54);
		}
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The top margin is the orientation offset minus 35 dp minus half the label's text height;
		// in portrait that is 22 dp less half the text size.
		params.setMargins(0, marginTopTime - (int) current_time.getTextSize()/2 - convertDpToPx(35), 0, 0);
		current_time.setLayoutParams(params);
		total_time.setLayoutParams(params);
		mSeekBar.setPadding(convertDpToPx(15), marginTopThumb, convertDpToPx(15), 0);
	}
	
	private int convertDpToPx(float dp) {
	    // Scales by screen density: 57 dp at a density of 2.0 gives 114 px.
	    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	private String getTime() {
		int seconds = (mediaPlayer.getCurrentPosition()/1000)%60;
		int minutes = (mediaPlayer.getCurrentPosition()/60000)%60;
		return String.format("%01d:%02d", minutes, seconds);
	}
	
	@Override
	public void onBackPressed() {	
		// Back does not leave the screen; it reopens the audio picker, and cancelling that picker
		// finishes the activity in onActivityResult.
		state = PAUSED;
		tags.clear();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("audio/*");
        startActivityForResult(intent, GALLERY_AUDIO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			if (requestCode == GALLERY_AUDIO) {
				// Before the new file loads, the range goes back to the full bar and the playhead
				// and time label back to zero.
				isAlbumImage = false;
				mPlay.setImageResource(R.drawable.play_arrow_round);
				image.setImageDrawable(null);
				mSeekBar.normalizedMinValue = 0;
				previousMin = 0;
				mSeekBar.normalizedMaxValue = 1;
				mSeekBar.invalidate();
				mSeekBar.setProgress(0);
				current_time.setText("0:00");
				// reset stops the old source; loadMediaPlayer then creates a fresh player for the
				// new path.
				if (mediaPlayer != null) mediaPlayer.reset();
				Uri uri = data.getData();
				selectedPath = Helpers.getRealPathImageUri(uri, this);
				if (selectedPath != null) loadMediaPlayer();
			}
	    } else if (resultCode == RESULT_CANCELED) {
	    	// A cancelled picker ends the editor with RESULT_CANCELED.
	    	setResult(RESULT_CANCELED, null);
			finish();
	    }
	}
	
	public void writeFile(File outputFile, int start, int end) throws IOException {
			// The source is parsed again on every save; a null result means the format is not
			// handled, and nothing is written.
			cheapSoundFile = CheapSoundFile.create(selectedPath);
			
			if (cheapSoundFile != null) {
				int mSampleRate = cheapSoundFile.getSampleRate();
				int mSamplesPerFrame = cheapSoundFile.getSamplesPerFrame();
		    
				// Milliseconds become seconds and then frame indices, using the file's sample rate
				// and samples per frame.
				int startFrame = Util.secondsToFrames(start / 1000.0, mSampleRate, mSamplesPerFrame);
				int endFrame = Util.secondsToFrames(end / 1000.0, mSampleRate, mSamplesPerFrame);
				int numFrames = endFrame - startFrame;
			
				// The frame count is end minus start; the stored header, APIC bytes and text tags
				// go along so the cut keeps the source's metadata.
				cheapSoundFile.WriteFile(outputFile, startFrame, numFrames, apicFrame, header, tags);
			}
	}

	@Override
	protected void onPause() {
		// Paused, not stopped, so play and seeking still work when the screen comes back.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) pauseVideo();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the playhead position saved by the seek bar listener.
		if (position != 0) mSeekBar.setProgress(position);
	}

	@Override
	protected void onDestroy() {
		final int DEFAULT_MAXIMUM = 100;
		// Puts back the static maximum that onPrepared changed, so later range bars start from
		// 100.
		RangeSeekBar.DEFAULT_MAXIMUM = DEFAULT_MAXIMUM;
		if (mediaPlayer != null) mediaPlayer.reset();
		
		if (progress != null) progress.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Runs writeFile off the UI thread and reports through cheapSoundFile: a non-null value after
	 * doInBackground means success.
	 */
	class SaveAudio extends AsyncTask<Void, Void, Void>{
    	@Override
    	protected Void doInBackground(Void... arg0) {
    		try {
				writeFile(outputFile, previousMin, previousMax);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write is reported like a file that cannot be read.
				cheapSoundFile = null;
			}
    		
    		// Broadcasts a media scanner request for the uri field.
    		Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
    		mediaScanIntent.setData(uri);
    		sendBroadcast(mediaScanIntent);
			return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void path) {
    		progress.dismiss();
    		
    		if (cheapSoundFile != null) {
    			// The original goes only after the trim has read it.
    			if (delete_original) {
    				if (file.exists()) file.delete();
    			}
    			Intent result = new Intent();
                // The caller gets the trimmed file's path under "get_path", the same key used when
                // the original is returned unchanged.
                result.putExtra("get_path", outputFile.getPath());
                setResult(RESULT_OK, result);
                finish();
    		} else {
    			Dialog dialog = new Dialog(AudioRedactor.this);
    			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    			dialog.setContentView(R.layout.audiodialog);
    			dialog.show();
    			// The start goes back to zero, so a retry with an untouched range is again treated
    			// as starting at 100 ms.
    			previousMin = 0;
     		}
    	}
    }
	
    /**
     * Returns true when frames were read up to padding, and false for short files, non-ID3
     * headers, oversized frames or read errors; frames parsed before the stop stay in the fields.
     */
    private boolean getID3v2() {
		boolean result = false;
		header = new byte[10];
		
		try {
			imageDataBytes = null;
			apicFrame = null;
			file_title = null;
			file = new File(selectedPath);
			// The header is read through the raw stream and the frames through the DataInputStream
			// wrapped around it, so both advance the same file position.
			FileInputStream in = new FileInputStream(file);
			DataInputStream data=new DataInputStream(in);
			
			in.read(header);
			
			// Fewer than 10 bytes left after the header leave no room for a frame header.
			if (data.available() < 10) {
				data.close();
				return false;
			}
			
			// ID3v2 header: "ID3" marker, version bytes and synchsafe size bytes
			if ((Integer.toHexString(header[0]).equals("49") &&
					Integer.toHexString(header[1]).equals("44") &&
					Integer.toHexString(header[2]).equals("33") &&
					Integer.toHexString(header[3]).compareTo("FF") < 0 &&
					Integer.toHexString(header[4]).compareTo("FF") < 0 &&
					String.format("%02x", header[6]).compareTo("80") < 0 &&
					String.format("%02x", header[7]).compareTo("80") < 0 &&
					String.format("%02x", header[8]).compareTo("80") < 0 &&
					String.format("%02x", header[9]).compareTo("80") < 0
					) == false ) {
				data.close();
				return false;
			}
			
			// Each frame is a 4-byte ID, a 4-byte big-endian size (synchsafe in version 4), and 2
			// flag bytes. A zero or negative size is taken as padding and ends the scan with success.
			while (true) {
				byte[] keyArr = new byte[4];
				data.read(keyArr);
				String keyword = new String(keyArr);
				
				int frameBodySize = data.readInt() ;
				// Version 4 sizes keep 7 bits per byte, and the shifts and masks drop each byte's
				// top bit, so bytes 00 00 02 01 give 2 × 128 + 1 = 257.
				if (header[3] == 4) frameBodySize = (frameBodySize & 0x7f) | (frameBodySize >> 1 & 0x3f80)
						| (frameBodySize >> 2 & 0x1fc000) | (frameBodySize >> 3 & 0xfe00000);
				short flags = data.readShort() ;
				
				if (frameBodySize == 0 || frameBodySize < 0) {
					result = true;
					break;
				}
				
				// A frame claiming more bytes than remain ends the scan without success, but
				// frames already parsed are kept.
				if (frameBodySize > data.available()) {
					break;
				}
				
				byte[] textBuffer = new byte[frameBodySize];
				data.read(textBuffer);
				// T frames go to parseText and APIC to parseCover; other frames are read and
				// dropped.
				if (keyword.startsWith("T")) {
					parseText(textBuffer, keyword, frameBodySize, flags);
				}
				if (keyword.equals("APIC")) {
					parseCover(textBuffer, keyword, frameBodySize, flags);
				}
			}
			data.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return result;
	}
    
    //ID3v2 tags read algorithm
    public void parseText(byte[] frame, String keyword, int size, short flags) {
		String s;
		if (frame == null || frame.length == 0) {
			return;
		}
		// The first byte is the text encoding: 1 decodes the rest as UTF-16, and any other value
		// as ISO-8859-1.
		Byte type = frame[0];
		
		if (type == (byte) 1) {			
			s = new String(Arrays.copyOfRange(frame, 1, frame.length), Charset.forName("UTF-16"));
		} else {
			s = new String(Arrays.copyOfRange(frame, 1, frame.length), Charset.forName("ISO-8859-1"));
		}
		
		ID3TextFrame id3frame = new ID3TextFrame(keyword, s, type, size, flags);
		// Only the first frame with a given keyword is kept; later ones change neither the tags
		// nor the title.
		boolean contains = false;

		Iterator<ID3TextFrame> it = tags.iterator();
		while (it.hasNext()) {
			ID3TextFrame f = it.next();
			if (f.getKeyword().equals(id3frame.getKeyword())) {
				contains = true;
			}
		}
		
		String name = "";
		String album = "";
		String artist = "";
		    
		if (contains == false) {
			if (keyword.equals("TPE1")) {
				ID3TextFrame t;
				artist = s;
				t = getTag("TPE1");
				if (t != null) {
					t.setData(artist);
				}
			} 
			    
			if (keyword.equals("TALB")) {
				ID3TextFrame t;
				album = s;
				t = getTag("TALB");
				if (t != null) {
					t.setData(album);
				}
			}
			    
			if (keyword.equals("TIT2")) {
				ID3TextFrame t = null;
				name = s;
				t = getTag("TIT2");
				if (t != null) {
					t.setData(name);
				}
			}
			    
			// Stored frames are passed to WriteFile when the trimmed file is saved.
			tags.add(id3frame); 
		}
		   
		// file_title is set only when the title text is non-empty; otherwise loadMediaPlayer falls
		// back to the file name.
		if (name.length() > 0) {
			file_title = name;
			if (artist.length() > 0) {
				file_title = artist + " - " + file_title;
			}
			if (album.length() > 0) {
				file_title = file_title + "("+album+")";
			}
		} 
	}
	    
    public void parseCover(byte[] bytes, String keyword, int frameBodySize, short flags) {
	    if (bytes == null || bytes.length == 0) {
	    	return;
	    }
	    // An APIC body is an encoding byte, a null-terminated MIME type, a picture type byte, a
	    // null-terminated description, then the image bytes. Example: encoding 0, "image/png" at 1
	    // to 9, terminator at 10, type at 11, description "x" at 12 and terminator at 13.
	    int pointer = 1;
	    while (pointer < bytes.length && bytes[pointer] != ((byte)0x00)) {
	    	pointer++;
	    }
	    // After the MIME terminator there must be room for the picture type and the start of the
	    // description.
	    if (pointer + 3 > bytes.length) {
	    	return;
	    }
	        
	    String mimeType = "image/unknown";
	    try {					
		if (bytes[0] == ((byte)0x00)) {
			// Uses bytes 1 to pointer-1, which is nine characters in the example; if decoding
			// fails, the type stays "image/unknown".
			mimeType = new String(bytes, 1, pointer - 1, "ISO-8859-1");
		} 
		else {
			mimeType = new String(bytes, 1, pointer - 1, "UTF-16");
		}
	    } catch (UnsupportedEncodingException e1) {
	    }
	        
	    byte pictureType = bytes[pointer +1];
		    
	    pointer += 2;
	    // In the example the scan starts at 12 and stops at 13, so the description is one byte
	    // long.
	    int pointer2 = pointer;
		    
	    while (pointer2 < bytes.length && bytes[pointer2] != ((byte) 0x00)) {
	    	pointer2++;
	    }
		    
	    // A description without its terminator leaves no image.
	    if (pointer2 >= bytes.length) {
	    	return;
	    }
		    
	    int length = pointer2 - pointer;
	        
	    byte[] description = new byte[length];
	    System.arraycopy(bytes, pointer, description, 0, length);
	        
		// The image starts one byte past the description's terminator, so it begins at index 14
		// in the example.
		imageDataBytes = new byte[bytes.length-pointer2-1];
		System.arraycopy(bytes, pointer2+1, imageDataBytes, 0, bytes.length-pointer2-1);
	
		byte encoding = bytes[0];
	
		ID3PicFrame pframe = new ID3PicFrame(mimeType, pictureType, encoding, description, imageDataBytes, keyword, frameBodySize, flags);
		// The bytes from getBytes are kept for writeFile, and imageDataBytes stays for the image
		// view.
		apicFrame = pframe.getBytes();
	}
    
    /**
     * Linear search that returns the first frame with the keyword, or null.
     */
    public ID3TextFrame getTag(String keyword) {
		for (int k=0; k<tags.size(); k++) {
			if ( tags.get(k).getKeyword().equals(keyword) ) {
				return tags.get(k);
			}
		}
		
		return null;
	}
}
