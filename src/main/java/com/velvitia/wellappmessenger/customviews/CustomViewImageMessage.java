/*
 * Chat bubble for an image message. messageProcessing records the view in a static map under the
 * message local id, sets the date and delivery dot, then starts PreLoadChatImage. Results arrive
 * through the handler returned by getHandler, which finds the view by that id and shows either a
 * full image or a preview taken from GlobalCache. A preview comes with a download button, whose
 * click shows a progress bar and reruns the loader with its flag set to true. Tapping the image
 * opens ImageViewer once a file path is known.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvitia.wellappmessenger.PreLoadChatImage;
import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.imageredactor.ImageViewer;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CustomViewImageMessage extends BaseMessageLinearLayout
{
    /**
     * Set by messageProcessing. The click listeners read its file path, and the handler writes
     * updated paths back into it.
     */
    private WellMessage message;
    private ImageView messageImage;
    private ImageView downloadImage;
    private TextView dateTime;
    /**
     * Stored so the download click can pass it to PreLoadChatImage again.
     */
    private int position;
    private ProgressBar progressBar;


    // Views keyed by message local id, looked up by the image handler.
    private final static class ReferenceStorage{
        /**
         * The values are weak so reused or detached views can still be collected. Binding the same
         * id again replaces the entry, so only the latest view receives the handler's result; a
         * view bound to another message removes its old entry.
         */
        private final static Map<Long, WeakReference<CustomViewImageMessage>> storage = new HashMap<>();
    }

    /**
     * This replaces any existing entry for the id, so the last view bound to a message wins.
     */
    private static void addRef(long messageLocalId, CustomViewImageMessage customViewImageMessage){
        ReferenceStorage.storage.put(messageLocalId, new WeakReference<>(customViewImageMessage));
    }

    private static WeakReference<CustomViewImageMessage> getRef(long messageLocalId){
        return ReferenceStorage.storage.get(messageLocalId);
    }

    private static void removeRef(long messageLocalId){
        ReferenceStorage.storage.remove(messageLocalId);
    }

    public CustomViewImageMessage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.customviewimagemessage, this, true);
        messageImage = (ImageView) findViewById(R.id.cvimi_image);
        messageImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The viewer opens only once a file path is known, whether from the message or
                // from the handler's full-image result. The displayed date text is sent along as
                // file_data.
                if (!TextUtils.isEmpty(message.getFilePath())) {
                    Intent intent = new Intent(getContext(), ImageViewer.class);
                    intent.putExtra("file_path", message.getFilePath());
                    intent.putExtra("file_data", dateTime.getText());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }

            }
        });
        downloadImage = (ImageView) findViewById(R.id.cvim_load_file);
        downloadImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The download button is swapped for the progress bar before loading; setImage
                // hides the progress bar when a full image arrives.
                downloadImage.setVisibility(GONE);
                // This reload passes true, where messageProcessing passes false.
                progressBar.setVisibility(VISIBLE);
                (new PreLoadChatImage(CustomViewImageMessage.this, message, position, true)).run();
            }
        });
        dateTime = (TextView) findViewById(R.id.cvimi_datetime);
        progressBar =  (ProgressBar) findViewById(R.id.cvimi_progress_bar);

    }

    public void setImage (Bitmap image)
    {

        // A null bitmap, for example one already evicted from the cache, leaves all visibility
        // unchanged.
        if (image != null) {
            messageImage.setImageBitmap(image);
            downloadImage.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            messageImage.setVisibility(VISIBLE);
        }
    }

    /**
     * When hide is true, the current image is hidden too; when false, it stays visible alongside
     * the progress bar.
     */
    public void setImageLoading (boolean hide)
    {
        downloadImage.setVisibility(GONE);
        if (hide) messageImage.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    public void setImagePreview (Bitmap bitmap)
    {
        // The download button is shown because only a preview is present.
        if (bitmap != null) {
            messageImage.setVisibility(VISIBLE);
            messageImage.setImageBitmap(bitmap);
            downloadImage.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }
    }

    private void setDate(Date date)
    {
        // Unlike the chat list row, this always shows the full timestamp, with no today or
        // yesterday label.
        dateTime.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString());
    }

    /**
     * @param status delivery status value
     * @param isIncoming if isIncoming = false - show
     */
    public void setIndicator (int status, boolean isIncoming)
    {
        // Uses the same status-to-dot mapping as the chat list row: an incoming READ message and
        // unknown values show no dot.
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

    @Override
    public void messageProcessing(WellMessage message, int position)
    {
        // A reused view drops the id of the message it showed, unless another view took it over,
        // so a late result for that message finds no view.
        WeakReference<CustomViewImageMessage> previous = this.message == null ? null : getRef(this.message.getMessageLocalId());
        if (previous != null && previous.get() == this) removeRef(this.message.getMessageLocalId());
        // The view is registered before loading starts, so a result for this id can find it.
        addRef(message.getMessageLocalId(), this);

        this.setIndicator(message.getDeliveryStatus().getValue(), message.isIncomingMessage());
        this.setDate(new Date(Long.valueOf(message.getCreatedAt())));
        this.setTag(position);
        // The field is overwritten only after the lookup above, which needs the previous message's
        // id.
        this.message = message;
        this.position = position;
        (new PreLoadChatImage(this, message, position, false)).run();
    }

    @Override
    public Handler getHandler()
    {
        // Each call returns a new handler bound to the main looper, so handleMessage runs on the
        // UI thread. As a static nested class it holds no view reference and reaches views only
        // through the storage map.
        return new ImageMessageHandle();
    }

    private static class ImageMessageHandle extends Handler
    {
        public ImageMessageHandle ()
        {
            super (Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (isExpectedType(msg)) {
                Bundle bundle = msg.getData();
                // The long stored under view_position is used as the storage key, which means a
                // message local id.
                long viewStorageKey = bundle.getLong("view_position");
                int imageType = bundle.getInt("image_type");
                String bitmapKey = bundle.getString("bitmap_key");
                String filePath = bundle.getString("file_path");

                // A result is dropped if it has no bitmap key, if no entry exists for the id, or
                // if its view has been collected.
                if (!TextUtils.isEmpty(bitmapKey)) {
                    WeakReference<CustomViewImageMessage> customViewImageMessageWeakReference = getRef(viewStorageKey);
                    if (customViewImageMessageWeakReference != null) {
                        CustomViewImageMessage customViewImageMessage = customViewImageMessageWeakReference.get();
                        if (customViewImageMessage != null) {
                            // A full image updates the file path and hides the download button and
                            // progress bar. A preview updates the preview path and shows the
                            // download button. Empty paths are never written back.
                            if (imageType == PreLoadChatImage.IMAGE_TYPE_FULL) {
                                if (!TextUtils.isEmpty(filePath)) customViewImageMessage.message.setFilePath(filePath);
                                customViewImageMessage.setImage(GlobalCache.getBitmapFromMemCache(bitmapKey));
                            } else if (imageType == PreLoadChatImage.IMAGE_TYPE_PREVIEW){
                                if (!TextUtils.isEmpty(filePath)) customViewImageMessage.message.setImagePreviewPath(filePath);
                                customViewImageMessage.setImagePreview(GlobalCache.getBitmapFromMemCache(bitmapKey));
                            }
                        }
                    }

                }
            }
        }

        protected boolean isExpectedType (Message msg)
        {
            // Returns true only when the message and its bundle are non-null and the bundle's type
            // equals type_chat_image.
            if (msg!= null) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    String type = bundle.getString("type");
                    if (!TextUtils.isEmpty(type) ) {
                        if (type.equals("type_chat_image")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // This only calls super. The storage entry stays until the id is bound again, a rebinding
        // view removes it, or its weak value is cleared.
        super.onDetachedFromWindow();
    }
}
