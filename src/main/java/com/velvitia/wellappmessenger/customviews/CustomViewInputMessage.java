/*
 * Message composer bar: a horizontal row with an emoji toggle, an emoji-capable text field, and
 * photo, mic and send buttons, whose taps are forwarded to a registered
 * CustomViewInputMessageCallbacks. Typing swaps photo and mic for send, and setupEmojiconPopup
 * must run before the emoji button is tapped because its click handler uses the popup that method
 * creates. Pressing and holding the mic switches the bar into recording mode with a running timer,
 * horizontal swipes toggle whether the recording will be cancelled, and the release reports
 * onMicReleased or onMicCanceled before restoring the bar. The touch listener and the outer class
 * share the timer runnable, startTime and the view fields.
 */
package com.velvitia.wellappmessenger.customviews;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class CustomViewInputMessage extends LinearLayout {

	/** The Constant TAG. */
	public static final String TAG = CustomViewInputMessage.class.getSimpleName();
	
	/** Callbacks **/
	private CustomViewInputMessageCallbacks customViewInputMessageCallbacks;
	
	/** View elements. */
	private ImageView mic_rec, emoji, photo, mic, send;
	private TextView timer, left_cancel;
	private EmojiconEditText messageText;
	/**
	 * Created by setupEmojiconPopup and reused on later calls; null until that method has run.
	 */
	private EmojiconsPopup popup;	
		
    /**
     * Wall-clock time of the latest mic press; both the timer display and the one-second cancel
     * check on release measure from it.
     */
    long startTime = 0;
         
    // runs without a timer by reposting this handler at the end of the runnable
    Handler timerHandler = new Handler();
    /**
     * Formats elapsed time as minutes and zero-padded seconds: 125000 ms gives 125 s, so 2 minutes
     * and 5 seconds, shown as 2:05. Reposting every 500 ms keeps the display within half a second
     * of the real count, and the mic release removes the pending post to stop the loop.
     */
    Runnable timerRunnable = new Runnable() {
     
            @Override
            public void run() {
                    long millis = System.currentTimeMillis() - startTime;
                    int seconds = (int) (millis / 1000);
                    int minutes = seconds / 60;
                    seconds     = seconds % 60;
     
                    timer.setText(String.format("%d:%02d", minutes, seconds));
     
                    timerHandler.postDelayed(this, 500);
            }
    };
    	
	/**
	 * Instantiates a new custom view input message.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public CustomViewInputMessage(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the children straight into this layout, so the findViewById lookups below
		// resolve against it.
		inflater.inflate(R.layout.customviewinputmessage, this, true);
		
		mic_rec 	= (ImageView)findViewById(R.id.cvim_mic_record);
		timer		= (TextView)findViewById(R.id.cvim_timer);
		left_cancel	= (TextView)findViewById(R.id.cvim_cancel_rec);
		
		emoji = (ImageView)findViewById(R.id.cvim_emoji);
		emoji.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customViewInputMessageCallbacks != null) {
					customViewInputMessageCallbacks.onEmojiClick();
				}
				// Acts as a toggle: a tap while the popup shows dismisses it, and the dismiss
				// listener set in setupEmojiconPopup restores the icon.
				if (!popup.isShowing()) {
					// With the keyboard already up the popup is shown at once; otherwise the field
					// is focused, the soft keyboard is requested, and the popup is shown through
					// showAtBottomPending.
					if (popup.isKeyBoardOpen()) {
						popup.showAtBottom();
						emoji.setImageResource(R.drawable.ic_hardware_keyboard);
					} else {
						messageText.setFocusableInTouchMode(true);
						messageText.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(messageText, InputMethodManager.SHOW_IMPLICIT);
						emoji.setImageResource(R.drawable.ic_hardware_keyboard);
					}
				} else {
					popup.dismiss();
				}
			}
		});
		
		photo = (ImageView)findViewById(R.id.cvim_photo);
		photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customViewInputMessageCallbacks != null) {
					customViewInputMessageCallbacks.onPhotoClick();
				}
			}
		});
		mic = (ImageView)findViewById(R.id.cvim_mic);
		mic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customViewInputMessageCallbacks != null) {
					customViewInputMessageCallbacks.onMicClick();
				}
			}
		});
		// This touch listener handles press, release and swipes for recording; the click listener
		// above fires from it through performClick on release.
		mic.setOnTouchListener(new OnSwipeTouchListener()); 
		
		send = (ImageView)findViewById(R.id.cvim_send);
		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customViewInputMessageCallbacks != null) {
					// Passes the raw field text; emptying the field afterwards is left to the
					// caller through cleanInputText.
					customViewInputMessageCallbacks.onSendClick(messageText.getText().toString());
				}
			}
		});
		messageText = (EmojiconEditText)findViewById(R.id.cvim_text);
		messageText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			// Any non-empty text, even one space, shows send in place of photo and mic; emptying
			// the field, including through cleanInputText, swaps them back.
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					photo.setVisibility(View.GONE);
					mic.setVisibility(View.GONE);
					send.setVisibility(View.VISIBLE);
				} else {										
					send.setVisibility(View.GONE);
					photo.setVisibility(View.VISIBLE);
					mic.setVisibility(View.VISIBLE);
				}
			}
		});
	}	
		
	public void setupEmojiconPopup(View rootView) {
		// Give the topmost view of your activity layout hierarchy. This will be
		// used to measure soft keyboard height
		if (popup == null) {
			popup = new EmojiconsPopup(rootView, rootView.getContext());
		}
		// On later calls the existing popup is kept, but this sizing and every listener below are
		// set again.
		popup.setSizeForSoftKeyboard();
		
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				emoji.setImageResource(R.drawable.ic_hardware_keyboard_alt);
			}
		});
		
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
				if (customViewInputMessageCallbacks != null) {
					// Heights of 50 or less are not forwarded, so the callback only hears of
					// openings taller than that.
					if(keyBoardHeight>50){
						customViewInputMessageCallbacks.softKbdOpen(keyBoardHeight);
					}
				}
			}

			@Override
			public void onKeyboardClose() {
				// Closing the keyboard also closes the popup, which resets the emoji icon through
				// the dismiss listener.
				if (popup.isShowing()) {
					popup.dismiss();
				}
				if (customViewInputMessageCallbacks != null) {
					customViewInputMessageCallbacks.softKbdHide();
				}
			}
		});
		
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emoji) {
				if (messageText == null || emoji == null) {
					return;
				}

				// Start and end are reversed when selecting backwards, hence min and max; a
				// negative start means no cursor, so the emoji is appended. With text hello and
				// selection 1 to 3, the emoji replaces el.
				int start = messageText.getSelectionStart();
				int end = messageText.getSelectionEnd();
				if (start < 0) {
					messageText.append(emoji.getEmoji());
				} else {
					messageText.getText().replace(Math.min(start, end),
							Math.max(start, end), emoji.getEmoji(), 0,
							emoji.getEmoji().length());
				}
			}
		});
		
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
			
			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Action 0 is a key-down for KEYCODE_DEL with soft-keyboard flags, so the field
				// handles it like a delete key press.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				messageText.dispatchKeyEvent(event);
			}
		});
	}
	
	public void cleanInputText() {
		messageText.setText("");
	}
	
	public void setUpCallbacks(CustomViewInputMessageCallbacks callbacks) {
		// A null argument is ignored, so an earlier listener stays registered and callbacks cannot
		// be cleared this way.
		if (callbacks != null) {
			customViewInputMessageCallbacks = callbacks;
		}
	}
	
	/**
	 * Alpha 0 hides text, hint, links and field background while recording, and 255 restores full
	 * opacity; each colour list is rebuilt from the current one, so only its alpha changes.
	 */
	protected void setMessageTextAlpha(int alpha, boolean isCursorVisible) {
		messageText.setTextColor(messageText.getTextColors().withAlpha(alpha));
		messageText.setHintTextColor(messageText.getHintTextColors().withAlpha(alpha));
		messageText.setLinkTextColor(messageText.getLinkTextColors().withAlpha(alpha));
		messageText.getBackground().setAlpha(alpha);
		messageText.setCursorVisible(isCursorVisible);
	}
	
	/**
	 * Per-gesture state: mDownX is the press x, mActionX the x of the last accepted swipe (0
	 * before any), and cancel_record whether the release should cancel.
	 */
	class OnSwipeTouchListener implements OnTouchListener {
	    private float mDownX;
	    private final float SCROLL_THRESHOLD = 60;
	    private float mActionX; 
	    private boolean isOnClick, cancel_record=false;
	    
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	int action = event.getAction();
	    	// Focus is requested on every touch event, whatever its action.
	    	messageText.setFocusableInTouchMode(true);
	    	messageText.requestFocus();
	    	// Gesture state is reset only when callbacks are registered; recording mode and the
	    	// timer start in either case.
	    	if(action == MotionEvent.ACTION_DOWN) {
	    		if (customViewInputMessageCallbacks != null) {
	    			mDownX = event.getX();
	    			Log.i(TAG, "Mic ACTION_DOWN mDownX=" + mDownX);
	    			mActionX = 0;
	    			cancel_record = false;
					isOnClick = true;
					customViewInputMessageCallbacks.onMicPressed();
				}
	    		
	    		//Set view to recording mode
	    		emoji.setVisibility(View.GONE);
	    		setMessageTextAlpha(0, false);
	    		photo.setVisibility(View.GONE);
	    		mic.setImageResource(R.drawable.ic_av_mic_gray);
	    		mic_rec.setImageResource(R.drawable.ic_av_mic);
	    		
	    		Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_cancel);
	    		image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
	    		left_cancel.setCompoundDrawables(image , null, null, null);
	    		
	    		//set visibilities to vg_timer views
	    		
	    		mic_rec.setVisibility(View.VISIBLE);
	    		timer.setVisibility(View.VISIBLE);
	    		left_cancel.setVisibility(View.VISIBLE);
	    		
	    		
	    		startTime = System.currentTimeMillis();
	    		// Queues the first tick with no delay, so 0:00 appears right away.
	    		timerHandler.postDelayed(timerRunnable, 0);
	    		
	    		Log.v(TAG, "Mic pressed");
	    	}
	    	else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
	    		// recordings shorter than one second, and gestures the system cancels, are canceled
	    		if((System.currentTimeMillis() - startTime)/1000 < 1 || action == MotionEvent.ACTION_CANCEL){
	    			cancel_record = true;
				}
	    		
	    		if (customViewInputMessageCallbacks != null) {
	    			if(!cancel_record){
		    			customViewInputMessageCallbacks.onMicReleased();
					}
	    			else{
	    				customViewInputMessageCallbacks.onMicCanceled();
	    			}
				}
	    		
	    		//Restore view from recording mode
	    		emoji.setVisibility(View.VISIBLE);
	    		setMessageTextAlpha(255, true);
	    		photo.setVisibility(View.VISIBLE);
	    		mic.setImageResource(R.drawable.ic_av_mic);
	    		
	    		//set visibilities to vg_timer views
	    		mic_rec.setVisibility(View.GONE);
	    		timer.setVisibility(View.GONE);
	    		left_cancel.setVisibility(View.GONE);
	    		// Removing the pending post ends the self-rescheduling loop; without it the
	    		// runnable would keep updating the hidden timer.
	    		timerHandler.removeCallbacks(timerRunnable);
	    		
	    		//Perform click
	    		if (action == MotionEvent.ACTION_UP) v.performClick();
	    		Log.v(TAG, "Mic released");
	    	}

	    	// isOnClick is set on a press only when callbacks were registered, so swipes are
	    	// tracked only after such a press.
	    	if(action == MotionEvent.ACTION_MOVE && isOnClick){
	    		// Both distances must exceed 60 px. Press at x=200, move to 130: 70 and 130, a
	    		// left swipe; move to 280: 80 and 150 with x above 130, a right swipe; a move to
	    		// 210 is only 10 from the press and is ignored.
	    		if(Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD && Math.abs(mActionX - event.getX()) > SCROLL_THRESHOLD){
	    			// Because mActionX starts at 0, the first move that qualifies always calls
	    			// onSwipeLeft. After that a move to a smaller x swipes left, a larger one right.
	    			if(mActionX == 0 || event.getX() < mActionX){
	    				Log.i(TAG, "Mic movement detected event.getX()=" + event.getX());
		    			mActionX = event.getX();
		    			onSwipeLeft();
		    		} else {		    			
		    			Log.i(TAG, "Mic movement detected event.getX()=" + event.getX());
		    			mActionX = event.getX();
		    			onSwipeRight();
		    		}
	    		}
	    		
	    	}
	    	// Returning true keeps the mic receiving the rest of the gesture; its own touch handling
	    	// would click it a second time on release.
	    	return true;
	    }
	    
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onSwipeLeft() {
	    	mic_rec.setImageResource(R.drawable.ic_av_mic_red);
	    	ObjectAnimator anim_mic = ObjectAnimator.ofFloat(mic_rec, "alpha", 0.5f, 1f);
	    	anim_mic.setDuration(1000);
	    	anim_mic.start();
	    	
	    	Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_cancel_light);
    		image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
    		left_cancel.setCompoundDrawables(image , null, null, null);
    		
    		ObjectAnimator anim_text = ObjectAnimator.ofFloat(image, "alpha", 0.5f, 1f);
	    	anim_mic.setDuration(1000);
	    	anim_mic.start();
	    	
	    	cancel_record = true;
	    }

	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onSwipeRight() {
	    	mic_rec.setImageResource(R.drawable.ic_av_mic);
	    	ObjectAnimator anim_mic = ObjectAnimator.ofFloat(mic_rec, "alpha", 0.5f, 1f);
	    	anim_mic.setDuration(1000);
	    	anim_mic.start();
	    	
	    	Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_cancel);
    		image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
    		left_cancel.setCompoundDrawables(image , null, null, null);
    		
    		ObjectAnimator anim_text = ObjectAnimator.ofFloat(image, "alpha", 0.5f, 1f);
	    	anim_mic.setDuration(1000);
	    	anim_mic.start();
	    	
	    	cancel_record = false;
	    }
	}
	
	/**
	 * The listener interface for receiving customViewInputMessage callbacks events.
	 * The class that is interested in processing a customViewInputMessage callbacks
	 * event implements this interface, and the object created with that class is
	 * registered with the view using its setUpCallbacks method. When the
	 * customViewInputMessage callbacks event occurs, that object's
	 * appropriate method is invoked.
	 *
	 */
	public interface CustomViewInputMessageCallbacks {
		
		/**
		 * Mic click.
		 */
		void onMicClick();
		/**
		 * Per mic gesture the order is onMicPressed on press, then onMicReleased or onMicCanceled
		 * on release, then onMicClick if the gesture ended with a lift.
		 */
		void onMicPressed();
		void onMicReleased();
		/**
		 * Sent instead of onMicReleased when the hold lasted under a second, the system cancelled
		 * the gesture, or the last swipe went left.
		 */
		void onMicCanceled();
		
		/**
		 * Photo click.
		 */
		void onPhotoClick();
		
		/**
		 * Send click.
		 *
		 * @param clean_text the clean_text
		 */
		void onSendClick(String clean_text);
		
		/**
		 * Called on each emoji-button tap, before the popup is toggled.
		 */
		void onEmojiClick();
		
		/**
		 * Gets the height only when it exceeds 50; softKbdHide follows every close, after the
		 * popup has been dismissed.
		 */
		void softKbdOpen(int keybd_height);
		void softKbdHide();
	}
}
