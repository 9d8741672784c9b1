/*
 * Renders a message as a preview of a Twitter status: the link, author name and handle, status
 * text, creation time, profile picture and an optional attached image. A message whose text is a
 * status link starts a LinkPreviewTwitterAsyncTask and blanks the fields until onTwittLoadComplete
 * delivers the result, while any other text is parsed directly as status JSON. Both paths end in
 * setupStatus, which stores the status and fills the views. Images come from GlobalCache or from a
 * LoadImageFromUrlAsyncTask whose completion is matched against the stored status.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.LinkPreviewTwitterStatus;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.tasks.LinkPreviewTwitterAsyncTask;
import com.velvitia.wellappmessenger.tasks.LoadImageFromUrlAsyncTask;

import org.json.JSONObject;

public class CustomViewLinkPreviewTwitterMessage extends BaseMessageLinearLayout 
		implements LinkPreviewTwitterAsyncTask.LinkPreviewTwitterCallbacks, LoadImageFromUrlAsyncTask.OnImageLoadComplete{
	
	/** Profile image. */
	private ImageView userImage;
	
	/** Main image **/
	private ImageView statusImage;
	
	/** Caption text. */
	private TextView url, userName, userScreenName, statusText, statusCreateAt;
	
	/** The status. */
	private LinkPreviewTwitterStatus status;

	/** The status fetch for the message shown now, cancelled when the view shows another one. */
	private LinkPreviewTwitterAsyncTask twittTask;
	
	/**
	 * Instantiates a new custom view link preview twitter message.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public CustomViewLinkPreviewTwitterMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		GlobalCache.Init();		
		this.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.customviewlinkpreviewtwittermessage, this, true);
		
		userImage = (ImageView)v.findViewById(R.id.linkpreview_user_image);
		statusImage = (ImageView)v.findViewById(R.id.linkpreviewtwitter_status_image);
		statusText = (TextView)v.findViewById(R.id.linkpreviewtwitter_status_text);
		userName = (TextView)v.findViewById(R.id.linkpreview_user_name);
		userScreenName = (TextView)v.findViewById(R.id.linkpreview_user_screen_name);
		url = (TextView)v.findViewById(R.id.linkpreviewtwitter_url);
		statusCreateAt = (TextView)v.findViewById(R.id.linkpreviewtwitter_status_created_at);
		
	}	
	
	/**
	 * Prepare twitt.
	 *
	 * @param message the message
	 */
	public void prepareTwitt(WellMessage message) {
		// A fetch started for an earlier message on this view is cancelled without interrupting
		// its thread before the new one begins.
		if (twittTask != null) twittTask.cancel(false);
		boolean messageIsUrl = WellMessage.isTwitterStatusLink(message.getText());
		if (messageIsUrl)	{
			url.setText(message.getText());
			twittTask = new LinkPreviewTwitterAsyncTask(getContext(), message, this);
			twittTask.execute();
			// Blanks the fields until the fetch returns; true means a null status empties them
			// rather than showing error text.
			setupStatus(null, true);
		} else {
			// Text that is not a status link is treated as status JSON.
			prepareTwitt(message.getText());
		}
	}
 	
	/**
 * Prepare twitt.
 *
 * @param jsonData the json data
 */
