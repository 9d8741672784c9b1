package com.velvitia.wellappmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.customviews.CustomViewContactItem;
import com.velvitia.wellappmessenger.customviews.WellAppCircleImage;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads a user's avatar off the UI thread: the local file if it exists, otherwise the server's
 * preview checked by SHA1 (WellContactLoadImage). The bitmap goes to GlobalCache and its key to the
 * view's handler, which applies it only while the view still shows the same row.
 */
public class LoadUserImageRunnable implements Runnable {

    private static final String TAG = LoadUserImageRunnable.class.getSimpleName();

    private final WeakReference<WellAppCircleImage> imageWeakReference;
    private final Context context;
    private final long photoId;
    private final String sha1;
    private final String filePath;
    private final boolean isPreview;
    private final int recyclerPosition;

    public LoadUserImageRunnable(WellAppCircleImage image, long photoId, String sha1, String filePath, boolean isPreview) {
        this.imageWeakReference = new WeakReference<WellAppCircleImage>(image);
        this.context = image.getContext().getApplicationContext();
        this.photoId = photoId;
        this.sha1 = sha1;
        this.filePath = filePath;
        this.isPreview = isPreview;
        this.recyclerPosition = image.getRecyclerPosition();
    }

    @Override
    public void run() {
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            GlobalCache.addBitmapToMemoryCache(sha1, BitmapFactory.decodeFile(filePath));
        }
        if (!GlobalCache.isBitmapInMemCache(sha1)) {
            // Downloads, checks the SHA1 and caches under it; a mismatch leaves the placeholder.
            new WellContactLoadImage(null, context, sha1, isPreview).doInBackground(photoId);
        }

        String bitmapKey = GlobalCache.isBitmapInMemCache(sha1) ? sha1 : CustomViewContactItem.NO_IMAGE_KEY;
        Log.i(TAG, "photoId=" + photoId + " bitmapKey=" + bitmapKey);

        WellAppCircleImage image = imageWeakReference.get();
        if (image != null) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "user_image");
            bundle.putString("bitmap_key", bitmapKey);
            bundle.putInt("recycler_position", recyclerPosition);
            Message message = image.getHandler().obtainMessage();
            message.setData(bundle);
            message.sendToTarget();
        }
    }

    /**
     * Runs on the UI thread while a row binds: shows the cached avatar at once, or the placeholder
     * and queues the load.
     */
    public static class PreLoadUserImageInView implements Runnable {

        private final WellAppCircleImage image;
        private final long photoId;
        private final String sha1;
        private final String filePath;
        private final boolean isPreview;

        public PreLoadUserImageInView(WellAppCircleImage image, long photoId, String sha1, String filePath, boolean isPreview) {
            this.image = image;
            this.photoId = photoId;
            this.sha1 = sha1;
            this.filePath = filePath;
            this.isPreview = isPreview;
        }

        @Override
        public void run() {
            Bitmap bitmap = GlobalCache.getBitmapFromMemCache(sha1);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                return;
            }

            // The placeholder also covers a recycled row until its own image arrives.
            bitmap = GlobalCache.getBitmapFromMemCache(CustomViewContactItem.NO_IMAGE_KEY);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(image.getResources(), R.drawable.ic_no_image);
                GlobalCache.addBitmapToMemoryCache(CustomViewContactItem.NO_IMAGE_KEY, bitmap);
            }
            image.setImageBitmap(bitmap);

            if (photoId > 0 && !TextUtils.isEmpty(sha1)) {
                RunnableThreadManager.getInstance().startGetUserImage(
                        new LoadUserImageRunnable(image, photoId, sha1, filePath, isPreview));
            }
        }
    }
}
