/*
 * Loads a contact's preview avatar in the background and shows it on a circle image view if that
 * view still exists. doInBackground downloads the preview for the given image id into a temp file
 * and compares the file's SHA-1 with the hash given to the constructor. It then either decodes the
 * file or falls back to a placeholder, caching either result in memory. onPostExecute applies the
 * bitmap through a weak reference, so a pending task does not keep the view reachable.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.customviews.WellAppCircleImage;
import com.velvitia.wellcrypto.NativeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class WellContactLoadImage extends AsyncTask<Long, Void, Bitmap>
{
    private static final String TAG = WellContactLoadImage.class.getSimpleName();
    private final WeakReference<WellAppCircleImage> circleImageWeakReference;
    private final Context context;
    private final String SHA1;
    private final boolean isPreview;

    public WellContactLoadImage(WeakReference<WellAppCircleImage> circleImageWeakReference, Context context, String SHA1, boolean isPreview)
    {
        this.circleImageWeakReference = circleImageWeakReference;
        this.context = context;
        this.SHA1 = SHA1;
        this.isPreview = isPreview;
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        if (circleImageWeakReference != null)
        {
            final WellAppCircleImage avatarImage = circleImageWeakReference.get();
            // A null result, from a failed download or a non-preview task, leaves the view's
            // current image unchanged.
            if (avatarImage != null && result != null)
                avatarImage.setImageBitmap(result);

            circleImageWeakReference.clear();
        }
    }

    @Override
    protected Bitmap doInBackground(Long... params)
    {
        // Only the first id is used, so execute must be given at least one.
        long imageId = params[0];
        Bitmap bitmap = null;

        // When isPreview is false nothing is loaded and the task returns null.
        if (isPreview)
        {
            WellHttpsClient wellHttpsClient = WellHttpsClient.getInstance(context);
            String filePath = wellHttpsClient.LoadFileToTemp(WellHttpsClient.METHOD_GET, "api.chatservice.example/profiles/image/" + imageId + "/preview", new HashMap<String, String>(), true);
            if (!TextUtils.isEmpty(filePath))
            {
                String uploadedSHA1 = NativeUtils.fileSHA1(filePath);
                if (SHA1.equals(uploadedSHA1))
                {
                    bitmap = BitmapFactory.decodeFile(filePath);
                    GlobalCache.addBitmapToMemoryCache(SHA1, bitmap);
                }
                else
                {
                    Log.e(TAG, "Image SHA1 hash not much. Load no image. Local sha1: " + SHA1);
                    // The placeholder is decoded from resources only when it is not already cached
                    // under its fixed key.
                    bitmap = GlobalCache.getBitmapFromMemCache("noimagecontact");
                    if (bitmap == null)
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_no_image);
                    GlobalCache.addBitmapToMemoryCache("noimagecontact", bitmap);
                }
            }
            Log.i(TAG, filePath + "");
        }

        return bitmap;
    }
}