public void prepareTwitt(String jsonData) {
		try {
			// Every key except media_url_https is required; a missing key or text that is not JSON
			// throws, and the catch branch leaves blank fields rather than error text.
			JSONObject jsonObject = new JSONObject(jsonData);			
			LinkPreviewTwitterStatus status = new LinkPreviewTwitterStatus();
			status.setStatusCreatedAt(jsonObject.getString("created_at"));
			if (jsonObject.has("media_url_https")) {
				status.setStatusImageUrl(jsonObject.getString("media_url_https"));
			}
			status.setStatusText(jsonObject.getString("text"));
			status.setUserImageUrl(jsonObject.getString("profile_image_url_https"));
			status.setUserName(jsonObject.getString("name"));
			status.setUserScreenName(jsonObject.getString("screen_name"));			
			setupStatus(status, true);
		} catch (Exception e) {
			Log.w("JSONError", e.toString());
			setupStatus(null, true);
		}
	}
	
	
	/**
	 * Sets the user image.
	 *
	 * @param url the new user image
	 */
	private void setUserImage(String url) {
		// On a cache miss the old picture is cleared and a download starts; its URL comes back
		// through onImageLoadComplete.
		Bitmap userImageBitmap = GlobalCache.getBitmapFromMemCache(url);
		if (userImageBitmap == null) {
			userImage.setImageBitmap(null);
			new LoadImageFromUrlAsyncTask(url, this).execute();
		} else {
			userImage.setImageBitmap(userImageBitmap);
		}
	}
	
	/**
	 * Sets the status image.
	 *
	 * @param url the new status image
	 */
	private void setStatusImage(String url) {
		// A status without media hides the image view entirely.
		if (url == null) {
			statusImage.setImageBitmap(null);
			statusImage.setVisibility(View.GONE);
		} else {
			statusImage.setVisibility(View.VISIBLE);
			Bitmap statusImageBitmap = GlobalCache.getBitmapFromMemCache(url);
			if (statusImageBitmap == null) {
				statusImage.setImageBitmap(null);							
				new LoadImageFromUrlAsyncTask(url, this).execute();
			} else {
				statusImage.setImageBitmap(statusImageBitmap);
			}
		}
	}

	/**
	 * Override onAttachedToWindow.
	 *
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * On image load complete.
	 *
	 * @param imageUrl the image url
	 */
	@Override
	public void onImageLoadComplete(String imageUrl) {
		// Only URLs of the status shown now are applied, so a download finishing after the view
		// moved to another message is dropped; the setter called again reads the bitmap from
		// GlobalCache when it is there.
		if (imageUrl != null && status != null) {
			if (imageUrl.equals(status.getStatusImageUrl())) {
				setStatusImage(imageUrl);
			} else if (imageUrl.equals(status.getUserImageUrl())) {
				setUserImage(imageUrl);
			}
		}	
	}
	
	/**
	 * On twitt load complete.
	 *
	 * @param status the status
	 */
	@Override
	public void onTwittLoadComplete(LinkPreviewTwitterStatus status) {	
		// false marks this as the fetch result, so a null status shows the error text instead of
		// blanks.
		setupStatus(status, false);
	}
	
	/**
	 * Setup status.
	 *
	 * @param status the status
	 * @param beforePrepare the before prepare
	 */
	protected void setupStatus(LinkPreviewTwitterStatus status, boolean beforePrepare) {
		// Stored before drawing so image completions can compare against it; it stays null while
		// loading and after a failure.
		this.status = status;
		if (status != null) {
			statusText.setText(status.getStatusText());
			userName.setText(status.getUserName());
			userScreenName.setText("@" + status.getUserScreenName());
			statusCreateAt.setText(status.getStatusCreatedAt());
			setUserImage(status.getUserImageUrl());
			setStatusImage(status.getStatusImageUrl());
		} else {
			if (beforePrepare) {
				statusText.setText("");
				userName.setText("");
				userScreenName.setText("");
				statusCreateAt.setText("");
				statusImage.setImageBitmap(null);
				userImage.setImageBitmap(null);
			} else {
				statusText.setText("Error loading data");
				userName.setText("Error loading data");
				userScreenName.setText("Error loading data");
				statusCreateAt.setText("Error loading data");
				statusImage.setImageBitmap(null);
				userImage.setImageBitmap(null);
			}
		}
	}

	@Override
	public void messageProcessing(WellMessage message, int position) {
		// Hands the message to prepareTwitt, which picks the fetch path or the JSON path.
		prepareTwitt(message);
	}

}
